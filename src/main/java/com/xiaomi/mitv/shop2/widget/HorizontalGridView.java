/*
 * Builds a BaseGridView in horizontal orientation and applies the shared grid attributes. It then
 * reads the row count from its own styleable and passes it to the layout manager as the span
 * count.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.xiaomi.mitv.shop2.R;

/**
 * Horizontally scrolling BaseGridView with a number of rows (1 unless set).
 */
public class HorizontalGridView extends BaseGridView {

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, HORIZONTAL);
        initBaseGridViewAttributes(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lbHorizontalGridView);
        // An unset attribute gives one row.
        setNumRows(a.getInt(R.styleable.lbHorizontalGridView_numberOfRows, 1));
        a.recycle();
    }

    public void setNumRows(int numRows) {
        // Because the layout scrolls horizontally, the span count is the number of rows, and
        // requestLayout makes a new count take effect.
        mLayoutManager.setSpanCount(numRows);
        requestLayout();
    }
}
