/*
 * Full-screen dialog for choosing a quantity, stepping between 1 and a maximum. The count label
 * changes in two ways. D-pad left and right on the number row step it down or up with bounds
 * checks and sounds, and the preset number buttons wired up by setData copy their own label into
 * it. getCurrentNum parses that label back. setData sets the maximum used by the right arrow, and
 * the submit button runs the listener passed to the constructor.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

public class MiOneInputDialog extends AbsMiOneInputDialog implements View.OnClickListener {
    private View mRoot;
    private int mMaxNum;
    private final TextView mTitle;
    private final TextView mCount;

    public MiOneInputDialog(Context context, View.OnClickListener listener) {
        super(context);

        // The context is cast to Activity to measure the screen, so it must be an Activity.
        int w = Util.getScreenWidth((Activity) context);
        int h = Util.getScreenHeight((Activity) context);
        setWidth(w);
        setHeight(h);

        mRoot = View.inflate(context, R.layout.mi_one_input_dialog, null);
        // The root itself takes no focus, leaving focus to the number row and buttons inside it.
        mRoot.setFocusable(false);
        mRoot.setFocusableInTouchMode(false);
        mTitle = (TextView) mRoot.findViewById(R.id.mi_one_input_title);

        final ImageView leftIcon = (ImageView) mRoot.findViewById(R.id.iv_left);
        final ImageView rightIcon = (ImageView) mRoot.findViewById(R.id.iv_right);
        View num = mRoot.findViewById(R.id.mi_one_input_num_layout);
        num.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first key-down of a press counts, so holding an arrow does not keep
                // stepping; the arrow image shows its focused look until key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        leftIcon.setImageResource(R.drawable.big_arrow_focus);
                        CharSequence text = mCount.getText();
                        // The label must always hold a whole number, since it is parsed on every
                        // press.
                        int num = Integer.parseInt(text.toString());
                        // 1 is the lower bound. SOUND_ERROR_KEY is played instead of a change.
                        if (num == 1)
                            Util.playKeySound(v, Util.SOUND_ERROR_KEY);
                        else {
                            mCount.setText(String.valueOf(num - 1));
                            Util.playKeySound(v, Util.SOUND_KEYSTONE_KEY);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getRepeatCount() == 0) {
                        rightIcon.setImageResource(R.drawable.big_arrow_focus);
                        CharSequence text = mCount.getText();
                        int num = Integer.parseInt(text.toString());
                        // Upper bound: at mMaxNum the error sound plays and the count stays as it
                        // is.
                        if (num == mMaxNum)
                            Util.playKeySound(v, Util.SOUND_ERROR_KEY);
                        else {
                            mCount.setText(String.valueOf(num + 1));
                            Util.playKeySound(v, Util.SOUND_KEYSTONE_KEY);
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // On key-up the arrow returns to its plain image.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        leftIcon.setImageResource(R.drawable.big_arrow);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        rightIcon.setImageResource(R.drawable.big_arrow);
                    }
                }
                // Returning false lets the key continue to normal handling, such as focus
                // movement, after the count changes.
                return false;
            }
        });
        // Assigned after the listener is created; the listener reads it only when keys arrive, by
        // which time construction has finished.
        mCount = (TextView) mRoot.findViewById(R.id.tv_count);
        Button buy = (Button) mRoot.findViewById(R.id.mi_one_input_btn_submit);
        buy.setOnClickListener(listener);
        setContentView(mRoot);
    }

    @Override
    public void setData(int maxNum, int balance) {
        mMaxNum = maxNum;
        mTitle.setText(getContext().getString(R.string.mi_one_max, mMaxNum));
        ViewGroup layout = (ViewGroup) mRoot.findViewById(R.id.mi_one_input_btn_layout);
        final int len = layout.getChildCount();
        for (int i = 0; i < len; i++) {
            Button btn = (Button) layout.getChildAt(i);
            btn.setOnClickListener(this);
            int n = Integer.parseInt(btn.getText().toString());
            if (n > maxNum) {
                btn.setAlpha(0.3f);
                btn.setFocusable(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Button btn = (Button) v;
        CharSequence text = btn.getText();
        mCount.setText(text);
    }

    @Override
    public int getCurrentNum(){
        return Integer.parseInt(mCount.getText().toString());
    }

}
