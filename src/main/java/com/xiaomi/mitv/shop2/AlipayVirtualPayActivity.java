/*
 * Runs a virtual (never real) payment from the parameters in the intent's PAY_PARAS_KEY bundle.
 * onCreate first rewrites the statistics JSON and the amount in that bundle, then queries Alipay
 * authorization for the uid. State 0 opens the confirm-pay screen with the name and target id.
 * State 1 requests a bind URL and shows it as a QR code. Any other result shows the failure page.
 * onBindOk starts a MiBiPay payment at most once, guarded by mIsPay. MyMibiPayListener finishes
 * with RESULT_OK on success or shows the error on failure.
 */
package com.xiaomi.mitv.shop2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.AlipayBindQRFragment;
import com.xiaomi.mitv.shop2.fragment.AlipayVirtualConfirmPayFragment;
import com.xiaomi.mitv.shop2.model.AlipayQueryStateResponsse;
import com.xiaomi.mitv.shop2.model.MiBiPay;
import com.xiaomi.mitv.shop2.model.MyPay;
import com.xiaomi.mitv.shop2.model.OnBindOkListener;
import com.xiaomi.mitv.shop2.model.OnPayListener;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayBindRequest;
import com.xiaomi.mitv.shop2.request.AlipayQueryAuthStateRequest;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.xmsf.payment.model.Session;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayVirtualPayActivity extends BaseLoadingActivity
    implements OnBindOkListener {

    private static final String TAG = "VirtualPayActivity";
    /**
     * mTargetId and mAlipayName are filled only in onBindOk, just before the payment starts.
     */
    private String mTargetId;
    private String mAlipayName;
    private MyPay mPay;
    /**
     * JSON text attached to every statistics event; convertStatStr replaces the incoming value
     * before the first event is logged.
     */
    private String mStatStr;
    /**
     * Flips to true on the first onBindOk and never resets, so later calls only log.
     */
    private AtomicBoolean mIsPay = new AtomicBoolean(false);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setFailureMessage(getString(R.string.fail_to_query_status));
        // The intent must carry the PAY_PARAS_KEY bundle; every access here dereferences it
        // without a null check.
        String uid = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("UID");
        mStatStr = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("STATICS");
        Log.i(TAG, String.format("Alipay request uid(%s) order(%s) amount(%s) payInfo(%s) isReal(%b) pid2(%s)",
                uid,
                getIntent().getBundleExtra("PAY_PARAS_KEY").getString("ORDER_ID"),
                getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY"),
                getIntent().getBundleExtra("PAY_PARAS_KEY").getString("PAY_INFO_KEY"),
                getIntent().getBundleExtra("PAY_PARAS_KEY").getBoolean("IS_REAL"),
                getIntent().getBundleExtra("PAY_PARAS_KEY").getString("PROCESS_ID_KEY")
        ));

        // convertAmount must run before sendAuthQuery, because both result screens are handed
        // AMOUNT_KEY from this bundle and expect the display form it writes.
        convertStatStr();
        convertAmount();
        sendAuthQuery(uid);
        App.getInstance().STATISTIC.logEvent(1617, 0, 0, mStatStr);
    }
    
    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_query_status);
    }
    
    /**
     * A null or empty string starts a new object; otherwise it is parsed. For example, {"a":1}
     * with pid p becomes an object holding a, isReal=false and pid=p. If the text is not valid
     * JSON, the exception is printed and mStatStr keeps its original text.
     */
    private void convertStatStr(){
        try {
            JSONObject jo;
            if (TextUtils.isEmpty(mStatStr)) {
                jo = new JSONObject();
            } else {
                jo = new JSONObject(mStatStr);
            }
            jo.put("isReal", false); //since virtual, definetely not real
            jo.put("pid", getIntent().getBundleExtra("PAY_PARAS_KEY").getString("PROCESS_ID_KEY"));
            mStatStr = jo.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logs the close event and releases the payment object if onBindOk created one.
        App.getInstance().STATISTIC.logEvent(1617, 1, 0, mStatStr);
        if (mPay != null){
            mPay.clean();
        }
    }
    
    /**
     * The input is an integer count of hundredths. Whole units print without decimals, multiples
     * of ten print one decimal, anything else prints two: "1200" gives "12", "1250" gives "12.5"
     * and "1234" gives "12.34". A non-numeric string throws NumberFormatException.
     */
    private String getSimplePrice(String price) {
        long originalPrice = Long.parseLong(price);
        if (originalPrice % 100 == 0) {
            return String.format("%d", originalPrice / 100);
        } else {
            if (originalPrice % 10 == 0) {
                return String.format("%.1f", originalPrice/100.0);
            } else {
                return String.format("%.2f", originalPrice/100.0);
            }
        }
    }

    /**
     * The raw amount is kept under AMOUNT_VIRTUAL_KEY for the charge in onBindOk, and AMOUNT_KEY
     * is replaced with the display form. A missing or non-numeric amount throws inside
     * getSimplePrice before either put, so both keys stay as they were.
     */
    private void convertAmount(){
        try {
            String amount = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY");
            String amountNew = getSimplePrice(amount);
            getIntent().getBundleExtra("PAY_PARAS_KEY").putString("AMOUNT_VIRTUAL_KEY", amount);
            getIntent().getBundleExtra("PAY_PARAS_KEY").putString("AMOUNT_KEY", amountNew);
        } catch (Exception e){
        }
    }
    
    private void sendAuthQuery(String uid) {
        // The query always uses false for the real flag, matching the isReal=false written into
        // the statistics JSON.
        AlipayQueryAuthStateRequest req = new AlipayQueryAuthStateRequest(uid, false, this);
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request,
                    DKResponse response) {
                boolean success = false;

                if (Util.checkResponse(response)) {
                    AlipayQueryStateResponsse qr = new AlipayQueryStateResponsse(response.getResponse());
                    int state = qr.getQueryState();
                    if (state == 0) {
                        success = true;
                        gotoPayConfirmFragment(qr.getName(), qr.getTargetId());
                    } else if (state == 1) {
                        success = true;
                        sendBindRequest(uid);
                    } else {
                        setFailureMessage(getString(R.string.sever_error));
                    }
                }

                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request,
                    DKResponse response) {
            }


            @Override
            public void onAbort() {
                showFailurePage();
            }
        });
        req.send();
    }

    /**
     * Writes the name, target id and current statistics string into the PAY_PARAS_KEY bundle,
     * which is then passed as the fragment's arguments.
     */
    public void gotoPayConfirmFragment(String aliPayName, String targetId) {
        Bundle b = getIntent().getBundleExtra("PAY_PARAS_KEY");
        b.putString("ALIPAY_NAME_KEY", aliPayName);
        b.putString("TARGET_ID_KEY", targetId);
        b.putString("STATICS", mStatStr);
        gotoPayConfirmFragment(b);
    }

    private void gotoPayConfirmFragment(Bundle b) {
        // The pay-screen event is logged each time this screen is opened.
        App.getInstance().STATISTIC.logEvent(1617, 16, 0, mStatStr);
        AlipayVirtualConfirmPayFragment payFragment = new AlipayVirtualConfirmPayFragment();
        payFragment.setArguments(b);
        switchFragment(payFragment, false);
    }
    
    private void sendBindRequest(final String uid) {
        AlipayBindRequest req = new AlipayBindRequest(uid, false, this); 
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                boolean success = false;
                if (Util.checkResponse(response)) {
                    success = true;
                    String shortUrl = response.getResponse();
                    Bitmap bm = QRGenerator.create2DCode(shortUrl);
                    AlipayBindQRFragment fragment = new AlipayBindQRFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("UID", uid);
                    // By this point AMOUNT_KEY holds the display form written by convertAmount.
                    bundle.putString("AMOUNT_KEY", getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY"));
                    bundle.putBoolean("IS_REAL", false);
                    fragment.setArguments(bundle);
                    fragment.setQRImage(bm);

                    switchFragment(fragment, false);
                } else {
                    // Only a rejected response switches to the QR error message; an abort keeps
                    // the status-query message.
                    setFailureMessage(getString(R.string.fail_to_get_qr));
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
    public void onBindOk(String alipayName, String targetId) {
        // getAndSet checks and marks in one atomic step, so repeated or concurrent calls start at
        // most one payment.
        if (mIsPay.getAndSet(true)) {
            Log.i(TAG, "already pay!");
        } else {
            Log.i(TAG, "onBindOk2: " + targetId);
            // mIsPay is already true here, so returning on a finishing activity also blocks any
            // later payment.
            if (isFinishing()) {
                return;
            }
            mAlipayName = alipayName;
            mTargetId = targetId;
            MiTVAccount acc = new MiTVAccount(App.getInstance().getApplicationContext());
            Session session = Session.newSession(acc.getAccount());
            String uid = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("UID");
            // chargeFee is the raw amount saved under AMOUNT_VIRTUAL_KEY, not the display string.
            String chargeFee = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_VIRTUAL_KEY");
            String pid = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("PROCESS_ID_KEY");
            // mPay is kept so onDestroy can clean it up.
            mPay = new MiBiPay(App.getInstance().getApplicationContext(), session, uid, chargeFee, pid, targetId,new MyMibiPayListener());// MiBi Pay
            mPay.pay();
            Util.sendMiTVShopNotification(this);
        }
    }
    
    /**
     * runOnUiThread moves the view update onto the UI thread, so the payment listener can call
     * this from any thread.
     */
    private void gotoErrorPage(final String errorMessage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setFailureMessage(errorMessage);
                showFailurePage(); 
            }
            
        });
    }

    /**
     * An inner class, so its callbacks use the outer activity's mStatStr and finish that activity.
     */
    class MyMibiPayListener implements OnPayListener {

        @Override
        public void onError(String errorMsg) {
            gotoErrorPage(errorMsg);
        }

        @Override
        public void onSuccess() {
            App.getInstance().STATISTIC.logEvent(1617, 14, 0, mStatStr);
            // The caller receives RESULT_OK only on this path.
            AlipayVirtualPayActivity.this.setResult(RESULT_OK);
            AlipayVirtualPayActivity.this.finish();
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // The back press is logged before the default handling closes the activity.
        App.getInstance().STATISTIC.logEvent(1617, 18, 0, mStatStr);
        super.onBackPressed();
    }
}
