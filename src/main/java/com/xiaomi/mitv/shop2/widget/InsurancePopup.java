/*
 * A full-screen popup that shows an agreement's title, description and content above a confirm
 * button. Its own window listener puts the first focus on the button or on the scroll view, as the
 * constructor flag chose, then passes show and dismiss on to an optional outer listener. Pressing
 * Enter or the center key in the scroll view jumps to the end of the text and moves focus to the
 * button.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.util.Util;

public class InsurancePopup extends PopupWindow {
    private static final String TAG = InsurancePopup.class.getCanonicalName();
    private TextView mDetailTitle;
    private TextView mDetailDes;
    private TextView mDetailContent;
    private View mConfirmButton;
    private View mScrollView;

    /**
     * May be null. It can be set at any time with setOuterOnWindowListener and is read when the
     * popup shows or is dismissed.
     */
    private PopupWindow.OnWindowListener mOuterWindowListener;
    private final boolean mFocusOnButton;
    private PopupWindow.OnWindowListener mWindowListener = new PopupWindow.OnWindowListener() {
        @Override
        public void onDismiss(PopupWindow win) {
            if (mOuterWindowListener != null) {
                mOuterWindowListener.onDismiss(win);
            }
        }

        @Override
        public void onShow(PopupWindow win) {
            if (mFocusOnButton) {
                mConfirmButton.requestFocus();
            } else {
                mScrollView.requestFocus();
            }
            if (mOuterWindowListener != null) {
                mOuterWindowListener.onShow(win);
            }
        }
    };

    public InsurancePopup(final Context context, boolean focusOnButton) {
        super(context);
        mFocusOnButton = focusOnButton;

        // The context is cast to Activity, so any other context throws ClassCastException here.
        int width = Util.getScreenWidth((Activity)context);
        int height = Util.getScreenHeight((Activity)context);
        setWidth(width);
        setHeight(height);
        setOnWindowListener(mWindowListener);
        View v = View.inflate(context, R.layout.insurance_popup_view, null);

        final ScrollView scrollView = (ScrollView)v.findViewById(R.id.scroll_view);
        scrollView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                boolean ret = false;
                // Acts only on the first press, not on key repeats or the release, so holding the
                // key fires once. Returning true consumes the key.
                if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) &&
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyEvent.getRepeatCount() == 0) {
                    ret = true;
                    // Scrolls to the bottom before focus moves to the button.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    mConfirmButton.requestFocus();
                }
                return ret;
            }
        });

        mDetailTitle = (TextView)v.findViewById(R.id.detail_title);
        mDetailDes = (TextView)v.findViewById(R.id.detail_des);
        mDetailContent = (TextView)v.findViewById(R.id.detail_content);
        mConfirmButton = v.findViewById(R.id.confirm_button);
        // Same view as scrollView, kept as a field so onShow can focus it.
        mScrollView = v.findViewById(R.id.scroll_view);

        setContentView(v);
    }

    public void setData(AgreementResponse response, View.OnClickListener listener) {
        // isHtml decides whether all three texts are parsed as HTML or shown as they are.
        if (response.isHtml()) {
            mDetailTitle.setText(Html.fromHtml(response.title));
            mDetailDes.setText(Html.fromHtml(response.desc));
            mDetailContent.setText(Html.fromHtml(response.content));
        } else {
            mDetailTitle.setText(response.title);
            mDetailDes.setText(response.desc);
            mDetailContent.setText(response.content);
        }
        // A null listener leaves any click listener set earlier in place.
        if (listener != null) {
            mConfirmButton.setOnClickListener(listener);
        }
    }

    public void setOuterOnWindowListener(PopupWindow.OnWindowListener listener) {
        mOuterWindowListener = listener;
    }
}
