/*
 * A single-row on-screen number keyboard: left and right D-pad presses step a column index through
 * the children of the line1 layout, wrapping at both ends. Each move clears the selected state of
 * the old key, sets it on the new one, plays a sound and slides the inherited cursor over the new
 * key via moveFocus. Focus changes show or hide the cursor, and getInput returns the text of the
 * selected key. mViewGroup is only set in onFinishInflate, so the listener and key handling need
 * inflation to have finished.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class KeyBoardNumber extends KeyBoard {
    private ViewGroup mViewGroup;
    /**
     * Index of the selected key in mViewGroup; it starts at 3 and is reset to 3 after inflation.
     */
    private int mChildPos;

    public KeyBoardNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChildPos = 3;
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus makes the cursor opaque and re-selects and repositions it over the
                // current key, while losing focus hides it.
                if (hasFocus) {
                    mCursor.setAlpha(1.0f);
                    setChildSelect(mChildPos, true);
                    moveFocus();
                } else {
                    setChildSelect(mChildPos, false);
                    mCursor.setAlpha(0.0f);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewGroup = (ViewGroup) findViewById(R.id.line1);
        mChildPos = 3;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handle = false;
        boolean ret = true;
        int oldPos = mChildPos;
        // Up, down and all other keys are left unhandled so focus can leave the row, and only
        // key-down events move the selection.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Wrap-around stepping: right from the last key goes to index 0 and left from
                // index 0 goes to the last key.
                if(mChildPos + 1 < mViewGroup.getChildCount()){
                    mChildPos ++;
                }else{
                    mChildPos = 0;
                }
                handle = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if(mChildPos - 1 >= 0){
                    mChildPos --;
                }else{
                    mChildPos = (mViewGroup.getChildCount() - 1);
                }
                handle = true;
            }
        }
        if (handle) {
            // A handled key always changes the index unless the row has a single key, in which
            // case only a click sound plays.
            if (oldPos != mChildPos) {
                setChildSelect(oldPos, false);
                setChildSelect(mChildPos, true);
                playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
            } else {
                playSoundEffect(SoundEffectConstants.CLICK);
            }
            moveFocus();
            ret = true;
        } else {
            // Unhandled events go to the default dispatch, which can move focus out of this view.
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    public CharSequence getInput() {
        View nView = mViewGroup.getChildAt(mChildPos);
        if (nView instanceof TextView) {
            TextView text = (TextView) nView;
            return text.getText();
        } else {
            // Non-text keys count as the "delete" input.
            return "delete";
        }
    }

    public void moveFocus() {
        View nView = mViewGroup.getChildAt(mChildPos);
        // Offsets that centre the cursor on the key, for example cursor width 80 and key height 50
        // give a vertical offset of 15.
        int fromX = (mCursorWidth - nView.getWidth()) / 2;
        int toY = (mCursorWidth - nView.getHeight()) / 2;
        int toX = mViewGroup.getLeft() + nView.getLeft() - fromX;
        int toR = mViewGroup.getTop() + nView.getTop() - toY;
        mCursor.setTranslationX(toX);
        mCursor.setTranslationY(toR);

    }

    /**
     * Out-of-range indices are silently ignored.
     */
    public void setChildSelect(int idx, boolean slected) {
        if (idx >= 0 && idx < mViewGroup.getChildCount()) {
            View child = mViewGroup.getChildAt(idx);
            child.setSelected(slected);
        }
    }
}
