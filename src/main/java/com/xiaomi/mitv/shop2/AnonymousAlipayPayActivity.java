/*
 * Shows payment QR codes for an order placed without an account. onCreate reads the PAY_PARAS_KEY
 * bundle and gets the QR strings from one of two places: from that bundle, or from a "bankgo"
 * server request when CREATE_ORDER_KEY is false. startCheck can first send a "view" request to set
 * mSupportJD, and then check chooses between a single QR screen and a double QR screen. QRTask or
 * DoubleQRTask render the bitmaps off the main thread, and their onPostExecute fills the intent's
 * bundle with flags and switches fragments. Every failure goes through showFailurePage, which also
 * records an error stat, and onDestroy logs mStatStr and clears ProductManager.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.AnonymousAlipayQRFragment;
import com.xiaomi.mitv.shop2.fragment.NewDoubleQRFragment;
import com.xiaomi.mitv.shop2.fragment.NewPaySelectionFragment;
import com.xiaomi.mitv.shop2.model.AnonymousBankgoResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousAlipayPayActivity extends BackFragmentActivity {
    private static final String TAG = "AnonymousPay";
    /**
     * JSON statistics string taken from the STATICS extra; convertStatStr rewrites it, and it is
     * logged in onDestroy and again when the user confirms exit.
     */
    private String mStatStr;
    private String mOrderId;
    private String mAlipayQR;
    private String mWeiXinQR;
    /**
     * Set in check to whether mWeiXinQR is non-empty; it drives CAN_SELECT on the single QR screen
     * and the button list on the pay selection page.
     */
    private boolean mSupportWeiXin = false;
    /**
     * Only checkJD can make this true, so it stays false whenever startCheck is called with false.
     */
    public boolean mSupportJD = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default text for showFailurePage; the bankgo reply may replace it with a server message,
        // and the timeout text is kept when the reply has none.
        setFailureMessage(getString(R.string.fail_to_query_status_timeout));
        mStatStr = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("STATICS");
        // Must run before onDestroy or beforeExit reads mStatStr.
        convertStatStr();
        mOrderId = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("ORDER_ID");
        // An absent key counts as true, which means the QR strings are expected in the bundle
        // itself.
        boolean needCreate = getIntent().getBundleExtra("PAY_PARAS_KEY").getBoolean("CREATE_ORDER_KEY", true);
        // When the flag is false, nothing is shown until the bankgo reply for mOrderId arrives.
        if (!needCreate) {
            sendBankgoRequest(mOrderId);
        } else {
            mAlipayQR = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("QR_CODE_KEY");
            mWeiXinQR = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("WEIXIN_QR_CODE_KEY");
            // If IS_JD is absent, getBoolean returns false, so the extra "view" round trip is
            // skipped.
            startCheck(getIntent().getBundleExtra("PAY_PARAS_KEY").getBoolean("IS_JD"));
        }
    }

    /**
     * With enableJD, the QR screen appears only after the "view" reply arrives, because check runs
     * from that callback.
     */
    private void startCheck(boolean enableJD) {
        if (enableJD) {
            checkJD();
        } else {
            check();
        }
    }

    private void checkJD() {
        AnonymousOrderRequest orderRequest = new AnonymousOrderRequest(mOrderId, "view");
        orderRequest.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse result) {
                // A reply can arrive after the activity has started finishing; in that case no
                // fragment is switched. Otherwise check runs whatever the reply was, and
                // Util.supportJD alone decides the flag.
                if (!isFinishing()) {
                    mSupportJD = Util.supportJD(result);
                    check();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse result) {}

            @Override
            public void onAbort() {}
        });
        orderRequest.send();
    }

    private void check() {
        // A null or empty mWeiXinQR leads to the single mAlipayQR screen.
        mSupportWeiXin = !TextUtils.isEmpty(mWeiXinQR);
        if (!mSupportWeiXin) {
            gotoQRFragment(mAlipayQR, "PAY_TYPE_ALIPAY_SAOMA");
        } else {
            gotoDoubleQRFragment(mWeiXinQR, mAlipayQR);
        }
    }

    /**
     * Click handler with a View parameter; the loading view started here stays until QRTask has
     * rendered the bitmap and switched fragment.
     */
    public void gotoWeiXinPage(View v) {
        startLoading();
        gotoQRFragment(mWeiXinQR, "PAY_TYPE_WEIXIN");
    }

    public void gotoAlipay(View v) {
        startLoading();
        gotoQRFragment(mAlipayQR, "PAY_TYPE_ALIPAY_SAOMA");
    }

    /**
     * Opens JDActivity for the same order with request code 0; its result comes back through
     * onActivityResult.
     */
    public void gotoJD(View v) {
        Log.i(TAG, "test jd!!");
        HashMap<String, String> paras = new HashMap<String, String>();
        paras.put("ANONYMOUS_BUY", String.valueOf(true));
        MyMiStatInterface.recordCountEvent("JD_STAT", "JD_CLICK", paras);
        Intent intent = new Intent();
        intent.setClass(this, JDActivity.class);
        intent.putExtra("ORDER_ID", getIntent().getBundleExtra("PAY_PARAS_KEY").getString("ORDER_ID"));
        intent.putExtra("ANONYMOUS_BUY", true);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is passed on, and it closes this screen too; any other result leaves the
        // current QR screen in place.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Builds the pay selection page from the intent's bundle, with flags that mark the purchase as
     * anonymous.
     */
    public void gotoPaySelection(View v) {
        NewPaySelectionFragment fragment = (NewPaySelectionFragment) getFragment(NewPaySelectionFragment.class);
        Bundle bundle = getIntent().getBundleExtra("PAY_PARAS_KEY");
        bundle.putBoolean("SHOW_XM_PAY", false);
        bundle.putBoolean("SHOW_WEIXIN", true);
        bundle.putBoolean("ANONYMOUS_BUY", true);
        // The selection page shows only the buttons listed here; there is no Xiaomi pay without
        // an account.
        bundle.putIntArray("SUPPORT_PAY", Util.getPayButtonList(mSupportWeiXin, mSupportJD, false));
        fragment.setArguments(bundle);
        HashMap<String, String> paras = new HashMap<String, String>();
        paras.put("ANONYMOUS_BUY", String.valueOf(true));
        MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_PAY_SELECTION", paras);
        trySwitchFragment(fragment);
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_alipay);
    }

    /**
     * Fetches the QR strings for an existing order. success becomes true only when
     * Util.checkResponse passes, header.code is 0 and qr_code is non-empty. For example, a reply
     * with code 0 and an empty qr_code shows the failure page with response_message, or with the
     * timeout text set in onCreate when that message is empty.
     */
    private void sendBankgoRequest(final String orderId) {
        AnonymousOrderRequest orderRequest = new AnonymousOrderRequest(orderId, "bankgo");
        orderRequest.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse result) {
                // The reply may land after the activity has begun closing; nothing is shown then.
                if (isFinishing()) {
                    return;
                }
                boolean success = false;
                if (Util.checkResponse(result)) {
                    AnonymousBankgoResponse resp = AnonymousBankgoResponse.parse(result.getResponse());
                    if (resp.header.code == 0) {
                        if (!TextUtils.isEmpty(resp.qr_code)) {
                            success = true;
                            mAlipayQR = resp.qr_code;
                            // weixin_qr_code may be empty; check then falls back to the single QR
                            // screen.
                            mWeiXinQR = resp.weixin_qr_code;
                            // resp.supportJD decides whether the extra "view" request runs before
                            // display.
                            startCheck(resp.supportJD);
                        } else {
                            if (!TextUtils.isEmpty(resp.response_message)) {
                                setFailureMessage(resp.response_message);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(resp.header.desc)) {
                            setFailureMessage(resp.header.desc);
                        }
                    }
                } else {
                    setFailureMessage(getString(R.string.sever_error));
                }
                // Every failing branch above ends here, so the failure page is shown exactly once.
                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse result) {}

            @Override
            public void onAbort() {}
        });
        orderRequest.send();
    }

    /**
     * This overload only starts the background rendering; the Bitmap overload builds the fragment
     * once QRTask finishes.
     */
    private void gotoQRFragment(String qrCode, String payType) {
        new QRTask(qrCode, payType).execute();
    }

    private void gotoDoubleQRFragment(String weixinQR, String alipayQR) {
        new DoubleQRTask(weixinQR, alipayQR).execute();
    }

    /**
     * Runs on the main thread from DoubleQRTask.onPostExecute, with both bitmaps non-null.
     */
    private void gotoDoubleQRFragment(Bitmap weixinBitmap, Bitmap alipayBitmap) {
        MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "ANONYMOUS_BUY_SHOW_QR_2");
        NewDoubleQRFragment fragment = (NewDoubleQRFragment) getFragment(NewDoubleQRFragment.class);
        Bundle bundle = getIntent().getBundleExtra("PAY_PARAS_KEY");
        // On the double QR screen both codes are already visible, so selection is turned off.
        bundle.putBoolean("CAN_SELECT", false);
        bundle.putBoolean("IS_JD", mSupportJD);
        bundle.putBoolean("SHOW_XM_PAY", false);
        bundle.putBoolean("ANONYMOUS_BUY", true);
        // CROWD_FUNDING is read from the top-level intent extras, not from PAY_PARAS_KEY.
        bundle.putBoolean("CROWD_FUNDING", getIntent().getBooleanExtra("CROWD_FUNDING", false));
        HashMap<String, String> paras = new HashMap<String, String>();
        paras.put("ANONYMOUS_BUY", String.valueOf(true));
        MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_SHOW_DOUBLE_QR", paras);
        fragment.setArguments(bundle);
        fragment.setQRImage(weixinBitmap, alipayBitmap);
        trySwitchFragment(fragment);
    }

    private void gotoQRFragment(Bitmap bitmap, String payType) {
        Map<String, String> paras = new HashMap<String, String>();
        paras.put("PAY_TYPE", payType);
        MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_SHOW_QR", paras);
        AnonymousAlipayQRFragment fragment = (AnonymousAlipayQRFragment) getFragment(AnonymousAlipayQRFragment.class);
        Bundle bundle = getIntent().getBundleExtra("PAY_PARAS_KEY");
        bundle.putString("PAY_TYPE", payType);
        // Switching is allowed only when a mWeiXinQR string exists to switch to.
        bundle.putBoolean("CAN_SELECT", mSupportWeiXin);
        bundle.putBoolean("IS_JD", mSupportJD);
        fragment.setArguments(bundle);
        fragment.setQRImage(bitmap);
        trySwitchFragment(fragment);
    }

    @Override
    protected void showFailurePage() {
        Log.i(TAG, "showFailurePage " + getFailureMessage());
        logErrorMessage(getFailureMessage());
        super.showFailurePage();
    }

    private void logErrorMessage(String error) {
        HashMap<String, String> param = new HashMap<String, String>();
        // The "_account:false" suffix marks the error as coming from the no-account path, for
        // example "<message>_account:false".
        param.put("error", error + "_account:" + false);
        MyMiStatInterface.recordCountEvent("ERROR_STAT", "PAY_ERROR", param);
    }

    /**
     * An empty input becomes {"isReal":true}, and {"a":1} becomes {"a":1,"isReal":true}. Malformed
     * JSON throws before mStatStr is reassigned, so the original string is kept.
     */
    private void convertStatStr() {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(mStatStr)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(mStatStr);
            }
            jsonObject.put("isReal", true);
            mStatStr = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logged on every destroy with the converted mStatStr; a confirmed exit in beforeExit logs
        // its own event first, then finish leads here.
        App.getInstance().STATISTIC.logEvent(1617,
                1,
                0, mStatStr);
        // Product data is cleared when this screen goes away.
        ProductManager.INSTANCE.clear();
    }

    /**
     * Inputs come through the constructor, and execute is called with no arguments, so params is
     * unused.
     */
    class QRTask extends AsyncTask<String, Void, Bitmap> {
        private final String qrCode;
        private final String payType;

        public QRTask(String qrCode, String payType) {
            this.qrCode = qrCode;
            this.payType = payType;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = QRGenerator.create2DCode(qrCode);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap from QRGenerator leads to the failure page; while finishing, the
            // result is dropped.
            if (!isFinishing()) {
                if (bitmap == null) {
                    showFailurePage();
                } else {
                    gotoQRFragment(bitmap, payType);
                }
            }
        }
    }

    @Override
    protected void beforeExit() {
        // Confirmation dialog: the first listener logs the exit stats and finishes, and the second
        // only dismisses, which keeps the payment screen.
        Util.showDialog(getString(R.string.confirm_cancel_pay_2),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().STATISTIC.logEvent(1617, 18,
                                0, mStatStr);
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("ANONYMOUS_BUY", String.valueOf(true));
                        MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_EXIT_2", param);
                        dialog.dismiss();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                null, this);
    }

    /**
     * Renders both codes in one background pass, returning them as index 0 for mWeiXinQR and index
     * 1 for mAlipayQR.
     */
    class DoubleQRTask extends AsyncTask<String, Void, Bitmap[]> {
        private final String weixinQR;
        private final String alipayQR;

        public DoubleQRTask(String weixinQR, String alipayQR) {
            this.weixinQR = weixinQR;
            this.alipayQR = alipayQR;
        }

        @Override
        protected Bitmap[] doInBackground(String... params) {
            Bitmap weixinQRImage = QRGenerator.create2DCode(weixinQR);
            Bitmap alipayQRImage = QRGenerator.create2DCode(alipayQR);
            return new Bitmap[]{weixinQRImage, alipayQRImage};
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            if (!isFinishing()) {
                // Both codes must render; if either one fails, no QR screen is shown.
                if (bitmaps == null || bitmaps[0] == null || bitmaps[1] == null) {
                    showFailurePage();
                } else {
                    gotoDoubleQRFragment(bitmaps[0], bitmaps[1]);
                }
            }
        }
    }

    /**
     * Click handler that only plays the error key sound.
     */
    public void doInvalidInput(View v) {
        Log.i(TAG, "doInvalidInput");
        Util.playKeySound(v, Util.SOUND_ERROR_KEY);
    }

}
