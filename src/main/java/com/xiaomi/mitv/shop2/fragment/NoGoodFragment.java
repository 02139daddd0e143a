/*
 * Inflates the out-of-stock page, fills its message from the arguments and uses them to decide
 * whether to offer automatic flash-sale booking. The click listener captures the PID and GID read
 * here. On click it records a statistics event keyed by the PID, then opens AutoMiaoShaActivity
 * with both values. Without the booking option the button is removed from the layout entirely.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.AutoMiaoShaActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.util.HashMap;

/**
 * "Out of stock" page: shows the "message" argument. When IS_TAP is set, the good takes part in the
 * automatic flash sale, so a button offers booking it through AutoMiaoShaActivity with the PID and,
 * if given, the GID of the good (without a GID that screen lets the user pick one).
 */
public class NoGoodFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("NoGoodFragment", "onCreateView");
        View view = inflater.inflate(R.layout.no_good_activity, container, false);
        // An arguments bundle is required here, because the message, PID, GID and IS_TAP are all
        // read from it.
        Bundle arguments = getArguments();
        TextView message = (TextView) view.findViewById(R.id.tv_failure_message);
        message.setText(arguments.getString("message", ""));

        final String pid = arguments.getString("PID");
        // If GID is absent, null is what gets passed on as the GID extra.
        final String gid = arguments.getString("GID");
        // A missing IS_TAP counts as false, so the booking button stays hidden.
        boolean isTap = arguments.getBoolean("IS_TAP", false);

        Button autoMiaoSha = (Button) view.findViewById(R.id.btn_goto_auto_miaosha);
        if (isTap) {
            autoMiaoSha.setVisibility(View.VISIBLE);
            autoMiaoSha.setText(R.string.do_auto_miaosha);
            autoMiaoSha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("pid", pid);
                    MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_FROM_NO_GOOD", map);
                    Intent in = new Intent();
                    in.setClass(getActivity(), AutoMiaoShaActivity.class);
                    in.putExtra("PID", pid);
                    in.putExtra("GID", gid);
                    startActivity(in);
                }
            });
            // Focus goes to the booking button only when it is shown; otherwise the layout decides
            // where focus goes.
            autoMiaoSha.requestFocus();
        } else {
            autoMiaoSha.setVisibility(View.GONE);
        }
        return view;
    }
}
