/*
 * Adds no behavior to the support pager; only the code and XML-inflation constructors are
 * provided.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager of the search screen's keyboards (pages from a ViewPagerAdapter); the support pager.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
