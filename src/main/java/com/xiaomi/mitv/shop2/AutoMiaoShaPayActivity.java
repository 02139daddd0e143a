/*
 * Runs the booking as a chain of requests, each started from the previous one's callback.
 * onLoginSuccess checks the Alipay state, then either goes straight to onBindOk or shows the sign
 * QR, whose fragment calls onBindOk. onBindOk sends the first SMS code, and the dialog's listener
 * calls sendApplyRequest to resend and sendVerifyRequest to submit. A good submit ends in
 * showDonePage. Every callback returns early once the screen is finishing and does its UI work on
 * the UI thread. mDialog, mDone and mBound carry state between the steps.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.fragment.AutoMiaoshaQRFragment;
import com.xiaomi.mitv.shop2.model.AlipayQueryStateResponsse;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.OnBindOkListener;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayBindRequest;
import com.xiaomi.mitv.shop2.request.AlipayQueryAuthStateRequest;
import com.xiaomi.mitv.shop2.request.AutoMiaoGetVerfiyCodeRequest;
import com.xiaomi.mitv.shop2.request.AutoMiaoShaSubmitRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.AutoMiaoshaVerifyCodeDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books an auto flash-sale (extras PID, GID) with the address, delivery time and invoice of the
 * current checkout. The booking is paid later by Alipay withholding, so the user's Alipay
 * agreement must be signed first: without it the sign QR (AutoMiaoshaQRFragment) is shown until
 * onBindOk. Then an SMS code is sent to the address's phone (or the account's phone, picked in
 * AutoMiaoshaVerifyCodeDialog) and the booking is submitted with it. Success shows the done page
 * and sets RESULT_OK, which ends the checkout.
 * Replies read: verify code {header:{code,desc}, body:{account_tel}}; submit {header:{code,desc}}.
 */
public class AutoMiaoShaPayActivity extends CheckLoginActivity implements OnBindOkListener,
        AutoMiaoshaVerifyCodeDialog.OnVerifySmsCodeListener {
    private static final String TAG = "AutoMiaoShaPayActivity";
    /**
     * Seconds before the code can be sent again.
     */
    private static final int SMS_DELAY = 60;

    private String mPid;
    private String mGid;
    /**
     * The phone the latest code was sent to; the submit sends it with the code, so the two belong
     * together.
     */
    private String mSendingTel;
    /**
     * Set from the first successful code answer and never replaced, so a resend to another phone
     * keeps it.
     */
    private String mAccountTel;
    /**
     * Null before the first code is sent and again after the dialog closes; the callbacks use it
     * to choose between a failure page and a toast.
     */
    private AutoMiaoshaVerifyCodeDialog mDialog;
    /**
     * Only showDonePage sets this; it tells the dismiss listener not to finish the screen.
     */
    private boolean mDone = false;
    /**
     * Atomic because onBindOk can be reached both from the state-check callback and from the QR
     * fragment, possibly on different threads.
     */
    private final AtomicBoolean mBound = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default failure page text; later steps overwrite it with their own message before
        // showing the failure page.
        setFailureMessage(getString(R.string.fail_to_add_auto_miaosha));
        mPid = getIntent().getStringExtra("PID");
        mGid = getIntent().getStringExtra("GID");
        MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_PAY_ENTER");
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_query_status);
    }

    @Override
    protected void onLoginSuccess(String uid) {
        // This starts the chain; mUid, which every request below uses, is set by the parent class.
        checkAlipayBind();
    }

    private void checkAlipayBind() {
        AlipayQueryAuthStateRequest request = new AlipayQueryAuthStateRequest(mUid, true, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "AlipayQueryAuthStateRequest res: " + response.getResponse());
                    AlipayQueryStateResponsse res = new AlipayQueryStateResponsse(response.getResponse());
                    int state = res.getQueryState();
                    if (state == AlipayQueryStateResponsse.USER_STATE_AUTH) {
                        // An account that is already bound skips the QR and goes straight on with
                        // the name and target id from the answer.
                        onBindOk(res.getName(), res.getTargetId());
                        return;
                    } else if (state == AlipayQueryStateResponsse.USER_STATE_NOT_AUTH) {
                        sendBindRequest();
                        return;
                    }
                    // Any other state counts as a server error.
                    setFailureMessage(getString(R.string.sever_error));
                }
                // Reached both from a failed Util.checkResponse, with the default message, and
                // from an unknown state.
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
     * Shows the QR of the Alipay agreement; the fragment polls the state and calls onBindOk.
     */
    private void sendBindRequest() {
        AlipayBindRequest request = new AlipayBindRequest(mUid, true, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                if (Util.checkResponse(response)) {
                    // The whole answer text is drawn as the QR; a null bitmap ends at the failure
                    // page with fail_to_get_alipay_bind_qr.
                    final Bitmap qr = QRGenerator.create2DCode(response.getResponse());
                    if (qr != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_SHOW_BIND_QR");
                                AutoMiaoshaQRFragment fragment = new AutoMiaoshaQRFragment();
                                Bundle bundle = new Bundle();
                                // The fragment gets the user id as its UID argument.
                                bundle.putString("UID", mUid);
                                fragment.setArguments(bundle);
                                fragment.setQRImage(qr);
                                switchFragment(fragment);
                            }
                        });
                        return;
                    }
                    setFailureMessage(getString(R.string.fail_to_get_alipay_bind_qr));
                }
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
     * The agreement is signed: the code goes first to the phone of the checkout address. Only the
     * first report counts (the QR fragment may report more than once).
     */
    @Override
    public void onBindOk(String alipayName, String targetId) {
        // getAndSet returns the old value, so only the first caller sees false and goes on; later
        // reports return here.
        if (mBound.getAndSet(true)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                startLoading();
                // Nothing times out while the user reads the SMS.
                clearTimeoutEvent();
                // The first code always goes to the checkout address's phone.
                sendApplyRequest(getAddressTel());
            }
        });
    }

    private String getAddressTel() {
        // This needs a current checkout response with an address; it is read at each call, not
        // cached.
        return ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address.tel;
    }

    /**
     * Asks the server to send the SMS code to the given phone.
     */
    @Override
    public void sendApplyRequest(final String mobile) {
        showLoadingDialog();
        // Stored before sending, so that showVerifyDialog and the later submit use the phone this
        // code went to.
        mSendingTel = mobile;
        AutoMiaoGetVerfiyCodeRequest request = new AutoMiaoGetVerfiyCodeRequest(mUid, mPid, mobile, 1, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, final DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        String error = getString(R.string.fail_to_get_code);
                        if (Util.checkResponse(response)) {
                            Log.i(TAG, "AutoMiaoGetVerfiyCodeRequest res: " + response.getResponse());
                            try {
                                JSONObject root = new JSONObject(response.getResponse());
                                CheckoutResponse.Header header = CheckoutResponse.Header.parse(root);
                                if (header.code == 0) {
                                    JSONObject body = root.optJSONObject("body");
                                    // Only the first good answer sets mAccountTel; optString gives
                                    // "" when account_tel is absent.
                                    if (body != null && mAccountTel == null) {
                                        mAccountTel = body.optString("account_tel");
                                    }
                                    // With the dialog already open this was a resend, so only the
                                    // countdown restarts; the first success opens the dialog.
                                    if (mDialog != null) {
                                        mDialog.resetDelay(SMS_DELAY);
                                    } else {
                                        showVerifyDialog();
                                    }
                                    return;
                                }
                                // The server's desc, when present, replaces the default
                                // fail_to_get_code text.
                                if (!TextUtils.isEmpty(header.desc)) {
                                    error = header.desc;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Util.showToastError(AutoMiaoShaPayActivity.this, error);
                        // Before the dialog exists, a failure ends at the failure page; once it is
                        // open only the toast is shown and the user can try again.
                        if (mDialog == null) {
                            setFailureMessage(error);
                            showFailurePage();
                        }
                    }
                });
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // An abort follows the same rule as a failed answer: it ends the screen's
                        // flow only when no dialog is open yet.
                        if (mDialog == null) {
                            setFailureMessage(getString(R.string.fail_to_get_code));
                            showFailurePage();
                        }
                    }
                });
            }
        });
        request.send();
    }

    /**
     * Closing the code dialog without a submitted booking leaves the screen.
     */
    private void showVerifyDialog() {
        // The dialog gets the phone the code went to, the address phone and the account phone,
        // with this activity as its listener for resend and submit.
        mDialog = new AutoMiaoshaVerifyCodeDialog(this, mSendingTel, getAddressTel(), mAccountTel, SMS_DELAY, this);
        mDialog.setOnWindowListener(new PopupWindow.OnWindowListener() {
            @Override
            public void onShow(PopupWindow window) {
            }

            @Override
            public void onDismiss(PopupWindow window) {
                // The reference is cleared first, so later callbacks treat the dialog as gone.
                mDialog = null;
                if (!mDone) {
                    finish();
                }
            }
        });
        mDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Submits the booking with the SMS code.
     */
    @Override
    public void sendVerifyRequest(String code) {
        showLoadingDialog();
        CheckoutResponse checkout = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        // The booking takes the checkout's address, delivery time, invoice choice and title as
        // they are at submit time.
        AutoMiaoShaSubmitRequest request = new AutoMiaoShaSubmitRequest(mUid, checkout.body.address,
                checkout.getSelectedDeliverTimeValue(), checkout.getSelectedInvoiceValue(),
                checkout.body.invoice_title, mPid, mGid, code, mSendingTel, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, final DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        String error = getString(R.string.fail_to_add_auto_miaosha);
                        if (Util.checkResponse(response)) {
                            Log.i(TAG, "AutoMiaoShaSubmitRequest res: " + response.getResponse());
                            try {
                                CheckoutResponse.Header header = CheckoutResponse.Header.parse(
                                        new JSONObject(response.getResponse()));
                                if (header.code == 0) {
                                    showDonePage();
                                    return;
                                }
                                if (!TextUtils.isEmpty(header.desc)) {
                                    error = header.desc;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A failed submit keeps the dialog open with its error shown, so the user
                        // can enter the code again.
                        MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_SUBMIT_FAIL");
                        if (mDialog != null) {
                            mDialog.showError();
                        }
                        Util.showToastError(AutoMiaoShaPayActivity.this, error);
                    }
                });
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                // An aborted submit shows only a toast and leaves the dialog as it is.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        Util.showToastError(AutoMiaoShaPayActivity.this, getString(R.string.fail_to_add_auto_miaosha));
                    }
                });
            }
        });
        request.send();
    }

    private void showDonePage() {
        MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_SUBMIT_SUCCESS");
        // Set before the dialog is dismissed, so its dismiss listener, which checks mDone, does
        // not finish the screen.
        mDone = true;
        // RESULT_OK is set now but delivered only when the screen finishes, after the done page.
        setResult(RESULT_OK);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        switchFragment(new AutoMiaoShaPayDoneFragment());
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The page shown once the booking is made (R.layout.auto_miaosha_pay_done_activity).
     */
    public static class AutoMiaoShaPayDoneFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.auto_miaosha_pay_done_activity, container, false);
        }
    }
}
