/*
 * Title bar that finds its TextView once its content is in place. A view built in code inflates
 * the default layout immediately. One inflated from XML reads the title attribute in its
 * constructor, then in onFinishInflate uses its XML children or the default layout and applies the
 * stored title. setTitle stores the text and shows it.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

/**
 * Screen title bar. Its content comes from R.layout.my_title_view unless the layout naming it
 * gives children of its own; the text goes to R.id.title_text_view and may be preset with the
 * title attribute.
 */
public class MyTitleView extends FrameLayout {
    private TextView mTitleView;
    private CharSequence mTitle;

    public MyTitleView(Context context) {
        super(context);
        // Built in code there is no inflation pass, so the default content is inflated here.
        View.inflate(getContext(), R.layout.my_title_view, this);
        mTitleView = (TextView) findViewById(R.id.title_text_view);
    }

    public MyTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTitleView);
        // Held until onFinishInflate, because the title text view does not exist yet at this
        // point.
        mTitle = a.getText(R.styleable.MyTitleView_title);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() == 0) {
            View.inflate(getContext(), R.layout.my_title_view, this);
        }
        mTitleView = (TextView) findViewById(R.id.title_text_view);
        // Without the attribute, the text from the layout stays as it is.
        if (mTitle != null) {
            mTitleView.setText(mTitle);
        }
    }

    public void setTitle(String title) {
        // Also stored, so mTitle always holds the last title set.
        mTitle = title;
        mTitleView.setText(title);
    }

    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }
}
