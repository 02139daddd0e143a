/*
 * Shows an error message, passed as HTML in the "message" argument, inside the failure layout.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class HDFailureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hd_failure_fragment, container, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_error_msg);
        // The fragment has to be created with arguments holding "message", whose HTML tags are
        // rendered by Html.fromHtml.
        String msg = getArguments().getString("message");
        textView.setText(Html.fromHtml(msg));

        return view;
    }
}
