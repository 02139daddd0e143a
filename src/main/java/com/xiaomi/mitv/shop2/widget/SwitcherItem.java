/*
 * Keeps a copied list of strings and a current index, and shows the current value through
 * getDisplayText. Left and right key presses move the index with wrap-around, swap the pressed
 * arrow to its focus image and notify the listener. Key-up and focus loss swap the arrows back.
 * setValues and setSelectedValue update the text without notifying.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * D-pad selector over a list of values: left and right step through them (wrapping) and report
 * the new value to the OnSelectChangeListener; Enter clicks. Its content is the children given by
 * the layout naming it, or R.layout.switcher_item when it has none.
 */
public class SwitcherItem extends LinearLayout {

    private static final String TAG = "SwitcherItem";

    private ImageView mLeftIcon;
    private ImageView mRightIcon;
    private TextView mValue;
    private TextView mTitleView;
    /**
     * Replaced by a copy in setValues, so later changes to the caller's list are not seen.
     */
    private List<String> mValues = new ArrayList<String>();
    /** Index in mValues of the value shown, -1 while none is. */
    private int mCurrentIndex = -1;
    private OnSelectChangeListener mListener;

    public SwitcherItem(Context context) {
        super(context);
    }

    public SwitcherItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitcherItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() == 0) {
            // Falls back to the default layout only when the declaring layout gave no children;
            // either way the views are looked up by the same ids.
            View.inflate(getContext(), R.layout.switcher_item, this);
        }
        mTitleView = (TextView) findViewById(R.id.switcher_item_title);
        mLeftIcon = (ImageView) findViewById(R.id.iv_left);
        mRightIcon = (ImageView) findViewById(R.id.iv_right);
        mValue = (TextView) findViewById(R.id.tv_value);
        // Made focusable so that D-pad keys reach onKeyDown.
        setFocusable(true);
    }

    /**
     * Losing focus while a key is held would leave a highlighted arrow, so both are reset. This is
     * done here rather than in a focus listener, which callers set for themselves.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // The null check covers focus changes that happen before onFinishInflate has found the
        // icons.
        if (!gainFocus && mLeftIcon != null) {
            mLeftIcon.setImageResource(R.drawable.triangle_left_normal);
            mRightIcon.setImageResource(R.drawable.triangle_right_normal);
        }
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    /**
     * Shows selected, or the first value when selected is not among values.
     */
    public void setValues(List<String> values, String selected) {
        mValues = new ArrayList<String>(values);
        // indexOf compares with equals, so a null or missing selection gives -1; an empty list
        // stays at -1 and shows empty text.
        mCurrentIndex = mValues.indexOf(selected);
        if (mCurrentIndex < 0 && mValues.size() > 0) {
            mCurrentIndex = 0;
        }
        updateValue();
    }

    /**
     * Shows value without telling the listener; a value not in the list changes nothing.
     */
    public void setSelectedValue(String value) {
        int index = mValues.indexOf(value);
        if (index >= 0) {
            mCurrentIndex = index;
            updateValue();
        }
    }

    public String getSelectedValue() {
        // Null while no value is shown, that is before setValues or after an empty list.
        return mCurrentIndex >= 0 ? mValues.get(mCurrentIndex) : null;
    }

    public void setOnSelectChangeListener(OnSelectChangeListener listener) {
        mListener = listener;
    }

    private void updateValue() {
        if (mCurrentIndex < 0) {
            mValue.setText("");
        } else {
            mValue.setText(getDisplayText(mValues.get(mCurrentIndex)));
        }
    }

    /**
     * The delivery-time codes "1", "2" and "3" are shown by name; other values as they are.
     */
    private String getDisplayText(String value) {
        // A null value matches none of the codes and is returned unchanged.
        if ("1".equals(value)) {
            return getResources().getString(R.string.deliver_time_no_limit);
        } else if ("2".equals(value)) {
            return getResources().getString(R.string.deliver_time_working_day);
        } else if ("3".equals(value)) {
            return getResources().getString(R.string.deliver_time_holiday_day);
        }
        return value;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press clicks, so holding Enter does not click again and again.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getRepeatCount() == 0) {
            callOnClick();
            return true;
        }
        // Keys other than left and right, including repeated Enter presses, go to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.onKeyDown(keyCode, event);
        }
        // Held keys move one step only.
        if (event.getRepeatCount() > 0 || mValues.size() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mLeftIcon.setImageResource(R.drawable.triangle_left_focus);
            // Adding the size before the modulo keeps the index non-negative: with 3 values, index
            // 0 becomes (0 - 1 + 3) % 3 = 2.
            mCurrentIndex = (mCurrentIndex - 1 + mValues.size()) % mValues.size();
        } else {
            mRightIcon.setImageResource(R.drawable.triangle_right_focus);
            // With 3 values, index 2 wraps to 0.
            mCurrentIndex = (mCurrentIndex + 1) % mValues.size();
        }
        updateValue();
        if (mListener != null) {
            // The listener hears only key-driven changes and gets the raw value, not the display
            // text.
            mListener.onSelectChange(this, mValues.get(mCurrentIndex));
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up restores the arrow even when the key-down was a repeat or an empty-list press
        // that did not move the index.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mLeftIcon.setImageResource(R.drawable.triangle_left_normal);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mRightIcon.setImageResource(R.drawable.triangle_right_normal);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public interface OnSelectChangeListener {
        void onSelectChange(View view, String value);
    }
}
