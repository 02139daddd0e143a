/*
 * ListView that reports each layout pass to an optional listener, passing on the same changed flag
 * and bounds.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BreakEggsBaseList extends ListView{
    private onLayoutListener mListener;
    public BreakEggsBaseList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public BreakEggsBaseList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public BreakEggsBaseList(Context context) {
        super(context);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Called before super.onLayout, so the listener runs before the children are placed for
        // this pass; with no listener, layout proceeds unchanged.
        if(mListener != null)
            mListener.layout(changed, l, t, r, b);
        super.onLayout(changed, l, t, r, b);
    }
    public void setListener(onLayoutListener l){
        mListener = l;
    }
    public interface onLayoutListener{
        public void layout(boolean changed, int l, int t, int r, int b);
    }
}
