/*
 * Helpers for form validation. isEmpty trims the text before checking it. showError switches to
 * the error background, plays the shake animation, and when the animation ends restores the old
 * background and requests focus.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.xiaomi.mitv.shop2.R;

/**
 * Input field of the form screens: isEmpty ignores surrounding blanks, and showError marks the
 * field with the error background while it shakes, then gives it focus.
 */
public class MyEditText extends EditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isEmpty() {
        // A field holding only blanks counts as empty, for example "  " trims to "".
        return TextUtils.isEmpty(getText().toString().trim());
    }

    public void showError() {
        // Background and padding are captured first because setting a background resource replaces
        // the padding with the drawable's own. The padding is therefore written back after each
        // background change.
        final Drawable background = getBackground();
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getPaddingRight();
        final int bottom = getPaddingBottom();
        setBackgroundResource(R.drawable.input_error);
        setPadding(left, top, right, bottom);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setBackground(background);
                setPadding(left, top, right, bottom);
                // Focus is requested only once the shake has finished, not when the error first
                // appears.
                requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }
}
