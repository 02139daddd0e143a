/*
 * A focusable row that cycles through five refund reasons with the left and right D-pad keys,
 * showing the current reason between two arrow icons. Reasons are stored by number 1 to 5, and
 * getCurrentReason returns the chosen number, not its text. An arrow shows its focused image while
 * its key is down and returns to normal on key up or when the row loses focus.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class RefundReasonSwitcherItem extends LinearLayout {

    private static final String TAG = "RefundReasonSwitcherItem";
    private ImageView mLeftIcon;
    private ImageView mRightIcon;
    private TextView mValue;
    /**
     * Key into reasons, kept within 1 to reasons.size() by the wrapping in onKeyDown, so the
     * lookup in updateValue always finds a string.
     */
    private int mCurrentIndex = 1;
    /**
     * Keys must stay contiguous from 1, since wrapping treats size() as the last key.
     */
    private SparseArray<Integer> reasons = new SparseArray<>();

    public RefundReasonSwitcherItem(Context context) {
        super(context);
        init();
    }

    public RefundReasonSwitcherItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefundReasonSwitcherItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        reasons.append(1, R.string.refund_reason_1);
        reasons.append(2, R.string.refund_reason_2);
        reasons.append(3, R.string.refund_reason_3);
        reasons.append(4, R.string.refund_reason_4);
        reasons.append(5, R.string.refund_reason_5);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLeftIcon = (ImageView) findViewById(R.id.iv_left);
        mRightIcon = (ImageView) findViewById(R.id.iv_right);
        mValue = (TextView) findViewById(R.id.tv_reason);

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clears any arrow still showing its focused image, such as when focus moves
                // before the key is released.
                if (!hasFocus) {
                    mLeftIcon.setImageResource(R.drawable.triangle_left_normal);
                    mRightIcon.setImageResource(R.drawable.triangle_right_normal);
                }
            }
        });
        // Shows reason 1 as soon as the views are found.
        updateValue();
    }

    private void updateValue() {
        mValue.setText(getResources().getString(reasons.get(mCurrentIndex)));
    }

    /**
     * Left/right cycle through the reasons, wrapping at both ends; repeated key events are swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (event.getRepeatCount() > 0) {
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getRepeatCount() == 0) {
                mLeftIcon.setImageResource(R.drawable.triangle_left_focus);
                // Wrapping example: at 1, left moves to 5; at 5, right moves to 1.
                if (mCurrentIndex == 1) {
                    mCurrentIndex = reasons.size();
                } else {
                    mCurrentIndex--;
                }
                updateValue();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getRepeatCount() == 0) {
                mRightIcon.setImageResource(R.drawable.triangle_right_focus);
                if (mCurrentIndex == reasons.size()) {
                    mCurrentIndex = 1;
                } else {
                    mCurrentIndex++;
                }
                updateValue();
            } else {
                // Other keys fall back to the default handling and report its result.
                handled = super.onKeyDown(keyCode, event);
            }
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mLeftIcon.setImageResource(R.drawable.triangle_left_normal);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mRightIcon.setImageResource(R.drawable.triangle_right_normal);
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Returns the number as text, for example "3", not the displayed reason.
     */
    public String getCurrentReason() {
        return String.valueOf(mCurrentIndex);
    }
}
