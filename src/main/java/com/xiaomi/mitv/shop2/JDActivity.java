/*
 * Loads an order with one of four view requests, chosen by the two intent flags, then checks the
 * order's products against a delivery address and shows a confirm, address-edit, needs-cancel or
 * failure page depending on the result. Submitting from the confirm step sends the final order and
 * shows the done page. mViewOrderResponse and mJdResponse are filled in by the request callbacks
 * and exposed through the getters, so each stays null until its request succeeds. mMap is one
 * shared statistics map whose entries pile up across the JD_STAT events recorded along the way.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.db.model.JDLocalAddressDAO;
import com.xiaomi.mitv.shop2.fragment.JDAddressFragment;
import com.xiaomi.mitv.shop2.fragment.JDConfirmFragment;
import com.xiaomi.mitv.shop2.fragment.JDDoneFragment;
import com.xiaomi.mitv.shop2.fragment.JDFailureFragment;
import com.xiaomi.mitv.shop2.model.JDResponse;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousOrderRequest;
import com.xiaomi.mitv.shop2.request.JDProductRequest;
import com.xiaomi.mitv.shop2.request.JDSubmitRequest;
import com.xiaomi.mitv.shop2.request.ViewAnonymousMiJDOrderRequest;
import com.xiaomi.mitv.shop2.request.ViewMiJDOrderRequest;
import com.xiaomi.mitv.shop2.request.ViewOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JDActivity extends BaseLoadingActivity {
    private static final String TAG = "JDActivity";

    /**
     * Order id, user id and the two mode flags come from the launching intent and pick both the
     * view request and how a submitted order is stored locally.
     */
    private String mOrderId;
    private String mUid;
    private boolean mAnonymousBuy;
    private boolean mNoMiOrder;

    private JDResponse mJdResponse;
    private ViewOrderResponse mViewOrderResponse;
    private String mAddress;

    /**
     * Cache key built as "<areaId>_<address>" when the order's own address cannot be delivered to;
     * a later confirmed edited address is saved under it.
     */
    private String mKey;
    /**
     * Statistics parameters shared by every event; keys are only added or overwritten, never
     * removed, so later events also carry earlier counts and the "step" value.
     */
    private HashMap<String, String> mMap = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Default message, so a failure page raised before any step sets its own text still has
        // something to show.
        setFailureMessage(getString(R.string.sever_error));

        mOrderId = getIntent().getStringExtra("ORDER_ID");
        // A missing ANONYMOUS_BUY extra counts as an anonymous purchase, while a missing
        // NO_MI_ORDER counts as false.
        mAnonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", true);
        mUid = getIntent().getStringExtra("UID");
        mNoMiOrder = getIntent().getBooleanExtra("NO_MI_ORDER", false);

        mMap.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
        getData();
        MyMiStatInterface.recordCountEvent("JD_STAT", "JD_ENTER", mMap);
    }

    /**
     * Picks the request from the two flags; for example, NO_MI_ORDER false with ANONYMOUS_BUY true
     * gives AnonymousOrderRequest(orderId, "view"). All four report to the same observer.
     */
    private void getData() {
        MyDuokanBaseRequest request;
        if (mNoMiOrder) {
            if (mAnonymousBuy) {
                request = new ViewAnonymousMiJDOrderRequest(mOrderId);
            } else {
                request = new ViewMiJDOrderRequest(mUid, mOrderId, this);
            }
        } else {
            if (mAnonymousBuy) {
                request = new AnonymousOrderRequest(mOrderId, "view");
            } else {
                request = new ViewOrderRequest(mUid, mOrderId, this);
            }
        }
        request.setObserver(myRequestObserver);
        request.send();
    }

    /**
     * Every view request's body is parsed as a ViewOrderResponse. It only counts as success when
     * the response check passes and header.code is 0; in that case it stores the order and chains
     * straight into the address check, and otherwise it shows the failure page.
     */
    private MyBaseRequest.MyObserver myRequestObserver = new MyBaseRequest.MyObserver() {

        @Override
        public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
            Log.d(TAG, "ViewOrderRequest onRequestCompleted: " + response.getResponse());

            boolean success = false;
            if (Util.checkResponse(response)) {
                ViewOrderResponse res = ViewOrderResponse.parse(response.getResponse());
                Log.d(TAG, "ViewOrderResponse orderId: " + res.orderId);
                Log.d(TAG, "ViewOrderResponseresponse: " + res.header.code);
                if (res.header.code == 0) {
                    success = true;
                    mViewOrderResponse = res;

                    sendJDProductRequest();
                }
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
            Log.d(TAG, "onAbort");
            showFailurePage();
        }

    };

    /**
     * Uses the region ids and phone number taken from the loaded order, so mViewOrderResponse must
     * already be set. mAddress is stored here and reused by every later sendJDRequest call,
     * including edited-address ones, where only the region ids and phone change.
     */
    private void sendJDProductRequest() {
        mAddress = mViewOrderResponse.address;
        String province = mViewOrderResponse.province_id;
        String city = mViewOrderResponse.city_id;
        String district = mViewOrderResponse.district_id;
        String area = mViewOrderResponse.area_id;

        String tel = mViewOrderResponse.tel;

        sendJDRequest("mi", province, city, district, area, tel);
    }

    /**
     * addrType "mi" means the address came from the order, and any other value is treated as an
     * edited address. The outcome decides the next page: confirm, address editing, needs-cancel,
     * or the failure page.
     */
    public void sendJDRequest(String addrType, String province, String city, String district, String area, String tel) {
        if ("jd".equalsIgnoreCase(addrType)) {//修改地址时使用，需要等待请求返回
            showLoadingDialog();
        }
        JDProductRequest request = new JDProductRequest(mViewOrderResponse.products, province, city, district, area,
                mAddress, tel, addrType);
        request.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Dismisses on every completion, even for "mi" checks where no dialog was shown.
                // It goes through runOnUiThread so it runs on the UI thread whatever thread
                // delivers the callback.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });

                boolean success = false;
                Log.i(TAG, "JDProductRequestV2 res: " + response.getResponse());
                if (Util.checkResponse(response)) {
                    try {
                        JSONObject root = new JSONObject(response.getResponse());

                        String resultCode = root.optString("resultCode");
                        if ("0000".equalsIgnoreCase(resultCode)) {//成功
                            mJdResponse = JDResponse.parse(root);

                            // When the address is valid, the counts are recorded first. The
                            // confirm page is shown only if isAvailable also holds; otherwise
                            // success stays false and the page shows jd_state_invalid.
                            if (mJdResponse.isAddressValid()) {//该收货地址可以送货
                                int jdItemCount = mJdResponse.jdItemList.size();
                                int jdAvailableCount = mJdResponse.jdAvailableCount;
                                mMap.put("jdItemCount", String.valueOf(jdItemCount));
                                mMap.put("jdAvailableCount", String.valueOf(jdAvailableCount));
                                MyMiStatInterface.recordCountEvent("JD_STAT", "JD_COUNT", mMap);
                                if (mJdResponse.isAvailable()) {
                                    success = true;
                                    if ("mi".equalsIgnoreCase(addrType)) {
                                        //用户第一次选择地址 未做修改
                                        mMap.put("step", "1");
                                    } else {
                                        //修改地址之后 用户确认的地址
                                        ShopDBManager.INSTANCE.addJdLocalAddress(mKey, province, city, district, area);
                                        mMap.put("step", "2");
                                    }
                                    MyMiStatInterface.recordCountEvent("JD_STAT",
                                            "JD_SHOW_CONFIRM", mMap);

							        JDConfirmFragment fragment = new JDConfirmFragment();
								Bundle bundle = new Bundle();
							        // The confirm fragment only receives NO_MI_ORDER; it gets no
							        // other arguments.
							        bundle.putBoolean("NO_MI_ORDER", mNoMiOrder);
	                                                	fragment.setArguments(bundle);

                                    switchFragment(fragment);
                                } else {
                                    setFailureMessage(getString(R.string.jd_state_invalid));
                                }

                            } else {//该收货地址不可以送货，到修改地址页面
                                // An undeliverable order address sends the user to address
                                // editing, with any region saved earlier under the same key
                                // attached; for example, areaId "12" and address "Road 5" look up
                                // "12_Road 5". An undeliverable edited address ends in the failure
                                // page instead.
                                if ("mi".equalsIgnoreCase(addrType)) {
                                    success = true;
                                    mKey = mJdResponse.areaId + "_" + mViewOrderResponse.address;
                                    Log.i(TAG, "key: " + mKey);
                                    JDLocalAddressDAO jdLocalAddress = ShopDBManager.INSTANCE.findJDLocalAddress(mKey);
                                    if (jdLocalAddress != null) {
                                        Log.i(TAG, jdLocalAddress.getProvince() + " " + jdLocalAddress.getCity() + " "
                                                + jdLocalAddress.getDistrict() + " " + jdLocalAddress.getArea());
                                        mJdResponse.mLocalAddress = jdLocalAddress;
                                    }
                                    gotoAddressFragment(mJdResponse);
                                } else {
                                    success = false;
                                    setFailureMessage(getString(R.string.fail_to_get_jd_address));
                                }
                            }

                        } else if ("1001".equalsIgnoreCase(resultCode)) {//订单需要取消
                            // Both ids must be non-empty for the cancel page; if either is
                            // missing, or resultData is absent, success stays false and the
                            // failure page appears.
                            JSONObject resultData = root.optJSONObject("resultData");
                            if (resultData != null) {
                                String jdOrderId = resultData.optString("jdOrderId");
                                String xmOrderId = resultData.optString("miOrderId");
                                if (TextUtils.isEmpty(jdOrderId) || TextUtils.isEmpty(xmOrderId)) {
                                    success = false;
                                } else {
                                    success = true;

                                    JDFailureFragment frag = new JDFailureFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", getString(R.string.jd_order_need_cancel));
                                    bundle.putString("UID", mUid);
                                    
                                    // The JD order id goes under the shop order-id key, and the mi
                                    // order id goes under SECOND_ORDER_ID.
                                    bundle.putString("intent.shop.orderid", jdOrderId);
                                    bundle.putString("SECOND_ORDER_ID", xmOrderId);
                                    bundle.putBoolean("ANONYMOUS_BUY", mAnonymousBuy);
                                    frag.setArguments(bundle);

                                    switchFragment(frag);

                                    MyMiStatInterface.recordCountEvent("JD_STAT",
                                            "JD_SHOW_NEED_CANCEL", mMap);
                                }
                            } else {
                                success = false;
                            }
                        } else {//下单失败
                            // Any other code replaces the message only when resultMessage is
                            // non-empty; otherwise the previous message, such as the default
                            // server error, is shown.
                            String errorMessage = root.optString("resultMessage");
                            if (!TextUtils.isEmpty(errorMessage)) {
                                setFailureMessage(errorMessage);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = false;
                    }
                } else {
                    success = false;
                }
                // An aborted product check shows the failure page from its onAbort callback.
                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {
                Log.d(TAG, "JDProductRequest onAbort");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
                showFailurePage();
            }
        });
        request.send();
    }

    @Override
    protected void showFailurePage() {
        super.showFailurePage();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("errorMessage", getErrorMessage());
        MyMiStatInterface.recordCountEvent("JD_STAT", "JD_ERROR", map);
    }

    /**
     * For example, a failure message "X" and a first product named "TV" give "X:TV". With no
     * loaded order or an empty product list, it gives just "X".
     */
    private String getErrorMessage() {
        String errorMessage;
        if (mViewOrderResponse != null && mViewOrderResponse.products != null && mViewOrderResponse.products.size() > 0) {
            errorMessage = getFailureMessage() + ":" + mViewOrderResponse.products.get(0).product_name;
        } else {
            errorMessage = getFailureMessage();
        }
        return errorMessage;
    }

    /**
     * Records the address-page event and switches to a new JDAddressFragment with no arguments.
     * The parameter is not read here; the response is already held in mJdResponse.
     */
    private void gotoAddressFragment(JDResponse jdResponse) {
        MyMiStatInterface.recordCountEvent("JD_STAT", "JD_SHOW_ADDRESS_2", mMap);

        JDAddressFragment frag = new JDAddressFragment();
        switchFragment(frag);
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.get_jd_info);
    }

    /**
     * Returns null until a product check has returned "0000".
     */
    public JDResponse getJDResponse() {
        return mJdResponse;
    }

    public ViewOrderResponse getViewOrderResponse() {
        return mViewOrderResponse;
    }

    /**
     * Needs both mViewOrderResponse and mJdResponse to be loaded. The no-mi-order flag is sent as
     * 1 or 0. Success requires a non-empty jdOrderId inside the "result" object.
     */
    public void doSubmit(View v) {
        Log.i(TAG, "doSubmit");

        showLoadingDialog();
        final JDSubmitRequest submitRequest = new JDSubmitRequest(mViewOrderResponse, mJdResponse, mOrderId, mNoMiOrder ? 1 : 0);
        submitRequest.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });

                boolean success = false;
                if (Util.checkResponse(response)) {
                    try {
                        JSONObject jo = new JSONObject(response.getResponse());
                        JSONObject result = jo.optJSONObject("result");
                        if (result != null) {
                            String jdOrderId = result.optString("jdOrderId");
                            if (!TextUtils.isEmpty(jdOrderId)) {
                                success = true;

                                // optDouble yields NaN for a missing key, so a missing price or
                                // freight makes the sum NaN. For example, orderPrice 99.0 and
                                // freight 6.0 store getSimplePrice(105.0).
                                double price = result.optDouble("orderPrice");
                                double freight = result.optDouble("freight");//运费

                                // Only anonymous purchases are kept in the local database: a new
                                // record is added when there is no mi order, and the record under
                                // mOrderId is updated otherwise.
                                if (mAnonymousBuy) {
                                    if (mNoMiOrder) {
                                        ShopDBManager.INSTANCE.addJDOrder(mOrderId, jdOrderId, Util.getSimplePrice(price + freight), submitRequest.orderName);
                                    } else {
                                        ShopDBManager.INSTANCE.updateJDOrder(mOrderId, jdOrderId, Util.getSimplePrice(price + freight), submitRequest.orderName);
                                    }
                                }

                                JDDoneFragment fragment = new JDDoneFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("TEL_KEY", mViewOrderResponse.tel);
                                bundle.putString("intent.shop.orderid", jdOrderId);
                                bundle.putBoolean("ANONYMOUS_BUY", mAnonymousBuy);
                                fragment.setArguments(bundle);
                                switchFragment(fragment);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!success) {
                    // Every submit failure shows fail_to_submit, whatever message was set before.
                    setFailureMessage(getString(R.string.fail_to_submit));
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {
                Log.d(TAG, "JDSubmitRequest onAbort");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
                setFailureMessage(getString(R.string.fail_to_submit));
                showFailurePage();
            }
        });
        submitRequest.send();
        // Recorded right after sending, before any result arrives, so it counts attempts rather
        // than successes.
        MyMiStatInterface.recordCountEvent("JD_STAT", "JD_SUBMIT", mMap);
    }

    public void doCancel(View v) {
        finish();
    }

    /**
     * Shows loading again and reruns the check with the order's original address ("mi");
     * mViewOrderResponse must already be loaded.
     */
    public void resendRequest() {
        startLoading();
        sendJDProductRequest();
    }
}
