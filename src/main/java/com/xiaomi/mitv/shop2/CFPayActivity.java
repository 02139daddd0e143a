/*
 * Routes a crowd-funding payment to the right checkout screen and drives the in-app cashier.
 * onCreate reads the order bundle, pay type and order content from the intent. It then either
 * follows the anonymous path or makes sure an account is signed in before startPay. Orders
 * reopened from the order list first ask the server for checkout data. Other non-cashier pay types
 * hand the bundle to a QR payment activity and close, while the cashier type mounts TempFragment,
 * which calls UCashier.pay with the stored content. onActivityResult turns the result for request
 * code 810 into the done screen or a failure fragment.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.ucashier.UCashier;
import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.PayFailureFragment;
import com.xiaomi.mitv.shop2.model.CFCheckoutResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingAnonymousBankgoRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingPayRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class CFPayActivity extends BaseLoadingActivity {
    private static final String TAG = "CFPayActivity";

    /**
     * Order id from the PAY_PARAS_KEY bundle, null when that bundle is absent; sent with the pay
     * request and forwarded to PayDoneActivity on success.
     */
    private String mOrder;
    /**
     * Payload handed to UCashier.pay; starts as the ORDER_CONTENT extra and is replaced by the
     * checkout response body whenever the server is asked first.
     */
    private String mOrderContent;
    /**
     * Account name of the signed-in user, set before startPay runs on the logged-in path and sent
     * with CrowdFundingPayRequest.
     */
    private String mUid;
    /**
     * Pay type from PAY_TYPE; only a case-insensitive match of "ucashier" leads to the in-app
     * cashier, and anything else, null included, leads to a QR screen.
     */
    private String mPay;

    private boolean mFromOrderList = false;
    /**
     * Bundle forwarded as is to the QR activities; the anonymous bankgo callback writes QR codes
     * into it before forwarding.
     */
    private Bundle mBundleExtra;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setFailureMessage(getString(R.string.fail_to_query_status_timeout));
        mBundleExtra = getIntent().getBundleExtra("PAY_PARAS_KEY");
        // True only when the bundle exists and CREATE_ORDER_KEY is explicitly false. A missing key
        // defaults to true, so a bundle without it counts as a new order, not one reopened from
        // the order list.
        mFromOrderList = !(mBundleExtra == null || mBundleExtra.getBoolean("CREATE_ORDER_KEY", true));
        mPay = getIntent().getStringExtra("PAY_TYPE");
        mOrder = mBundleExtra != null ? mBundleExtra.getString("ORDER_ID") : null;
        mOrderContent = getIntent().getStringExtra("ORDER_CONTENT");
        // Anonymous buyers skip the account check entirely.
        boolean anonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", false);
        if (anonymousBuy) {
            startAnonymousPay();
        } else {
            MiTVAccount account = new MiTVAccount(App.getInstance().getApplicationContext());
            // With no account or no account name the login screen opens, and startPay waits for
            // its success callback.
            if (account.getAccount() == null || account.getAccount().name == null) {
                login(account);
            } else {
                mUid = account.getAccount().name;
                startPay();
            }
        }
    }

    /**
     * Same three-way choice as startPay, but existing orders use the anonymous bankgo request and
     * non-cashier types go to the anonymous QR screen.
     */
    private void startAnonymousPay() {
        if (mFromOrderList) {
            sendAnonymousBankgo();
        } else if (!("ucashier".equalsIgnoreCase(mPay))) {
            gotoAnonymousQRPay();
        } else {
            gotoXMPay();
        }
    }

    /**
     * Asks the server for checkout data of an existing order without a user id. mFromOrderList
     * being true guarantees mBundleExtra is non-null here, which the callback relies on when it
     * writes into it.
     */
    private void sendAnonymousBankgo() {
        CrowdFundingAnonymousBankgoRequest payRequest = new CrowdFundingAnonymousBankgoRequest(
                mOrder);
        payRequest.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request,
                    DKResponse response) {
                // The response can arrive after the activity started finishing; returning keeps it
                // from opening another screen or a failure page.
                if (isFinishing()) {
                    return;
                }
                // Stays null on success; every branch that sets it ends on the failure page with
                // that text.
                String message = null;
                if (com.xiaomi.mitv.shop2.util.Util
                        .checkResponse(response)) {
                    Log.i(TAG,
                            "CrowdFundingAnonymousBankgoRequest res: "
                                    + response.getResponse());
                    final CFCheckoutResponse res = CFCheckoutResponse
                            .parse(response
                                    .getResponse());
                    // Header code 0 means success; the response's own pay field, not the intent's
                    // PAY_TYPE, then picks QR or cashier.
                    if (res.header.code == 0) {
                        if (!("ucashier".equalsIgnoreCase(res.pay))) {
                            mBundleExtra.putString("QR_CODE_KEY",
                                    res.alipayQR);
                            mBundleExtra.putString(
                                    "WEIXIN_QR_CODE_KEY",
                                    res.weixinQR);
                            // Marks the bundle as a new order in the sense onCreate reads
                            // CREATE_ORDER_KEY, before handing it on.
                            mBundleExtra.putBoolean(
                                    "CREATE_ORDER_KEY", true);
                            gotoAnonymousQRPay();
                        } else {
                            // The cashier gets the server's body instead of the intent's
                            // ORDER_CONTENT.
                            mOrderContent = res.body;
                            gotoXMPay();
                        }
                    } else {
                        message = res.header.desc;
                    }
                } else {
                    message = getString(R.string.pay_error);
                }
                if (message != null) {
                    setFailureMessage(message);
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {
            }
        });
        payRequest.send();
    }

    /**
     * Calling finish right after startActivity removes this routing activity, so back does not
     * return to it; gotoQRPay does the same.
     */
    private void gotoAnonymousQRPay() {
        Intent in = new Intent();
        in.setClass(this, AnonymousAlipayPayActivity.class);
        in.putExtra("PAY_PARAS_KEY", mBundleExtra);
        // CROWD_FUNDING is set only on the anonymous route; gotoQRPay sends the bundle alone.
        in.putExtra("CROWD_FUNDING", true);
        startActivity(in);
        finish();
    }

    private void gotoQRPay() {
        Intent in = new Intent();
        in.setClass(this, AlipayFastPayActivity.class);
        in.putExtra("PAY_PARAS_KEY", mBundleExtra);
        startActivity(in);
        finish();
    }

    /**
     * onSuccess shows loading and arms the timeout before paying, because the server request that
     * may follow is asynchronous; a failed login closes the activity.
     */
    private void login(final MiTVAccount account) {
        account.login(CFPayActivity.this, new MiTVAccount.LoginCallback() {
            @Override
            public void onSuccess(Account acc) {
                startLoading();
                setTimeoutEvent();
                mUid = acc.name;
                startPay();
            }

            @Override
            public void onFailed(int code, String message) {
                finish();
            }
        }, null);
    };

    /**
     * Branches on state set in onCreate, order list first and then pay type. It runs either
     * straight from onCreate or from the login callback, so mUid is already set.
     */
    public void startPay() {
        if (mFromOrderList) {
            sendPayRequest(mOrder);
        } else if (!("ucashier".equalsIgnoreCase(mPay))) {
            gotoQRPay();
        } else {
            gotoXMPay();
        }
    }

    private void gotoXMPay() {
        Log.i(TAG, "gotoXMPay");
        startXMPay();
    }

    /**
     * Requests checkout data for orderID with the user id and starts the cashier on success. A
     * transport failure shows fail_to_add_shop_cart, a server failure the header's desc.
     */
    private void sendPayRequest(String orderID) {
        Log.i(TAG, "sendPayRequest");
        CrowdFundingPayRequest payRequest = new CrowdFundingPayRequest(mUid,
                orderID, this);
        payRequest.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                String message = null;
                if (com.xiaomi.mitv.shop2.util.Util.checkResponse(response)) {
                    Log.i(TAG, "CrowdFundingSubmitRequest res: " + response.getResponse());
                    CFCheckoutResponse res = CFCheckoutResponse.parse(response.getResponse());
                    if (res.header.code == 0) {
                        Log.i(TAG, "order id: " + res.orderId);
                        // Kept in the field so retry can reuse it.
                        mOrderContent = res.body;
                        startXMPay();
                    } else {
                        message = res.header.desc;
                    }
                } else {
                    message = getString(R.string.fail_to_add_shop_cart);
                }
                if (message != null) {
                    setFailureMessage(message);
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {
            }
        });
        payRequest.send();
    }

    /**
     * Payment starts through a fragment: switching it in leads to TempFragment.onCreateView, which
     * reads ORDER_CONTENT from the arguments and hands it to UCashier.
     */
    private void startXMPay() {
        Log.i(TAG, "startXMPay");
        TempFragment frag = new TempFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ORDER_CONTENT", mOrderContent);
        frag.setArguments(bundle);
        switchFragment(frag);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, String.format("onActivityResult, requestCode(%d) resultCode(%d)", requestCode, resultCode));
        switch (requestCode) {
        // Only request code 810 is handled; any other code passes through with no effect.
        case 810:
            // On success the order id goes to PayDoneActivity, RESULT_OK is passed back to the
            // caller and this activity closes.
            if (resultCode == Activity.RESULT_OK) {
                Intent in = new Intent();
                in.putExtra("ORDER_ID", mOrder);
                in.setClass(this, PayDoneActivity.class);
                startActivity(in);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                String msg = getString(R.string.fail_to_get_pay_info);
                // The returned code and message are only logged; the user sees the fixed
                // pay_not_finish text in PayFailureFragment.
                if (data != null) {
                    int code = data.getIntExtra("code", -1);
                    String message = data.getStringExtra("message");
                    Log.i(TAG, String.format("onActivityResult failed, code(%d) message(%s)", code, message));
                }
                Fragment frag = new PayFailureFragment();
                Bundle bundle = new Bundle();
                bundle.putString("message", getString(R.string.pay_not_finish));
                frag.setArguments(bundle);
                switchFragment(frag);
            }
            break;
        }
    }

    /**
     * Fragment that builds no view (onCreateView returns null) and only calls UCashier.pay with
     * its activity when its view is created; without arguments nothing is paid.
     */
    public static class TempFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getArguments() != null) {
                String content = getArguments().getString("ORDER_CONTENT");
                Log.i(TAG, "pay content: " + content);
                UCashier.get().pay(getActivity(), content, null);
            }
            return null;
        }
    }

    /**
     * Button handler that reuses the last mOrderContent and repeats no server request.
     */
    public void retry(View v) {
        Log.i(TAG, "retry");
        startLoading(); // 开始进入loading状态
        startXMPay();
    }
}
