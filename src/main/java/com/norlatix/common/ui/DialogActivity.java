/*
 * On every start, resizes the activity's window into a panel anchored to the bottom edge. Its
 * width is the screen's shorter side and its height wraps the content.
 */
package com.norlatix.common.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import com.norlatix.common.base.BaseActivity;

public class DialogActivity extends BaseActivity {
    @Override
    protected void doStart() {
        super.doStart();

        setupWindowLayout();
    }

    private void setupWindowLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // Taking the smaller side keeps the width the same in both orientations: a 1080×1920
        // display gives 1080 in portrait and landscape.
        wl.width = Math.min(dm.widthPixels, dm.heightPixels);
        wl.height = LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(wl);
    }
}
