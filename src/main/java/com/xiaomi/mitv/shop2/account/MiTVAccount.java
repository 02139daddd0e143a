/*
 * Keeps the signed-in account for the whole process in one place. The MyAccountManager enum
 * singleton loads uid and passToken from local storage when it is first touched, builds an Account
 * from them, and caches one service token obtained by logging in with the pass token. An exception
 * during that login wipes the credentials from both memory and storage. MiTVAccount objects are
 * thin wrappers, bound to a Context, that forward to the singleton. login opens MyLoginActivity
 * and reports the outcome when that screen is destroyed, judged only by whether credentials are
 * stored by then.
 */
package com.xiaomi.mitv.shop2.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.mitv.api.miui.net.ExtendedAuthToken;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.AppConfig;
import com.xiaomi.mitv.shop2.MyLoginActivity;
import com.xiaomi.mitv.shop2.util.AccountUtil;

import java.io.IOException;

public class MiTVAccount {

    public static final String TAG = "AccountUtil";

    /**
     * Type given to every Account built from the stored uid.
     */
    public static final String XIAOMI_ACCOUNT_TYPE = "xxx";

    private Context mContext;
    private Activity mActivity;

    /**
     * Codes passed to onFailed by AccountCallback, one for each failure kind it catches.
     */
    public static final int ERROR_CODE_NETWORK_ERROR = 101; // network error
    public static final int ERROR_CODE_CANCELED = 104; // activity canceled
    public static final int ERROR_CODE_AUTHENTICATION_ERROR = 105; // invalid passport, please relogin
    public static final int ERROR_CODE_INVALID_ACCOUNT = 106; // invalid account



    public static final String ACCOUNT_ACTION_OPTION_NAME = "client_action";
    public static final int ACCOUNT_ACTION_GETAUTHENTICATION = 1;

    public enum MyAccountManager {
        /**
         * The single enum constant is the singleton, so its constructor runs once, on first use,
         * during enum class initialisation.
         */
        INSTANCE;

        private String uid = null;
        private String passToken = null;
        private ExtendedAuthToken authToken = null;

        // 初始化的时候读取缓存
        private MyAccountManager() {
            String[] set = AccountUtil.getUidAndPassToken(App.getInstance().getApplicationContext());

            // With nothing stored, uid and passToken stay null and getAccount returns null.
            if(set != null ) {
                uid = set[0];
                passToken = set[1];
            }
        }
        // 存储数据到内存和缓存
        public void setUserInfo(String uid, String passToken) {
            // authToken is not touched here; only clearServiceToken and clear drop it.
            this.uid = uid;
            this.passToken = passToken;
            AccountUtil.setUidAndPassToken(uid, passToken, App.getInstance().getApplicationContext());
        }

        // 只清理存储的authToken
        void clearServiceToken() {
            this.authToken = null;
        }
        // 获取存储的账户
        Account getAccount() {
            // Both values must be non-empty. The account name is the uid, so MiTVAccount.getName
            // returns the uid.
            if (!TextUtils.isEmpty(uid) && !TextUtils
                    .isEmpty(passToken)) {
                Account account = new Account(uid,
                        XIAOMI_ACCOUNT_TYPE);
                return account;
            }
            return null;
        }

        // 获取uid
        String getUid(){
            return uid;
        }

        // 清理所有存储的数据
        private void clear() {
            this.uid = null;
            this.passToken = null;
            clearServiceToken();
        }
        // 获取serviceToken
        ExtendedAuthToken getAuthToken(Context context, String sid){
            Log.i(TAG, "getServiceToken: " + sid);

            ExtendedAuthToken token;
            // 如果之前存储过，直接返回
            if (authToken != null) {
                token = authToken;

            } else {
                // With no uid the result is null and nothing is cleared.
                if (!TextUtils.isEmpty(uid)){ //判断一下是否已经保存
                    try {
                        Log.i(TAG, "userid: " + uid);
                        // 通过passToken登录获取serviceToken
                        AccountInfo ai = XMPassport.loginByPassToken(uid, sid, AppConfig.getDeviceId(context), passToken);
                        // A null AccountInfo leaves authToken null, so null is returned but the
                        // credentials are kept.
                        if (ai != null) {
                            String token1 = ai.getServiceToken();
                            String security = ai.getSecurity();
                            Log.i(TAG, "getServiceToken serviceToken received");
                            authToken = new ExtendedAuthToken();
                            authToken.authToken  = token1;
                            authToken.security = security;
                        }
                    } catch (Exception e) {// 异常处理
                        e.printStackTrace();
                        // Any exception from the login call signs the user out: memory and storage
                        // are both cleared, and null is returned.
                        clear();//清理存储的UidAndPassToken
                        AccountUtil.clear(context);//清理本地存储
                    }
                }
                token = authToken;
            }

            return token;
        }


    }

    public MiTVAccount(Context context) {
        super();
        mContext = context;
    }

    public MiTVAccount(Context context, Activity activity) {
        super();
        mContext = context;
        mActivity = activity;
    }
    // 获取账户信息
    public Account getAccount() {
        return MyAccountManager.INSTANCE.getAccount();
    }
    // 返回账户名字
    public String getName() {
        String name = null;
        Account account = getAccount();
        if (account != null) {
            name = account.name;
        } else {
            Log.i(TAG, "account is null, so can't get name");
        }

        return name;
    }

    // 无效serviceToken
    public void invalidateServiceToken(String sid) {
        // sid is only logged; the one cached token is dropped whatever service it was fetched for.
        Log.i(TAG, "invalidateServiceToken: " + sid);
        MyAccountManager.INSTANCE.clearServiceToken();
    }

    // 如果存储的serviceToken有值，直接返回； 否则通过XMPassport获取
    public ExtendedAuthToken getExtServiceToken(String sid) {
        Log.i(TAG, "getServiceToken called: " + sid);
        // On a cache miss this makes the pass-token login call inline before returning, and
        // returns null when no token could be obtained.
        return MyAccountManager.INSTANCE.getAuthToken(mContext, sid);
    }

    // 登陆动作
    public void login(Activity activity, LoginCallback callback,
                      Bundle options) {

        Log.i(TAG, "login called ");
        Intent in = new Intent();
        in.setClass(mContext, MyLoginActivity.class);
        // Starts the login screen from mContext (in a new task when it is not an activity, as
        // Android requires). The activity and options parameters are not used.
        if (!(mContext instanceof Activity)) {
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(in);

        // The listener is told about every activity in the app, so it filters on the login
        // screen's class below.
        App.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

                // Any MyLoginActivity instance being destroyed ends the wait, whether the user
                // signed in or backed out. The result is read from the stored credentials, so
                // success means a non-empty uid and passToken are stored at that moment. Failure
                // is always reported as code 0 with "error".
                if (activity.getClass() == MyLoginActivity.class){
                    Account account = getAccount();
                    if (account != null){
                        // Both callback methods are called on the main thread, from inside the
                        // lifecycle dispatch.
                        callback.onSuccess(account);
                    }
                    else {
                        callback.onFailed(0, "error");
                    }
                    // Other screens closing meanwhile leave the listener in place.
                    App.getInstance().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    // 登陆的回调接口
    public interface LoginCallback {
        public void onSuccess(Account account);
        public void onFailed(int code, String msg);
    }

    /**
     * Turns an AccountManagerFuture outcome into LoginCallback calls; subclasses supply onSuccess
     * and onFailed.
     */
    private abstract class AccountCallback
            implements AccountManagerCallback<Bundle>, LoginCallback {
        public void run(AccountManagerFuture<Bundle> future) {
            // A future that is not done only logs, and no callback is made.
            if (future.isDone()) {
                Bundle result = null;
                try {
                    result = future.getResult();
                }
                catch (OperationCanceledException e) {
                    Log.e(TAG, "login failed : user canceled " + e);
                    onFailed(ERROR_CODE_CANCELED, e.getMessage());
                    return;
                }
                catch (AuthenticatorException e) {
                    Log.e(TAG, "login failed : authenticator exception " + e);
                    onFailed(ERROR_CODE_AUTHENTICATION_ERROR, e.getMessage());
                    return;
                }
                catch (IOException e) {
                    Log.e(TAG, "login failed : io exception " + e);
                    onFailed(ERROR_CODE_NETWORK_ERROR, e.getMessage());
                    return;
                }
                // The contents of a non-null bundle are not read. Success still depends on a
                // stored account, so an empty store gives ERROR_CODE_AUTHENTICATION_ERROR.
                if (result == null) {
                    Log.e(TAG, "login failed : authentication failed");
                    onFailed(ERROR_CODE_AUTHENTICATION_ERROR,
                            "authentication failed");
                } else {
                    Account account = getAccount();
                    if (account == null) {
                        Log.e(TAG, "login failed : authentication failed");
                        onFailed(ERROR_CODE_AUTHENTICATION_ERROR,
                                "authentication failed");
                    } else {
                        Log.e(TAG, "login success");
                        onSuccess(account);
                    }
                }
            } else {
                Log.i(TAG, "future.isDone is false");
            }
        }
    }
}
