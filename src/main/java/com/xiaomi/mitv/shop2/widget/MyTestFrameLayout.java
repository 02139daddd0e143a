/*
 * A FrameLayout subclass with no added behaviour; its three constructors pass straight to
 * FrameLayout's, so it can be built from code or inflated from XML.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MyTestFrameLayout extends FrameLayout {

    public MyTestFrameLayout(Context context) {
        super(context);
    }

    public MyTestFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTestFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
