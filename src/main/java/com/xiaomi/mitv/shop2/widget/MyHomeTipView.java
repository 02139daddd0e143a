/*
 * Makes a home-screen tip view grow to 1.1× when focused and return to normal size when it loses
 * focus. On focus it also moves a shared cursor over the view. The cursor is looked up lazily from
 * the view's great-grandparent, and its position and size come from the view's geometry plus fixed
 * dimension offsets.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

public class MyHomeTipView extends HomeFocusableView {
    //cursor param
    private int mCursorWidth = -1;
    private int mCursorHeight = -1;
    private int mCursorLeft = -1;
    private int mCursorTop = -1;
    
    /**
     * Offsets read from resources at construction and added to the view's geometry in
     * getCursorParam.
     */
    private int mTipCursorWidthDelta = getResources().getDimensionPixelSize(R.dimen.shop_home_tip_cusor_width2);  
    private int mTipCursorHeightDelta = getResources().getDimensionPixelSize(R.dimen.shop_home_tip_cusror_height5);  
    private int mTipCursorLeftDelta = getResources().getDimensionPixelSize(R.dimen.shop_home_tip_cusor_left2);  
    private int mTipCursorTopDelta = getResources().getDimensionPixelSize(R.dimen.shop_home_tip_cusor_top2);  

    public MyHomeTipView(Context aContext, AttributeSet aAttributeSet) {
        super(aContext, aAttributeSet);
    }

    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);
        if(aGainFocus) {
            this.animate().scaleX(1.1f).scaleY(1.1f);
        if (mCursor == null) {
            // Needs three levels of parents; the cursor is searched for from the
            // great-grandparent.
            mCursor = HomeCursor.getCursor(getParent().getParent().getParent());
        }
        if(mCursor != null) {
            getCursorParam();
            // The height argument is the fixed height offset rather than a value derived from the
            // view.
            mCursor.mov2View(mCursorLeft, mCursorTop, mCursorWidth, mTipCursorHeightDelta, 1.0f, 1.0f, 1.1f, 1.1f);
        }
        } else {
            this.animate().scaleX(1.0f).scaleY(1.0f);
        } 
        
    }
    
    private void getCursorParam() {
        
        mCursorWidth = getWidth() + mTipCursorWidthDelta;
        mCursorHeight = mTipCursorHeightDelta;
        // Left is measured in the grandparent's coordinates. Example: parent left 100, own left
        // 20, offset 5 gives 125.
        mCursorLeft = ((View)getParent()).getLeft() + (getLeft() + mTipCursorLeftDelta);
        mCursorTop = mTipCursorTopDelta;
    }

}
