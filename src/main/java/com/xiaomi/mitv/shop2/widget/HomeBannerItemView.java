/*
 * A FrameLayout with no added behaviour. Its three constructors only pass their arguments through,
 * so it can be created from code or inflated from XML, with or without a default style attribute.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HomeBannerItemView extends FrameLayout {


    public HomeBannerItemView(Context context) {
        super(context);
    }

    public HomeBannerItemView(Context context, AttributeSet aAttrs) {
        super(context, aAttrs);
    }

    public HomeBannerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
