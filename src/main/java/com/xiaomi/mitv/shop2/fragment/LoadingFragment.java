/*
 * Displays a loading screen with a spinning icon and, when the "message" argument is non-empty,
 * that message. A caller may set a background drawable through setBackGroundResource; it only
 * takes effect if set before onCreateView runs.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

/**
 * 加载页面
 * 
 */
public class LoadingFragment extends Fragment {

    /**
     * -1 means no custom background; only positive resource ids are applied.
     */
    private int mBackGroundResource = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("LoadingFragment", "onCreateView");
        View view = inflater.inflate(R.layout.loading_view, container, false);
        if (mBackGroundResource > 0) {
            view.setBackgroundResource(mBackGroundResource);
        }

        View mLoadingIcon = view.findViewById(R.id.loading_icon);
        // 360000 degrees over 2000000 ms is 1000 turns at 2000 ms per turn; with a linear
        // interpolator and infinite repeats the icon turns at a constant speed.
        RotateAnimation ra = new RotateAnimation(0, 360000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(2000000L);
        ra.setRepeatCount(Animation.INFINITE);
        // The rotation begins 300 ms after the animation starts.
        ra.setStartOffset(300);
        ra.setInterpolator(new LinearInterpolator());
        mLoadingIcon.startAnimation(ra);

        TextView mMessage = (TextView) view.findViewById(R.id.tv_loading_message);

        Bundle arguments = getArguments();
        if (arguments != null) {

            String msg = arguments.getString("message", "");
            // With no arguments, or an empty message, the message view keeps the visibility its
            // layout gives it.
            if (!TextUtils.isEmpty(msg)) {
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText(msg);
            }
        }

        return view;
    }

    public void setBackGroundResource(int drawable){
        this.mBackGroundResource = drawable;
    }
}
