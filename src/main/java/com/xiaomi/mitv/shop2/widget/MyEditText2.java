/*
 * A TV-style text field built as a FrameLayout that stacks a hint TextView over an EditText, both
 * sized and padded from the same XML attributes. A text watcher shows the hint only while the
 * field is empty. showError swaps in an error background and shakes the whole control, then
 * restores the normal background and padding and asks for focus again. Focus and editor-action
 * listeners go to the inner EditText, not to this frame.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

public class MyEditText2 extends FrameLayout {

    private EditText editText;
    private TextView mTipsView;
    private int textSize;
    private int paddingLeft;
    private int paddingRight;

    public MyEditText2(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr);
    }

    public MyEditText2(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context, attr);
    }

    private void init(final Context context, AttributeSet attr) {
        // Each attribute is read by its R.styleable.MyEditText2_* index, which the build generates
        // from the attribute order declared for MyEditText2.
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.MyEditText2);
        String tips = typedArray.getString(R.styleable.MyEditText2_tips);
        textSize = typedArray.getDimensionPixelSize(R.styleable.MyEditText2_textSize, 38);
        paddingLeft = typedArray.getDimensionPixelSize(R.styleable.MyEditText2_paddingLeft, 0);
        paddingRight = typedArray.getDimensionPixelSize(R.styleable.MyEditText2_paddingRight, 0);

        int inputType = typedArray.getInteger(R.styleable.MyEditText2_inputType,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
        int imeOptions = typedArray.getInteger(R.styleable.MyEditText2_imeOptions, 0);

        int maxLength = typedArray.getInteger(R.styleable.MyEditText2_maxLength, 100);
        // All values are copied into locals or fields before this call, because the TypedArray
        // must not be read after it is recycled.
        typedArray.recycle();

        editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editText.setBackgroundResource(R.drawable.input_selector);
        // Setting a background can replace the view's padding with the drawable's own padding, so
        // the padding is applied after the background.
        editText.setPadding(paddingLeft, 0, paddingRight, 0);
        editText.setTextColor(context.getResources().getColor(android.R.color.white));
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setSingleLine(true);
        editText.setInputType(inputType);
        editText.setImeOptions(imeOptions);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        LayoutParams para = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(editText, para);

        mTipsView = new TextView(context);
        mTipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTipsView.setPadding(paddingLeft, 0, paddingRight, 0);
        mTipsView.setAlpha(0.7f);
        // The hint's visibility is only recomputed by the watcher below, so the hint shows until
        // the text first changes.
        mTipsView.setText(tips);
        mTipsView.setGravity(Gravity.CENTER_VERTICAL);
        mTipsView.setSingleLine(true);
        // FrameLayout draws its children in the order they were added, so the hint sits on top of
        // the EditText. The hint reuses the same match-parent LayoutParams, so it covers the same
        // area.
        addView(mTipsView, para);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checking the length, not the content, means even a single space hides the hint.
                if (editText.length() == 0) {
                    mTipsView.setVisibility(View.VISIBLE);
                } else {
                    mTipsView.setVisibility(View.GONE);
                }
            }
        });
    }

    public String getInputText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setTips(String tips) {
        mTipsView.setText(tips);
    }

    public void showError() {
        editText.setBackgroundResource(R.drawable.input_error);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                editText.setBackgroundResource(R.drawable.input_selector);
                editText.setPadding(paddingLeft, 0, paddingRight, 0);
                requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The animation runs on this frame, so the hint and the EditText shake together.
        startAnimation(animation);
    }

    public void clear() {
        // Clearing the text fires afterTextChanged, which shows the hint again.
        editText.setText("");
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener l) {
        // Because this override forwards the listener, the frame itself never gets one, and
        // callers see focus changes of the inner EditText.
        editText.setOnFocusChangeListener(l);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    public EditText getEditText() {
        return editText;
    }
}
