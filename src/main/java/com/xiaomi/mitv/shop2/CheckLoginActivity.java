/*
 * Base for activities that need a signed-in account: each onStart checks the account, opens login
 * when there is none, and calls the subclass's onLoginSuccess with the account name. The hook
 * fires only when the name differs, ignoring case, from the last one seen, so a plain restart does
 * not repeat it.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.util.HashMap;

public abstract class CheckLoginActivity extends BaseLoadingActivity {
    /**
     * Last account name passed to onLoginSuccess; null before the first check, so the first
     * onStart that finds an account always fires the hook.
     */
    protected String mUid;
    /** Its own login screen is open: the login callback, not onStart, gives the outcome. */
    private boolean mLoggingIn;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mLoggingIn) {
            return;
        }
        MiTVAccount account = new MiTVAccount(CheckLoginActivity.this);
        if (account.getAccount() == null) {
            login(account);
        } else {
            String uid = account.getName();
            if (!uid.equalsIgnoreCase(mUid)) {
                mUid = uid;
                onLoginSuccess(mUid);
            }
        }
    }

    private void login(MiTVAccount account) {
        // Clears the timeout before the login screen opens; the map tags both login statistics
        // with the concrete subclass's simple name.
        clearTimeoutEvent();
        final HashMap<String,String> map = new HashMap<String, String>();
        map.put("activity", this.getClass().getSimpleName());
        mLoggingIn = true;
        account.login(this, new MiTVAccount.LoginCallback() {
            @Override
            public void onSuccess(Account acc) {
                Log.i("CheckLoginActivity", "onSuccess");
                mLoggingIn = false;
                MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_BUY_LOGIN", map);
                mUid = acc.name;
                onLoginSuccess(mUid);
            }

            @Override
            public void onFailed(int code, String message) {
                Log.i("CheckLoginActivity", "onFailed");
                mLoggingIn = false;
                MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_BUY_LOGIN_FAIL", map);
                // A failed login closes the activity rather than leaving it without an account.
                finish();
            }
        }, null);
    }

    /**
     * Called with the account name after a successful login or a changed account; subclasses start
     * their work here.
     */
    protected abstract void onLoginSuccess(String uid);
}
