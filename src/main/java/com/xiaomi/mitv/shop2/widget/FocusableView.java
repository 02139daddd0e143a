/*
 * A focusable container that keeps focus to itself. When it gains focus, it moves its parent's
 * Cursor onto mCursorTgt and schedules onFocusTimeout to fire after FocusTimeOut milliseconds if
 * focus is still held. The Cursor is looked up on attach and again on focus, in case it registered
 * later. Subclasses override onFocusTimeout and may point mCursorTgt at a child after
 * onFinishInflate.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FocusableView extends FrameLayout {
  /**
   * Views without an id get ids counting up from 10001.
   */
  static int SFocusID = 10000;
  //超时设定
  static int FocusTimeOut = 1000;
  protected View mCursorTgt;//cursor的目的地。默认是自己，也可以设定一个child
  protected Cursor mCursor;
  Runnable mFocusTimeoutNotifier = new Runnable() {
    public void run() {
      if (hasFocus() == true) {
        onFocusTimeout();
      }
    }
  };

  public FocusableView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFocusable(true);
    setFocusableInTouchMode(true);
    // Children never take focus, so focus and the cursor stay on this view.
    setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    // 保证ID有效性，避免被重复引用。
    int id = this.getId();
    if (id == NO_ID) {
      this.setId(++SFocusID);
    }
  }

  /**
   * An arrow move that found no next view is reported as handled, so the key event stops here.
   */
  public boolean dispatchUnhandledMove(View focused, int direction) {
    return true;
  }

  public void onFocusTimeout() {
  }

  public View getCursorTgt() {
    return mCursorTgt;
  }

  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mCursor = Cursor.getCursor(getParent());
  }

  protected void onFinishInflate() {
    super.onFinishInflate();
    // Because this is set only on inflation, a view built in code keeps a null target, and the
    // check at focus time then leaves the cursor where it is.
    mCursorTgt = this;//默认就是自己。子类重载
  }

  protected void onFocusChanged(boolean gainFocus, int direction,
      Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    if (gainFocus == true) {
      if (mCursor == null) {
        mCursor = Cursor.getCursor(getParent());
      }
      if (mCursor != null && mCursorTgt != null) {
        mCursor.mov2View(mCursorTgt);
      }
      // With the default of 1000 ms, onFocusTimeout runs once focus has been held for one second.
      postDelayed(mFocusTimeoutNotifier, FocusTimeOut);
    } else {
      // Losing focus cancels the pending timeout, and the hasFocus check in the runnable covers
      // any call that slips through.
      removeCallbacks(mFocusTimeoutNotifier);
    }

  }
}
