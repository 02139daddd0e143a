/*
 * Shows the bound Alipay account name with an unbind button, and runs the unbind when the button
 * is clicked. A click shows the loading dialog, logs a statistic and sends an unbind request built
 * from the UID and IS_REAL arguments. If the response passes its check and reports the unbind
 * done, control goes back to the host AlipayUnbindActivity through sendBindRequest. Any other
 * result shows a failure dialog on the UI thread. The host must be a BaseActivity for the loading
 * dialog calls, and an AlipayUnbindActivity for the success path.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.AlipayUnbindActivity;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.AlipayUnbindResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayUnbindRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class AlipayUnbindFragment extends BasePayFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alipay_unbind_activity, container, false);

        TextView name = (TextView)view.findViewById(R.id.tv_alipay_name);
        String alipayName = getArguments().getString("ALIPAY_NAME_KEY");
        name.setText(getString(R.string.alipay_name, alipayName));

        // Tips show only for the IS_REAL case. A missing IS_REAL argument reads as false, so the
        // tips are hidden.
        if (!getArguments().getBoolean("IS_REAL")) {
            view.findViewById(R.id.alipay_tips).setVisibility(View.GONE);
        }

        Button unbindButton = (Button)view.findViewById(R.id.btn_unbind);
        // Focus starts on the unbind button, so the confirm key acts on it without any navigation.
        unbindButton.requestFocus();
        unbindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showLoadingDialog();
                // Logs the click before the request goes out, with an empty extra field.
                App.getInstance().STATISTIC.logEvent(1618, 17, 0, "");

                String uid = getArguments().getString("UID");
                boolean isReal = getArguments().getBoolean("IS_REAL");
                sendUnbindRequest(uid, isReal);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the loading dialog when the view goes away, so a request still in flight does
        // not leave it showing.
        super.onDestroyView();
        ((BaseActivity) getActivity()).dismissLoadingDialog();
    }

    /**
     * Success is decided only in onRequestCompleted. onAbort and onBeforeSendDone do nothing.
     */
    private void sendUnbindRequest(String uid, boolean isReal) {
        AlipayUnbindRequest request = new AlipayUnbindRequest(
                uid, isReal, getActivity());
        request.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request,
                    DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request,
                    DKResponse response) {
                // success stays false unless the response passes Util.checkResponse and the parsed
                // body reports isUnbindOk. A bad response and a refused unbind both fall through
                // to the error dialog.
                boolean success = false;
                if (Util.checkResponse(response)) {
                     AlipayUnbindResponse res = new AlipayUnbindResponse(response.getResponse());
                     if (res.isUnbindOk()) {
                         success = true;

                         // getActivity() is null once the fragment is detached, and then the
                         // follow-up bind request is skipped. This success path does not dismiss
                         // the loading dialog itself.
                         if (getActivity() != null) {
                             ((AlipayUnbindActivity)getActivity()).sendBindRequest();
                         }
                     }
                }

                // The null check guards getString and showErrorMessage, which both need an
                // attached activity.
                if (!success && getActivity() != null) {
                    showErrorMessage(getString(R.string.fail_to_unbind));
                }
            }
        });
        request.send();
    }

    private void showErrorMessage(final String msg) {
        // The dialog work is posted with runOnUiThread because the observer callback need not run
        // on the UI thread. Nothing is shown if the activity is already finishing.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    ((BaseActivity)getActivity()).dismissLoadingDialog();
                    // The click listener only dismisses the dialog, which leaves the user on the
                    // unbind screen to try again.
                    Util.showDialog(msg, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, getActivity());
                }
            }
        });

    }

}
