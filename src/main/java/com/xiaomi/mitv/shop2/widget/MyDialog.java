package com.xiaomi.mitv.shop2.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

/**
 * You can use this class for providing your application with dialogs appearing
 * on TV.
 */
public class MyDialog extends Dialog {
    private static final int DEFAULT_BACKGROUND_ALPHA = 208;
    private static final String TAG = "TVDialog";

    private Context mContext;
    private CharSequence mNegativeText;
    private Button mNegativeButton;
    private CharSequence mNeutralText;
    private Button mNeutralButton;
    private CharSequence mPositiveText;
    private Button mPositiveButton;
    private ImageView mDialogIcon;
    private TextView mTitleTextView;
    private TextView mMainTextView;
    private TextView mSubTextView;

    private android.content.DialogInterface.OnClickListener mPositiveButtonListener;
    private android.content.DialogInterface.OnClickListener mNegativeButtonListener;
    private android.content.DialogInterface.OnClickListener mNeutralButtonListener;
    private int mBackgroundAlpha = DEFAULT_BACKGROUND_ALPHA;

    public MyDialog(Context context) {
        super(context, R.style.Dialog_MiTV_TVDialog);
        mContext = context;
        this.init();
    }

    public MyDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        this.init();
    }

    /**
     * The alpha argument is used only when isAlphaEnabled is true. Otherwise the default 208 is
     * kept. No range check is applied here; Color.argb expects 0 to 255.
     */
    public MyDialog(Context context, int aAlpha, boolean isAlphaEnabled) {
        super(context, R.style.Dialog_MiTV_TVDialog);
        if (isAlphaEnabled) {
            mBackgroundAlpha = aAlpha;
        }
        mContext = context;
        this.init();
    }

    /**
     * This constructor uses the theme-less Dialog constructor, so the dialog gets the default
     * dialog theme rather than Dialog_MiTV_TVDialog.
     */
    protected MyDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        this.init();
    }

    /**
     * Inflates the layout and wires the three buttons. Every constructor calls this, so
     * findViewById results are non-null only if tv_dialog contains all seven ids.
     */
    private void init() {
        setContentView(R.layout.tv_dialog);
        mPositiveButton = (Button) findViewById(R.id.mitv_dialog_button_confirm);
        mNegativeButton = (Button) findViewById(R.id.mitv_dialog_button_cancel);
        mNeutralButton = (Button) findViewById(R.id.mitv_dialog_button_neutral);
        mDialogIcon = (ImageView) findViewById(R.id.mitv_dialog_icon);
        mTitleTextView = (TextView) findViewById(R.id.mitv_dialog_title);
        mMainTextView = (TextView) findViewById(R.id.mitv_dialog_main_text);
        mSubTextView = (TextView) findViewById(R.id.mitv_dialog_sub_text);
        // Reuses the dialog style resource as the window animation style.
        getWindow().setWindowAnimations(R.style.Dialog_MiTV_TVDialog);
        // Each click forwards to the stored DialogInterface listener with the matching BUTTON_*
        // constant. A null listener leaves the click with no effect and the dialog does not
        // dismiss on its own.
        mPositiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPositiveButtonListener != null) {
                    mPositiveButtonListener.onClick(MyDialog.this,
                            DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        mNegativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(MyDialog.this,
                            DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        mNeutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mNeutralButtonListener != null) {
                    mNeutralButtonListener.onClick(MyDialog.this,
                            DialogInterface.BUTTON_NEUTRAL);
                }
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // If no button text was ever set by the time the dialog is shown, a positive "ok"
                // button is added that only dismisses. A button set with empty text does not
                // count, because setButton only records non-empty text.
                if (mPositiveText == null && mNegativeText == null && mNeutralText == null) {
                    setButton(DialogInterface.BUTTON_POSITIVE,
                            mContext.getText(R.string.mitv_framework_res_global_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                        int which) {
                                    dismiss();
                                }
                            });
                }
                // Empty titles are replaced at show time with a default string. To show a dialog
                // with no title, hide mTitleTextView rather than clearing its text.
                if (TextUtils.isEmpty(mTitleTextView.getText())) {
                    mTitleTextView.setText(R.string.mitv_framework_res_global_attention);
                }
            }
        });
    }

    /**
     * Empty or null text hides the button, and the previous text and listener stay stored.
     * Non-empty text shows the button and replaces both. Any value other than the three BUTTON_*
     * constants throws IllegalArgumentException.
     */
    public void setButton(int whichButton,
            final CharSequence text, DialogInterface.OnClickListener listener) {
        switch (whichButton) {
            case DialogInterface.BUTTON_NEUTRAL:
                if (!TextUtils.isEmpty(text)) {
                    mNeutralText =  text;
                    mNeutralButton.setText(text);
                    mNeutralButton.setVisibility(View.VISIBLE);
                    mNeutralButtonListener = listener;
                } else {
                    mNeutralButton.setVisibility(View.GONE);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (!TextUtils.isEmpty(text)) {
                    mNegativeText =  text;
                    mNegativeButton.setText(text);
                    mNegativeButton.setVisibility(View.VISIBLE);
                    mNegativeButtonListener = listener;
                } else {
                    mNegativeButton.setVisibility(View.GONE);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (!TextUtils.isEmpty(text)) {
                    mPositiveText = text;
                    mPositiveButton.setText(text);
                    mPositiveButton.setVisibility(View.VISIBLE);
                    mPositiveButtonListener = listener;
                } else {
                    mPositiveButton.setVisibility(View.GONE);
                }
                break;
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Set an icon in the dialog.
     *
     * @param aIconID Resource id of the icon.
     */
    public void setIcon(int aIconID) {
        mDialogIcon.setImageResource(aIconID);
    }

    /**
     * Set an icon in the dialog.
     *
     * @param aIcon Drawable to set to the dialog.
     */
    public void setIcon(Drawable aIcon) {
        mDialogIcon.setImageDrawable(aIcon);
    }

    /**
     * Set the title of the dialog.
     *
     * @param id Resource id of the string used as the title.
     */
    public void setTitleText(int id) {
        setTitleText(mContext.getText(id));
    }

    /**
     * Set the title of the dialog.
     *
     * @param text String to set to the title.
     */
    public void setTitleText(CharSequence text) {
        mTitleTextView.setText(text);
    }

    /**
     * Set the main text of the dialog.
     *
     * @param id Resource id of the string used as the main text.
     */
    public void setMainText(int id) {
        setMainText(mContext.getText(id));
    }

    /**
     * Set the main text of the dialog.
     *
     * @param text String to set to the main text view.
     */
    public void setMainText(CharSequence text) {
        mMainTextView.setText(text);
    }

    /**
     * Set the sub text of the dialog.
     *
     * @param id Resource id of the string used as the sub text.
     */
    public void setSubText(int id) {
        setSubText(mContext.getText(id));
    }

    /**
     * Set the sub text of the dialog.
     *
     * @param text String to set to the sub text view.
     */
    public void setSubText(CharSequence text) {
        mSubTextView.setText(text);
    }

    /**
     * Set the text style of the sub text of the dialog.
     *
     * @param resId Resource id of the style used as the sub text.
     */
    public void setSubTextStyle(int resId) {
        mSubTextView.setTextAppearance(mContext, resId);
    }

    /**
     * Set the text style of the main text of the dialog.
     *
     * @param resId Resource id of the style used as the main text.
     */
    public void setMainTextStyle(int resId) {
        mMainTextView.setTextAppearance(mContext, resId);
    }

    /**
     * Starts a halo animation.
     *
     * @param halo The halo view.
     * @param container A TVMaskView.
     * @param aMaskViews The views will be showed in the mask view.
     */
    public void startHeaderHaloAnimation(int halo, int container, int[] aMaskViews) {
        View imageView = findViewById(halo);
        if (null != imageView) {
            TranslateAnimation imageViewAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 0.9f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            imageViewAnimation.setDuration(2000);
            imageViewAnimation.setInterpolator(new LinearInterpolator());
            imageViewAnimation.setRepeatCount(Animation.INFINITE);
            imageViewAnimation.setRepeatMode(Animation.RESTART);
            imageView.startAnimation(imageViewAnimation);
        }

        TVMaskView maskFrame = (TVMaskView) findViewById(container);
        if (null != maskFrame) {
            maskFrame.setMaskViews(aMaskViews);
        }
    }

    @Override
    protected void onStart() {
        // Dims the area behind the dialog with black at mBackgroundAlpha. With the default 208 the
        // scrim is about 82% opaque (208/255). Calling this on every start means a changed alpha
        // takes effect on the next show.
        ViewGroup vg = (ViewGroup) getWindow().getDecorView();
        vg.setBackgroundColor(Color.argb(mBackgroundAlpha, 0x0, 0x0, 0x0));
    }

    /**
     * This class takes care of constructing MyDialog step by step.
     */
    public static class Builder {
        private Context mContext;
        private TVDialogParams params;

        public Builder(Context context) {
            mContext = context;
            params = new TVDialogParams(context);
        }

        public static enum DialogType {
            Alert, Error, Ask, Info
        }

        /**
         * Set an icon for the dialog, recommended for some icons appearing on TV.
         *
         * @param aType Type of the icon.
         */
        public Builder setDialogIcon(Builder.DialogType aType) {
            // Only Alert sets an icon. The other types leave any icon set earlier unchanged.
            switch (aType) {
                case Alert:
                    setDialogIcon(R.drawable.mitv_dialog_icon_attention);
                    break;
                case Error:
                    break;
                case Ask:
                    break;
                case Info:
                    break;
                default:
                    setDialogIcon(R.drawable.mitv_dialog_icon_attention);
                    break;
            }
            return this;
        }

        /**
         * Set an icon in the dialog.
         *
         * @param resID Resource id of the icon.
         */
        public Builder setDialogIcon(int resID) {
            params.mIconId = resID;
            return this;
        }

        /**
         * Set an icon in the dialog.
         *
         * @param iconDrawable Drawable to set to the dialog.
         */
        public Builder setDialogIcon(Drawable iconDrawable) {
            params.mIcon = iconDrawable;
            return this;
        }

        /**
         * Whether this dialog is cancelable.
         *
         * @param isCancelable True if cancelable, false otherwise.
         */
        public Builder setCancelable(boolean isCancelable) {
            params.mCancelable = isCancelable;
            return this;
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is
         * pressed. The default text is "ok".
         *
         * @param listener The OnClickListener to use.
         */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            setPositiveButton(params.mContext.getText(R.string.mitv_framework_res_global_ok),
                    listener);
            return this;
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is
         * pressed.
         *
         * @param resID Resource id of a string used as the text of positive button.
         * @param listener The OnClickListener to use.
         */
        public Builder setPositiveButton(int resID, DialogInterface.OnClickListener listener) {
            setPositiveButton(params.mContext.getText(resID), listener);
            return this;
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is
         * pressed.
         *
         * @param text Text of positive button.
         * @param listener The OnClickListener to use.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.mPositiveButtonText = text;
            params.mPositiveButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is
         * pressed. The default text is "cancel".
         *
         * @param listener The OnClickListener to use.
         */
        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            setNegativeButton(params.mContext.getText(R.string.mitv_framework_res_global_cancel),
                    listener);
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is
         * pressed.
         *
         * @param resID Resource id of a string used as the text of negative button.
         * @param listener The OnClickListener to use.
         */
        public Builder setNegativeButton(int resID, DialogInterface.OnClickListener listener) {
            setNegativeButton(params.mContext.getText(resID), listener);
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is
         * pressed.
         *
         * @param text String to set to the negative button.
         * @param listener The OnClickListener to use.
         */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.mNegativeButtonText = text;
            params.mNegativeButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is
         * pressed.
         *
         * @param listener The OnClickListener to use.
         */
        public Builder setNeutralButton(DialogInterface.OnClickListener listener) {
            setNeutralButton(params.mContext.getText(R.string.mitv_framework_res_global_neutral),
                    listener);
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is
         * pressed.
         *
         * @param resID The resource id of a string used as the text of neutral button.
         * @param listener The OnClickListener to use.
         */
        public Builder setNeutralButton(int resID, DialogInterface.OnClickListener listener) {
            setNeutralButton(params.mContext.getText(resID), listener);
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is
         * pressed.
         *
         * @param text The string to set to the neutral button.
         * @param listener The OnClickListener to use.
         */
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.mNeutralButtonText = text;
            params.mNeutralButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the dialog is canceled.
         * <p>
         * This will only be invoked when the dialog is canceled, if the creator
         * needs to know when it is dismissed in general, use
         * {@link #setOnDismissListener}.
         *
         * @param onCancelListener The {@link OnCancelListener} to use.
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            params.mOnCancelListener = onCancelListener;
            return this;
        }

        /**
         * Set a listener to be invoked when the dialog is dismissed.
         *
         * @param onDismissListener The {@link OnDismissListener} to use.
         */
        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            params.mOnDismissListener = onDismissListener;
            return this;
        }

        /**
         * Set a listener to be invoked when a hardware key event is dispatched to
         * this dialog. The callback will be invoked before the key event is given
         * to the dialog.
         */
        public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            params.mOnKeyListener = onKeyListener;
            return this;
        }

        /**
         * Set the title of the dialog.
         *
         * @param resID Resource id of the string used as the title.
         */
        public Builder setTitleText(int resID) {
            params.mTitle = params.mContext.getText(resID);
            return this;
        }

        /**
         * Set the title of the dialog.
         *
         * @param text String to set to the title.
         */
        public Builder setTitleText(CharSequence text) {
            params.mTitle = text;
            return this;
        }

        /**
         * Set the main text of the dialog.
         *
         * @param resID Resource id of the string used as the main text.
         */
        public Builder setMainText(int resID) {
            params.mMainText = params.mContext.getText(resID);
            return this;
        }

        /**
         * Set the main text of the dialog.
         *
         * @param text String to set to the main text view.
         */
        public Builder setMainText(CharSequence text) {
            params.mMainText = text;
            return this;
        }

        /**
         * Set the sub text of the dialog.
         *
         * @param resID Resource id of the string used as the sub text.
         */
        public Builder setSubText(int resID) {
            params.mSubText = params.mContext.getText(resID);
            return this;
        }

        /**
         * Set the sub text of the dialog.
         *
         * @param text String to set to the sub text view.
         */
        public Builder setSubText(CharSequence text) {
            params.mSubText = text;
            return this;
        }

        /**
         * Set the alpha of the background for the dialog.
         *
         * @param aAlpha Integer from 0 to 255.
         */
        public Builder setBackgroundAlpha(int aAlpha) {
            params.mBackgroundAlpha = aAlpha;
            return this;
        }

        /**
         * Create the dialog with the MyDialog.Builder.
         *
         * @return MyDialog.
         */
        public MyDialog create() {
            // The builder always passes its alpha as enabled, so setBackgroundAlpha always
            // applies, and the default is also 208.
            final MyDialog dialog = new MyDialog(mContext, params.mBackgroundAlpha, true);
            params.apply(dialog);
            dialog.setCancelable(params.mCancelable);
            // A cancelable dialog also cancels on a touch outside it. A non-cancelable one keeps
            // the platform default for outside touches.
            if (params.mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            // Cancel and dismiss listeners are always set, even when null, which clears any
            // earlier ones. The key listener is set only when non-null.
            dialog.setOnCancelListener(params.mOnCancelListener);
            dialog.setOnDismissListener(params.mOnDismissListener);
            if (params.mOnKeyListener != null) {
                dialog.setOnKeyListener(params.mOnKeyListener);
            }
            return dialog;
        }

        /**
         * Create the dialog and show it.
         *
         * @return MyDialog.
         */
        public MyDialog show() {
            MyDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    public static class TVDialogParams {
        public final Context mContext;
        public boolean mCancelable;
        public int mIconId = 0;
        public Drawable mIcon;
        public CharSequence mTitle;
        public int mTitleTextID;
        public CharSequence mMainText;
        public int mMainTextID;
        public CharSequence mSubText;
        public int mSubTextID;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnDismissListener mOnDismissListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public int mBackgroundAlpha = DEFAULT_BACKGROUND_ALPHA;

        public TVDialogParams(Context context) {
            mContext = context;
            mCancelable = true;
        }

        /**
         * Text values are applied before their resource ids. When both are set, the id wins
         * because it is applied last. Ids are used only when greater than 0. The *TextID fields
         * have no builder setter, so they are 0 unless assigned directly. A Drawable icon is
         * likewise overridden by mIconId.
         */
        public void apply(MyDialog dialog) {
            if (mTitle != null) {
                dialog.setTitleText(mTitle);
            }
            if (mTitleTextID > 0) {
                dialog.setTitleText(mTitleTextID);
            }
            if (mMainText != null) {
                dialog.setMainText(mMainText);
            }
            if (mMainTextID > 0) {
                dialog.setMainText(mMainTextID);
            }
            if (mSubText != null) {
                dialog.setSubText(mSubText);
            }
            if (mSubTextID > 0) {
                dialog.setSubText(mSubTextID);
            }
            if (mIcon != null) {
                dialog.setIcon(mIcon);
            }
            if (mIconId > 0) {
                dialog.setIcon(mIconId);
            }
            // Only button texts that were set reach setButton. With none set, the show listener
            // later adds the default "ok" button.
            if (mPositiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        mPositiveButtonText, mPositiveButtonListener);
            }
            if (mNegativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        mNegativeButtonText, mNegativeButtonListener);
            }
            if (mNeutralButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        mNeutralButtonText, mNeutralButtonListener);
            }
        }
    }
}
