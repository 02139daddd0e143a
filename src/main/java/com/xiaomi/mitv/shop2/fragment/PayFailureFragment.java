/*
 * Inflates the payment failure page, shows the message from the arguments when any were given and
 * puts focus on the retry button. The fragment sets no click listener of its own; the click goes
 * through the layout's onClick attribute to the host.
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

import com.xiaomi.mitv.shop2.R;

/**
 * Payment failure page: shows the "message" argument and a retry button. The button is wired in
 * the layout (android:onClick="retry") to the host's public retry(View), which both hosts,
 * AlipayFastPayActivity and CFPayActivity, declare.
 */
public class PayFailureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("PayFailureFragment", "onCreateView");
        View view = inflater.inflate(R.layout.pay_failure_view, container, false);
        TextView message = (TextView) view.findViewById(R.id.tv_failure_message);
        Bundle arguments = getArguments();
        // Without arguments the message keeps the layout's own text; a missing key gives an empty
        // string.
        if (arguments != null) {
            message.setText(arguments.getString("message", ""));
        }
        Button retry = (Button) view.findViewById(R.id.btn_retry);
        retry.requestFocus();
        return view;
    }
}
