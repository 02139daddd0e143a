/*
 * A TextView coloured from a resource colour. On setSelected it animates to full opacity and 1.1x
 * scale with fake bold text, or back to 0.6 opacity and normal scale.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
   private int mColor;
   private float mNomalAlpha;
   private float mSelectAlpha;
   
   public MyTextView(Context ctx) {
      super(ctx);
      mSelectAlpha = 1.0f;
      mNomalAlpha = 0.6f;
      init();
   }
   
   public MyTextView(Context ctx, AttributeSet as) {
      super(ctx, as);
      mSelectAlpha = 1.0f;
      mNomalAlpha = 0.6f;
      init();
   }
   
   private void init() {
      mColor = getResources().getColor(2131099649);
      setTextColor(mColor);
   }

   public void setSelected(boolean selected) {
      // Alpha and scale change through the view's property animator, while the bold flag applies
      // at once and invalidate redraws with it.
      float alpha = selected ? mSelectAlpha : mNomalAlpha;
      float scale = selected ?  1.1f : 1.0f;
      animate().alpha(alpha).scaleX(scale).scaleY(scale);
      if(selected) {
         getPaint().setFakeBoldText(true);
         invalidate();
      } else {
         getPaint().setFakeBoldText(false);
         invalidate();
      }
   }

}
