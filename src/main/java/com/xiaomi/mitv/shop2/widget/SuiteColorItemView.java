/*
 * Shows one color choice for a suite item: a square swatch centered in the frame, with the
 * mGouView overlay on top of it. The overlay fades in when the item is selected and fades out when
 * it is deselected. The owning adapter calls setup with a color string and setSelected with the
 * saved focus index, and focus handling comes from SuiteFocusableView.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;

public class SuiteColorItemView extends SuiteFocusableView {

    private View mGouView;
    private View mColorIntView;

    public SuiteColorItemView(Context context) {
        super(context);

        // 构造色块子View
        mColorIntView = new View(context);
        final int border_color_width = getResources().getDimensionPixelSize(R.dimen.suite_color_view_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(border_color_width, border_color_width);
        params.gravity = Gravity.CENTER;
        // The swatch is added first, so mGouView, which is added next, draws on top of it.
        addView(mColorIntView, params);

        // 构造钩子view
        mGouView = new View(context);
        mGouView.setBackgroundResource(R.drawable.color_gou);
        final int width = getResources().getDimensionPixelSize(R.dimen.suite_color_selector_width);
        params = new FrameLayout.LayoutParams(width, width);
        // No gravity is set, so the overlay sits in the frame's default top-start corner rather
        // than centered like the swatch.
        addView(mGouView, params);
        // The overlay starts fully transparent, and only setSelected changes its alpha afterwards.
        mGouView.setAlpha(0);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            mGouView.animate().alpha(1.0f);
        } else {
            mGouView.animate().alpha(0.0f);
        }
    }

    public void setup(String color_int) {
        // When Color.parseColor rejects the string, the exception is swallowed and the swatch
        // keeps its previous background, which on a recycled view is the last color it showed.
        try {
            mColorIntView.setBackgroundColor(Color.parseColor(color_int));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
