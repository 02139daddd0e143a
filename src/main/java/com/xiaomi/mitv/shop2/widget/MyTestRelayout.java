/*
 * A RelativeLayout subclass with no added behaviour: the constructors and the requestChildFocus
 * override only delegate to RelativeLayout, so layout and focus tracking work exactly as in the
 * parent class.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MyTestRelayout extends RelativeLayout {

    public MyTestRelayout(Context context) {
        super(context);
    }

    public MyTestRelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTestRelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void requestChildFocus(View aChild, View aFocused) {
        super.requestChildFocus(aChild, aFocused);
    }
}
