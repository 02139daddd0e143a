/*
 * A two-row on-screen letter keyboard driven by the D-pad: key events move a (row, column)
 * selection over the children of the line1 and line2 layouts, and the inherited cursor view is
 * slid over the selected key. Focus changes show or hide the cursor and mark the current key
 * selected. dispatchKeyEvent updates the indices, moves the selected state from the old key to the
 * new one, plays a sound and calls moveFocus. getInput reads the key under the selection. The rows
 * are only filled in onFinishInflate, so every index lookup relies on inflation having finished.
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

import java.util.ArrayList;

public class KeyBoardLetter extends KeyBoard {
    private static final String TAG = KeyBoardLetter.class.getCanonicalName();

    /**
     * Rows in top-to-bottom order; mGroupPos indexes this list.
     */
    private ArrayList<ViewGroup> mViewGroupList;
    private int mGroupPos;
    /**
     * Column inside the current row; it starts at 2 and is reset to 2 again after inflation.
     */
    private int mChildPos;

    public KeyBoardLetter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewGroupList = new ArrayList<ViewGroup>();
        mGroupPos = 0;
        mChildPos = 2;
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the cursor becomes opaque and is repositioned, because the
                // selection may have moved or the layout changed while unfocused.
                if (hasFocus) {
                    mCursor.setAlpha(1.0f);
                    setChildSelect(mGroupPos, mChildPos, true);
                    moveFocus();
                } else {
                    setChildSelect(mGroupPos, mChildPos, false);
                    mCursor.setAlpha(0.0f);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewGroupList.add((ViewGroup) findViewById(R.id.line1));
        mViewGroupList.add((ViewGroup) findViewById(R.id.line2));
        mGroupPos = 0;
        mChildPos = 2;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handle = false;
        boolean ret;
        int oldGroup = mGroupPos;
        int oldChild = mChildPos;
        // Only key-down events move the selection; key-up and unmatched keys fall through to the
        // superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left and right wrap around within the current row, for example right from the
                // last key of a 10-key row goes to column 0.
                if(mChildPos + 1 < mViewGroupList.get(mGroupPos).getChildCount()){
                    mChildPos ++;
                }else{
                    mChildPos = 0;
                }
                handle = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if(mChildPos - 1 >= 0){
                    mChildPos --;
                }else{
                    mChildPos = (mViewGroupList.get(mGroupPos).getChildCount() - 1);
                }
                handle = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up and down stop at the first and last row and are left unhandled there, so
                // focus can leave the keyboard.
                if(mGroupPos - 1 >= 0){
                    mGroupPos --;
                    ViewGroup nGroup = mViewGroupList.get(mGroupPos);
                    handle = true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if(mGroupPos + 1 < mViewGroupList.size()){
                    mGroupPos ++;
                    ViewGroup nGroup = mViewGroupList.get(mGroupPos);
                    // Moving down into a shorter row clamps the column, for example column 5 into
                    // a 4-key row becomes column 3.
                    if (mChildPos < nGroup.getChildCount()) {
                    } else {
                        mChildPos = nGroup.getChildCount() - 1;
                    }
                    handle = true;
                }
            }
        }
        if (handle) {
            // A real move plays a navigation sound, while a handled key that lands on the same key
            // (a one-key row) plays a click.
            if ((oldGroup != mGroupPos) || (oldChild != mChildPos)) {
                setChildSelect(oldGroup, oldChild, false);
                setChildSelect(mGroupPos, mChildPos, true);
                playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
            } else {
                playSoundEffect(SoundEffectConstants.CLICK);
            }
            moveFocus();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * The cursor is centred on the key: with cursor width 100 and key width 60 the offset is 20,
     * so the cursor's left edge sits 20 px left of the key's left edge. The width is also used for
     * the vertical offset, which treats the cursor as square.
     */
    public void moveFocus() {
        ViewGroup nGroup = mViewGroupList.get(mGroupPos);
        View nView = nGroup.getChildAt(mChildPos);
        int fromX = (mCursorWidth - nView.getWidth()) / 2;
        int toY = (mCursorWidth - nView.getHeight()) / 2;
        int toX = nGroup.getLeft() + nView.getLeft() - fromX;
        int toR = nGroup.getTop() + nView.getTop() - toY;
        mCursor.setTranslationX(toX);
        mCursor.setTranslationY(toR);
    }

    @Override
    public CharSequence getInput() {
        ViewGroup nGroup = mViewGroupList.get(mGroupPos);
        View nView = nGroup.getChildAt(mChildPos);
        if (nView instanceof TextView) {
            TextView text = (TextView) nView;
            return text.getText();
        } else {
            // Any non-text key, such as an image key, is reported as the "delete" input.
            return "delete";
        }
    }

    /**
     * Indices outside the row's children are ignored, so a stale column after moving up cannot
     * throw here.
     */
    public void setChildSelect(int parent, int idx, boolean slected) {
        ViewGroup group = mViewGroupList.get(parent);
        if (idx >= 0 && idx < group.getChildCount()) {
            View child = group.getChildAt(idx);
            child.setSelected(slected);
        }
    }
}
