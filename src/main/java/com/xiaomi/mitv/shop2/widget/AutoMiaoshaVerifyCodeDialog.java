/*
 * Full-screen popup for SMS code verification: up to two phone numbers are offered as radio
 * choices, the resend button asks the listener to send a code to the checked number, and the
 * confirm button or the keyboard's done action passes the trimmed code to the listener. A
 * countdown on a Handler created with the dialog re-posts itself each second. While it runs, the
 * resend button stays unfocusable and shows the remaining seconds, until the count drops below
 * zero. resetDelay restarts the countdown and clears the input, and showError clears the input and
 * marks it as wrong.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

public class AutoMiaoshaVerifyCodeDialog extends PopupWindow implements View.OnFocusChangeListener
{
    /**
     * Callbacks the dialog uses to request and verify codes; getActivity supplies the activity for
     * the empty-input error toast.
     */
    public interface OnVerifySmsCodeListener
    {
        void sendApplyRequest(String mobile);
        void sendVerifyRequest(String code);
        Activity getActivity();
    }
    
    private Button mResendButton;
    private MyEditText2 mSmsEditText;
    private Handler mHandler = new Handler();
    /**
     * Seconds left before resend becomes available; it counts down to -1, where the button turns
     * focusable and the countdown stops.
     */
    private int mDelay;
    private final RadioGroup mGroup;
    private OnVerifySmsCodeListener mListener;
    
    /**
     * The context must be an Activity because it is cast to read the screen size; delay is the
     * starting countdown in seconds.
     */
    public AutoMiaoshaVerifyCodeDialog(final Context context, String sendingTel, String addressTel, String accountTel, int delay, final OnVerifySmsCodeListener listener)
    {
        super(context);
        this.mDelay = delay;
        mListener = listener;
        
        final int width = Util.getScreenWidth((Activity)context);
        final int height = Util.getScreenHeight((Activity)context);
        setWidth(width);
        setHeight(height);

        final View root = View.inflate(context, R.layout.auto_miaosha_verfiy_code_dialog, null);
        this.setContentView(root);
        
        mGroup = (RadioGroup)root.findViewById(R.id.auto_miaosha_dialog_rg);
        final RadioButton tel1 = (RadioButton)root.findViewById(R.id.tv_tel_1);
        final RadioButton tel2 = (RadioButton)root.findViewById(R.id.tv_tel_2);
        
        String accountText = getResources().getString(R.string.auto_miaosha_tel_tips_account, Util.formatPhone(accountTel));
        String addressText = getResources().getString(R.string.auto_miaosha_tel_tips_address, Util.formatPhone(addressTel));
        // With no account number, or one equal to the address number ignoring case, only one
        // choice is shown; otherwise whichever number equals sendingTel goes first, so the default
        // checked choice is the number the code was sent to.
        if (TextUtils.isEmpty(accountTel) || addressTel.equalsIgnoreCase(accountTel))
        {
            tel1.setText(addressText);
            // The tag holds the raw number that the resend handler passes to the listener, while
            // the text shows the formatted one.
            tel1.setTag(addressTel);
            tel2.setVisibility(View.GONE);
        }
        else
        {
            if (sendingTel.equalsIgnoreCase(accountTel))
            {
                tel1.setText(accountText);
                tel1.setTag(accountTel);
                tel2.setText(addressText);
                tel2.setTag(addressTel);
            }
            else
            {
                tel1.setText(addressText);
                tel1.setTag(addressTel);
                tel2.setText(accountText);
                tel2.setTag(accountTel);
            }
        }
        // The first choice is checked at construction, so getCheckedRadioButtonId resolves to a
        // button when resend is clicked.
        tel1.setChecked(true);
        tel1.setOnFocusChangeListener(this);
        tel2.setOnFocusChangeListener(this);

        final Button mConfirmButton = (Button)root.findViewById(R.id.btn_refund_confirm_ok);
        mSmsEditText = (MyEditText2)root.findViewById(R.id.sms_edit_text);

        mSmsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent arg2)
            {
                // Done on the keyboard hides it and submits through the confirm button, so both
                // paths share the empty-input check; returning true consumes every editor action,
                // not only done.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSmsEditText.getWindowToken(), 0);
                    mConfirmButton.requestFocus();
                    mConfirmButton.performClick();
                }
                return true;
            }
        });

        mResendButton = (Button)root.findViewById(R.id.btn_resend_sms);
        mResendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the raw number from the checked radio button's tag.
                View rad = mGroup.findViewById(mGroup.getCheckedRadioButtonId());
                String tel = (String)rad.getTag();
                mListener.sendApplyRequest(tel);
            }
        });
        // Unfocusable so focus navigation skips it until the countdown ends and setButtonText
        // turns focus back on.
        mResendButton.setFocusable(false);

        mConfirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Whitespace-only input counts as empty, so it shows the field error and a toast
                // instead of sending a request.
                if (mSmsEditText.getInputText().trim().length() == 0)
                {
                    mSmsEditText.showError();
                    Util.showToastError(listener.getActivity(), context.getString(R.string.sms_empty));
                }
                else
                {
                    mListener.sendVerifyRequest(mSmsEditText.getInputText().trim());
                }
            }
        });
        
        mSmsEditText.requestFocus();
        startDelayTimer();
        
        // The soft keyboard is requested 200 ms after the edit text has asked for focus, not at
        // once.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSmsEditText.getEditText(), 0);
            }
        }, 200);
    }

    /**
     * Applied to both radio buttons: the focused one turns green at full opacity, and the other
     * turns white at 70% alpha.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            ((RadioButton)v).setTextColor(getResources().getColor(R.color.auto_miaosha_green));
            v.setAlpha(1.0f);
        }
        else
        {
            ((RadioButton)v).setTextColor(getResources().getColor(R.color.white));
            v.setAlpha(0.7f);
        }
        
    }

    /**
     * While mDelay is 0 or more, the label carries the seconds, so 3 gives the text plus " 3";
     * below zero, the plain label shows and the button becomes focusable.
     */
    private void setButtonText()
    {
        if (mDelay >= 0)
        {
            mResendButton.setText(getContext().getString(R.string.resend_sms_delay) + " " + mDelay);
            mResendButton.setFocusable(false);
        }
        else
        {
            mResendButton.setText(getContext().getString(R.string.resend_sms_delay));
            mResendButton.setFocusable(true);
        }
    }

    /**
     * Updates the label now and schedules one tick a second later; each tick calls back here until
     * the count runs out.
     */
    private void startDelayTimer()
    {
        setButtonText();
        mHandler.postDelayed(mDelayRunnable, 1000);
    }

    private final Runnable mDelayRunnable = new Runnable()
    {
        public void run()
        {
            // Starting at 2, the ticks show 1 and then 0, and the third tick reaches -1 and stops
            // rescheduling, about three seconds after start.
            mDelay--;
            if (mDelay < 0)
            {
                // resend button can be clicked
                setButtonText();
            }
            else
            {
                startDelayTimer();
            }
        }
    };
    
    /**
     * Starts a new countdown from delay and clears the code field for fresh input.
     */
    public void resetDelay(int delay)
    {
        mDelay = delay;
        startDelayTimer();
        
        mSmsEditText.clear();
        mSmsEditText.requestFocus();
    }

    /**
     * Clears the entered code and marks the field as wrong.
     */
    public void showError()
    {
        mSmsEditText.clear();
        mSmsEditText.showError();
    }
}
