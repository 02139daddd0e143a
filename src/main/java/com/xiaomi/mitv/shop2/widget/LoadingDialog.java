/*
 * Shows a full-screen popup with a spinning icon while a page loads. Either show method starts the
 * spin first and then centres the popup on the given anchor.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;

/**
 * 提供LoadingView来显示整个页面的加载动画。
 */
public class LoadingDialog extends PopupWindow {

    private final View mIconView;

    public LoadingDialog(Context context) {
        super(context);
        View rootView = View.inflate(context, R.layout.loading_view, null);
        rootView.setBackgroundColor(context.getResources().getColor(R.color.loading_bg));
        mIconView = rootView.findViewById(R.id.loading_icon);
        setContentView(rootView);

        // The context must be an Activity, because the display metrics come from its window
        // manager. The popup is sized to the full display width and height.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        setHeight(dm.heightPixels);
        setWidth(dm.widthPixels);
        setOutsideDismiss(false);
    }

    private void startLoading() {
        Log.i("TEST", "startLoading");
        // Turning from 0 to 360000 degrees over 2,000,000 ms is 1000 turns at 2000 ms each. With a
        // linear interpolator and endless repeat (-1), the icon spins around its centre at a
        // steady speed, starting after a 300 ms delay.
        RotateAnimation resizeAnimation = new RotateAnimation(0.0f, 360000.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        resizeAnimation.setDuration(2000000);
        resizeAnimation.setRepeatCount(-1);
        resizeAnimation.setStartOffset(300);
        resizeAnimation.setInterpolator(new LinearInterpolator());
        mIconView.startAnimation(resizeAnimation);
    }

    public void show(Activity activity) {
        startLoading();
        this.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void show(View view) {
        startLoading();
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
