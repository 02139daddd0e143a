/*
 * Inflates the failure layout and fills its message from the fragment's arguments. Without an
 * arguments bundle the message keeps the text the layout defines. A bundle that lacks the
 * "message" key gives an empty string, which blanks the text. The page has no buttons or listeners
 * of its own.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

/**
 * Failure page: shows the "message" argument. Hosts find it by its canonical class name, so while
 * it is visible they keep other fragments from replacing it.
 */
public class LoadingFailureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("LoadingFailureFragment", "onCreateView");
        View view = inflater.inflate(R.layout.loading_failure_view, container, false);
        TextView message = (TextView) view.findViewById(R.id.tv_failure_message);
        Bundle arguments = getArguments();
        if (arguments != null) {
            message.setText(arguments.getString("message", ""));
        }
        return view;
    }
}
