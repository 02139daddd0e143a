/*
 * Runs a payment flow for one order, chosen by whether a PAY_TYPE extra is present. Without it the
 * confirm page is shown and the order can be paid at once. With it an Alipay auth query either
 * opens the Alipay confirm page (state 0) or, for state 1, requests a Weixin recharge QR and then
 * an Alipay one and shows both in a double-QR fragment. Each recharge request that returns a QR
 * code starts a status poll on the shared mTimer. When a recharge succeeds, the activity either
 * finishes (only-recharge) or pays the order and polls the order status until it can open
 * MiOnePayDoneActivity.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.MiOneConfirmAlipayFragment;
import com.xiaomi.mitv.shop2.fragment.MiOneConfirmPayFragment;
import com.xiaomi.mitv.shop2.fragment.MiOneDoubleQRFragment;
import com.xiaomi.mitv.shop2.model.AlipayQueryStateResponsse;
import com.xiaomi.mitv.shop2.model.MiOnePayResult;
import com.xiaomi.mitv.shop2.model.MiOneViewOrderResult;
import com.xiaomi.mitv.shop2.model.MiOneViewRechargeResult;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayQueryAuthStateRequest;
import com.xiaomi.mitv.shop2.request.MiOnePayRequest;
import com.xiaomi.mitv.shop2.request.MiOneRechargeRequest;
import com.xiaomi.mitv.shop2.request.MiOneViewOrderRequest;
import com.xiaomi.mitv.shop2.request.MiOneViewRechargeRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.TaskManager;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MiOnePayActivity extends BaseLoadingActivity{
    /**
     * Shared by both polling paths. checkRechargeResult reuses it, so the Weixin and Alipay
     * recharge polls run on one timer thread. checkResult cancels and replaces it, which stops any
     * recharge polls, and onDestroy cancels it.
     */
    private Timer mTimer;
    
    private String mUid;
    private String mPayType;
    private String mOrderId;
    /**
     * Whole units taken from the RECHARGE_AMOUNT extra. It is read only when PAY_TYPE is present
     * and stays 0 otherwise.
     */
    private int mRechargeAmount;
    /**
     * Defaults to 1 when the NEED_REGISTER extra is absent, and is passed unchanged to each
     * recharge request.
     */
    private int mNeedRegister;
    /**
     * When true, a confirmed recharge ends the activity with RESULT_OK instead of going on to pay
     * mOrderId.
     */
    private boolean mOnlyRecharge = false;
    /**
     * Milliseconds the Weixin callback waits before it starts the Alipay recharge request.
     */
    public final static int SLEEP_TIME = 1100;
    /**
     * Set by the recharge callbacks and left null when a request fails or returns no QR text. Both
     * bitmaps are handed together to the double-QR fragment.
     */
    private Bitmap mWeixinQR = null;
    private Bitmap mAlipayQR = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of PAY_TYPE matters in this class: it selects the flow below and tags
        // the final statistic.
        mPayType = getIntent().getStringExtra("PAY_TYPE");
        mOrderId = getIntent().getStringExtra("intent.shop.orderid");
        mUid = getIntent().getStringExtra("UID");
        mNeedRegister = getIntent().getIntExtra("NEED_REGISTER", 1);
        mOnlyRecharge = getIntent().getBooleanExtra("ONLY_RECHARGE", false);

        if(!TextUtils.isEmpty(mPayType)){
            String rechageAmount = getIntent().getStringExtra("RECHARGE_AMOUNT");
            // Requires RECHARGE_AMOUNT to be a numeric string whenever PAY_TYPE is set. The value
            // is truncated toward zero, so "9.9" gives 9.
            mRechargeAmount = new Double(rechageAmount).intValue();
        }
        
        HashMap<String, String> map = new HashMap<String, String>();
        // An empty PAY_TYPE shows the confirm page at once. Otherwise the page waits on the auth
        // query, and the entry statistic is recorded before that reply arrives.
        if(TextUtils.isEmpty(mPayType)){
            gotoConfirmPage();
            map.put("type", "confirm");
        }else{
            map.put("type", "qr");
            sendAuthQuery(mUid);
        }
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_PAY_ENTER", map);
    }

    /**
     * Branches on the returned auth state: 0 opens the Alipay confirm page and 1 starts the two-QR
     * sequence. Any other state, or a response that fails the check, sets an error message and
     * shows the failure page.
     */
    private void sendAuthQuery(String uid) {
        AlipayQueryAuthStateRequest req = new AlipayQueryAuthStateRequest(uid, true, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request,  DKResponse response) {
                String error = null;
                if(Util.checkResponse(response)){
                    AlipayQueryStateResponsse queryStateResponsse = new AlipayQueryStateResponsse(response.getResponse());
                    int state = queryStateResponsse.getQueryState();
                    if(state == 0){
                        gotoAlipayConfirmPage();
                    }else if(state == 1){
                        showDoubleQRPage();
                    }else{
                        error = getString(R.string.fail_to_query_status);
                    }
                }else{
                    error = getString(R.string.fail_to_get_qr);
                }
                if(error != null){
                    setFailureMessage(error);
                    showFailurePage();
                }
            }
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }
            @Override
            public void onAbort() {
            }
        });
        req.send();
    }
    
    private void showDoubleQRPage() {
        // Starts a fixed sequence: the Weixin QR request, then after its reply the Alipay request,
        // whose reply shows the double-QR fragment.
        getWeiXinQR();
    }

    private void getWeiXinQR(){
        //微信
        setFailureMessage(getString(R.string.fail_to_get_weixin));

        MiOneRechargeRequest request = new MiOneRechargeRequest(mUid, mRechargeAmount, mNeedRegister, mOnlyRecharge, true, false, this);
        request.setObserver(new MyBaseRequest.MyObserver(){
            @Override
            public void onRequestCompleted(MyBaseRequest request,  DKResponse response) {
                // Replies that arrive after finish() are dropped, so nothing is switched on a
                // closing activity.
                if(isFinishing()){
                    return;
                }
                if(Util.checkResponse(response)){
                    MiOnePayResult result = MiOnePayResult.parse(response.getResponse());
                    // A non-zero code or an empty qr leaves mWeixinQR null and starts no poll. The
                    // sequence still continues to the Alipay request.
                    if(result.code == 0 && !TextUtils.isEmpty(result.qr)){
                        mWeixinQR = QRGenerator.create2DCode(result.qr);
                        // Starts polling the recharge order returned here. A success seen by this
                        // poll proceeds even if the Alipay code is never used.
                        checkRechargeResult(result.orderId, "PAY_TYPE_WEIXIN");
                    }
                }
                try {
                    // Waits SLEEP_TIME (1100 ms) on the callback's thread, so the Alipay request
                    // goes out that long after the Weixin reply.
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getAlipayBindQR();
            }
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                
            }
            @Override
            public void onAbort() {
                
            }
        });
        request.send();
    }

    private void setQR(final Bitmap qr, final boolean isWeixin){
        Fragment fragment = getFragmentManager().findFragmentByTag(MiOneDoubleQRFragment.class.getCanonicalName());
        if(fragment == null){
            final MiOneDoubleQRFragment qrFragment = new MiOneDoubleQRFragment();
            if(isWeixin){
                qrFragment.setWeiXinQR(qr);
            }else{
                qrFragment.setAlipayQR(qr);
            }
            qrFragment.setArguments(getIntent().getExtras());
            switchFragment(qrFragment);
        }else{
            final MiOneDoubleQRFragment qrFragment = (MiOneDoubleQRFragment) fragment;
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if(isWeixin){
                        qrFragment.setWeiXinQR(qr);
                    }else{
                        qrFragment.setAlipayQR(qr);
                    }
                }
            });
        }
    }
    
    private void getAlipayBindQR(){
        //支付宝绑定
        setFailureMessage(getString(R.string.fail_to_get_alipay_bind_qr));

        // Same request as the Weixin one except that the fifth argument is false.
        MiOneRechargeRequest request = new MiOneRechargeRequest(mUid, mRechargeAmount, mNeedRegister, mOnlyRecharge, false, false, this);
        request.setObserver(new MyBaseRequest.MyObserver(){
            @Override
            public void onRequestCompleted(MyBaseRequest request,  DKResponse response) {
                if(isFinishing()){
                    return;
                }
                if(Util.checkResponse(response)){
                    MiOnePayResult result = MiOnePayResult.parse(response.getResponse());
                    if(result.code == 0 && !TextUtils.isEmpty(result.qr)){
                        mAlipayQR = QRGenerator.create2DCode(result.qr);
                        checkRechargeResult(result.orderId, "PAY_TYPE_ALIPAY_SAOMA");
                    }
                }
                // Built on every reply, including a failed one, so the page appears with whatever
                // codes were obtained. A missing code is passed as null.
                MiOneDoubleQRFragment fragment = new MiOneDoubleQRFragment();
                fragment.setQRImage(mWeixinQR, mAlipayQR);
                fragment.setArguments(getIntent().getExtras());
                switchFragment(fragment);
            }
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }
            @Override
            public void onAbort() {
                
            }
        });
        request.send();
    }
    
    /**
     * Used when no PAY_TYPE is given. The fragment receives all of this activity's extras as its
     * arguments.
     */
    private void gotoConfirmPage(){
        MiOneConfirmPayFragment fragment = new MiOneConfirmPayFragment();
        fragment.setArguments(getIntent().getExtras());
        switchFragment(fragment);
    }
    
    private void gotoAlipayConfirmPage(){
        MiOneConfirmAlipayFragment fragment = new MiOneConfirmAlipayFragment();
        fragment.setArguments(getIntent().getExtras());
        switchFragment(fragment);
    }
    
    /**
     * Back goes through the same confirmation dialog as the cancel button instead of closing
     * immediately.
     */
    public void onBackPressed(){
        doCancel(null);
    }
    
    /**
     * Shows a confirm dialog. The positive button finishes the activity and records which fragment
     * was current, or "null" if none. The negative button only closes the dialog.
     */
    public void doCancel(View view){
        Util.showDialog(getString(R.string.mi_one_confirm_cancel_pay), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
               Fragment fragment = getCurrentFragment();
               Map<String, String> map = new HashMap<String, String>();
               if(fragment != null){
                   map.put("page", fragment.getClass().getSimpleName());
               }else{
                   map.put("page", "null");
               }
               
               Log.i("TEST", "exit frag: "+map.get("page"));
                MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_PAY_CANCEL_2", map);
            }
        }, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, this);

    }

    
    /**
     * Posts to the UI thread because it dismisses a dialog and shows a toast. doPayDirectly's
     * callback calls it without switching threads itself.
     */
    private void showError(final String error){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                Util.showToastError(MiOnePayActivity.this, error);
            }
        });
    }
    
    /**
     * Polls the recharge order orderId 1 s after the call and then every 5 s. A timer is created
     * only if none exists, so the Weixin and Alipay polls from the QR page share one. payType only
     * labels the statistic.
     */
    private void checkRechargeResult(final String orderId, final String payType){
        if(mTimer == null){
            mTimer = new Timer();
        }
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MiOneViewRechargeRequest request = new MiOneViewRechargeRequest(mUid, orderId, MiOnePayActivity.this);
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onRequestCompleted(MyBaseRequest request,  DKResponse response) {
                        if(isFinishing()){
                            return ;
                        }
                        if(Util.checkResponse(response)){
                            MiOneViewRechargeResult result = MiOneViewRechargeResult.parse(response.getResponse());
                            // Only a successful result acts. Failed responses and unfinished
                            // recharges leave the task scheduled for the next 5 s tick.
                            if(result.isSuccess()){
                                if(mOnlyRecharge){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoadingDialog();
                                            Util.showToastError(MiOnePayActivity.this, getString(R.string.recharge_ok));
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }else{
                                    // Paying from here goes on to checkResult, which cancels
                                    // mTimer and with it any other recharge poll still scheduled.
                                    doPayDirectly();
                                }
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("type", payType);
                                MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_RECHARGE_DONE", map);
                                // Cancels only this task. A second recharge poll on the same timer
                                // keeps running until checkResult or onDestroy stops it.
                                cancel();
                            }
                        }
                    }
                    
                    @Override
                    public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                        
                    }
                    
                    @Override
                    public void onAbort() {
                        
                    }
                });
                request.send();
            }
        }, 1000, 5000);
    }
    
    /**
     * Shows the loading dialog, which stays up until the order poll or an error dismisses it, then
     * pays mOrderId directly.
     */
    public void doPay(View view){
        Log.i("TEST", "dopay");
        showLoadingDialog();
        doPayDirectly();
    }
    
    /**
     * Requests a recharge with the last flag set. If the server accepts (code 0 and result true),
     * the returned order is polled like a scanned recharge. Otherwise desc, pay_desc or a generic
     * pay error is shown. The loading dialog stays up while polling.
     */
    public void doDaikou(View view){
        showLoadingDialog();
        MiOneRechargeRequest request = new MiOneRechargeRequest(mUid, mRechargeAmount, mNeedRegister, mOnlyRecharge, false, true, this);
        request.setObserver(new MyBaseRequest.MyObserver(){
            @Override
            public void onRequestCompleted(MyBaseRequest request, final DKResponse response) {
                if(isFinishing()){
                    return ;
                }
                // Parsing and error display run on the UI thread. checkRechargeResult is also
                // called from there, and it only schedules work on mTimer.
                runOnUiThread(new Runnable() {
                    public void run() {
                        String error = null;
                        if(Util.checkResponse(response)){
                            MiOnePayResult result = MiOnePayResult.parse(response.getResponse());
                            if(result.code != 0){
                                error = result.desc;
                            }else{
                                if(result.result){
                                    checkRechargeResult(result.orderId, "PAY_TYPE_ALIPAY_DAIKOU");
                                }else{
                                    error = result.pay_desc;
                                }
                            }
                        }else{
                            error = getString(R.string.pay_error);
                        }
                        if(error != null){
                            dismissLoadingDialog();
                            Util.showToastError(MiOnePayActivity.this, error);
                        }
                    }
                });
            }
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                
            }
            @Override
            public void onAbort() {
                
            }
        });
        request.send();
    }
    
    /**
     * Pays mOrderId with an empty third argument. Code 0 starts the order-status poll in
     * checkResult; anything else shows desc, or a generic pay error, through showError.
     */
    private void doPayDirectly(){
        MiOnePayRequest request = new MiOnePayRequest(mUid, mOrderId, "", this);
        request.setObserver(new MyBaseRequest.MyObserver(){
            @Override
            public void onRequestCompleted(MyBaseRequest request,  DKResponse response) {
                if(isFinishing()){
                    return ;
                }
                String error = null;
                if(Util.checkResponse(response)){
                    MiOnePayResult result = MiOnePayResult.parse(response.getResponse());
                    if(result.code != 0){
                        error = result.desc;
                    }else{
                        checkResult();
                    }
                }else{
                    error = getString(R.string.pay_error);
                }
                if(error != null){
                    showError(error);
                }
            }
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                
            }
            @Override
            public void onAbort() {
                
            }
        });
        request.send();
    }
    
    /**
     * Opens the done page with these values and closes this activity with RESULT_OK, whether or
     * not the payment succeeded.
     */
    private void gotoPageDonePage(String titleStr, String descStr, boolean isSuccess){
        Log.i("MiOnePayDoneActivity", "gotoPageDonePage titleStr: "+titleStr+" , descStr: "+descStr);
        Intent in = new Intent();
        in.setClass(this, MiOnePayDoneActivity.class);
        in.putExtra("IS_SUCCESS", isSuccess);
        in.putExtra("TITLE", titleStr);
        in.putExtra("DESC_KEY", descStr);
        startActivity(in);
        setResult(RESULT_OK, null);
        finish();
    }
    
    /**
     * Stops every scheduled poll so no further status request is started after the activity is
     * gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    /**
     * Replaces mTimer with a fresh one, which stops any recharge polls. It then queries order
     * mOrderId 1 s later and every 5 s until a reply with code 0 arrives.
     */
    private void checkResult(){
        if(mTimer != null){
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MiOneViewOrderRequest request = new MiOneViewOrderRequest(mUid, mOrderId, MiOnePayActivity.this);
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onRequestCompleted(MyBaseRequest request,  DKResponse response) {
                        if(isFinishing()){
                            return ;
                        }
                        if(Util.checkResponse(response)){
                            MiOneViewOrderResult result = MiOneViewOrderResult.parse(response.getResponse());
                            // A non-zero code keeps polling. Code 0 is final and leads to the done
                            // page for both success and failure.
                            if(result.code == 0){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dismissLoadingDialog();
                                    }
                                });
                                // PID and PERIOD_ID come from this activity's intent and are
                                // forwarded to the push service only on success.
                                String pid = getIntent().getStringExtra("PID");
                                String periodId = getIntent().getStringExtra("PERIOD_ID");
                                if(result.is_success){
                                    Intent in = new Intent();
                                    in.setClass(MiOnePayActivity.this, PushService.class);
                                    in.putExtra("TYPE_KEY", 1);
                                    in.putExtra("PID", pid);
                                    in.putExtra("PERIOD_ID", periodId);
                                    startService(in);
                                    
                                    // Increments the stored order count as a task handed to
                                    // TaskManager rather than inline here.
                                    TaskManager.INSTANCE.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            int count = MyPreferenceManager.INSTANCE.getInt("MI_ONE_ORDER_COUNT", 0);
                                            MyPreferenceManager.INSTANCE.putInt("MI_ONE_ORDER_COUNT", count + 1);
                                        }
                                    });
                                    Map<String, String> map = new HashMap<String, String>();
                                    // Type "direct" marks the path with no PAY_TYPE, and
                                    // "recharge" marks the QR path.
                                    if(TextUtils.isEmpty(mPayType)){
                                        map.put("type", "direct");
                                    }else{
                                        map.put("type", "recharge");
                                    }
                                    MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_PAY_DONE_2", map);
                                }
                                // The finish() inside makes the timer's next tick return at the
                                // isFinishing check, and onDestroy then cancels the timer.
                                gotoPageDonePage(result.title, result.order_desc, result.is_success);
                            }
                        }
                    }
                    @Override
                    public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                        
                    }
                    @Override
                    public void onAbort() {
                        
                    }
                });
                request.send();
            }
        }, 1000, 5000);
    }
}
