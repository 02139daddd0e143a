/*
 * Shows the tracking history of one shipment. onCreate picks one of two fetches by the IS_JD
 * extra: getJDData reads an order track from a JSON reply, while getData chooses among three
 * express requests and parses through ExpressInfo. Both store the trace entries as pairs in
 * mTraces and only then switch to a ShipmentFragment, which can read them through getTraces; every
 * unsuccessful path ends on the failure page with the message set so far.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.mitv.shop2.fragment.ShipmentFragment;
import com.xiaomi.mitv.shop2.model.ExpressInfo;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousShipmentRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingDeliverRequest;
import com.xiaomi.mitv.shop2.request.ExpressRequest;
import com.xiaomi.mitv.shop2.request.JDOrderTrackRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentActivity extends BaseLoadingActivity {

    private MyBaseRequest.MyObserver myRequestObserver;
    /**
     * Trace entries from the last successful reply; null until then. JD entries pair the content
     * text with its time.
     */
    private List<Pair> mTraces;

    /**
     * Returns the stored list itself; before a successful fetch this is null.
     */
    public List<Pair> getTraces(){
        return mTraces;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback message, shown unless a path below replaces it.
        setFailureMessage("无法获取物流信息");
        if (getIntent().getBooleanExtra("IS_JD", false)) {
            getJDData();
        } else {
            getData();
        }
    }

    /**
     * Success needs a "result" object holding an "orderTrack" array; each entry becomes a pair of
     * "content" and "msgTime", e.g. an array of three entries gives three pairs in reply order. An
     * empty array still counts as success and shows the fragment with no entries.
     */
    private void getJDData() {
        final String oid = getIntent().getStringExtra("ORDER_ID");
        JDOrderTrackRequest request = new JDOrderTrackRequest(oid);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                boolean success = false;
                if (Util.checkResponse(response)) {
                    try {
                        JSONObject result = new JSONObject(response.getResponse());
                        result = result.optJSONObject("result");
                        if (result != null) {
                            JSONArray traces = result.optJSONArray("orderTrack");
                            if (traces != null) {
                                success = true;
                                int len = traces.length();
                                mTraces = new ArrayList<Pair>();
                                for (int i = 0; i < len; i++) {
                                    JSONObject traceJson = traces.optJSONObject(i);
                                    String m = traceJson.optString("content");
                                    String t = traceJson.optString("msgTime");
                                    mTraces.add(new Pair(m, t));
                                }

                                ShipmentFragment fragment = new ShipmentFragment();
                                Bundle param = new Bundle();
                                param.putString("ORDER_ID", oid);
                                fragment.setArguments(param);
                                switchFragment(fragment, false);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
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

            }
        });
        request.send();
    }

    private void getData() {
        // A SHIPMENT_ERROR extra skips the request entirely and shows that text as the failure
        // message.
        String error = getIntent().getStringExtra("SHIPMENT_ERROR");
        if (!TextUtils.isEmpty(error)) {
            setFailureMessage(error);
            showFailurePage();
            return ;
        }
        String uid = getIntent().getStringExtra("UID");
        final String orderId = getIntent().getStringExtra("ORDER_ID");
        final String shipmentId = getIntent().getStringExtra("SHIPMENT_ID");
        final String expressSn = getIntent().getStringExtra("EXPRESS_SN");
        final String shipmentInfo = getIntent().getStringExtra("SHIPMENT_INFO");
        MyDuokanBaseRequest request;
        // Anonymous purchase takes precedence over crowd funding; the two user-bound requests take
        // the UID, the anonymous one takes the order id instead.
        if (getIntent().getBooleanExtra("ANONYMOUS_BUY", false)) {
            request = new AnonymousShipmentRequest(orderId, shipmentId);
        } else {
            if (getIntent().getBooleanExtra("CROWD_FUNDING", false)) {// 众筹, 请求物流信息
                request = new CrowdFundingDeliverRequest(uid, shipmentId, this);
            } else {
                request = new ExpressRequest(uid, shipmentId, this);
            }
        }
        myRequestObserver = new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest myRequest, DKResponse response) {
                boolean success = false;
                if (Util.checkResponse(response)) {
                    Log.i("ShipmentActivity", "ExpressRequest res: " + response.getResponse());
                    ExpressInfo expressInfo = ExpressInfo.parse(response.getResponse());
                    // An empty express name leaves the fallback message from onCreate. A known
                    // company with no trace entries gets a message naming the company, plus the
                    // express number when one is present.
                    if(!TextUtils.isEmpty(expressInfo.express_name)) {
                        if (expressInfo.express_trace.size() > 0) {
                            success = true;
                            // The parsed list is kept as is, so getTraces hands out this same
                            // list.
                            mTraces = expressInfo.express_trace;
                            ShipmentFragment fragment = new ShipmentFragment();
                            Bundle param = new Bundle();
                            param.putString("ORDER_ID", orderId);
                            param.putString("SHIPMENT_ID", shipmentId);
                            param.putString("EXPRESS_SN", expressSn);
                            param.putString("SHIPMENT_INFO", shipmentInfo);
                            fragment.setArguments(param);
                            switchFragment(fragment, false);
                        } else {
                            // 没有物流轨迹，提示快递公司（及快递单号）
                            if (TextUtils.isEmpty(expressInfo.express_sn)) {
                                setFailureMessage(getString(R.string.can_not_find_shipment_info_2, expressInfo.express_name));
                            } else {
                                setFailureMessage(getString(R.string.can_not_find_shipment_info,
                                        expressInfo.express_name, expressInfo.express_sn));
                            }
                        }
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
                // Unlike the JD path, an abort here shows the failure page.
                showFailurePage();
            }
        };
        request.setObserver(myRequestObserver);
        request.send();
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_shipment);
    }

    /**
     * Resume and pause log the same event, differing only in the second argument, 0 then 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1612, 0, 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1612, 1, 0, null);
    }
}
