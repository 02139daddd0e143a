/*
 * A FrameLayout that takes focus as one unit and keeps focus off its children. When it gains focus
 * it moves an attached MyCursor to its cursor target. Views without an id get one from a shared
 * counter, and arrow moves that find no next view are swallowed.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MyFocusableView extends FrameLayout {
   private static final String TAG = MyFocusableView.class.getCanonicalName();
   /**
    * Shared by all instances and incremented before use, so the first id given is 10001.
    */
   static int SFocusID = 10000;
   static int FocusTimeOut = 1000;
   protected MyCursor mMyCursor;
   protected View mCursorTgt;

   public MyFocusableView(Context ctx) {
      super(ctx);
      init();
      mCursorTgt = this;
   }
   
   /**
    * This constructor leaves mCursorTgt null; onFinishInflate sets it for views built from layout
    * XML.
    */
   public MyFocusableView(Context ctx, AttributeSet as) {
      super(ctx, as);
      init();
   }

   private void init() {
      setFocusable(true);
      setFocusableInTouchMode(true);
      setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      if (getId() == View.NO_ID) {
         setId(++SFocusID);
      }
   }

   /**
    * Returning true marks every unhandled directional move as handled, so focus stays here when no
    * view lies that way.
    */
   public boolean dispatchUnhandledMove(View focused, int direction) {
      return true;
   }

   public View focusSearch(int direction) {
      Log.d(TAG, "focusSearch " + toString());
      return super.focusSearch(direction);
   }

   public View getCursorTgt() {
      return mCursorTgt;
   }

   public MyCursor getMyCursor() {
      return mMyCursor;
   }

   protected void onFinishInflate() {
      super.onFinishInflate();
      mCursorTgt = this;
   }

   protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      // Does nothing until setMyCursor has supplied a cursor.
      if (gainFocus && mMyCursor != null && mCursorTgt != null) {
         mMyCursor.mov2View(mCursorTgt);
      }
   }

   public void setMyCursor(MyCursor mycursor) {
      mMyCursor = mycursor;
   }

}
