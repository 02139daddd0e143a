/*
 * Carries per-fragment bookkeeping (a token, a set of string flags, whether it is hidden, where
 * its result goes and a request code) through an Android Parcel, so it can be saved and rebuilt
 * later.
 */
package com.norlatix.common.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;

class FragmentInfo implements Parcelable {
    String mToken;
    HashSet<String> mFlags = new HashSet<String>();
    boolean mHidden;
    boolean mResultToPrevActivity;
    String mResultTo;
    int mRequestCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in exactly the same
        // order; reordering either side shifts and corrupts every later field.
        dest.writeString(mToken);
        dest.writeSerializable(mFlags);
        // Each boolean is stored as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte)(mHidden ? 1 : 0));
        dest.writeByte((byte)(mResultToPrevActivity ? 1 : 0));
        dest.writeString(mResultTo);
        dest.writeInt(mRequestCode);
    }

    public static final Parcelable.Creator<FragmentInfo> CREATOR =
            new Parcelable.Creator<FragmentInfo>() {

                @Override
                public FragmentInfo[] newArray(int size) {
                    return new FragmentInfo[size];
                }

                @Override
                public FragmentInfo createFromParcel(Parcel source) {
                    FragmentInfo info = new FragmentInfo();
                    info.mToken = source.readString();
                    // The flag set travels as a Java-serialized object, so this cast holds because
                    // writeToParcel stored a HashSet.
                    info.mFlags = (HashSet<String>)source.readSerializable();
                    info.mHidden = source.readByte() != 0;
                    info.mResultToPrevActivity = source.readByte() != 0;
                    info.mResultTo = source.readString();
                    info.mRequestCode = source.readInt();
                    return info;
                }
            };
}
