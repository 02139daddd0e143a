/*
 * Shows a failure message passed in the fragment arguments and offers a button that cancels the
 * order. On click it shows the host JDActivity's loading dialog, builds either the anonymous or
 * the signed-in cancel request from the order ids in the arguments, and sends it. When the
 * response arrives and the activity is still valid, a resultCode of "0002" counts as cancelled: a
 * toast is shown and, for anonymous purchases, the order is deleted through ShopDBManager.
 * Whenever the activity is still valid, the dialog is then dismissed and the activity's
 * resendRequest is called. The host activity must be a JDActivity.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.JDActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.request.JDOrderAnonymousCancelRequest;
import com.xiaomi.mitv.shop2.request.JDOrderCancelRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class JDFailureFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("LoadingFailureFragment", "onCreateView");
        View view = inflater.inflate(R.layout.jd_failure_view, container, false);
        TextView message = (TextView) view.findViewById(R.id.tv_failure_message);
        Bundle arguments = getArguments();
        // The fragment must be created with arguments, since they are read without a null check; a
        // missing message key falls back to an empty string.
        String msg = arguments.getString("message","");
        message.setText(msg);

        // Captured as final locals so the click listener and the response observer can read them
        // later.
        final String uid = arguments.getString("UID");
        final String jdOrderId = arguments.getString("intent.shop.orderid");
        final String xmOrderId = arguments.getString("SECOND_ORDER_ID");
        final boolean anonymousBuy = arguments.getBoolean("ANONYMOUS_BUY");

        Button button = (Button) view.findViewById(R.id.jd_failure_view_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMiStatInterface.recordCountEvent("JD_STAT","JD_CANCEL_ORDER");
                // The cast requires the host to be a JDActivity; the reference is kept so the
                // UI-thread Runnable can dismiss the dialog and resend without looking the
                // activity up again.
                final JDActivity jdActivity = (JDActivity) getActivity();
                jdActivity.showLoadingDialog();

                MyDuokanBaseRequest request ;
                // Anonymous purchases cancel with only the two order ids; signed-in purchases also
                // pass the uid and the activity.
                if (anonymousBuy) {
                    request = new JDOrderAnonymousCancelRequest(xmOrderId,jdOrderId);
                }else{
                    request = new JDOrderCancelRequest(uid, xmOrderId, jdOrderId,getActivity());
                }
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onAbort() {

                    }

                    @Override
                    public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                        // When the activity is no longer valid, nothing below runs, including
                        // dismissing the loading dialog.
                        if (Util.isActivityValid(getActivity())) {
                            boolean cancelled = false;
                            try {

                                // A body that isn't valid JSON throws JSONException and leaves
                                // cancelled false; a missing resultCode gives an empty string,
                                // which also counts as not cancelled.
                                String resultCode = new JSONObject(response.getResponse()).optString("resultCode");
                                cancelled = "0002".equalsIgnoreCase(resultCode);
                                // anonymous orders are kept locally, drop them once the cancel succeeded
                                if ("0002".equalsIgnoreCase(resultCode) && anonymousBuy ) {
                                    ShopDBManager.INSTANCE.deleteOrder(xmOrderId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Copied into a final local so the Runnable can capture it.
                            final boolean cancelOk = cancelled;
                            // runOnUiThread runs the block at once when already on the UI thread
                            // and otherwise queues it there, so the toast and dialog calls always
                            // happen on the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (cancelOk) {
                                        Util.showToastError(getActivity(), getString(R.string.cancel_jd_order_ok) );
                                    }
                                    jdActivity.dismissLoadingDialog();
                                    // Called whether or not the cancel succeeded.
                                    jdActivity.resendRequest();
                                }
                            });

                        }
                    }

                    @Override
                    public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                    }
                });
                request.send();
            }
        });

        return view;
    }

}
