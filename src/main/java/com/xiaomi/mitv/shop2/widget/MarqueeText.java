/*
 * Reports focus from a flag set through setIsMarquee, which starts false, rather than from real
 * input focus, so focus-dependent TextView behaviour such as marquee scrolling follows the
 * caller's choice.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeText extends TextView {
    private boolean mIsMarquee;
    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsMarquee = false;
    }
    @Override
    public boolean isFocused() {
        return mIsMarquee;
    }
    public void setIsMarquee(boolean isMarquee) {
        mIsMarquee = isMarquee;
    }
}
