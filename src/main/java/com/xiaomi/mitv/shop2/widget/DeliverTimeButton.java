/*
 * Delivery-time option view. onFinishInflate finds the title and subtitle and makes the view its
 * own click listener, and init must then bind the activity, texts and value. A click writes that
 * value into the checkout response held by ProductManager and finishes the bound activity.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductManager;

/**
 * One delivery-time choice: a title and a subtitle; clicking it makes its value the delivery time
 * of the current checkout and closes the choosing screen. Its content is the children given by the
 * layout naming it, or R.layout.deliver_time_button when it has none.
 */
public class DeliverTimeButton extends FrameLayout implements View.OnClickListener {
    private TextView mTitle;
    private TextView mSubTitle;
    private Activity mActivity;
    private String mValue;

    public DeliverTimeButton(Context context) {
        super(context);
    }

    public DeliverTimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeliverTimeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children given in XML take precedence, and the default layout is inflated into this
        // frame only when there are none. Whichever content is used must contain R.id.title and
        // R.id.sub_title, or init's setText calls throw a NullPointerException.
        if (getChildCount() == 0) {
            View.inflate(getContext(), R.layout.deliver_time_button, this);
        }
        mTitle = (TextView) findViewById(R.id.title);
        mSubTitle = (TextView) findViewById(R.id.sub_title);
        setFocusable(true);
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * Precondition: onFinishInflate has already run, because the text views are looked up there.
     */
    public void init(Activity activity, int titleRes, int subTitleRes, String value) {
        mActivity = activity;
        mValue = value;
        mTitle.setText(titleRes);
        mSubTitle.setText(subTitleRes);
    }

    @Override
    public void onClick(View v) {
        // A button never given a value ignores clicks, so the missing activity is never touched.
        if (mValue == null) {
            return;
        }
        // The selection is stored before the activity is finished.
        ProductManager.INSTANCE.getCurrentCheckoutResponse().setDeliverTimeSelectedByValue(mValue);
        mActivity.finish();
    }
}
