/*
 * A view group base class that reports its own size straight from its layout params and ignores
 * the parent's measure specs. Subclasses supply onLayout and the scrolling behavior.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

abstract public class SmoothScrollView extends ViewGroup {

	 public SmoothScrollView(Context context, AttributeSet attrs) {
         super(context, attrs);
     }

	 @Override
     protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
         final LayoutParams layoutParams = getLayoutParams();

         // The params must hold pixel sizes. A MATCH_PARENT or WRAP_CONTENT value would be passed
         // through unchanged.
         setMeasuredDimension(layoutParams.width, layoutParams.height);
     }

}
