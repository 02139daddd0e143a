/*
 * Shows one product's detail page and runs the buy flow that starts from it. onCreate loads the
 * detail into a fragment, and while the activity is resumed a Timer refreshes that fragment's
 * progress. A purchase starts at checkLogin: it logs in if needed, then sends a record-detail
 * request and a pay-log request at the same time, and a two-party CyclicBarrier waits for both
 * before check() opens the quantity dialog. A click delivered to onClick either checks out at once
 * or first shows the protocol screen, whose OK result is stored per user. Checkout leads to
 * submit, submit opens the pay screen, and a successful payment closes this activity.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.MiOneProductDetailFragment;
import com.xiaomi.mitv.shop2.model.MiOneCheckoutResponse;
import com.xiaomi.mitv.shop2.model.MiOnePayLogList;
import com.xiaomi.mitv.shop2.model.MiOneProductDetail;
import com.xiaomi.mitv.shop2.model.MiOneRecordDetailList;
import com.xiaomi.mitv.shop2.model.MiOneSubmitResponse;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneCheckoutRequest;
import com.xiaomi.mitv.shop2.request.MiOnePayLogRequest;
import com.xiaomi.mitv.shop2.request.MiOneProductDetailRequest;
import com.xiaomi.mitv.shop2.request.MiOneRecordDetailRequest;
import com.xiaomi.mitv.shop2.request.MiOneSubmitRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.AbsMiOneInputDialog;
import com.xiaomi.mitv.shop2.widget.MiOneInputDialog2;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class MiOneProductDetailActivity extends BaseLoadingActivity implements View.OnClickListener {

    private static final String TAG = "MiOneProductDetail";

    /**
     * Request codes tell the two results apart: an OK from the pay screen closes this screen, and
     * an OK from the protocol screen stores the acceptance and continues to checkout.
     */
    private static final int REQUEST_CODE_PAY = 0;
    private static final int REQUEST_CODE_PROTOCOL = 1;

    /**
     * Set by loadData; checkLogin, the navigation handlers and the checkout and submit requests
     * read it, so they assume the detail has loaded.
     */
    private MiOneProductDetail mDetail;
    /**
     * getData makes a new barrier each time, so each purchase attempt waits for its own pair of
     * requests.
     */
    private CyclicBarrier mCyclicBarrier;
    /**
     * 0 when this user's protocol acceptance is stored, 1 otherwise; it is sent with the detail
     * and checkout requests and passed on to the pay screen.
     */
    private int mNeedCheckRegisted = 1;
    /**
     * Account name of the buying user, set in checkLogin or after a successful login; it feeds
     * getKey and every purchase request.
     */
    private String mUid;
    private String mPid;
    private AbsMiOneInputDialog mDialog;
    /**
     * Kept from checkout so the success path in doSubmit can pass its pay, balance and recharge
     * amounts to the pay screen.
     */
    private MiOneCheckoutResponse mCheckoutResponse;
    /**
     * A cancelled Timer cannot be scheduled again, so onResume creates a fresh one each time and
     * onPause cancels it.
     */
    private Timer mTimer;
    /**
     * How many times this user already joined the current period, from the record-detail reply; if
     * that request fails it keeps its earlier value (initially 0).
     */
    private int mUserBuyTimes = 0;
    /**
     * Balance from the pay-log reply; it follows the same keep-earlier-value rule when the request
     * fails.
     */
    private int mBalance = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPid = getIntent().getStringExtra("PID");
        // The same per-user key as getKey(); mUid is only set at login, so the account's name is
        // read here.
        String key = "mi_one_protocol:" + new MiTVAccount(this).getName();
        boolean hasProtocol = MyPreferenceManager.INSTANCE.getBoolean(key, false);
        // The stored acceptance flag becomes the 0/1 value sent with later requests.
        mNeedCheckRegisted = hasProtocol ? 0 : 1;
        // Set before loading so that showFailurePage shows the detail-specific message.
        setFailureMessage(getString(R.string.fail_to_get_mi_one_detail));
        loadData(mPid);
    }

    /**
     * On a readable response with code 0, stores mDetail and swaps in the detail fragment. A bad
     * response or a non-zero code shows the failure page instead. onAbort does nothing.
     */
    private void loadData(String pid) {
        MiOneProductDetailRequest request = new MiOneProductDetailRequest(pid, null, mNeedCheckRegisted);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                // Results that arrive after finish() are dropped, so no fragment is switched on a
                // closing activity.
                if (isFinishing()) {
                    return;
                }

                boolean result = false;
                if (Util.checkResponse(resp)) {
                    mDetail = MiOneProductDetail.parse(resp.getResponse());
                    if (mDetail.code == 0) {
                        result = true;
                        MiOneProductDetailFragment fragment = new MiOneProductDetailFragment();
                        fragment.setData(mDetail);
                        switchFragment(fragment);
                    }
                }

                if (!result) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse resp) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTimer = new Timer();
        // First refresh comes 5000 ms after resume and then one every 30000 ms, each on the
        // Timer's own thread.
        mTimer.schedule(getUpdateTask(), 5000, 30000);
    }

    /**
     * Each run asks for the detail again. When the code is 0 and the detail fragment is present,
     * it passes the new data to updateProgress. Failures are ignored, and mDetail itself is never
     * replaced here, so the buy limits in check() come from the first load.
     */
    private TimerTask getUpdateTask() {
        return new TimerTask() {
            @Override
            public void run() {
                MiOneProductDetailRequest request = new MiOneProductDetailRequest(mPid, null, mNeedCheckRegisted);
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                        if (isFinishing()) {
                            return;
                        }

                        if (Util.checkResponse(resp)) {
                            final MiOneProductDetail detail = MiOneProductDetail.parse(resp.getResponse());
                            if (detail.code == 0) {
                                // The fragment is looked up by class name, so a refresh that runs
                                // while it is not attached does nothing.
                                final Fragment fragment = getFragment(MiOneProductDetailFragment.class.getCanonicalName());
                                if (fragment != null) {
                                    // The update is posted to the UI thread because fragment views
                                    // must be changed there, and this code runs on the Timer
                                    // thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MiOneProductDetailFragment)fragment).updateProgress(detail);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onBeforeSendDone(MyBaseRequest req, DKResponse resp) {

                    }

                    @Override
                    public void onAbort() {

                    }
                });
                request.send();
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTimer != null) {
            // Stops refreshes while the screen is not in front.
            mTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the popup does not outlive the activity window.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void showDetail(View view) {
        Intent in = new Intent();
        in.setClass(this, MiOneProductViewActivity.class);
        in.putExtra("PID", mPid);
        in.putExtra("PRODUCT_NAME", mDetail.product_name);
        startActivity(in);
    }

    public void checkLogin(View view) {
        // When every slot of the period is taken (cur_join_times equals total_times), the button
        // closes the screen instead of starting a purchase.
        if (mDetail.cur_join_times == mDetail.total_times) {
            finish();
        } else {
            final MiTVAccount account = new MiTVAccount(this);
            // With no account it logs in first, and login calls getData on success; otherwise the
            // current account name is used as mUid directly.
            if (account.getAccount() == null) {
                login(account, view);
            } else {
                mUid = account.getName();
                getData();
            }
        }
    }

    public void gotoPeriodJoinList(View view) {
        Intent intent = new Intent();
        intent.setClass(this, PeriodJoinListActivity.class);
        intent.putExtra("PID", mDetail.product_id);
        intent.putExtra("PERIOD_ID", mDetail.period_id);
        intent.putExtra("START_DATE", mDetail.start_time);
        startActivity(intent);
    }

    public void gotoPublishedList(View view) {
        Intent intent = new Intent();
        intent.setClass(this, MiOneProductPublishedActivity.class);
        intent.putExtra("PID", mDetail.product_id);
        startActivity(intent);
    }

    public void gotoRecharge(View view) {
        Intent intent = new Intent();
        intent.setClass(this, MiOneRechargeActivity.class);
        startActivity(intent);
    }

    public void gotoShareList(View view) {
        Intent in = new Intent();
        in.setClass(this, MiOneShareListActivity.class);
        in.putExtra("PID", mDetail.product_id);
        in.putExtra("TYPE_KEY", "goods");
        startActivity(in);
    }

    private void getData() {
        // check() runs once both the record detail and pay log requests are done
        mCyclicBarrier = new CyclicBarrier(2, new Runnable() {
            @Override
            public void run() {
                check();
            }
        });
        // Each request calls notifyDone on every exit (success, failure, finishing, abort),
        // because the barrier trips only when both parties arrive; an exit that skipped it would
        // leave the other callback thread blocked.
        sendRecordDetailRequest();
        sendPayLogRequest();
    }

    private void sendPayLogRequest() {
        // Only the balance field of this reply is used, for the dialog.
        MiOnePayLogRequest request = new MiOnePayLogRequest(mUid, 1, 1, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                if (isFinishing()) {
                    // It still arrives at the barrier while finishing so the partner thread is
                    // released; check() then returns early on isFinishing.
                    notifyDone();
                    return;
                }

                if (Util.checkResponse(resp)) {
                    MiOnePayLogList mPayLog = MiOnePayLogList.parse(resp.getResponse());
                    if (mPayLog.code == 0) {
                        mBalance = Integer.parseInt(mPayLog.balance);
                    }
                }
                notifyDone();
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse resp) {

            }

            @Override
            public void onAbort() {
                notifyDone();
            }
        });
        request.send();
    }

    /**
     * Runs as the barrier action on the thread of whichever request arrived last, which is why
     * showInputDialog posts to the UI thread. max1 is the per-period buy limit bounded by the
     * slots left, and max2 is what this user may still buy. Example: price_buymax 10, total_times
     * 100, cur_join_times 95 and mUserBuyTimes 7 give max1 = min(10, 5) = 5 and max2 = 3, so the
     * dialog cap is 3.
     */
    private void check() {
        if (isFinishing()) {
            return;
        }
        int max1 = Math.min(mDetail.price_buymax, mDetail.total_times - mDetail.cur_join_times);
        int max2 = mDetail.price_buymax - mUserBuyTimes;
        showInputDialog(Math.min(max1, max2), mBalance);
    }

    private void sendRecordDetailRequest() {
        // Asks for this user's records in the current period; only total_buy_times is read from
        // the reply.
        MiOneRecordDetailRequest request = new MiOneRecordDetailRequest(mUid, mDetail.period_id, null, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                if (isFinishing()) {
                    // Same barrier rule as the pay-log callback: arrive even when finishing.
                    notifyDone();
                    return;
                }

                if (Util.checkResponse(resp)) {
                    MiOneRecordDetailList recordDetailList = MiOneRecordDetailList.parse(resp.getResponse());
                    if (recordDetailList.code == 0) {
                        mUserBuyTimes = Integer.parseInt(recordDetailList.total_buy_times);
                    }
                }
                notifyDone();
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse resp) {

            }

            @Override
            public void onAbort() {
                notifyDone();
            }
        });
        request.send();
    }

    /**
     * Blocks the calling callback thread until the other request also arrives. await returns the
     * arrival index (1 for the first arrival, 0 for the last), which is logged. An interrupt or a
     * broken barrier is only printed, and then check() does not run.
     */
    private void notifyDone() {
        try {
            int ret = mCyclicBarrier.await();
            Log.i(TAG, "notifyDone: " + ret);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            e.printStackTrace();
        }
    }

    private void showInputDialog(final int maxBuy, final int balance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A cap of 0 means this user can buy no more in this period, so a toast is shown
                // instead of the dialog.
                if (maxBuy == 0) {
                    Util.showToastError(MiOneProductDetailActivity.this, getString(R.string.max_join_times));
                } else {
                    // mDialog keeps the latest dialog so doCheckout can read the chosen number and
                    // onDestroy can dismiss it.
                    mDialog = new MiOneInputDialog2(MiOneProductDetailActivity.this, MiOneProductDetailActivity.this);
                    mDialog.setData(maxBuy, balance);
                    mDialog.showAtLocation(getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                }
            }
        });
    }

    /**
     * Posted to the UI thread; it also closes the loading dialog opened by doCheckout.
     */
    private void showError(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                Util.showToastError(MiOneProductDetailActivity.this, str);
            }
        });
    }

    /**
     * The dialog must exist (created by showInputDialog), since the chosen count is read from it.
     * It records a stat event with that count and sends the checkout. On code 0 it chains to
     * doSubmit with the same count and the loading dialog stays up; every other outcome ends in
     * showError.
     */
    private void doCheckout() {
        final int num = mDialog.getCurrentNum();
        mDialog.dismiss();
        showLoadingDialog();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("num", String.valueOf(num));
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_DO_CHECKOUT", map);
        MiOneCheckoutRequest request =
                new MiOneCheckoutRequest(mUid, mDetail.period_id, num, mNeedCheckRegisted, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                if (isFinishing()) {
                    return;
                }

                // errorMessage stays null only on the path that goes on to doSubmit.
                String errorMessage = null;
                if (Util.checkResponse(resp)) {
                    mCheckoutResponse = MiOneCheckoutResponse.parse(resp.getResponse());
                    if (mCheckoutResponse.code == 0) {
                        doSubmit(num);
                    } else {
                        // A failed checkout shows the server's desc, falling back to a default
                        // message when it is empty, as submit does.
                        if (TextUtils.isEmpty(mCheckoutResponse.desc)) {
                            errorMessage = getString(R.string.fail_to_checkout);
                        } else {
                            errorMessage = mCheckoutResponse.desc;
                        }
                    }
                } else {
                    // An unreadable response gets the default checkout-failure message.
                    errorMessage = getString(R.string.fail_to_checkout);
                }

                if (errorMessage != null) {
                    showError(errorMessage);
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse resp) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    /**
     * miCoinNumber is the count chosen in the dialog. On code 0 the pay screen is started for a
     * result, with the new order id and the amounts saved from checkout.
     */
    private void doSubmit(int miCoinNumber) {
        MiOneSubmitRequest req = new MiOneSubmitRequest(mUid, mDetail.period_id, miCoinNumber, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse resp) {
                if (isFinishing()) {
                    return;
                }

                String errorMessage = null;
                if (Util.checkResponse(resp)) {
                    final MiOneSubmitResponse res = MiOneSubmitResponse.parse(resp.getResponse());
                    if (res.code == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                Intent in = new Intent();
                                in.setClass(MiOneProductDetailActivity.this, MiOnePayActivity.class);
                                in.putExtra("UID", mUid);
                                in.putExtra("intent.shop.orderid", res.order_id);
                                in.putExtra("PRODUCT_NAME", mDetail.product_name);
                                in.putExtra("PAY_AMOUNT", mCheckoutResponse.pay_amount);
                                in.putExtra("BALANCE_AMOUNT", mCheckoutResponse.balance_amount);
                                // The payment type is set only when checkout reported that a
                                // recharge is needed; otherwise an empty string is passed.
                                in.putExtra("PAY_TYPE", mCheckoutResponse.need_recharge ? "alipay_precreate" : "");
                                in.putExtra("RECHARGE_AMOUNT", mCheckoutResponse.recharge_amount);
                                in.putExtra("PERIOD_ID", mDetail.period_id);
                                in.putExtra("PID", mDetail.product_id);
                                in.putExtra("NEED_REGISTER", mNeedCheckRegisted);
                                startActivityForResult(in, REQUEST_CODE_PAY);
                            }
                        });
                    } else {
                        if (TextUtils.isEmpty(res.desc)) {
                            errorMessage = getString(R.string.fail_to_checkout);
                        } else {
                            errorMessage = res.desc;
                        }
                    }
                } else {
                    errorMessage = getString(R.string.fail_to_checkout);
                }

                if (errorMessage != null) {
                    showError(errorMessage);
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse resp) {

            }

            @Override
            public void onAbort() {

            }
        });
        req.send();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from payment closes this screen; any other result leaves it open so the
        // user can try again.
        if (requestCode == REQUEST_CODE_PAY) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (REQUEST_CODE_PROTOCOL == requestCode && resultCode == Activity.RESULT_OK) {
            // The acceptance is stored under the per-user key, so the next onClick skips the
            // protocol; checkout then continues with the number still held by mDialog.
            MyPreferenceManager.INSTANCE.putBoolean(getKey(), true);
            doCheckout();
        }
    }

    /**
     * Same key format as in onCreate, but built from mUid, so it is valid only after checkLogin or
     * login has set mUid.
     */
    private String getKey() {
        return "mi_one_protocol:" + mUid;
    }

    /**
     * Does nothing when finishing. On success it records a stat event, sets mUid and continues to
     * getData. On failure it only records a stat event, so the user stays on this page.
     */
    public void login(MiTVAccount account, final View view) {
        if (!isFinishing()) {
            account.login(this, new MiTVAccount.LoginCallback() {

                @Override
                public void onSuccess(Account account) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("activity", MiOneProductDetailActivity.class.getSimpleName());
                    MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_BUY_LOGIN", map);
                    mUid = account.name;
                    getData();
                }

                @Override
                public void onFailed(int error, String message) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("activity", MiOneProductDetailActivity.class.getSimpleName());
                    MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_BUY_LOGIN_FAIL", map);
                }
            }, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Checked per user on each click: if accepted, checkout runs at once; if not, the protocol
        // screen opens for a result, and onActivityResult continues the checkout after an OK.
        boolean hasProtocol = MyPreferenceManager.INSTANCE.getBoolean(getKey(), false);
        if (hasProtocol) {
            doCheckout();
        } else {
            Intent in = new Intent();
            in.putExtra("PID", "363");
            in.putExtra("PROTOCOL_ID_KEY", "109");
            in.putExtra("TYPE_KEY", "mione");
            in.setClass(this, MiOneProtocolActivity.class);
            startActivityForResult(in, REQUEST_CODE_PROTOCOL);
            MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_DO_SHOW_PROTOCOL");
        }
    }
}
