/*
 * Shows a signed-in MiTV user either their finance money page or, when no card is bound, a QR page
 * for the finance app. onCreate checks the account and, if none exists, starts a login whose
 * success callback resumes the same flow. checkCardBoundState then posts one of three runnables
 * through mHandler. On success the pending-order history and the capital requests are both sent
 * without waiting for each other. Their results meet through mBuyingMoney and mShowMoneyFragment,
 * so the buying total reaches the money page whichever response arrives first. The remaining
 * public methods take a View and open the FAQ, history, protocol and redeem screens.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.FinanceFAQFragment;
import com.xiaomi.mitv.shop2.fragment.FinanceQrFragment;
import com.xiaomi.mitv.shop2.fragment.FinanceShowMoneyFragment;
import com.xiaomi.mitv.shop2.model.FinanceCapital;
import com.xiaomi.mitv.shop2.model.FinanceCardInfo;
import com.xiaomi.mitv.shop2.model.FinanceHistory;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.FinanceCapitalRequest;
import com.xiaomi.mitv.shop2.request.FinanceHistoryRequest;
import com.xiaomi.mitv.shop2.request.FinanceQueryCardRequest;

public class FinanceActivity extends BaseLoadingActivity {
    private static final String TAG = "FinanceActivity";
    private MiTVAccount mAccount;
    /**
     * Sum of the amounts of pending orders from the history response; stays 0 until that response
     * arrives with status 0.
     */
    private double mBuyingMoney = 0;
    /**
     * Assigned only in gotoShowMoneyPage, so null means the capital response has not yet produced
     * the money page.
     */
    private FinanceShowMoneyFragment mShowMoneyFragment;
    /**
     * Separate handler for the history result, so that onDestroy can drop its pending posts
     * without touching mHandler.
     */
    private Handler mNewHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any request so that every failure path shows the common error text.
        setFailureMessage(getString(R.string.common_error));

        mAccount = new MiTVAccount(this);
        // When no account exists, checkAccount starts a login and returns false, and the flow
        // continues from the login callback.
        if(checkAccount()) runAfterAccountChecking();
    }

    private void runAfterAccountChecking() {
        startLoading();
        // Three callbacks: a bound card loads the money data, no card shows the QR page, and any
        // bad response shows the failure page.
        checkCardBoundState(mAccount, new Runnable(){
            @Override
            public void run () {
                queryBuyingMoney();
                queryCapitalAsync();
            }
        }, new Runnable(){
            @Override
            public void run () {
                queryDownloadLinkAndGotoQrPage();
            }
        }, new Runnable(){
            @Override
            public void run () {
                setFailureMessage(getString(R.string.common_error));
                showFailurePage();
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    public void queryCapitalAsync() {
        FinanceCapitalRequest qRequest = new FinanceCapitalRequest(this,
            mAccount.getName());
        qRequest.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                Log.v(TAG, "Capital Response:" + response.getResponse() + "," + response.getStatus());
                FinanceCapital capital = null;
                // A nonzero status leaves capital null, and a capital without a body also ends on
                // the failure page.
                if (response.getStatus() == 0) {
                    capital = JsonSerializer.getInstance().deserialize(response.getResponse(),
                        FinanceCapital.class);
                }
                final FinanceCapital finalCapital = capital;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalCapital != null && finalCapital.body != null) {
                            gotoShowMoneyPage(finalCapital);
                        } else {
                            setFailureMessage(getString(R.string.common_error));
                            showFailurePage();
                        }
                    }
                });
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

            @Override
            public void onAbort() {}
        });
        qRequest.send();
    }

    public void queryBuyingMoney() {
        FinanceHistoryRequest request = new FinanceHistoryRequest(this, mAccount.getName());
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                Log.v(TAG, "History pending:" + response.getResponse());
                // On a nonzero status mBuyingMoney keeps its previous value, but the update below
                // is still posted.
                if (response.getStatus() == 0) {
                    FinanceHistory tmpHistory = JsonSerializer.getInstance().deserialize(
                        response.getResponse(),
                        FinanceHistory.class);

                    // Only pending orders count, and an amount that fails to parse is skipped
                    // without an error; for example, pending amounts "12.5" and "7.5" plus one
                    // unparseable amount give 20.0.
                    double buyingMoney = 0;
                    if (tmpHistory != null && tmpHistory.isOK() && tmpHistory.body != null && tmpHistory.body.orders != null) {
                        for (FinanceHistory.Order o : tmpHistory.body.orders) {
                            if (o.isPending()) {
                                try {
                                    double money = Double.valueOf(o.amount);
                                    buyingMoney += money;
                                    Log.v(TAG, "buyingMoney:" + buyingMoney);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    mBuyingMoney = buyingMoney;
                }

                // If the money page does not exist yet, the value is not lost: gotoShowMoneyPage
                // reads mBuyingMoney when it builds the fragment.
                mNewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mShowMoneyFragment != null) {
                            mShowMoneyFragment.setBuyingMoney(mBuyingMoney);
                        } else {
                            Log.v(TAG, "wait ShowMoneyFragment");
                        }
                    }
                });
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

            @Override
            public void onAbort() {}
        });
        request.setPageNumber(1).setType(3).send();
    }

    public void gotoShowMoneyPage(FinanceCapital capital) {
        mShowMoneyFragment = new FinanceShowMoneyFragment();
        // A value of 0 means either that the history has not arrived or that nothing is pending,
        // so the fragment is only told about a positive total.
        if (mBuyingMoney > 0) mShowMoneyFragment.setBuyingMoney(mBuyingMoney);
        mShowMoneyFragment.setData(capital);
        switchFragment(mShowMoneyFragment, false);
    }

    public void gotoFAQPage(View view) {
        switchFragment(new FinanceFAQFragment(), true);
    }

    public void showProtocol(View view) {
        Log.i(TAG, "showProtocol: " + view.getTag());
    }

    public void gotoTradeHistoryPage(View view) {
        Intent intent = new Intent();
        intent.setClass(this, FinanceHistoryActivity.class);
        // FinanceHistoryActivity receives a boolean extra; this handler sets "trade" and the
        // earnings handler below sets "earnings".
        intent.putExtra("trade", true);
        startActivity(intent);
    }

    public void gotoEarningsHistroyPage(View view) {
        Intent intent = new Intent();
        intent.setClass(this, FinanceHistoryActivity.class);
        intent.putExtra("earnings", true);
        startActivity(intent);
    }

    private boolean checkAccount() {
        boolean hasAccount = true;
        // Without an account, a successful login re-runs the loading flow and a failed login
        // closes the activity.
        if (mAccount.getAccount() == null) {
            mAccount.login(this, new MiTVAccount.LoginCallback() {
                @Override
                public void onSuccess(Account account) {
                    runAfterAccountChecking();
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    finish();
                }
            }, null);
            hasAccount = false;
        }

        return hasAccount;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any queued history update so it cannot reach the fragment after the activity is
        // destroyed.
        mNewHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    public void gotoRedeemPage(View v) {
        Intent intent = new Intent();
        intent.setClass(this, FinanceQrActivity.class);
        intent.putExtra("title", getString(R.string.finance_qr_title_redeem));
        // The redeem screen is a FinanceQrActivity opened with the redeem title and TYPE_REDEEM.
        intent.putExtra("type", FinanceQrActivity.TYPE_REDEEM);
        startActivity(intent);
    }

    // Posts success when a card is bound, nocard when not, fail on a bad response
    public void checkCardBoundState(MiTVAccount account, final Runnable success, final Runnable nocard,
                final Runnable fail) {
            // The card query is keyed by the account name, as the capital and history queries are.
            FinanceQueryCardRequest request = new FinanceQueryCardRequest(this, account.getName());
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                    Log.v(TAG, "CardInfo Response:" + response.getResponse() + "," + response.getStatus());
                    if (response.getStatus() == 0) {
                        FinanceCardInfo card = JsonSerializer.getInstance().deserialize(response.getResponse(),
                                FinanceCardInfo.class);
                        // A card that parses but is not OK means no card is bound; a null card or
                        // a nonzero status falls through to fail.
                        if (card != null) {
                            if (card.isOK()) {
                                // The card info is stored in FinanceManager for this account
                                // before success runs.
                                FinanceManager.INSTANCE.setCardInfo(mAccount.getAccount(), card);
                                mHandler.post(success);
                            } else
                                mHandler.post(nocard);
                            // This return keeps the fail runnable from also being posted after
                            // success or nocard.
                            return;
                        }
                }
                mHandler.post(fail);
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {}

            @Override
            public void onAbort() {
            }
        });
        request.send();
    }

    private void queryDownloadLinkAndGotoQrPage() {
        String account = mAccount.getName();
        String msg;
        // The account name is placed in the title only when it is non-empty; otherwise the generic
        // no-card title is used.
        if (!TextUtils.isEmpty(account))
            msg = getString(R.string.finance_qr_title_no_card_with_name, account);
        else
            msg = getString(R.string.finance_qr_title_no_card);
        // The download link shown as the QR code comes from FinanceManager.
        String link = FinanceManager.INSTANCE.getAppDownloadLink();

        Log.v(TAG, "gotoQrPage");
        FinanceQrFragment fragment = new FinanceQrFragment();
        fragment.setData(msg, link, false);
        switchFragment(fragment);
    }
}
