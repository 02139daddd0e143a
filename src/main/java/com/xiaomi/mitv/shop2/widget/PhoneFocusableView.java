/*
 * Focusable frame that takes focus itself and blocks its children from taking it. When it gains
 * focus, it asks its attached cursor to move onto the cursor target, which is the view itself by
 * default. A move with no focusable view in that direction is consumed and plays a click sound.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;

/*
 * 焦点类，获得焦点时会自动把光标移到对应的位置
 * mCursorTgt 在inflate的时候就已经确定为本身，子类也可以在onFinishInflate时候改为需要取的view
 */
public class PhoneFocusableView extends FrameLayout {
    private static final String TAG = PhoneFocusableView.class.getCanonicalName();
    protected View mCursorTgt;
    protected PhoneCursor mMyCursor;
    /**
     * Shared by every instance. A view with no id gets the next value by pre-increment, so the
     * first one is 10001.
     */
    static int SFocusID = 10000;
    static int FocusTimeOut = 1000;


    public PhoneFocusableView(Context context) {
        super(context);
        init();
        mCursorTgt = this;
    }

    /**
     * This constructor leaves the cursor target unset until onFinishInflate assigns it, so before
     * then gaining focus moves no cursor.
     */
    public PhoneFocusableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // An id from XML is applied by the super constructor, so only views without one receive a
        // generated id.
        if (getId() == View.NO_ID) {
            setId(++SFocusID);
        }
    }

    public void setMyCursor(PhoneCursor cursor) {
        mMyCursor = cursor;
    }

    public PhoneCursor getMyCursor() {
        return mMyCursor;
    }


    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        playSoundEffect(SoundEffectConstants.CLICK);
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCursorTgt=this;
    }

    public View getCursorTgt() {
        return mCursorTgt;
    }


    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);
        //自动将光标赶过来
        if (aGainFocus && mMyCursor != null && mCursorTgt != null) {
            mMyCursor.mov2View(mCursorTgt);
        }
    }

    @Override
    public View focusSearch(int aDirection) {
        Log.d(TAG, "focusSearch " + this.toString());
        return super.focusSearch(aDirection);
    }
}
