/*
 * Abstract base for a cursor view that moves onto a target view and shows or hides with optional
 * animation. It keeps package-visible fields for subclasses: an offset rect, a two-int position
 * array, a distance and a speed.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

abstract public class BaseSuiteCursor extends FrameLayout {

    final String TAG = BaseSuiteCursor.class.getCanonicalName();
    Rect mOffsetRect = new Rect();
    int[] mTgtPos = new int[2];
    int mDistance;
    float mSpeed;


    public BaseSuiteCursor(Context aContext, AttributeSet aAttrs){
        super(aContext, aAttrs);
    }

    public BaseSuiteCursor(Context aContext){
        super(aContext);
    }

    public abstract void mov2View(View aView);
    public abstract void setSpeed(float aS);
    public abstract void show(boolean anim);
    public abstract void hide(boolean anim);

}
