/*
 * Starts a payment by turning the server's order JSON into fragment arguments and launching
 * CounterActivity for a result. The intent carries the fragment name, argument and tag extras
 * under the same keys that BaseActivity.showFragment reads. It names AlipayFragment with the tag
 * "trade".
 */
package com.norlatix.ucashier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norlatix.common.data.CommonConstants;
import com.norlatix.ucashier.ui.AlipayFragment;
import com.norlatix.ucashier.ui.CounterActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the cashier. pay() opens the cashier screen for an order and the result comes back to
 * the caller's onActivityResult with request code REQUEST_CODE_PAY: RESULT_OK when the trade is
 * paid, else an error; the extras "code" (0 when paid) and "message" describe the outcome.
 */
public class UCashier {
    private static final String TAG = "UCashier";
    public static final int REQUEST_CODE_PAY = 810;

    /**
     * Created lazily on the first get(). The method is synchronized, so two threads never create
     * two instances.
     */
    private static UCashier sInstance;

    public static synchronized UCashier get() {
        if (sInstance == null) {
            sInstance = new UCashier();
        }
        return sInstance;
    }

    /**
     * Opens the scan-to-pay screen. orderContent is the server's cashier order, a JSON object
     * with tradeId, order (the text of the QR code the user scans) and totalFee (in fen).
     */
    public void pay(Activity activity, String orderContent, Bundle extras) {
        Bundle args = new Bundle();
        try {
            // getString and getLong throw JSONException when a key is missing or cannot be
            // converted, so all three fields must be present.
            JSONObject order = new JSONObject(orderContent);
            args.putString("tradeId", order.getString("tradeId"));
            args.putString("order", order.getString("order"));
            args.putLong("totalFee", order.getLong("totalFee"));
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "bad order content: " + orderContent, e);
            // A bad order still opens the screen, with tradeId explicitly null. A field read
            // before the failure, such as order when only totalFee is bad, stays in the bundle.
            args.putString("tradeId", null);
        }
        if (extras != null) {
            // Caller extras are merged last, so a key such as tradeId in extras replaces the
            // parsed value.
            args.putAll(extras);
        }
        Intent intent = new Intent(activity, CounterActivity.class);
        intent.putExtra(CommonConstants.KEY_FRAGMENT, AlipayFragment.class.getName());
        intent.putExtra(CommonConstants.KEY_FRAGMENT_ARGUMENTS, args);
        intent.putExtra(CommonConstants.KEY_FRAGMENT_FLAG, "trade");
        activity.startActivityForResult(intent, REQUEST_CODE_PAY);
    }
}
