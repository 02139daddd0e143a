/*
 * Cross-fades bitmaps using two full-size plain Views, the second drawn above the first. mAlpha is
 * the top view's target opacity: each call puts the bitmap on whichever child is about to show and
 * then fades the top child to 0 to reveal the bottom one, or to 1 to cover it.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MyViewSwitcher extends FrameLayout {
    private int mAlpha;

    public MyViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        View child1 = new View(context);

        LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        addView(child1, lp1);

        View child2 = new View(context);

        LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        addView(child2, lp2);

        mAlpha = 1;
    }


    public void showNextView(Bitmap bm) {
        if (1 == mAlpha) {
            getChildAt(0).setBackgroundDrawable(new BitmapDrawable(bm));
            mAlpha = 0;
        } else if (0 == mAlpha) {
            getChildAt(1).setBackgroundDrawable(new BitmapDrawable(bm));
            mAlpha = 1;
        }

       getChildAt(1).animate().alpha(mAlpha);
    }
}
