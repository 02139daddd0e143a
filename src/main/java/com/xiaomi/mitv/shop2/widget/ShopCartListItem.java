/*
 * One row of the shopping-cart list: it shows a product's image, name, quantity and subtotal, and
 * has add, subtract and delete buttons. onFinishInflate binds the child views and tags each
 * button, so every other public method must run after inflation. Focus is restored through the
 * shared AnonymousShopCartFragment.CURRENT_FOCUS marker: when the row gets focus, the button whose
 * tag equals the marker takes it, and the row is highlighted through select. onDraw frames the row
 * with side lines and a bottom line, which is solid for the last row (setBottom) and dashed for
 * the others.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.fragment.AnonymousShopCartFragment;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ShopCartProductListItem;
import com.xiaomi.mitv.shop2.util.Util;

public class ShopCartListItem extends LinearLayout
{
   private ImageView icon;
   private TextView title;
   private TextView price;
   private TextView count;
   private ImageButton addButton;
   private ImageButton subButton;
   private Button deleteButton;
   private Paint paint;
   private Paint dashPaint;
   /**
    * Reused on every draw of a non-bottom row, so onDraw resets it before adding the dashed
    * segment.
    */
   private Path path = new Path();
   /**
    * Read by onDraw and setNextFocusDownId, so setBottom must be called before setNextFocusDownId
    * for the bottom row to link downward focus.
    */
   private boolean isBottom = false;
   /**
    * Taken from dimension resources, not from the measured size, so the frame lines follow those
    * resources even if layout gives the row another size.
    */
   private int width;
   private int height;

   public ShopCartListItem(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      init(context);
   }
   
   public ShopCartListItem(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(context);
   }

   public ShopCartListItem(Context context) {
      super(context);
      init(context);
   }
   
   /**
    * Gives focus to the button only when its tag equals the shared marker, then clears the marker
    * to -1 so the restore happens once and highlights the row; returns whether it matched.
    */
   private boolean findButton(View button) {
      Integer tag = (Integer) button.getTag();
      if(AnonymousShopCartFragment.CURRENT_FOCUS == tag) {
         button.requestFocus();
         AnonymousShopCartFragment.CURRENT_FOCUS = -1;
         select(true);
         return true;
      }else{
         return false;
      }
   }
   
   private void init(Context context)
   {
      paint = new Paint();
      paint.setColor(context.getResources().getColor(R.color.cart_line_color));
      paint.setStrokeWidth(2);
      paint.setStyle(Paint.Style.STROKE);
      
      dashPaint = new Paint();
      dashPaint.setColor(context.getResources().getColor(R.color.cart_dash_color));
      dashPaint.setStrokeWidth(2);
      dashPaint.setStyle(Paint.Style.STROKE);
      // Dash pattern of 6 px drawn and 6 px skipped, starting at phase 0.
      PathEffect mEffects = new DashPathEffect(new float[]{6,6}, 0);
      dashPaint.setAntiAlias(true);
      dashPaint.setPathEffect(mEffects);   
      
      width = context.getResources().getDimensionPixelSize(R.dimen.cart_item_width);
      height = context.getResources().getDimensionPixelSize(R.dimen.cart_item_height);
   }
   
   /**
    * Sets one listener on all three buttons. The listener can tell them apart by their tags. Call
    * this only after inflation, because the buttons are null until onFinishInflate.
    */
   public void init(View.OnClickListener btnListener) {
      subButton.setOnClickListener(btnListener);
      addButton.setOnClickListener(btnListener);
      deleteButton.setOnClickListener(btnListener);
   }
   
   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      // Lines sit 1 px inside each edge, so a 2 px stroke is not half clipped at the view bounds.
      canvas.drawLine(1,0,1,height, paint);
      canvas.drawLine(width - 1,0,width - 1,height, paint);
      if (isBottom) {
         canvas.drawLine(1,height - 1,width - 1, height - 1, paint);
      } else {
         path.reset();
         path.moveTo(1,height - 1);  
         path.lineTo(width - 1,height - 1);
         path.close();
         canvas.drawPath(path, dashPaint);
      }
      Log.i("ShopCartListItem", "onDraw");
   }
   
   @Override
   protected void onFinishInflate()
   {
      icon = (ImageView)findViewById(R.id.cart_item_icon);
      title = (TextView)findViewById(R.id.cart_item_title);
      count = (TextView)findViewById(R.id.cart_item_count);
      price = (TextView)findViewById(R.id.cart_item_price);
      
      // tags identify the button for AnonymousShopCartFragment.CURRENT_FOCUS: 0 add, 1 sub, 2 delete
      subButton = (ImageButton)findViewById(R.id.cart_item_sub);
      subButton.setTag(1);
      addButton = (ImageButton)findViewById(R.id.cart_item_add);
      addButton.setTag(0);
      deleteButton = (Button)findViewById(R.id.cart_item_delete_btn);
      deleteButton.setTag(2);
   }
   
   @Override
   protected boolean onRequestFocusInDescendants(int direction,
         Rect previouslyFocusedRect)
   {
      boolean result = true;
      Log.i("ShopCartListItem", "onRequestFocusInDescendants: " + direction + " CURRENT: " + AnonymousShopCartFragment.CURRENT_FOCUS);
      // Checks in the order add, sub, delete. The empty branches only stop the chain, because
      // findButton has already moved focus. If no tag matches, normal descendant focus search
      // runs.
      if (findButton(addButton)) {
         
      } else if (findButton(subButton)) {
         
      } else if (findButton(deleteButton)) {
         // When the delete button takes focus, the marker is set to 2 again instead of being left
         // at -1.
         AnonymousShopCartFragment.CURRENT_FOCUS = 2;
      } else {
         result = super.onRequestFocusInDescendants(direction,previouslyFocusedRect);
      }
      return result;
   }

   /**
    * True gives the focused look: focus text color, fully opaque +/- buttons, price color and row
    * background. False dims the text, sets the +/- buttons to 70% alpha and makes the background
    * transparent.
    */
   public void select(boolean isSelected) {
      if (isSelected) {
         int color = getResources().getColor(R.color.cart_color_focus_lv1);
         title.setTextColor(color);
         count.setTextColor(color);
         subButton.setAlpha(1.0f);
         addButton.setAlpha(1.0f);
         deleteButton.setTextColor(color);
         price.setTextColor(getResources().getColor(R.color.cart_price_color));
         setBackgroundColor(getContext().getResources().getColor(R.color.cart_item_bg));
      } else {
         int color = getResources().getColor(R.color.cart_color_common_lv3);
         title.setTextColor(color);
         count.setTextColor(color);
         subButton.setAlpha(0.7f);
         addButton.setAlpha(0.7f);
         deleteButton.setTextColor(color);
         price.setTextColor(color);
         setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
      }
   }
   
   public void setBottom(boolean isBottom) {
      this.isBottom = isBottom;
   }
   
   /**
    * Sends UP from any of the three buttons to the given view id.
    */
   public void setFocusUpId(int id) {
      subButton.setNextFocusUpId(id);
      addButton.setNextFocusUpId(id);
      deleteButton.setNextFocusUpId(id);
   }

   public void setItem(CheckoutResponse.FakeCartListItem item) {
      title.setText(item.product_name);
      // A quantity of 3 is shown as "X3".
      count.setText(String.format("X%d", item.num));
      // The subtotal is put into the product_item_price string resource. This overload gets it
      // from getSubtotal(), while the ShopProductListItem overload reads the subtotal field.
      price.setText(getContext().getString(R.string.product_item_price, item.getSubtotal()));
      Util.loadImage(item.image_url, icon);
   }
   
   public void setItem(ShopCartProductListItem item) {
      title.setText(item.product_name);
      count.setText(String.format("X%d", item.num));
      price.setText(getContext().getString(R.string.product_item_price, item.subtotal));
      Util.loadImage(item.image_url, icon);
   }
   
   @Override
   public void setNextFocusDownId(int id) {
      if (isBottom) {
          subButton.setNextFocusDownId(id);
          addButton.setNextFocusDownId(id);
          deleteButton.setNextFocusDownId(id);
      } else {
         subButton.setNextFocusDownId(-1);
          addButton.setNextFocusDownId(-1);
          deleteButton.setNextFocusDownId(-1);
      }
   }
}
