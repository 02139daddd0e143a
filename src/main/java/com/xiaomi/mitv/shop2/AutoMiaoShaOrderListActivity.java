/*
 * Lists the signed-in user's auto-miaosha orders: after login it requests the order list for mUid,
 * parses body.data into OrderDAO objects held in mOrders, and shows them through an
 * OrderListFragmentWithAccount that reads them back via getOrders. Tapping an order opens
 * AutoMiaoShaViewOrderActivity for result. An OK result stores the list fragment's current
 * position in mPos and recreates the activity, which saves mPos in onSaveInstanceState and
 * restores it in onCreate, so the reloaded list is given that position.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.db.model.OrderDAO;
import com.xiaomi.mitv.shop2.fragment.OrderListFragmentWithAccount;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AutoMiaoShaOrderListRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoMiaoShaOrderListActivity extends CheckLoginActivity implements OrderListFragmentWithAccount.OrderListListener {
    private List<OrderDAO> mOrders;
    /**
     * Position passed to the list fragment; starts at 1 and is kept in the saved instance state
     * across recreate.
     */
    private int mPos = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One list instance lives for the activity's life and is handed out by getOrders, so
        // getData clears and refills it rather than replacing it.
        mOrders = new ArrayList<OrderDAO>();
        if (savedInstanceState != null) {
            // Restores the position saved before recreate; a fresh start keeps the default of 1.
            mPos = savedInstanceState.getInt("mPos", 1);
        }
        MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_ORDER_LIST_ENTER");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mPos", mPos);
    }

    @Override
    protected void onLoginSuccess(String accessToken) {
        getData();
    }

    private void getData() {
        Log.i("TEST", "mPos: " + mPos);
        AutoMiaoShaOrderListRequest request = new AutoMiaoShaOrderListRequest(mUid, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (!isFinishing()) {
                    // Cleared before parsing, so a reload never shows stale orders, even when the
                    // response fails the check.
                    mOrders.clear();
                    if (Util.checkResponse(response)) {
                        Log.i("TEST", response.getResponse());
                        try {
                            JSONObject obj = new JSONObject(response.getResponse());
                            JSONObject body = obj.optJSONObject("body");
                            // A missing body or data array is tolerated and leaves the list empty,
                            // which leads to the no-order page below.
                            if (body != null) {
                                JSONArray data = body.optJSONArray("data");
                                if (data != null) {
                                    int len = data.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject item = data.optJSONObject(i);
                                        OrderDAO dao = new OrderDAO();
                                        dao.setAmount(item.optString("amount"));
                                        dao.setName(item.optString("product_name"));
                                        dao.setStatus(item.optString("status"));
                                        dao.setTimestamp(item.optString("create_time"));
                                        dao.setOrderId(item.optString("id"));
                                        mOrders.add(dao);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty list shows the no-order failure page. Otherwise the fragment
                        // gets the current position as POS and ANONYMOUS_BUY set to false. A
                        // response that fails the check switches to neither page here.
                        if (mOrders.size() == 0) {
                            setFailureMessage(getString(R.string.no_order));
                            showFailurePage();
                        } else {
                            OrderListFragmentWithAccount frag = new OrderListFragmentWithAccount();
                            Bundle bundle = new Bundle();
                            bundle.putInt("POS", mPos);
                            bundle.putBoolean("ANONYMOUS_BUY", false);
                            frag.setArguments(bundle);
                            switchFragment(frag);
                        }
                    }
                }

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    @Override
    public List<OrderDAO> getOrders() {
        return mOrders;
    }

    @Override
    public void gotoOrderDetail(OrderDAO dao) {
        Intent in = new Intent();
        in.setClass(this, AutoMiaoShaViewOrderActivity.class);
        in.putExtra("intent.shop.orderid", dao.getOrderId());
        startActivityForResult(in, 0);
    }

    /**
     * Any request code is accepted, but only an OK result triggers a reload. The fragment's
     * position is read first so that recreate carries it through onSaveInstanceState; if the
     * fragment is not found by its tag, the previous mPos is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            OrderListFragmentWithAccount orderListFragment = (OrderListFragmentWithAccount) getFragmentManager().findFragmentByTag(OrderListFragmentWithAccount.class.getCanonicalName());
            if (orderListFragment != null) {
                mPos = orderListFragment.getPos();
            }
            recreate();
        }
    }
}
