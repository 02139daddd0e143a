/*
 * Builds a vertical grid whose column count comes from the numberOfColumns XML attribute and is
 * applied as the layout manager's span count.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.xiaomi.mitv.shop2.R;

/**
 * Vertically scrolling BaseGridView with a number of columns (1 unless set).
 */
public class VerticalGridView extends BaseGridView {

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, VERTICAL);
        initBaseGridViewAttributes(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lbVerticalGridView);
        // A missing attribute gives one column; recycle releases the styled attributes once they
        // have been read.
        setNumColumns(a.getInt(R.styleable.lbVerticalGridView_numberOfColumns, 1));
        a.recycle();
    }

    public void setNumColumns(int numColumns) {
        mLayoutManager.setSpanCount(numColumns);
        // A change in span count needs a new layout pass before it takes effect.
        requestLayout();
    }
}
