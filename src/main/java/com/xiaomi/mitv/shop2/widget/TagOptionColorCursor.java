/*
 * Cursor for the option rows: hide and show do nothing, and mov2View places it at the target
 * view's position in its parent, moved up and left by the cursor-delta dimension.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

public class TagOptionColorCursor extends MyCursor {

    private int mDelta = 0;

    public TagOptionColorCursor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDelta = context.getResources().getDimensionPixelSize(R.dimen.tab_option_color_cursor_delta);
    }

    @Override
    public void hide(boolean anim) {

    }

    @Override
    public void show(boolean anim) {

    }

    @Override
    public void mov2View(View aView) {
        // getPosInParent fills mTgtPos, with x at index 0 and y at index 1 as used below.
        getPosInParent(mTgtPos, aView);
        setTranslationX(mTgtPos[0] - mDelta);
        setTranslationY(mTgtPos[1] - mDelta);
    }
}
