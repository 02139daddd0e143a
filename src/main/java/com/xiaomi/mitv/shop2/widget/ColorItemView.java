/*
 * A color swatch for a selectable option: a centered square is filled with the color parsed from a
 * string, and a second overlay view holding the color_gou drawable fades in when the item is
 * selected and fades out when it is deselected.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;

public class ColorItemView extends PhoneFocusableView {
    private View mColorIntView;
    private View mGouView;
    public ColorItemView(Context context) {
        super(context);
        mColorIntView = new View(context);
        int size = getResources().getDimensionPixelSize(R.dimen.suite_color_view_width);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size, size);
        flp.gravity = Gravity.CENTER;
        addView(mColorIntView, flp);
        mGouView = new View(context);
        mGouView.setBackgroundResource(R.drawable.color_gou);
        size = getResources().getDimensionPixelSize(R.dimen.suite_color_selector_width);
        flp = new FrameLayout.LayoutParams(size, size);
        addView(mGouView, flp);
        // The overlay starts fully transparent, so an item shows no selection mark until
        // setSelected(true) is called.
        mGouView.setAlpha(0.0f);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected){
            mGouView.animate().alpha(1.0f);
        } else {
            mGouView.animate().alpha(0.0f);
        }
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB". Input it cannot parse is only logged, and
     * the swatch keeps whatever background it had before.
     */
    public void setup(String color) {
        try {
            mColorIntView.setBackgroundColor(Color.parseColor(color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
