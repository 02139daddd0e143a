/*
 * A FrameLayout that serves as a movable focus highlight. On attach it registers itself in a
 * static map keyed by its parent. Views sharing that parent, such as FocusableView, look it up
 * with getCursor and call mov2View to slide or jump it onto a target. hideAllCursor fades out
 * every registered cursor that is still reachable.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class Cursor extends FrameLayout {
	private final static String TAG = "Cursor";

	Rect mOffsetRect = new Rect();
	int[] mTgtPos = new int[2];
	float mSpeed;
	int mDistance; //默认的移动距离
	/**
	 * Keys are held weakly, and the values are WeakReferences, so a Cursor, which refers to its
	 * parent, does not keep its own key reachable.
	 */
	static WeakHashMap CursorMap = new WeakHashMap();
	
	public Cursor(Context context) {
		super(context);
		mDistance = context.getResources().getDimensionPixelSize(R.dimen.choose_move_dis);
	}
	public Cursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDistance = context.getResources().getDimensionPixelSize(R.dimen.choose_move_dis);
	}
	
	public void setSpeed(float speed) {
		mSpeed = speed;
	}
	
	/**
	 * Returns null when nothing is registered for p or when the registered Cursor has been
	 * collected.
	 */
	public static Cursor getCursor( ViewParent p) {
		Cursor cursor=  null; 
		WeakReference ref = (WeakReference)CursorMap.get(p);
		if (ref != null) {
			cursor = (Cursor)ref.get();
		} 
		return cursor;
	}

	public static void hideAllCursor() {
		for (Object o : CursorMap.values()) {
			WeakReference ref = (WeakReference) o;
			Cursor cursor = (Cursor)ref.get();
			// Only cursors whose alpha is above 0.1 get a fade-out, so hidden ones are not
			// animated again.
			if (cursor != null && cursor.getAlpha() > 0.1f) {
				cursor.animate().alpha(0);
			}
		}
	}

	/**
	 * The parent must be a ViewGroup and v a descendant of it; otherwise the cast or the offset
	 * call throws.
	 */
	protected final void getPosInParent(int[] pos, View v) {
		ViewGroup parent = (ViewGroup)this.getParent();
		v.getDrawingRect(mOffsetRect);
		parent.offsetDescendantRectToMyCoords(v, mOffsetRect);
		pos[0] = mOffsetRect.left;
		pos[1] = mOffsetRect.top;
	}

	public void mov2View(View v) {
		getPosInParent(mTgtPos, v);
		// A cursor at alpha below 0.5 counts as hidden, so it jumps to the target and fades in
		// rather than sliding from a stale spot.
		if (getAlpha() < 0.5f) {
			//直接跳到目的地
			setTranslationX(mTgtPos[0]);
			setTranslationY(mTgtPos[1]);
			animate().alpha(1);
		} else {
			//根据一定的速度计算时长。
			long mTime =(long)(mDistance/mSpeed);
			// The duration comes from the fixed mDistance, not the real distance, so every slide
			// takes the same time; for example, 200 px at 0.5 px/ms gives 400 ms. mSpeed starts at
			// 0, so setSpeed must be called before a slide.
			animate().translationX(mTgtPos[0]).translationY(mTgtPos[1]).setDuration(mTime);
		}
	}
	//把自己登记为父视图的Cursor
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration happens only on attach, and a later Cursor in the same parent replaces this
		// entry.
		ViewParent parent = getParent();
		CursorMap.put(parent, new WeakReference(this));
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}
