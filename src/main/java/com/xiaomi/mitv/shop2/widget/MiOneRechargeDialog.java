/*
 * Full-screen popup where the user types a recharge amount into an EditText that shows a
 * placeholder string while empty. Focus changes swap the placeholder out and back in. The
 * keyboard's Done key hides the keyboard and runs inputDone. That method validates the text and
 * then either clears the field with an error toast or passes the amount to the hosting
 * MiOneRechargeActivity through doRecharge.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.MiOneRechargeActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * 小米1官方GIFT充值金额对话框
 *
 */
public class MiOneRechargeDialog extends PopupWindow {
    private View mRoot;
    private final EditText mEditText;

    public MiOneRechargeDialog(final Context context) {
        super(context);
        //全屏
        int screenWidth = Util.getScreenWidth((Activity) context);
        // Context is cast to Activity here and to MiOneRechargeActivity in inputDone, so the
        // dialog must be built from that activity.
        int screenHeight = Util.getScreenHeight((Activity) context);
        setWidth(screenWidth);
        setHeight(screenHeight);

        mRoot = View.inflate(context, R.layout.mi_one_recharge_dialog, null);
        mRoot.setFocusable(false);
        mRoot.setFocusableInTouchMode(false);

        ViewGroup layout = (ViewGroup) mRoot.findViewById(R.id.mi_one_input_btn_layout);

        // Logs the child count only; the layout is not used otherwise.
        Log.i("TEST", "count: " + layout.getChildCount());

        mEditText = (EditText) mRoot.findViewById(R.id.mi_one_input_btn_other);

        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the placeholder, compared ignoring case, is cleared so typing starts
                // empty. Digits already typed are kept.
                if (hasFocus) {
                    String text = mEditText.getText().toString();
                    if (text.equalsIgnoreCase(context.getString(R.string.mi_one_other))) {
                        mEditText.setText("");
                    }
                } else {
                    // On blur a blank field gets the placeholder back, so it never looks empty
                    // while unfocused.
                    String text = mEditText.getText().toString().trim();
                    if (text.length() == 0) {
                        mEditText.setText(context.getString(R.string.mi_one_other));
                    }
                }
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is consumed by returning true, but only Done hides the
                // keyboard and validates.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager s = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    //隐藏软键盘
                    s.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    inputDone();
                }
                return true;
            }
        });
        setContentView(mRoot);
    }

    /**
     * 输入完成
     */
    private void inputDone() {
        String text = mEditText.getText().toString().trim();
        // Checks run in order, and each failure clears the field, shows a toast and stops.
        // isDigitsOnly rejects inner signs or spaces, e.g. "-5" or "1 0".
        if (text.length() == 0) {
            mEditText.setText("");
            Util.showToastError((Activity) getContext(), getContext().getString(R.string.input_is_empty));
        } else if (!TextUtils.isDigitsOnly(text)) {
            mEditText.setText("");
            Util.showToastError((Activity) getContext(), getContext().getString(R.string.input_not_number));
        } else {
            int num;
            try {
                // Digits-only text can still overflow int, e.g. "2147483648", which is caught
                // below and reported as not a number.
                num = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                // 数字过大
                mEditText.setText("");
                Util.showToastError((Activity) getContext(), getContext().getString(R.string.input_not_number));
                return;
            }
            // Only digit strings reach here, so this catches zeros such as "0" or "000".
            if (num <= 0) {
                mEditText.setText("");
                Util.showToastError((Activity) getContext(), getContext().getString(R.string.input_zero));
            } else {
                // A valid amount, e.g. "50", reaches the activity as 50.
                MiOneRechargeActivity activity = (MiOneRechargeActivity) getContext();
                activity.doRecharge(num);
            }
        }
    }
}
