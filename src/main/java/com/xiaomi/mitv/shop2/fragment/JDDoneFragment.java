/*
 * Shows a confirmation with part of the phone number and then polls the order's status.
 * onCreateView reads the phone, order id and anonymous flag from the arguments and starts a Timer
 * that runs CheckoutOrderTask every five seconds. Each run sends a JDOrderRequest; its observer
 * parses the reply and, for status "4", opens PayDoneActivity, returns RESULT_OK to the caller and
 * finishes the host, or for status "3" only finishes it. onDestroyView cancels the Timer so
 * polling stops with the view.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.PayDoneActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.JDOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class JDDoneFragment extends Fragment {

    private Timer mTimer;
    private boolean mAnonymousBuy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jd_done_fragment, container, false);
        TextView number = (TextView) v.findViewById(R.id.jd_done_title_2);
        String tel = getArguments().getString("TEL_KEY");
        String orderId = getArguments().getString("intent.shop.orderid");

        mAnonymousBuy = getArguments().getBoolean("ANONYMOUS_BUY");

        // For an 11-character number, substring(7, 11) takes its last four characters; the string
        // must have at least 11 characters.
        number.setText(Html.fromHtml(getString(R.string.jd_done_title, tel.substring(7, 11))));

        mTimer = new Timer();
        // First check after 5 s, then every 5 s, each run on the Timer's own thread rather than
        // the main thread.
        mTimer.schedule(new CheckoutOrderTask(orderId), 5000, 5000);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops further runs; nulling the field makes a second call a no-op.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    class CheckoutOrderTask extends TimerTask{

        private String oid;

        public CheckoutOrderTask(String oid) {
            this.oid = oid;
        }

        @Override
        public void run() {
            // A new request object is built and sent on each tick, carrying the order id given at
            // construction.
            JDOrderRequest request = new JDOrderRequest(oid);
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    // Replies are ignored once the host activity is no longer valid, since each
                    // branch below uses getActivity().
                    if(Util.isActivityValid(getActivity())){
                        Log.i("JDDoneFragment", "JDOrderRequest res: "+response.getResponse());
                        if(Util.checkResponse(response)){
                            ViewOrderResponse res = ViewOrderResponse.parse(response.getResponse());
                            // Only a header code of 0 is acted on; any other code or status leaves
                            // the Timer polling.
                            if(res.header.code == 0){
                                Log.i("JDDoneFragment", "JDOrderRequest res status: "+ res.order_status);
                                // 判断交易状态
                                if(res.order_status.equalsIgnoreCase("4")){
                                    Intent intent = new Intent();
                                    intent.putExtra("ORDER_ID", oid);
                                    intent.putExtra("IS_JD", true);
                                    intent.setClass(getActivity(), PayDoneActivity.class);
                                    startActivity(intent);
                                    // The host's caller gets RESULT_OK with IS_JD true, and the
                                    // stat records whether the purchase was anonymous.
                                    Intent data = new Intent();
                                    data.putExtra("IS_JD", true);
                                    getActivity().setResult(Activity.RESULT_OK, data);
                                    getActivity().finish();
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
                                    MyMiStatInterface.recordCountEvent("JD_STAT", "JD_DONE", map);
                                }
                                else if(res.order_status.equalsIgnoreCase("3")){
                                    // Finishes the host without setting a result or recording a
                                    // stat.
                                    getActivity().finish();
                                }
                            }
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
    }
}
