/*
 * Base frame for D-pad items that take focus as one unit, since children never receive focus. When
 * the view gains focus, a cursor found through its parent is moved onto it. If focus is then held
 * for FocusTimeOut milliseconds, onFocusTimeout fires. Subclasses override onFocusTimeout, or
 * getCursor to change where the cursor comes from.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SuiteFocusableView extends FrameLayout {

	/**
	 * This value is static and not final, so one change affects every instance. At 1000 the hook
	 * fires after one second of unbroken focus.
	 */
	static int FocusTimeOut = 1000;
	protected MyCursor mCursor;
	Runnable mFocusTimeoutNotifier = new Runnable() {

		@Override
		public void run() {
			// Focus is checked again when the runnable runs, so the hook fires only while the view
			// still holds focus.
			if (hasFocus())
				onFocusTimeout();
		}

	};

	public SuiteFocusableView(Context context) {
		super(context);

		init();
	}

	public SuiteFocusableView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	protected void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		playSoundEffect(0);
		return true;
	}

	public void onFocusTimeout() {

	}

	@Override
	protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
		super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);

		if (aGainFocus) {
			// The cursor is looked up on first focus and then cached; if the lookup returns null,
			// it is tried again on the next focus gain.
			if (mCursor == null)
				mCursor = getCursor();
			if (mCursor != null)
				mCursor.mov2View(this);

			postDelayed(mFocusTimeoutNotifier, FocusTimeOut);
		} else {
			// Losing focus before the delay ends cancels the pending post, so onFocusTimeout needs
			// an unbroken hold.
			removeCallbacks(mFocusTimeoutNotifier);
		}

	}

	public MyCursor getCursor() {
		return MyCursor.getCursor(getParent());
	}

}
