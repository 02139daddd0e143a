/*
 * A full-screen popup that shows a tip and collects a typed code. OK passes non-empty text to the
 * listener and closes; empty text clears the field and shows its error. Pressing Done on the soft
 * keyboard hides it and clicks OK, and the keyboard is asked to open 200 ms after construction.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

public class VerifyCodeDialog extends PopupWindow {
    private MyEditText2 mSmsEditText;
    /**
     * Bound to the thread that builds the dialog, which then runs the delayed keyboard request.
     */
    private Handler mHandler = new Handler();

    public interface VerifyCodeDialogListener {
        public void onInput(String value);
    }

    /**
     * The context is cast to Activity to read the screen size, so it must be an Activity.
     */
    public VerifyCodeDialog(Context context, String tips, VerifyCodeDialogListener listener) {
        super(context);
        // A final copy lets the anonymous click listener below use the listener.
        final VerifyCodeDialogListener listenerF = listener;

        int width = Util.getScreenWidth((Activity) context);
        int height = Util.getScreenHeight((Activity) context);

        setWidth(width);
        setHeight(height);

        View root = View.inflate(context, R.layout.verify_code_dialog, null);
        TextView title = (TextView) root.findViewById(R.id.refund_title);
        title.setText(tips);
        setContentView(root);
        final Button okButton = (Button) root.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) root.findViewById(R.id.btn_cancel);
        mSmsEditText = (MyEditText2) root.findViewById(R.id.sms_edit_text);
        mSmsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSmsEditText.getWindowToken(), 0);
                    // Focus moves to OK before the click, so it rests there if empty input keeps
                    // the dialog open.
                    okButton.requestFocus();
                    okButton.performClick();
                }
                // Returning true consumes every editor action, not only Done.
                return true;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = mSmsEditText.getInputText().toString();
                if (TextUtils.isEmpty(value)) {
                    showError();
                } else {
                    // A null listener is allowed; the dialog still closes.
                    if (listenerF != null) {
                        listenerF.onInput(value);
                    }
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyCodeDialog.this.dismiss();
            }
        });
        mSmsEditText.requestFocus();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSmsEditText.getEditText(), 0);
            }
        }, 200);
    }

    /**
     * Clears the typed text before flagging the field, so the user starts again from an empty
     * field.
     */
    public void showError() {
        mSmsEditText.clear();
        mSmsEditText.showError();
    }
}
