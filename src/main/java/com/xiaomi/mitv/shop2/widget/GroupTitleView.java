/*
 * Finds its text view once inflation finishes, and setUp writes the title into it, so setUp must
 * come after inflation.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;

/**
 * Plain group title of the home page (root of R.layout.group_title); GroupTitleViewExt is the
 * form with a countdown.
 */
public class GroupTitleView extends FrameLayout {
    private TextView mTitle;

    public GroupTitleView(Context context) {
        super(context);
    }

    public GroupTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // R.id.title_text_view must be among the inflated children; otherwise mTitle stays null
        // and setUp with a non-null title throws.
        mTitle = (TextView) findViewById(R.id.title_text_view);
    }

    /**
     * A null title leaves the text as it is.
     */
    public void setUp(String title) {
        if (title == null) {
            return;
        }
        mTitle.setText(title);
    }
}
