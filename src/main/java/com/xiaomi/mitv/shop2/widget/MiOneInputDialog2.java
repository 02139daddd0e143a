/*
 * Full-screen popup for choosing how many items to submit, with the current count held only as the
 * text of mCount. The user changes it with D-pad left and right on the number row, stepping
 * between 1 and mMaxNum, or by clicking a preset button whose label is copied in. Each change
 * calls updateTips to pick a hint tier. setData sets the cap and dims presets above it, and
 * getCurrentNum parses the shown text back, so that text must stay a plain integer. The submit
 * button hands control to the listener passed in.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * 选择小米1官方GIFT个数对话框
 */
public class MiOneInputDialog2 extends AbsMiOneInputDialog implements View.OnClickListener {

    /**
     * Inflated layout; setData looks the preset row up from it again.
     */
    View mRoot;
    private final Button mSubmitButton;
    private final TextView mTips;
    private final TextView mCount;
    private final TextView mTitle;
    /**
     * Upper bound for the count; it stays 0 until setData runs.
     */
    private int mMaxNum;

    public MiOneInputDialog2(final Context context, View.OnClickListener listener) {
        super(context);
        //全屏
        int screenWidth = Util.getScreenWidth((Activity) context);
        int screenHeight = Util.getScreenHeight((Activity) context);
        // Both sizes come from casting context to Activity, so any other context type throws
        // ClassCastException here.
        setWidth(screenWidth);
        setHeight(screenHeight);

        mRoot = View.inflate(context, R.layout.mi_one_input_dialog_2, null);
        // The root is kept out of focus, so D-pad focus goes to its child views.
        mRoot.setFocusable(false);
        mRoot.setFocusableInTouchMode(false);

        mTitle = (TextView) mRoot.findViewById(R.id.mi_one_input_title);
        final ImageView leftIcon = (ImageView) mRoot.findViewById(R.id.iv_left);
        final ImageView rightIcon = (ImageView) mRoot.findViewById(R.id.iv_right);
        mTips = (TextView) mRoot.findViewById(R.id.mi_one_input_tips);

        View num = mRoot.findViewById(R.id.mi_one_input_num_layout);
        num.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first DOWN of a press changes the count, and held-key repeats are
                // ignored, so holding right steps once. Each arrow icon shows its focus image
                // while pressed and reverts on UP.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        leftIcon.setImageResource(R.drawable.big_arrow_focus);
                        CharSequence text = mCount.getText();
                        // mCount is assigned later in the constructor, but it is read here only
                        // when a key arrives, by which time it is set.
                        int num = Integer.parseInt(text.toString());
                        // At the floor of 1 the count stays and only a click sound plays, e.g. 3
                        // becomes 2, then 1, then stays 1.
                        if (num == 1) {
                            Util.playKeySound(v, AudioManager.FX_KEY_CLICK);
                        } else {
                            mCount.setText(String.valueOf(num - 1));
                            updateTips();
                            Util.playKeySound(v, AudioManager.FX_FOCUS_NAVIGATION_UP);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        rightIcon.setImageResource(R.drawable.big_arrow_focus);
                        CharSequence text = mCount.getText();
                        int num = Integer.parseInt(text.toString());
                        // At the cap the count stays, e.g. with mMaxNum 3, 2 becomes 3 and further
                        // presses only click.
                        if (num == mMaxNum) {
                            Util.playKeySound(v, AudioManager.FX_KEY_CLICK);
                        } else {
                            mCount.setText(String.valueOf(num + 1));
                            updateTips();
                            Util.playKeySound(v, AudioManager.FX_FOCUS_NAVIGATION_UP);
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        leftIcon.setImageResource(R.drawable.big_arrow);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        rightIcon.setImageResource(R.drawable.big_arrow);
                    }
                }
                // Returning false leaves the event unconsumed, so normal focus handling still runs
                // after the count changes.
                return false;
            }
        });
        mCount = (TextView) mRoot.findViewById(R.id.tv_count);
        mSubmitButton = (Button) mRoot.findViewById(R.id.mi_one_input_btn_submit);
        mSubmitButton.setOnClickListener(listener);

        setContentView(mRoot);
    }

    @Override
    public void setData(int max, int balance) {
        // With zero balance the cap is max alone, and the submit button reads recharge_and_submit.
        if (balance == 0) {
            mSubmitButton.setText(R.string.recharge_and_submit);
            mMaxNum = max;
            mTitle.setText(getContext().getString(R.string.mi_one_max, mMaxNum));
        } else {
            // Otherwise the cap is the smaller of max and balance, e.g. max 10 and balance 3 give
            // mMaxNum 3. The title then shows both balance and cap.
            if (balance >= max) {
                mMaxNum = max;
            } else {
                mMaxNum = balance;
            }
            mTitle.setText(getContext().getString(R.string.mi_one_max_2, balance, mMaxNum));
        }

        ViewGroup layout = (ViewGroup) mRoot.findViewById(R.id.mi_one_input_btn_layout);
        int len = layout.getChildCount();
        // Every child of the preset row must be a Button whose label parses as an integer, or the
        // cast or parseInt throws.
        for (int i = 0; i < len; ++i) {
            Button btn = (Button) layout.getChildAt(i);
            btn.setOnClickListener(this);
            int num = Integer.parseInt(btn.getText().toString());
            // Presets above the cap are faded to 30% and taken out of focus, e.g. with cap 3, a
            // "5" button is dimmed.
            if (num > mMaxNum) {
                btn.setAlpha(0.3f);
                btn.setFocusable(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Registered on each preset in setData. The label is copied as is, so mCount keeps the
        // same integer text.
        Button btn = (Button) v;
        CharSequence text = btn.getText();
        mCount.setText(text);
        updateTips();
    }

    private void updateTips() {
        int currentNum = getCurrentNum();
        // Tiers: below 5 gives tips_1, 5 to 9 gives tips_2, and 10 and up gives tips_3.
        if (currentNum < 5) {
            mTips.setText(R.string.mi_one_input_tips_1);
        } else if (currentNum < 10) {
            mTips.setText(R.string.mi_one_input_tips_2);
        } else {
            mTips.setText(R.string.mi_one_input_tips_3);
        }
    }

    @Override
    public int getCurrentNum() {
        // Throws NumberFormatException if the shown text is not an integer.
        return Integer.parseInt(mCount.getText().toString());
    }
}
