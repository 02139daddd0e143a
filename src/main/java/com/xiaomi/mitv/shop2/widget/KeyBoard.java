/*
 * An abstract focusable keyboard container. It takes focus itself and keeps it from its children,
 * so subclasses handle the keys and move a cursor child view, which is hidden with alpha 0 once
 * the layout is inflated.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.SearchActivity;

public abstract class KeyBoard extends FrameLayout implements SearchActivity.KeyBoardInput {

    protected int mCursorWidth;
    protected View mCursor;

    public KeyBoard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Children never receive focus; all key input reaches this view.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mCursorWidth = getResources().getDimensionPixelSize(R.dimen.keyboard_cursor_width);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain R.id.cursor; otherwise mCursor is null and the next
        // line throws NullPointerException.
        mCursor = findViewById(R.id.cursor);

        mCursor.setAlpha(0f);
    }

}
