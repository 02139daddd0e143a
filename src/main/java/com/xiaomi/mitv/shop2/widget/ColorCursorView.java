package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor view that slides to center itself over a target view, or jumps there and fades in when
 * it is mostly hidden. Its travel time comes from a fixed distance resource divided by the speed.
 * show and hide fade the alpha or set it at once.
 */
public class ColorCursorView extends PhoneCursor {
    
    public ColorCursorView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
        mDistance = aContext.getResources().getDimensionPixelSize(R.dimen.suite_color_cursor_distance);
        
    }

    public ColorCursorView(Context aContext) {
        super(aContext);
        mDistance = aContext.getResources().getDimensionPixelSize(R.dimen.suite_color_cursor_distance);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    
    @Override
    public void setSpeed(float aSpeed) {
        mSpeed = aSpeed;
    }
    
    /**
     * Places the cursor's center over aView in the coordinate space of the cursor's grandparent,
     * then adds the cursor parent's scroll. Example: a 200-pixel-wide view at left 100 and a
     * 220-pixel cursor give x = 100 + (200 - 220) / 2 = 90, before adding scrollX.
     */
    private void getPosInParent(int[] aPos,View aView) {
        ViewGroup cursorParent = (ViewGroup) this.getParent() ;
        List<ViewGroup> parentList = new ArrayList<ViewGroup>();
        parentList.add((ViewGroup) getParent().getParent());
        
        for (ViewGroup parent : parentList) {
            aView.getDrawingRect(mOffsetRect);
            parent.offsetDescendantRectToMyCoords(aView, mOffsetRect);
            aPos[0] = mOffsetRect.left + (aView.getWidth()-this.getWidth())/2 + cursorParent.getScrollX();
            aPos[1] = mOffsetRect.top + (aView.getHeight()-this.getHeight())/2 + cursorParent.getScrollY();
        }
    }
    
    @Override 
    public void mov2View(View aView) {
        getPosInParent(mTgtPos, aView);
        
        // A cursor below half alpha jumps straight to the target and fades in, so no slide is seen
        // from its old place.
        if (this.getAlpha() < 0.5f) {
            this.setTranslationX(mTgtPos[0]);
            this.setTranslationY(mTgtPos[1]);
            animate().alpha(1);
        } else {
            // The duration is the fixed distance over the speed, not the actual distance moved.
            // For example, 300 pixels at speed 1.5 gives a 200 ms slide.
            long duration = (long) (mDistance/mSpeed);
            animate().translationX(mTgtPos[0]).translationY(mTgtPos[1]).setDuration(duration);
        }
    }
    
    @Override
    public void show(boolean animate) {
        if  (animate) {
            animate().alpha(1);
        } else {
            this.setAlpha(1);
        } 
    }
    
    @Override
    public void hide(boolean animate) {
        if  (animate) {
            animate().alpha(0);
        } else {
            this.setAlpha(0);
        } 
    }
}
