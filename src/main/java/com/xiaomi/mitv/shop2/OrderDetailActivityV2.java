/*
 * Loads one order's details and shows them in an OrderDetailFragment. onCreate reads the order id,
 * an optional second id, an anonymous flag and a type code from the intent. Every onResume calls
 * getData, which picks one of five request kinds and sends it with the shared observer. The
 * observer accepts a reply only when it passes Util.checkResponse, has header code 0 and lists at
 * least one product; it then rebuilds the statistics string and either updates the visible
 * fragment or switches to a new one. Any other outcome shows the failure page.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.OrderDetailFragment;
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

public class OrderDetailActivityV2 extends BaseLoadingActivity {
    private static final String TAG = OrderDetailActivityV2.class.getCanonicalName();
    private String mOrdId;
    private String mSecondId;
    private boolean mAnonymousBuy;
    private Handler mUiHander = new Handler();
    /**
     * Account name; set only on the account-based paths, so it stays null for anonymous orders and
     * is passed on as null then.
     */
    private String mUid;
    private boolean mIsCF = false;
    private boolean mIsJD = false;

    /**
     * Focus position kept for callers outside this class; starts at 0 and is only stored and
     * returned here.
     */
    private int mOnFocusIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getResources().getString(R.string.fail_to_fetch_detail_order));
        // Without an order id the failure page shows at once and none of the other extras are
        // read.
        if (!getIntent().hasExtra("intent.shop.orderid")) {
            showFailurePage();
            return;
        }
        mOrdId = getIntent().getStringExtra("intent.shop.orderid");
        mSecondId = getIntent().getStringExtra("SECOND_ORDER_ID");
        mAnonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", false);
        // TYPE_KEY 2 marks a crowd-funding order and 1 a JD order; any other value, including a
        // missing extra, leaves both flags false.
        mIsCF = getIntent().getIntExtra("TYPE_KEY", 0) == 2;
        mIsJD = getIntent().getIntExtra("TYPE_KEY", 0) == 1;

        Log.d(TAG, "productId: " + mOrdId);
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_order);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests the order again on every resume, so returning to this screen refreshes the
        // shown details.
        getData(mOrdId);

        // statistic
        if (mStaticString != null) {
            // mStaticString is built only after an accepted reply, so the first resume logs
            // nothing; later resumes and pauses log with the codes 0 and 1.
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

    private void getData(String orderid) {
        // The order of checks matters: an anonymous crowd-funding order goes first, a JD order
        // wins over the plain anonymous path whatever its anonymous flag, and an order with
        // neither flag nor type uses the account path. For example, ANONYMOUS_BUY true with
        // TYPE_KEY 1 takes the JD path with no account lookup.
        if (mAnonymousBuy && mIsCF) {
            getDataForCFAnonymous(orderid);
        } else if (mIsJD) {
            getDataForJD(orderid);
        } else if (mAnonymousBuy) {
            getDataWithoutAccount(orderid);
        } else if (mIsCF) {
            getDataForCF(orderid);
        } else {
            getDataByAccount(orderid);
        }
    }

    private String mStaticString;
    private void getDataForCFAnonymous(String orderid) {
        CrowdFundingAnonymousOrderDetailRequest crowdFundingAnonymousOrderRequest =
            new CrowdFundingAnonymousOrderDetailRequest(orderid);
        crowdFundingAnonymousOrderRequest.setObserver(myRequestObserver);
        crowdFundingAnonymousOrderRequest.send();
    }

    private void getDataForJD(String orderid) {
        // Only a signed-in JD order needs an account; its name is kept for the fragment, since the
        // request itself carries just the order id.
        if (!mAnonymousBuy) {
            MiTVAccount mTVAccount = new MiTVAccount(this);
            if (mTVAccount.getAccount() == null) {
                showFailurePage();
                return;
            }
            mUid = mTVAccount.getAccount().name;
        }
        JDOrderRequest jdOrderRequest = new JDOrderRequest(orderid);
        jdOrderRequest.setObserver(myRequestObserver);
        jdOrderRequest.send();
    }

    private void getDataWithoutAccount(String orderid) {
        AnonymousOrderRequest anonymousOrderRequest = new AnonymousOrderRequest(orderid, "view");
        anonymousOrderRequest.setObserver(myRequestObserver);
        anonymousOrderRequest.send();
    }

    private void getDataByAccount(String ordid) {
        MiTVAccount mTVAccount = new MiTVAccount(this);
        // With no account on the device, no request is sent and the failure page shows.
        if (mTVAccount.getAccount() == null) {
            showFailurePage();
        } else {
            mUid = mTVAccount.getAccount().name;
            ViewOrderRequest viewOrderRequest = new ViewOrderRequest(mUid, ordid, this);
            viewOrderRequest.setObserver(myRequestObserver);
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
            viewOrderRequest.setObserver(myRequestObserver);
            viewOrderRequest.send();
        }
    }

    /**
     * Joins the shop ids of all products with commas, so ids 12 and 34 give "12,34", and stores
     * them with a fixed sender as a JSON string in mStaticString.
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
            // If the product list was null or empty, product_id is still null, and putting null
            // removes the key, leaving only the sender.
            jobj.put("productid", product_id);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        mStaticString = jobj.toString();
        Log.d(TAG, "initStatics: " + mStaticString);
    }

    private MyBaseRequest.MyObserver myRequestObserver = new MyBaseRequest.MyObserver() {
        @Override
        public void onBeforeSendDone(final MyBaseRequest request, final DKResponse dkres) {

        }

        @Override
        public void onRequestCompleted(final MyBaseRequest request, final DKResponse dkres) {
            Log.d(TAG, "ViewOrderRequest onRequestCompleted: " + dkres.getResponse());
            // Each failed check shows the failure page: the raw response check, then a non-zero
            // header code, then an empty product list.
            if (Util.checkResponse(dkres)) {
                final ViewOrderResponse res = ViewOrderResponse.parse(dkres.getResponse());
                Log.d(TAG, "ViewOrderResponse orderId: " + res.orderId);
                Log.d(TAG, "ViewOrderResponseresponse: " + res.header.code);
                if (res.header.code == 0) {
                    if (res.products.size() > 0) {
                        initStatics(res);

                        // A visible detail fragment is updated in place instead of replaced, which
                        // is what happens when a resume reloads an order already on screen.
                        final OrderDetailFragment orderDetailFrag = findOrderDetailFrag();
                        if (orderDetailFrag != null && orderDetailFrag.isVisible()) {
                            // Posted to the front of the queue of the handler made on the thread
                            // that created this activity, so the update runs before other pending
                            // messages.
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
            OrderDetailActivityV2.this.showFailurePage();
        }
    };

    /**
     * Looks the fragment up by the canonical name of its class; returns null if none is found or
     * the tag holds another type.
     */
    private OrderDetailFragment findOrderDetailFrag() {
        Fragment detailFrag = getFragmentManager().findFragmentByTag(
                OrderDetailFragment.class.getCanonicalName());
        if (detailFrag != null && detailFrag instanceof OrderDetailFragment)
            return (OrderDetailFragment) detailFrag;
        return null;
    }

    private void gotoOrderDetailFragment(final ViewOrderResponse mres, String muid,
                                                String mStaticString) {
        OrderDetailFragment orderDetailFrag = new OrderDetailFragment();
        // Hands over the response, the second id, the three flags and the statistics string, so
        // the fragment has everything this activity read.
        orderDetailFrag.setData(mres, mSecondId, muid, mAnonymousBuy, mIsCF, mIsJD, mStaticString);
        switchFragment(orderDetailFrag,false);
    }

    public void setOnFocusIndex(int index) {
        mOnFocusIndex = index;
    }

    public int getOnFocusIndex() {
        return mOnFocusIndex;
    }
}
