/*
 * Full-screen popup that asks for an SMS code sent to a phone number and hands the typed code or a
 * resend request to a listener. A Handler-driven countdown keeps the resend button unfocusable and
 * labeled with the seconds left until it runs past zero. The caller reports back through
 * resetDelay after a resend and showError after a rejected code. The context must be an Activity,
 * since it is cast for the screen size.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

public class RefundConfirmDialog extends PopupWindow {

    private MyEditText2 mSmsEditText;
    private Button mResendButton;
    private int mDelay;
    private OnVerifySmsCodeListener mListener;

    public RefundConfirmDialog(final Context context, String phone, int delay, final OnVerifySmsCodeListener listener) {
        super(context);
        this.mDelay = delay;
        mListener = listener;
        int width = Util.getScreenWidth((Activity) context);
        int height = Util.getScreenHeight((Activity) context);
        setWidth(width);
        setHeight(height);
        View view = View.inflate(context, R.layout.refund_confirm_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.refund_title);
        title.setText(context.getString(R.string.send_sms, Util.formatPhone(phone)));
        setContentView(view);

        final Button mConfirmButton = (Button) view.findViewById(R.id.btn_refund_confirm_ok);

        mSmsEditText = (MyEditText2) view.findViewById(R.id.sms_edit_text);

        // The keyboard's Done action hides the keyboard and clicks confirm, so entering the code
        // submits it. Every editor action is reported as handled.
        mSmsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSmsEditText.getWindowToken(), 0);
                    mConfirmButton.requestFocus();
                    mConfirmButton.performClick();
                }
                return true;
            }
        });

        mResendButton = (Button) view.findViewById(R.id.btn_resend_sms);
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.sendApplyRequest();
            }
        });
        // Starts unfocusable; the countdown makes it focusable once the delay runs out.
        mResendButton.setFocusable(false);

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only code shows the field error and a toast on the
                // listener's activity instead of sending a request; otherwise the trimmed code is
                // sent.
                if (mSmsEditText.getInputText().trim().length() == 0) {
                    mSmsEditText.showError();
                    Util.showToastError(listener.getActivity(), context.getString(R.string.sms_empty));
                } else {
                    mListener.sendVerifyRequest(mSmsEditText.getInputText().trim());
                }
            }
        });
        mSmsEditText.requestFocus();
        startDelayTimer();

        // mHandler is already set here because field initializers run before the constructor body.
        // The keyboard request runs 200 ms later, after the constructor has returned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSmsEditText.getEditText(), 0);
            }
        }, 200);
    }

    /**
     * Bound to the thread that builds the popup; it runs both the keyboard request and each
     * countdown tick.
     */
    private Handler mHandler = new Handler();
    /**
     * One countdown tick decrements mDelay, then either reposts itself or, once mDelay goes below
     * zero, shows the final label. With a delay of 3 the label reads 3, 2, 1, 0, and after about
     * four seconds the button shows the plain text and becomes focusable.
     */
    private final Runnable r = new Runnable() {
        @Override
        public void run() {
            mDelay--;
            if (mDelay < 0) {
                setButtonText();
            } else {
                startDelayTimer();
            }
        }
    };

    private void setButtonText() {
        if (mDelay >= 0) {
            mResendButton.setText(getContext().getString(R.string.resend_sms_delay) + " " + mDelay);
            mResendButton.setFocusable(false);
        } else {
            mResendButton.setText(getContext().getString(R.string.resend_sms_delay));
            mResendButton.setFocusable(true);
        }
    }

    private void startDelayTimer() {
        setButtonText();
        mHandler.postDelayed(r, 1000);
    }

    /**
     * Restarts the countdown from the new value and clears the field for a fresh code.
     */
    public void resetDelay(int delay) {
        mDelay = delay;
        startDelayTimer();
        mSmsEditText.clear();
        mSmsEditText.requestFocus();
    }

    public void showError() {
        mSmsEditText.clear();
        mSmsEditText.showError();
    }

    public interface OnVerifySmsCodeListener {
        void sendVerifyRequest(String code);

        void sendApplyRequest();

        Activity getActivity();
    }
}
