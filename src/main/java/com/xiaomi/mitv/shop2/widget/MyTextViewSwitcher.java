/*
 * Swaps text between exactly two TextView children stacked in a FrameLayout. mForeground names the
 * child that receives the next text; each call writes into it, brings it to translation 0, pushes
 * the other child one view height up, and toggles mForeground. showCurrentView does this at once,
 * while showNextView slides the new text up from below as the old slides off the top. Both do
 * nothing until a nonzero height has been recorded or unless there are exactly two children.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MyTextViewSwitcher extends FrameLayout {

    private int mHeight;
    private int mForeground = 0;

    public MyTextViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mForeground = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The recorded height is the slide distance.
        mHeight = h;
    }


    public void showCurrentView(Spanned str) {
        if (mHeight > 0 && getChildCount() == 2) {
            if (0 == mForeground) {
                ((TextView)getChildAt(0)).setText(str);
                getChildAt(0).setTranslationY(0);
                getChildAt(1).setTranslationY(-mHeight);
                mForeground = 1;
            } else if (1 == mForeground) {
                ((TextView)getChildAt(1)).setText(str);
                getChildAt(1).setTranslationY(0);
                getChildAt(0).setTranslationY(-mHeight);
                mForeground = 0;
            }
        }
    }

    public void showNextView(Spanned str) {
        if (mHeight > 0 && getChildCount() == 2) {
            if (0 == mForeground) {
                ((TextView)getChildAt(0)).setText(str);
                // Starts one height below, then animates up into place.
                getChildAt(0).setTranslationY(mHeight);
                getChildAt(0).animate().translationY(0);
                getChildAt(1).setTranslationY(0);
                getChildAt(1).animate().translationY(-mHeight);
                mForeground = 1;
            } else if (1 == mForeground) {
                ((TextView)getChildAt(1)).setText(str);
                getChildAt(1).setTranslationY(mHeight);
                getChildAt(1).animate().translationY(0);
                getChildAt(0).setTranslationY(0);
                getChildAt(0).animate().translationY(-mHeight);
                mForeground = 0;
            }
        }
    }
}
