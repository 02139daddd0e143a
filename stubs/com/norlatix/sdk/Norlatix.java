// Stand-in for the wallet pay SDK entry com.norlatix.sdk.Norlatix (pays an order in the wallet app
// com.norlatix.wallet.tv). It hands the order to the wallet app when that app is installed;
// otherwise it answers at once, to the caller's onActivityResult with request code
// REQUEST_CODE_PAY: RESULT_CANCELED, "code" CODE_NOT_INSTALLED, "message" "wallet not installed".
// It never answers "paid" by itself.
package com.norlatix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

public class Norlatix {
    private static final String TAG = "Norlatix";
    public static final String WALLET_PACKAGE = "com.norlatix.wallet.tv";
    public static final String ACTION_PAY = "com.norlatix.wallet.action.PAY";
    public static final int REQUEST_CODE_PAY = 20140424;
    public static final int CODE_NOT_INSTALLED = -2;

    private final Context mContext;

    private Norlatix(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Norlatix get(Context context) {
        return new Norlatix(context);
    }

    public boolean isWalletInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void pay(final Activity activity, String orderContent, Bundle extras) {
        if (isWalletInstalled()) {
            Intent intent = new Intent(ACTION_PAY);
            intent.setPackage(WALLET_PACKAGE);
            intent.putExtra("order", orderContent);
            if (extras != null) {
                intent.putExtras(extras);
            }
            activity.startActivityForResult(intent, REQUEST_CODE_PAY);
            return;
        }
        Log.w(TAG, "wallet not installed");
        final Intent data = new Intent();
        data.putExtra("code", CODE_NOT_INSTALLED);
        data.putExtra("message", "wallet not installed");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, REQUEST_CODE_PAY, Activity.RESULT_CANCELED, data);
            }
        });
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            Log.e(TAG, "cannot deliver the result", e);
        }
    }
}
