/*
 * A frame that takes focus itself in key and touch mode and blocks its children from receiving
 * focus, so it acts as a single focus target; when no view exists in the pressed direction it
 * plays a click sound and reports the move as handled.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;

public class HomeFocusableView extends FrameLayout {
    protected HomeCursor mCursor;

    public HomeFocusableView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public HomeFocusableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Returning true consumes the unhandled direction key so it is not passed on; the click gives
     * audible feedback at an edge.
     */
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction){
        playSoundEffect(SoundEffectConstants.CLICK);
        return true;
    }
}
