/*
 * Loads one auto flash-sale booking after login and shows it in a detail fragment, or shows the
 * failure page when the reply is missing, unsuccessful or aborted. The header button then sends a
 * refresh or delete request. While a loading dialog covers the screen, ChangeObserver reads the
 * reply: a successful refresh calls getData again to redraw the booking, and a successful delete
 * closes the screen. Completion callbacks first check isFinishing, so a reply that arrives after
 * the screen closed does nothing. mOrderId is read once in onCreate and is the key every request
 * uses.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.AutoMiaoShaOrderDetailFragment;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AutoMiaoShaDeleteRequest;
import com.xiaomi.mitv.shop2.request.AutoMiaoShaRefreshOrderRequest;
import com.xiaomi.mitv.shop2.request.AutoMiaoShaViewOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one auto flash-sale booking (extra intent.shop.orderid) in AutoMiaoShaOrderDetailFragment.
 * The header button (android:onClick="doCancel") refreshes a booking in status 5, deletes a
 * booking that has no order yet, or opens the order the booking produced. A refresh or delete
 * sets RESULT_OK, so the booking list reloads.
 */
public class AutoMiaoShaViewOrderActivity extends CheckLoginActivity {
    private static final String TAG = "AutoMiaoShaViewOrder";

    private String mOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request so the failure page has a specific text even when the reply
        // carries no description.
        setFailureMessage(getString(R.string.fail_to_fetch_detail_order));
        mOrderId = getIntent().getStringExtra("intent.shop.orderid");
    }

    @Override
    protected void onLoginSuccess(String uid) {
        // Fetching waits for login, and the requests here are built with mUid, not with the uid
        // argument.
        getData();
    }

    private void getData() {
        AutoMiaoShaViewOrderRequest request = new AutoMiaoShaViewOrderRequest(mUid, mOrderId, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // A reply for a screen that is already closing is dropped, so no fragment or
                // failure page is switched in after finish.
                if (isFinishing()) {
                    return;
                }
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "AutoMiaoShaViewOrderRequest res: " + response.getResponse());
                    final ViewOrderResponse res = ViewOrderResponse.parse(response.getResponse());
                    // Code 0 is the only success. The fragment is built and switched on the UI
                    // thread, and the return skips the failure page below.
                    if (res.header.code == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AutoMiaoShaOrderDetailFragment fragment = new AutoMiaoShaOrderDetailFragment();
                                fragment.setData(res);
                                switchFragment(fragment);
                            }
                        });
                        return;
                    }
                    // A non-empty server description replaces the preset failure text; an empty
                    // one keeps fail_to_fetch_detail_order.
                    if (!TextUtils.isEmpty(res.header.desc)) {
                        setFailureMessage(res.header.desc);
                    }
                }
                // Reached when the response check fails or the header code is non-zero.
                showFailurePage();
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                showFailurePage();
            }
        });
        request.send();
    }

    /**
     * Handler of the header button; its tag says what to do (see AutoMiaoShaOrderDetailFragment).
     */
    public void doCancel(View view) {
        // Any tag other than the two action words is taken as the id of the order the booking
        // produced; for example, a tag "5012" opens the order detail screen for order 5012.
        String tag = String.valueOf(view.getTag());
        Log.i(TAG, "doCancel: " + tag);
        if ("refresh_order".equals(tag)) {
            MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_REFRESH_ORDER");
            showLoadingDialog();
            AutoMiaoShaRefreshOrderRequest request = new AutoMiaoShaRefreshOrderRequest(mUid, mOrderId, this);
            // With false, success fetches the booking again through getData and redraws it in
            // place.
            request.setObserver(new ChangeObserver(false));
            request.send();
        } else if ("delete_order".equals(tag)) {
            MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_DELETE_ORDER");
            showLoadingDialog();
            AutoMiaoShaDeleteRequest request = new AutoMiaoShaDeleteRequest(mUid, mOrderId, this);
            // With true, success finishes the screen, since a deleted booking has nothing left to
            // show.
            request.setObserver(new ChangeObserver(true));
            request.send();
        } else {
            Intent intent = new Intent();
            // Opened by action rather than by class, with the tag passed as intent.shop.orderid;
            // no result is expected back.
            intent.setAction("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY");
            intent.putExtra("intent.shop.orderid", tag);
            startActivity(intent);
        }
    }

    /**
     * Reads the reply header of a refresh or delete. On success the list is told to reload; a
     * deleted booking closes this screen and a refreshed one is shown again.
     */
    private class ChangeObserver implements MyBaseRequest.MyObserver {
        private final boolean mFinishOnSuccess;

        ChangeObserver(boolean finishOnSuccess) {
            mFinishOnSuccess = finishOnSuccess;
        }

        @Override
        public void onRequestCompleted(MyBaseRequest request, final DKResponse response) {
            if (isFinishing()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    // The default toast text, kept when the response check fails, the JSON does
                    // not parse, or the header's description is empty.
                    String error = getString(R.string.common_error);
                    if (Util.checkResponse(response)) {
                        try {
                            CheckoutResponse.Header header = CheckoutResponse.Header.parse(
                                    new JSONObject(response.getResponse()));
                            if (header.code == 0) {
                                // Set before finish() so the caller receives RESULT_OK and reloads
                                // its list; a refresh sets it too, although the screen stays open.
                                setResult(RESULT_OK);
                                if (mFinishOnSuccess) {
                                    finish();
                                } else {
                                    getData();
                                }
                                return;
                            }
                            if (!TextUtils.isEmpty(header.desc)) {
                                error = header.desc;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Util.showToastError(AutoMiaoShaViewOrderActivity.this, error);
                }
            });
        }

        @Override
        public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
        }

        @Override
        public void onAbort() {
            // Dismisses the dialog on the UI thread as onRequestCompleted does, but without the
            // isFinishing check.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    Util.showToastError(AutoMiaoShaViewOrderActivity.this, getString(R.string.common_error));
                }
            });
        }
    }
}
