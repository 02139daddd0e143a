/*
 * Shows the signed-in user's shop orders, or orders kept in the local database when no named
 * account exists. onCreate decides the anonymous mode once and calls loadData. In anonymous mode
 * loadData runs LoadOrderTask. Otherwise it signs in if needed and calls sendRequest, which clears
 * mOrders, adds the regular orders, and chains getOrderForCF. That adds the crowd-funding orders,
 * sorts the list newest first and shows OrderListFragmentWithAccount. The fragment reads mOrders
 * through getOrders and calls gotoOrderDetail, and returning from the detail screen reloads the
 * list while keeping the fragment's position in mPos.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.db.model.OrderDAO;
import com.xiaomi.mitv.shop2.fragment.OrderListFragmentWithAccount;
import com.xiaomi.mitv.shop2.model.ListOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingOrderListRequest;
import com.xiaomi.mitv.shop2.request.ListOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Order list with account.
 */
public class OrderListWithAccountActivity extends BaseLoadingActivity implements OrderListFragmentWithAccount.OrderListListener {
    private static final String TAG = OrderListWithAccountActivity.class.getName();
    private List<OrderDAO> mOrders = new ArrayList<OrderDAO>();
    /**
     * List position passed to the fragment as "POS"; it starts at 1 and is refreshed from the
     * fragment in onActivityResult, so a reload reopens the same position.
     */
    private int mPos = 1;
    private String mUid;
    /**
     * True until the first successful order response, so only the first load shows a loading
     * message; reloads get null from getLoadingMessage.
     */
    private boolean mInit = true;
    /**
     * Set only in onCreate, so every later reload keeps the same mode even if the account state
     * changes.
     */
    private boolean mAnonymousBuy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.fail_get_order_list));
        mInit = true;
        MiTVAccount account = new MiTVAccount(App.getInstance().getApplicationContext());
        if (account.getAccount() == null || account.getAccount().name == null) {
            mAnonymousBuy = true;
        } else {
            mAnonymousBuy = false;
        }
        loadData();
    }

    private void loadData() {
        if(mAnonymousBuy) {
            new LoadOrderTask(1).execute();
        } else {
            MiTVAccount account = new MiTVAccount(App.getInstance().getApplicationContext());
            // The account is read again because loadData also runs on reload from
            // onActivityResult, when the account seen in onCreate may be gone.
            if (account.getAccount() == null || account.getAccount().name == null) {

                // have not login
                login(account);
            } else {

                // have ever login
                mUid = account.getAccount().name;
                sendRequest();
            }
        }
    }
    /**
     * On success the loading state and timeout are restarted before the request, using the name of
     * the account just signed in; on failure the activity closes rather than showing a failure
     * page.
     */
    private void login(MiTVAccount account) {
        account.login(OrderListWithAccountActivity.this, new MiTVAccount.LoginCallback() {
            @Override
            public void onSuccess(Account loggedInAccount) {
                Log.i(TAG, "login success");
                startLoading();
                setTimeoutEvent();
                mUid = loggedInAccount.name;
                sendRequest();
            }

            @Override
            public void onFailed(int errorCode, String errorString) {
                Log.i(TAG, "login failed");
                OrderListWithAccountActivity.this.finish();
            }
        }, null);
    }

    @Override
    protected String getLoadingMessage() {
        return mInit ? getString(R.string.loading_order) : null;
    }

    @Override
    public List<OrderDAO> getOrders() {
        return mOrders;
    }

    private void sendRequest() {
        ListOrderRequest req = new ListOrderRequest(mUid, OrderListWithAccountActivity.this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, final DKResponse response) {
                // The response can arrive after the activity has started closing; returning here
                // avoids switching fragments on a finishing activity.
                if(isFinishing())
                    return;
                boolean success = false;
                if (Util.checkResponse(response)) {
                    success = true;
                    mInit = false;
                    final ListOrderResponse listOrderResponse = ListOrderResponse.parse(response.getResponse(), false);
                    // Cleared because reloads reuse the same list and parseOrders only appends;
                    // the crowd-funding request is made only after this request succeeds.
                    mOrders.clear();
                    parseOrders(listOrderResponse, 0);
                    getOrderForCF();
                }
                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {
                showFailurePage();
            }
        });
        req.send();
    }

    private void getOrderForCF() {
        CrowdFundingOrderListRequest request = new CrowdFundingOrderListRequest(mUid, OrderListWithAccountActivity.this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if(isFinishing())
                    return;
                boolean success = false;
                if (Util.checkResponse(response)) {
                    ListOrderResponse listOrderResponse = ListOrderResponse.parse(response.getResponse(), true);
                    parseOrders(listOrderResponse, 2);
                }
                // The outcome depends on the collected list, not on this response, so a failed
                // crowd-funding request still shows the regular orders; if both requests produced
                // nothing, the page shows the no-order message instead.
                if (mOrders.size() > 0) {
                    success = true;
                    Collections.sort(mOrders, new Comparator<OrderDAO>() {
                        @Override
                        public int compare(OrderDAO arg0, OrderDAO arg1) {
                            // Compares timestamp strings in reverse lexical order, so among
                            // timestamps of equal digit count the later one comes first.
                            return arg1.getTimestamp().compareTo(arg0.getTimestamp());
                        }
                    });

                    OrderListFragmentWithAccount frag = new OrderListFragmentWithAccount();
                    Bundle bundle = new Bundle();
                    bundle.putInt("POS", mPos);
                    bundle.putBoolean("ANONYMOUS_BUY", mAnonymousBuy);
                    frag.setArguments(bundle);
                    switchFragment(frag);
                } else {
                    setFailureMessage(getString(R.string.no_order));
                }
                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {
                onRequestCompleted(null, null);
            }
        });
        request.send();
    }

    /**
     * Appends one OrderDAO per order with the given type. The name comes from all product names
     * and the summed counts, e.g. counts "2" and "3" give 5. A count or goods_amount that is not
     * numeric makes parseInt or parseDouble throw, and nothing here catches it.
     */
    private void parseOrders(ListOrderResponse listOrderResponse, int type) {
        // parse orders
        List<ListOrderResponse.Order> orderList = listOrderResponse.getOrderList();
        for (ListOrderResponse.Order order : orderList) {
            OrderDAO dao = new OrderDAO();
            dao.setType(type);
            dao.setOrderId(order.order_id);
            List<String> productsName = new ArrayList<String>();
            int total_product_count = 0;
            for (ListOrderResponse.Product p : order.products) {
                productsName.add(p.product_name);
                total_product_count += Integer.parseInt(p.product_count);
            }
            dao.setName(Util.generateProductName(productsName, total_product_count));
            dao.setStatusId(order.order_status);
            if (order.jdInfo != null) {
                dao.setJdOrder(order.jdInfo.id);
                dao.setAmount(order.jdInfo.price);
                if (TextUtils.isEmpty(order.jdInfo.status_info)) {
                    dao.setStatus(getString(R.string.jd_order_status));
                } else {
                    dao.setStatus(order.jdInfo.status_info);
                }
                // An order with jdInfo always becomes type 1 whatever type was passed, and
                // gotoOrderDetail relies on that to send the JD id.
                dao.setType(1);
            } else {
                dao.setAmount(Util.getSimplePrice(Double.parseDouble(order.goods_amount)));
                dao.setStatus(order.info.info);
            }
            dao.setTimestamp(String.valueOf(order.add_time));
            mOrders.add(dao);
        }
    }

    /**
     * Opens the detail screen by action with request code 0, so returning triggers
     * onActivityResult and a reload; any exception from the launch is only logged.
     */
    private void gotoOrderDetail(String orderId, String secondOrderId, int type) {
        Log.e(TAG, "ordersView is clicked, orderId = " + orderId + " ,type: " + type);
        try {
            Intent intent = new Intent();
            intent.setAction("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY");
            intent.putExtra("intent.shop.orderid", orderId);
            intent.putExtra("SECOND_ORDER_ID", secondOrderId);
            intent.putExtra("TYPE_KEY", type);
            intent.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
            startActivityForResult(intent, 0);
        } catch (Exception e1) {
            Log.e(TAG, "Error to show order detail, orderId = " + orderId);
            e1.printStackTrace();
        }
    }

    @Override
    public void gotoOrderDetail(OrderDAO dao) {
        String oid;
        // For type 1 the JD id is the primary id and the shop order id travels as the second id;
        // other types send the shop order id in both.
        if (dao.getType() == 1) {
            oid = dao.getJdOrder();
        } else {
            oid = dao.getOrderId();
        }
        gotoOrderDetail(oid, dao.getOrderId(), dao.getType());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OrderListFragmentWithAccount orderListFragment = (OrderListFragmentWithAccount) getFragmentManager().findFragmentByTag(OrderListFragmentWithAccount.class.getCanonicalName());
        if (orderListFragment != null) {
            mPos = orderListFragment.getPos();
        }
        startLoading();
        loadData();
    }

    /**
     * Reads all stored orders off the main thread. Its mPos hides the activity's field, and
     * loadData always passes 1, so the anonymous list opens at position 1 on every load.
     */
    class LoadOrderTask extends AsyncTask<Void, Void, List<OrderDAO>> {
        private final int mPos;

        public LoadOrderTask(int pos) {
            mPos = pos;
        }

        @Override
        protected List<OrderDAO> doInBackground(Void... params) {
            return ShopDBManager.INSTANCE.getAllOrders();
        }

        @Override
        protected void onPostExecute(List<OrderDAO> s) {
            if(isFinishing())
                return;
            // Null or empty results both show the no-order page and leave mOrders unchanged.
            if(s == null || s.size() == 0) {
                setFailureMessage(getString(R.string.no_order));
                showFailurePage();
                return;
            }
            // The returned list replaces mOrders itself, so getOrders hands the fragment this
            // exact list.
            mOrders = s;
            MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_ENTER_ORDER_LIST");
            OrderListFragmentWithAccount frag = new OrderListFragmentWithAccount();
            Bundle bundle = new Bundle();
            bundle.putInt("POS", mPos);
            bundle.putBoolean("ANONYMOUS_BUY", true);
            frag.setArguments(bundle);
            switchFragment(frag);
        }
    }
}
