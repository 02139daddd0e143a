/*
 * Checks whether the account has Alipay authorization and shows one of two screens. The account
 * name and the IS_REAL flag are saved in onCreate, and the state query is sent. State 0 opens the
 * unbind screen with the returned Alipay name. State 1 requests a bind URL and shows it as a QR
 * code. Any other state, a rejected response or an abort ends on the failure page. After binding,
 * onBindOk (through OnBindOkListener) switches to the unbind screen, then either restarts the shop
 * home task or sends a notification.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.AlipayBindQRFragment;
import com.xiaomi.mitv.shop2.fragment.AlipayUnbindFragment;
import com.xiaomi.mitv.shop2.model.AlipayQueryStateResponsse;
import com.xiaomi.mitv.shop2.model.OnBindOkListener;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayBindRequest;
import com.xiaomi.mitv.shop2.request.AlipayQueryAuthStateRequest;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.Util;

public class AlipayUnbindActivity extends BaseLoadingActivity implements OnBindOkListener {

    private String mUid;
    private boolean mIsReal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This default message covers rejected responses and aborts; only an unknown state
        // replaces it below.
        setFailureMessage(getString(R.string.fail_to_query_status));
        MiTVAccount acc = new MiTVAccount(this);
        
        if (acc == null) {
            // should never be executed
            setFailureMessage(getString(R.string.login_xiaomi_account));
            showFailurePage();
        }
        // mUid and mIsReal are read again later by sendBindRequest and onBindOk, so they must be
        // set before any request is sent.
        mUid = acc.getName();
        // Defaults to true when the intent does not carry the extra.
        mIsReal = getIntent().getBooleanExtra("IS_REAL", true);
        AlipayQueryAuthStateRequest req = new AlipayQueryAuthStateRequest(mUid, mIsReal, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // success stays false when checkResponse rejects the response or the state is
                // neither 0 nor 1, which leads to the failure page below.
                boolean success = false;
                
                if (Util.checkResponse(response)) {
                    Log.i("AlipayUnbindActivity", "AlipayQueryAuthStateRequest res: " + response.getResponse());
                    AlipayQueryStateResponsse qr = new AlipayQueryStateResponsse(response.getResponse());
                    int state = qr.getQueryState();
                    // State 0 leads to the unbind screen with the Alipay name from the response;
                    // state 1 starts the bind flow instead.
                    if (state == 0) {
                        success = true;
                        gotoUnbindFragment(qr.getName(), mUid, mIsReal);
                    } else if (state == 1) {
                        success = true;
                        sendBindRequest();
                    } else {
                        setFailureMessage(getString(R.string.sever_error));
                    }
                }

                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                
            }

            @Override
            public void onAbort() {
                showFailurePage();
            }
        });
        req.send();
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_query_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1618, 0, 0, "");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1618, 1, 0, "");
    }
    
    /**
     * The fragment receives the Alipay name, uid and real flag only through these argument keys.
     */
    private void gotoUnbindFragment(String name, String uid, boolean isReal) {
        AlipayUnbindFragment fragment = new AlipayUnbindFragment();
        Bundle b = new Bundle();
        b.putString("ALIPAY_NAME_KEY", name);
        b.putString("UID", uid);
        b.putBoolean("IS_REAL", isReal);
        fragment.setArguments(b);
        switchFragment(fragment, false);
    }
    
    /**
     * The response body of the bind request is used unchanged as the text of the QR code; a
     * rejected response keeps the status-query failure message set in onCreate.
     */
    public void sendBindRequest() {
        AlipayBindRequest req2 = new AlipayBindRequest(mUid, mIsReal, this); 
        req2.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                boolean success = false;
                if (Util.checkResponse(response)) {
                    success = true;
                    String shortUrl = response.getResponse();
                    Bitmap bm = QRGenerator.create2DCode(shortUrl);
                    AlipayBindQRFragment fragment = new AlipayBindQRFragment();
                    Bundle b = new Bundle();
                    b.putString("UID", mUid);
                    b.putBoolean("IS_REAL", mIsReal);
                    b.putString("TITLE", getString(R.string.alipay_auth_manage));
                    fragment.setArguments(b);
                    // The bitmap is passed through a setter rather than through the argument
                    // Bundle.
                    fragment.setQRImage(bm);
                    switchFragment(fragment, false);
                }

                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                
            }

            @Override
            public void onAbort() {
                showFailurePage();
            }
        }); 
        req2.send();
    }

    @Override
    public void onBindOk(String alipayName, String targetId) {
        // Counts the successful bind before the screen changes.
        App.getInstance().STATISTIC.logEvent(1618, 16, 0, "");
        gotoUnbindFragment(alipayName, mUid, mIsReal);
        // With IS_REAL the home activity starts with NEW_TASK and CLEAR_TASK, so the current task,
        // including this activity, is cleared; otherwise only a notification is sent and this
        // screen stays.
        if (mIsReal) {
            Intent in = new Intent();
            in.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
            String key = "{\"postion\":\"%s\"}";
            // The extra becomes the JSON text {"postion":"1003"}.
            String str = String.format(key, "1003");
            in.putExtra("data", str);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
        } else {
            Util.sendMiTVShopNotification(this);
        }
    }
}
