/*
 * A D-pad quantity stepper for TV focus navigation: left and right key presses ask the listener
 * for a count one lower or one higher, and the pressed arrow icon is highlighted until the key is
 * released. The displayed number changes only when setValues is called, so the listener has to
 * push the accepted value back. Enter triggers the view's click listener instead.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class CountSwitcherItem extends LinearLayout {

    private static final String TAG = "CountSwitcherItem";

    private ImageView mLeftIcon;
    private ImageView mRightIcon;
    private TextView mValue;
    private TextView mTitleView;
    /**
     * Only setValues changes this value. Key presses read it to compute the requested value but
     * never write it.
     */
    private int mCount = 1;
    private CountUpdateListener mUpdateListener;

    public CountSwitcherItem(Context context) {
        super(context);
    }

    public CountSwitcherItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountSwitcherItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Without a listener, arrow presses still highlight the icons but request no change.
     */
    public void init(CountUpdateListener listener) {
        mUpdateListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = (TextView) findViewById(R.id.switcher_item_title);
        mLeftIcon = (ImageView) findViewById(R.id.iv_left);
        mRightIcon = (ImageView) findViewById(R.id.iv_right);
        mValue = (TextView) findViewById(R.id.tv_count);

        // An arrow goes back to its normal image only on key-up. Resetting both arrows when focus
        // leaves keeps an arrow from staying highlighted if its key-up goes elsewhere.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    mLeftIcon.setImageResource(R.drawable.triangle_left_normal);
                    mRightIcon.setImageResource(R.drawable.triangle_right_normal);
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setValues(int count) {
        mCount = count;
        updateValue();
    }

    private void updateValue() {
        mValue.setText(String.valueOf(mCount));
    }

    /**
     * Each key that repeats while held is consumed after the first event. Holding left or right
     * therefore changes the count by one step only, and held keys of any other kind cannot move
     * focus away.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean ret = true;
        Log.d(TAG, "onKeyDown keyCode=" + keyCode + ", repeat=" + event.getRepeatCount());
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getRepeatCount() == 0) {
            callOnClick();
            return true;
        }
        if (event.getRepeatCount() > 0) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getRepeatCount() == 0) {
            mLeftIcon.setImageResource(R.drawable.triangle_left_focus);
            // The lowest value requested is 1, while right presses have no upper limit here, so
            // any maximum has to be enforced by the listener.
            if (mCount > 1) {
                changeValue(mCount - 1);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getRepeatCount() == 0) {
            mRightIcon.setImageResource(R.drawable.triangle_right_focus);
            changeValue(mCount + 1);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Key-up for left and right is consumed even when the key-down was not, and it restores the
     * arrow image that onKeyDown highlighted.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        Log.d(TAG, "onKeyUp keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mLeftIcon.setImageResource(R.drawable.triangle_left_normal);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mRightIcon.setImageResource(R.drawable.triangle_right_normal);
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    private void changeValue(int newNum) {
        if (mUpdateListener != null) {
            mUpdateListener.onChangeValue(newNum);
        }
    }

    public interface CountUpdateListener {
        void onChangeValue(int newValue);
    }
}
