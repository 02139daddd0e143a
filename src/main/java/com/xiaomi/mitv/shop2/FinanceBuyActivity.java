/*
 * Runs a purchase of a finance product on a TV: it makes sure an account is signed in, checks
 * whether a card is bound, then shows the buy screen, a QR download screen or a failure page. The
 * buy screen appears only once both the payment limit (fetched and downloaded through
 * FinanceManager) and the card info are held, so gotoBuyPage is called both after the card check
 * and from the limit listener, and whichever arrives last opens it. A purchase then runs as a
 * chain of asynchronous steps: fetch verification data, hand it to an external wallet app for a
 * risk check, post the app's reply back for verification, send the buy request, and show success.
 * Each failing step shows its own error code and most record a counted statistics event with the
 * reason. The product and amount given to purchaseAsync stay in fields until doPurchase reads them
 * at the end of the chain.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.FinanceBuyFragment;
import com.xiaomi.mitv.shop2.fragment.FinanceFAQFragment;
import com.xiaomi.mitv.shop2.fragment.FinancePaySuccessFragment;
import com.xiaomi.mitv.shop2.fragment.FinanceQrFragment;
import com.xiaomi.mitv.shop2.model.FinanceCardInfo;
import com.xiaomi.mitv.shop2.model.FinanceCheckRiskResponse;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.model.FinancePayResult;
import com.xiaomi.mitv.shop2.model.FinancePaymentLimit;
import com.xiaomi.mitv.shop2.model.FinanceProduct;
import com.xiaomi.mitv.shop2.model.FinanceVerifyPostbackResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.FinanceBuildVerifyRequest;
import com.xiaomi.mitv.shop2.request.FinanceBuyRequest;
import com.xiaomi.mitv.shop2.request.FinanceLimitFileRequest;
import com.xiaomi.mitv.shop2.request.FinanceQueryCardRequest;
import com.xiaomi.mitv.shop2.request.FinanceVerifyPostbackRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Relies on inherited startLoading, setFailureMessage, showFailurePage, switchFragment,
 * getFragment and mHandler to show progress, errors and fragments.
 */
public class FinanceBuyActivity extends BaseLoadingActivity {

    private static final String TAG = "FinanceBuyActivity";

    /**
     * Request code for the wallet app launch; onActivityResult continues the purchase only for
     * this code together with RESULT_OK.
     */
    private static final int ACTIVITY_REQUEST_CODE = 1024;

    private MiTVAccount mAccount;
    /**
     * Set in onPause and cleared in onResume; while it is true the limit listener skips
     * gotoBuyPage, so a limit update that arrives while paused switches no fragment.
     */
    private boolean mIsActivityPaused = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; covers the case where the card check
     * finishes before the payment limit download, since gotoBuyPage does nothing until both are
     * present.
     */
    private FinanceManager.PaymentLimitListener mListener = new FinanceManager.PaymentLimitListener() {
        @Override
        public void onUpdate(int version, FinancePaymentLimit paymentLimit) {
            if (!mIsActivityPaused) {
                gotoBuyPage();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.common_error));
        mAccount = new MiTVAccount(this);
        // The listener is registered before the limit query is sent, so an update from the
        // download that query may start reaches this activity.
        FinanceManager.INSTANCE.registerPaymentLimitListener(mListener);
        queryPaymentLimitFile();
        // When no account is signed in, checkAccount starts a login whose success callback calls
        // runAfterAccountChecking later; either way a statistics event records whether an account
        // was present at start.
        if (checkAccount()) {
            HashMap<String, String> map = new HashMap();
            map.put("with_account", "TRUE");
            MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_CHECK_ACCOUNT_WHEN_BUY", map);
            runAfterAccountChecking();
        } else {
            HashMap<String, String> map = new HashMap();
            map.put("with_account", "FALSE");
            MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_CHECK_ACCOUNT_WHEN_BUY", map);
        }
    }

    /**
     * Shows loading and checks card binding: a bound card leads to the buy page, an unbound one to
     * the QR page with the app download link, and a failed query to the generic error page.
     */
    private void runAfterAccountChecking() {
        Log.v(TAG, "runAfterAccountChecking");
        startLoading();
        checkCardBoundState(mAccount, new Runnable() {
            @Override
            public void run() {
                //goto buy page;
                gotoBuyPage();
            }
        }, new Runnable() {
            @Override
            public void run() {
                //goto download page
                queryDownloadLinkAndGotoQrPage();
            }
        }, new Runnable() {
            @Override
            public void run() {
                //show failed
                setFailureMessage(getString(R.string.common_error));
                showFailurePage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityPaused = false;
        Log.v(TAG, "onResume");
    }

    /**
     * First purchase step: asks the server for verification data and, only if the reply is OK with
     * a non-null body and request_data, serializes that data back to JSON and hands it to the
     * wallet app; any other completed reply shows the order failure page with SF000001.
     */
    private void getVerifyDataAsync() {
        FinanceBuildVerifyRequest req = new FinanceBuildVerifyRequest(this, mAccount.getName());
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.v(TAG, "BuildVerifyRequest.response:" + response.getStatus());
                boolean isGetVerifyData = false;
                if (response.getStatus() == 0) {
                    FinanceCheckRiskResponse verifyResponse = JsonSerializer.getInstance().deserialize(response.getResponse(), FinanceCheckRiskResponse.class);
                    if (verifyResponse != null && verifyResponse.isOK() && verifyResponse.body != null && verifyResponse.body.request_data != null) {
                        showNorlatixPage(JsonSerializer.getInstance().serialize(verifyResponse.body.request_data));
                        isGetVerifyData = true;
                    }
                }
                if (!isGetVerifyData) {
                    showOrderFailurpage("SF000001");
                    HashMap<String, String> map = new HashMap();
                    map.put("fail_reason", "SF000001");
                    MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_BUY_FAIL", map);
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {
                // An aborted request shows the same order failure but records no statistics event.
                showOrderFailurpage("SF000001");
            }
        });
        req.send();
        Log.v(TAG, "FinanceBuildVerifyRequest.send");
    }

    /**
     * Set by purchaseAsync and read by doPurchase once the wallet check and postback verification
     * succeed; nothing here clears them after a purchase.
     */
    private FinanceProduct mPayingProduct = null;
    private int mPayingAmount = 0;

    /**
     * Final step: sends the buy request for the stored product code and amount. With no product,
     * or an amount of zero or less, it shows SF000302 and sends nothing.
     */
    private void doPurchase() {
        if (mPayingProduct != null && mPayingAmount > 0) {
            FinanceBuyRequest request = new FinanceBuyRequest(this, mAccount.getAccount().name,
                    mPayingProduct.product_code, String.valueOf(mPayingAmount));
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.v(TAG, "Purchase Response:" + response.getResponse());
                    FinancePayResult result = JsonSerializer.getInstance().deserialize(response.getResponse(), FinancePayResult.class);
                    // A non-zero status, an unparseable body or a missing head all show SF000301;
                    // a parsed reply whose isOK is false is treated separately and shows the
                    // server's own message.
                    if (response.getStatus() != 0 || result == null || result.head == null) {
                        showPayFailurePage("SF000301");
                        HashMap<String, String> map = new HashMap();
                        map.put("fail_reason", "SF000301");
                        MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_BUY_FAIL", map);
                    } else {
                        if (result.isOK()) {
                            MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_BUY_SUCC");
                            gotoPaySuccessPage();
                        } else {
                            String msg = "处理失败";
                            // Only when the server message equals the fixed text in msg is the
                            // subtitle added on a second line; otherwise the page shows just the
                            // payment failure text, a colon and the server message.
                            if (TextUtils.equals(msg,result.getResponseMessage())) {
                                setFailureMessage(getString(R.string.finance_pay_fail) + ":" + result.getResponseMessage()
                                        + "\n" + getString(R.string.finance_pay_fail_subtitle));
                            } else {
                                setFailureMessage(getString(R.string.finance_pay_fail) + ":" + result.getResponseMessage());
                            }

                            showFailurePage();
                            HashMap<String, String> map = new HashMap();
                            // The reason is the BUY_ERROR prefix joined directly to the server
                            // message, with no separator.
                            map.put("fail_reason", "BUY_ERROR" + result.getResponseMessage());
                            MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_BUY_FAIL", map);
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onAbort() {
                    showPayFailurePage("SF000301");
                }
            });
            request.send();
        } else {
            showPayFailurePage("SF000302");
            HashMap<String, String> map = new HashMap();
            map.put("fail_reason", "SF000302");
            MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_BUY_FAIL", map);
        }
    }

    @SuppressWarnings("deprecation")
    public void showNorlatixPage(String aRequestData) {
        // Replaces the visible fragment with an empty one before the wallet app is started,
        // clearing the current screen.
        switchFragment(new GoodSelectionActivity.EmptyFragment());
        Log.v(TAG, "showMipage:" + aRequestData);
        String newRequestData = "{\"data\":\"cQvOHcEXkoMOf38B/kZoFBRnfAgjnypDwhrzyfaA5RHUoy75+80FdBO3+wSj3zzujElp5r1WVj/J\\r\\na4w69YJpnedo5D7NGfNpDvQfu+ACiuGisZ2NHnQnctN5Gb7Vh2FcnHCkiu3G+H6jBIz9PtUlxqD2\\r\\nt3W9F9zVtlO7solBKsZjA89Lg8z/bcPq9gv7BVo7Pq0DsRAm975aCk/wMG8cA2xemnwJVxyp302R\\r\\n5blCL+hd3TSE/eQq0CPdheVoka3SnrXthFs6JjfeCVsPOS4C611oRa0zEYMDPOKObmh2wz0=\\r\\n\",\"partnerId\":\"P0000002\",\"pass\":\"Us4kxLGsXa59vtS/QXmtP3mymdUvohcbrUiGnJw+W3PqRvoQREzJWTF3wJFL4/3OOjraDAvzRWiY\\r\\nFtVaTImt2iRMigkVZXyTCoJLYh3YuEyZHQn55K1FamGNn0MnEW7Tz6r24/GOTLgg6FTbYNikV9YU\\r\\nfroLcrgFhpWL+yTkfkM=\\r\\n\",\"sign\":\"GXicLzblBU2EnPqDQ04T8PD-gOVgvXfsz3hbY9xCy0QNZb3bnUCQBsoVPVzargZJdt6AqGwtvDi5ICqrBKwGVf7AzeHvoa9r6nWUAoU-RykKgPotDhGaRHJeybV8RvoKqKFePtNYehLbl7DO-kl7kXLy23IvVqwnyP7FuRPUN1M\"}";
        try {
            // The request data travels as a query parameter, so it is URL-encoded as UTF-8; if
            // encoding throws, newRequestData keeps the value assigned above.
            newRequestData = URLEncoder.encode(aRequestData, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The VIEW intent is limited to the wallet app's package, so the URL is handled by that
        // app rather than a browser; its result returns through onActivityResult with
        // ACTIVITY_REQUEST_CODE.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage("com.norlatix.wallet.tv");
        String url = "https://app.norlatix.com?id=norlatix.partnerCheckRisk&requestData="+newRequestData;
        intent.setData(Uri.parse(url));
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * Third purchase step: sends the wallet app's reply to the server; only a reply that is OK and
     * verified proceeds to doPurchase, and any other completed reply shows SF000201.
     */
    private void postbackVerification(String aPostbackData) {
        Log.v(TAG, "postbackVerification");
        FinanceVerifyPostbackRequest request = new FinanceVerifyPostbackRequest(this, mAccount.getName(), aPostbackData);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.v(TAG, "VerifyPostbackRequest onRequestCompleted");
                FinanceVerifyPostbackResponse result = null;
                boolean isVerifySucc = false;
                if (response.getStatus() == 0) {
                    result = JsonSerializer.getInstance().deserialize(response.getResponse(), FinanceVerifyPostbackResponse.class);
                    if (result != null && result.isOK() && result.isVerified()) {
                        isVerifySucc = true;
                        doPurchase();
                    }
                }

                if (!isVerifySucc) {
                    showPayFailurePage("SF000201");
                    HashMap<String, String> map = new HashMap();
                    map.put("fail_reason", "SF000201");
                    MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_BUY_FAIL", map);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult:" + requestCode + "," + resultCode);
        // Continues only when this request code returns RESULT_OK with a result bundle holding a
        // non-empty responseData; every other case, including cancelling in the wallet app or any
        // other request code, falls through to SF000101.
        if (requestCode == ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            startLoading();
            Bundle retData = data.getBundleExtra("result");
            if (retData != null) {
                String responseData = retData.getString("responseData");
                if (!TextUtils.isEmpty(responseData)) {
                    //postback verify;
                    postbackVerification(responseData);
                    // Returning here keeps the failure page below from being shown.
                    return;
                }
            }
        }

        showPayFailurePage("SF000101");
        HashMap<String, String> map = new HashMap();
        map.put("fail_reason", "SF000101");
        MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_BUY_FAIL", map);
    }

    /**
     * Entry point for a purchase: stores product and amount for the last step, shows loading, then
     * starts the verification chain.
     */
    public void purchaseAsync(FinanceProduct aProduct, int aAmount) {
        mPayingProduct = aProduct;
        mPayingAmount = aAmount;
        startLoading();
        getVerifyDataAsync();
    }

    /**
     * Queries the card bound to the account and, on completion, posts exactly one of the three
     * runnables to mHandler, so the chosen callback runs through the handler rather than inside
     * the request observer; an abort posts none.
     */
    public void checkCardBoundState(final MiTVAccount aMiTVAccount, final Runnable cardOK, final Runnable cardNG, final Runnable cardFailed){
        FinanceQueryCardRequest request = new FinanceQueryCardRequest(this, aMiTVAccount.getName());
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.v(TAG, "CardInfo Response:" + response.getResponse() + "," + response.getStatus());
                if (response.getStatus() != 0) {
                    mHandler.post(cardFailed);
                    return;
                }
                FinanceCardInfo cardInfo = JsonSerializer.getInstance().deserialize(response.getResponse(), FinanceCardInfo.class);
                if (cardInfo == null) {
                    mHandler.post(cardFailed);
                } else {
                    if (cardInfo.isOK()) {
                        // Card info is cached in FinanceManager before cardOK is posted, because
                        // gotoBuyPage reads it from there.
                        FinanceManager.INSTANCE.setCardInfo(mAccount.getAccount(), cardInfo);
                        HashMap<String, String> map = new HashMap();
                        map.put("card_bound", "TRUE");
                        MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_CHECK_CARD_WHEN_BUY", map);
                        mHandler.post(cardOK);
                    } else {
                        mHandler.post(cardNG);
                        HashMap<String, String> map = new HashMap();
                        map.put("card_bound", "FALSE");
                        MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_CHECK_CARD_WHEN_BUY", map);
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

    /**
     * Shows FinanceBuyFragment only when both the payment limit and cached card info exist and
     * that fragment is not already present; since both the card check and the limit listener call
     * it, the second to arrive opens the page and a repeat call adds no duplicate.
     */
    @SuppressWarnings("deprecation")
    public void gotoBuyPage() {
        Log.v(TAG, "gotoBuyPage");
        FinancePaymentLimit limit = FinanceManager.INSTANCE.getPaymentLimit();
        Pair<Account, FinanceCardInfo> cardInfo = FinanceManager.INSTANCE.getCardInfo();
        if (limit != null && cardInfo != null) {
            Fragment frg = getFragment(FinanceBuyFragment.class.getCanonicalName());
            if (frg == null) {
                switchFragment(new FinanceBuyFragment(), false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void gotoFAQPage(View view){
        switchFragment(new FinanceFAQFragment(), true);
    }

    @SuppressWarnings("deprecation")
    public void gotoEarningsHistroyPage(View view){
        Intent intent = new Intent();
        intent.setClass(this, FinanceHistoryActivity.class);
        intent.putExtra("earnings", true);
        startActivity(intent);
    }

    /**
     * Returns true if an account is already signed in. Otherwise it starts login and returns
     * false, leaving the rest to the callback: success continues with runAfterAccountChecking and
     * failure closes the activity.
     */
    private boolean checkAccount(){
        if (mAccount.getAccount() == null) {
            mAccount.login(this, new MiTVAccount.LoginCallback() {
                @Override
                public void onFailed(int result, String msg) {
                    finish();
                }

                @Override
                public void onSuccess(Account account) {
                    Log.v(TAG, "login success");
                    runAfterAccountChecking();
                }
            }, null);
            return false;
        } else {
            return true;
        }
    }

    private void queryDownloadLinkAndGotoQrPage(){
        String accountName = mAccount.getName();
        String msg = null;
        // Uses the title that includes the account name when one is known, else the generic
        // no-card title.
        if (!TextUtils.isEmpty(accountName)) {
            msg = getString(R.string.finance_qr_title_no_card_with_name, accountName);
        } else {
            msg = getString(R.string.finance_qr_title_no_card);
        }
        String link = FinanceManager.INSTANCE.getAppDownloadLink();
        gotoQrPage(msg, link);
    }

    @SuppressWarnings("deprecation")
    private void gotoQrPage(String msg, String link) {
        Log.v(TAG, "gotoQrPage");
        FinanceQrFragment fragment = new FinanceQrFragment();
        fragment.setData(msg, link, false);
        switchFragment(fragment);
    }

    @Override
    protected void onPause() {
        mIsActivityPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here means later limit updates from FinanceManager no longer reach this
        // destroyed activity.
        FinanceManager.INSTANCE.unregisterPaymentLimitListener(mListener);
        super.onDestroy();
    }

    /**
     * Asks the server for the latest payment limit version and URL; a version newer than the one
     * FinanceManager holds starts a download whose result reaches the listener above. Bad status,
     * parse errors and aborts are swallowed without any page change.
     */
    private void queryPaymentLimitFile() {
        FinanceLimitFileRequest request = new FinanceLimitFileRequest(this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                try {
                    if (response.getStatus() == 0) {
                        JSONObject json = new JSONObject(response.getResponse());
                        // A reply without a version counts as version 1; for example, with a
                        // stored version of 2, a reply of 3 triggers a download while 1 or 2 does
                        // not.
                        int version = json.optInt("version", 1);
                        String url = json.optString("url");
                        int currentVersion = FinanceManager.INSTANCE.getPaymentLimitVersion();
                        if (version > currentVersion) {
                            downloadPaymentLimitFile(version, url);
                        }
                    }
                } catch (Exception e) {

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

    private void downloadPaymentLimitFile(int version, String url) {
        // An empty URL skips the download even when the version is newer.
        if (!TextUtils.isEmpty(url)) {
            Log.v(TAG, "downloadPaymentLimitFile");
            FinanceManager.INSTANCE.downloadPaymentLimit(version, url);
        }
    }

    /**
     * Shows the success fragment, then after 2000 ms opens FinanceActivity and finishes this one,
     * so Back does not return into the purchase flow.
     */
    public void gotoPaySuccessPage() {
        switchFragment(new FinancePaySuccessFragment(), false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(FinanceBuyActivity.this, FinanceActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    /**
     * With an empty code only the base payment failure text is shown, without the trailing colon.
     */
    private void showPayFailurePage(String errogMsg) {
        if (!TextUtils.isEmpty(errogMsg)) {
            setFailureMessage(getString(R.string.finance_pay_fail) + ":" + errogMsg);
        } else {
            setFailureMessage(getString(R.string.finance_pay_fail));
        }

        showFailurePage();
    }

    /**
     * Shown when verification data cannot be fetched, using the order-creation failure text
     * instead of the payment one; the code is always appended after a colon.
     */
    private void showOrderFailurpage(String errogMsg) {
        setFailureMessage(getString(R.string.finance_create_order_fail) + ":" + errogMsg);
        showFailurePage();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Pressing volume down shows the loading state; the event is still passed to the
        // superclass in every case.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            startLoading();
        }
        return super.dispatchKeyEvent(event);
    }
}
