/*
 * A video view whose preferred size is the screen's width and height, read once at construction.
 * onMeasure uses them only as default sizes and lets the parent's measure specs decide otherwise.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.xiaomi.mitv.shop2.util.Util;

public class CustomVideoView extends MyVideoView {
    
    private int mCustomVideoViewWidth;
    private int mCustomVideoViewHeight;
    
    public CustomVideoView(Context context) {
        super(context);
        init(context);
    }
    
    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context){
        // The context must be an Activity, or this cast throws ClassCastException.
        mCustomVideoViewWidth = Util.getScreenWidth((Activity)context);
        mCustomVideoViewHeight = Util.getScreenHeight((Activity)context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST, so an EXACTLY 800 spec
        // gives 800. Only an UNSPECIFIED spec falls back to the screen width. super.onMeasure is
        // not called, so these two values alone set the size.
        int width = getDefaultSize(mCustomVideoViewWidth, widthMeasureSpec);
        int height = getDefaultSize(mCustomVideoViewHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
