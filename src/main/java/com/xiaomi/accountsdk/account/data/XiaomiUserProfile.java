/*
 * Mutable holder for a user's id plus an optional name, birthday and gender. The id is fixed at
 * construction, while the other three values have setters.
 */
package com.xiaomi.accountsdk.account.data;

import java.util.Calendar;

public class XiaomiUserProfile {
    private String mUserId;
    private String mUserName;
    private Gender mGender;
    private Calendar mBirthday;

    public XiaomiUserProfile(String userId) {
        // Leaves name, birthday and gender null until they are set.
        this(userId, null, null, null);
    }

    public XiaomiUserProfile(String userId, String userName, Calendar birthday, Gender gender) {
        mUserId = userId;
        mUserName = userName;
        mGender = gender;
        mBirthday = birthday;
    }

    public String getUserId() {
        return mUserId;
    }

    public Gender getGender() {
        return mGender;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public Calendar getBirthday() {
        // Returns the stored Calendar itself, so changes made by the caller alter this profile.
        return mBirthday;
    }

    public void setBirthday(Calendar mBirthday) {
        this.mBirthday = mBirthday;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }
}
