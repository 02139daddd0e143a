/*
 * Abstract base for a cursor overlay; subclasses show it, hide it, set its speed and move it onto
 * a target view.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/*
 * 光标抽象类，
 * 继承这个类后通过重载mov2View实现光标的移动
 * */
public abstract class PhoneCursor extends FrameLayout{
    final String TAG= PhoneCursor.class.getCanonicalName();
    Rect mOffsetRect = new Rect();
    float mSpeed;
    int mDistance;
    int[] mTgtPos=new int[2];

    public PhoneCursor(Context aContext) {
        super(aContext);
    }

    public PhoneCursor(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
    }

    public abstract void show(boolean byHandler);

    public abstract void hide(boolean byHandler);

    public abstract void setSpeed(float aSpeed);

    /**
     * PhoneFocusableView calls this when it gains focus, passing the view the cursor should move
     * onto.
     */
    public abstract void mov2View(View atgtView);


}
