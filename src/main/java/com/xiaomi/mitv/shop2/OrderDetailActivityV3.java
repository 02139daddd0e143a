/*
 * Fetches an order and displays it in an OrderDetailFragmentV3. The intent supplies the order id,
 * a second id, an anonymous flag and a type code. Each resume sends one of five requests, chosen
 * by those values, and all of them report to mMyRequestObserver. That observer records every
 * parsed reply in ProductManager, then, if the header code is 0 and there is at least one product,
 * builds the statistics JSON and refreshes the visible fragment or switches to a new one;
 * otherwise it shows the failure page.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.OrderDetailFragmentV3;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousOrderRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingAnonymousOrderDetailRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingOrderDetailRequest;
import com.xiaomi.mitv.shop2.request.JDOrderRequest;
import com.xiaomi.mitv.shop2.request.ViewOrderRequest;
import com.xiaomi.mitv.shop2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivityV3 extends BaseLoadingActivity {
    private static final String TAG = OrderDetailActivityV3.class.getCanonicalName();
    private String mOrdId;
    private String mSecondId;
    private boolean mAnonymousBuy;
    /**
     * Filled only when a path looks up an account; anonymous orders leave it null, and null is
     * what the fragment then receives.
     */
    private String mUid;
    private boolean mIsCF = false;
    private boolean mIsJD = false;
    /**
     * Statistics JSON built by initStatics from the last accepted reply; null until then, which
     * keeps onResume and onPause from logging.
     */
    private String mStaticString;

    private Handler mUiHander = new Handler();
    /**
     * Starts at 0; set and read by other classes through the accessors at the end, never used
     * inside this activity.
     */
    private int mOnFocusIndex = 0;

    private MyBaseRequest.MyObserver mMyRequestObserver = new MyBaseRequest.MyObserver() {
        @Override
        public void onBeforeSendDone(final MyBaseRequest request, final DKResponse dkres) {

        }

        @Override
        public void onRequestCompleted(final MyBaseRequest request, final DKResponse dkres) {
            Log.d(TAG, "ViewOrderRequest onRequestCompleted: " + dkres.getResponse());
            if (Util.checkResponse(dkres)) {
                final ViewOrderResponse res = ViewOrderResponse.parse(dkres.getResponse());
                // The parsed order is stored in ProductManager before its header code is checked,
                // so a reply that passed checkResponse is kept there even when it then fails the
                // code or product checks.
                ProductManager.INSTANCE.setCurrentOrder(res);
                Log.d(TAG, "ViewOrderResponse orderId: " + res.orderId);
                Log.d(TAG, "ViewOrderResponseresponse: " + res.header.code);
                if (res.header.code == 0) {
                    if (res.products.size() > 0) {
                        initStatics(res);

                        final OrderDetailFragmentV3 orderDetailFrag = findOrderDetailFrag();
                        // When the fragment is already showing, as on a resume after a successful
                        // load, it gets the new data instead of being replaced.
                        if (orderDetailFrag != null && orderDetailFrag.isVisible()) {
                            // The handler was made on the thread that created the activity;
                            // posting at the front makes this update run before any messages
                            // already waiting.
                            mUiHander.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "refresh again");
                                    orderDetailFrag.update(res,
                                        mUid, mStaticString);
                                }
                            });
                        } else {
                            gotoOrderDetailFragment(res, mUid,
                                mStaticString);
                        }
                    } else {
                        showFailurePage();
                    }
                } else {
                    Log.d(TAG, "ViewOrderResponse error");
                    showFailurePage();
                }
            } else {
                Log.d(TAG, "ViewOrderResponse error");
                showFailurePage();
            }
        }

        @Override
        public void onAbort() {
            Log.d(TAG, "onAbort");
            OrderDetailActivityV3.this.showFailurePage();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getResources().getString(R.string.fail_to_fetch_detail_order));
        // A missing order id shows the failure page immediately, skipping the reading of the other
        // extras.
        if (!getIntent().hasExtra("intent.shop.orderid")) {
            showFailurePage();
            return;
        }
        mOrdId = getIntent().getStringExtra("intent.shop.orderid");
        mSecondId = getIntent().getStringExtra("SECOND_ORDER_ID");
        mAnonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", false);
        // Type code 2 means crowd funding and 1 means JD; a missing extra defaults to 0, so both
        // stay false.
        mIsCF = getIntent().getIntExtra("TYPE_KEY", 0) == 2;
        mIsJD = getIntent().getIntExtra("TYPE_KEY", 0) == 1;


        Log.d(TAG, "orderId: " + mOrdId);
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_order);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not just the first, so the details are fetched afresh each time
        // the screen comes back.
        getData(mOrdId);

        // statistic
        if (mStaticString != null) {
            // Logs event 1614 with 0 here and 1 in onPause, but only after a reply has produced
            // mStaticString.
            App.getInstance().STATISTIC.logEvent(1614, 0, 0, mStaticString);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // statistic
        if (mStaticString != null) {
            App.getInstance().STATISTIC.logEvent(1614, 1, 0, mStaticString);
        }
    }

    private void getData(String ordid) {
        // Checked in this order: anonymous crowd funding, then JD whatever the anonymous flag,
        // then anonymous, then crowd funding, then the signed-in default. For example, TYPE_KEY 2
        // with ANONYMOUS_BUY false reaches getDataForCF.
        if (mAnonymousBuy && mIsCF) {
            getDataForCFAnonymous(ordid);
        } else if (mIsJD) {
            getDataForJD(ordid);
        } else if (mAnonymousBuy) {
            getDataWithoutAccount(ordid);
        } else if (mIsCF) {
            getDataForCF(ordid);
        } else {
            getDataByAccount(ordid);
        }
    }

    private void getDataForCFAnonymous(String ordid) {
        CrowdFundingAnonymousOrderDetailRequest crowdFundingAnonymousOrderRequest =
            new CrowdFundingAnonymousOrderDetailRequest(ordid);
        crowdFundingAnonymousOrderRequest.setObserver(mMyRequestObserver);
        crowdFundingAnonymousOrderRequest.send();
    }

    private void getDataForJD(String ordid) {
        // Anonymous JD orders skip the account; signed-in ones need it only to record the name,
        // since JDOrderRequest is built from the order id alone.
        if (!mAnonymousBuy) {
            MiTVAccount mTVAccount = new MiTVAccount(this);
            if (mTVAccount.getAccount() == null) {
                showFailurePage();
                return;
            }
            mUid = mTVAccount.getAccount().name;
        }
        JDOrderRequest jdOrderRequest = new JDOrderRequest(ordid);
        jdOrderRequest.setObserver(mMyRequestObserver);
        jdOrderRequest.send();
    }

    private void getDataWithoutAccount(String ordid) {
        AnonymousOrderRequest anonymousOrderRequest = new AnonymousOrderRequest(ordid, "view");
        anonymousOrderRequest.setObserver(mMyRequestObserver);
        anonymousOrderRequest.send();
    }

    private void getDataByAccount(String ordid) {
        MiTVAccount mTVAccount = new MiTVAccount(this);
        // No request goes out without an account; the failure page shows instead.
        if (mTVAccount.getAccount() == null) {
            showFailurePage();
        } else {
            mUid = mTVAccount.getAccount().name;
            ViewOrderRequest viewOrderRequest = new ViewOrderRequest(mUid, ordid, this);
            viewOrderRequest.setObserver(mMyRequestObserver);
            viewOrderRequest.send();
        }
    }

    private void getDataForCF(String ordid) {
        MiTVAccount mTVAccount = new MiTVAccount(this);
        if (mTVAccount.getAccount() == null) {
            showFailurePage();
        } else {
            mUid = mTVAccount.getAccount().name;
            CrowdFundingOrderDetailRequest viewOrderRequest = new CrowdFundingOrderDetailRequest(mUid, ordid, this);
            viewOrderRequest.setObserver(mMyRequestObserver);
            viewOrderRequest.send();
        }
    }

    /**
     * Builds mStaticString from a fixed sender and the products' shop ids joined with commas; for
     * ids 7, 8 and 9 the productid value is "7,8,9".
     */
    private void initStatics(final ViewOrderResponse mres) {
        String product_id = null;
        if (mres.products != null) {
            for (ViewOrderResponse.Product product : mres.products) {
                if (product_id == null) {
                    product_id = product.product_shop_id;
                } else {
                    product_id += "," + product.product_shop_id;
                }
            }
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("sender", "personalspace");
            // A null product_id, left when the list is null or empty, makes put drop the key, so
            // only the sender remains.
            jobj.put("productid", product_id);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        mStaticString = jobj.toString();
        Log.d(TAG, "initStatics: " + mStaticString);
    }

    /**
     * Finds the fragment by its class's canonical name, returning null when nothing is found or
     * the tag belongs to another type.
     */
    private OrderDetailFragmentV3 findOrderDetailFrag() {
        Fragment detailFrag = getFragmentManager().findFragmentByTag(
            OrderDetailFragmentV3.class.getCanonicalName());
        if (detailFrag != null && detailFrag instanceof OrderDetailFragmentV3)
            return (OrderDetailFragmentV3) detailFrag;
        return null;
    }

    private void gotoOrderDetailFragment(final ViewOrderResponse mres, String muid,
        String staticString) {
        OrderDetailFragmentV3 orderDetailFrag = new OrderDetailFragmentV3();
        // Passes the reply, second id, anonymous, crowd-funding and JD flags and the statistics
        // string to the new fragment.
        orderDetailFrag.setData(mres, mSecondId, muid, mAnonymousBuy, mIsCF, mIsJD, staticString);
        switchFragment(orderDetailFrag,false);
    }

    public void setOnFocusIndex(int index) {
        mOnFocusIndex = index;
    }

    public int getOnFocusIndex() {
        return mOnFocusIndex;
    }
}
