/*
 * Shows one shopping-cart product line and turns left and right D-pad presses into quantity
 * changes. A key listener on the inner mLayout sends key presses to onKeyDown and other key
 * actions to onKeyUp. For items whose count can change, the first press of LEFT or RIGHT lights
 * the matching arrow and tells the listener to lower or raise the count, and the release restores
 * the arrow. showHighlight briefly flashes both arrows after a delay through a shared main-thread
 * handler. setItem must run before any key handling or reset, since both read mItem.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ShopCartProductListItem;
import com.xiaomi.mitv.shop2.util.Util;

public class ShopCartProductItem extends LinearLayout {
    
    /**
     * aAdd is true for an increase (RIGHT) and false for a decrease (LEFT); aView is the inner
     * layout that received the key.
     */
    public interface ProductItemChangeListener {
        public abstract void onChange(ShopCartProductListItem item,
                boolean aAdd, View aView);
    }

    private ShopCartProductListItem mItem;

    private TextView mTitle;
    private TextView mPrice;
    private TextView mCount;
    private ImageView mLeftIcon;
    private ImageView mRightIcon;
    private ImageView mIcon;

    private ProductItemChangeListener mListener;

    /**
     * Static, so one main-looper handler serves every row; the runnables are per instance, so
     * removing one row's callbacks leaves other rows alone.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Restores both arrows to their normal image; posted 200 ms after the highlight is shown.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mLeftIcon.setImageResource(R.drawable.big_arrow);
            mRightIcon.setImageResource(R.drawable.big_arrow);
        }
    };
    private Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("ShopCartProductItem", "show highlight");
            mLeftIcon.setImageResource(R.drawable.big_arrow_focus);
            mRightIcon.setImageResource(R.drawable.big_arrow_focus);
            mHandler.postDelayed(mHideRunnable, 200);
        }
    };

    public ShopCartProductItem(Context context) {
        super(context);
    }

    public ShopCartProductItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(final ProductItemChangeListener listener) {
        this.mListener = listener;
    }

    public View mLayout;
    
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mLeftIcon = (ImageView) findViewById(R.id.item_btn_minus);
        this.mRightIcon = (ImageView) findViewById(R.id.item_btn_add);
        this.mIcon = (ImageView) findViewById(R.id.item_icon);
        mTitle = (TextView) findViewById(R.id.item_title);
        mPrice = (TextView) findViewById(R.id.item_price);
        mCount = (TextView) findViewById(R.id.item_count);
        mLayout = findViewById(R.id.item_layout);
        // Any action other than ACTION_DOWN, including ACTION_UP, is passed to onKeyUp.
        mLayout.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return event.getAction() == KeyEvent.ACTION_DOWN ? onKeyDown(keyCode, event)
                        : onKeyUp(keyCode, event);
            }
        });

    }

    public void setItem(ShopCartProductListItem item) {
        this.mItem = item;
        mTitle.setText(item.product_name);
        mPrice.setText(getContext().getString(R.string.shop_cart_item_price, item.subtotal));
        mCount.setText(getContext().getString(R.string.shop_cart_product_item_count, item.num));
        // Items whose count cannot change hide both arrows; other items show them again, so a
        // reused view matches its new item.
        if (!item.canChangeNum) {
            mLeftIcon.setVisibility(View.INVISIBLE);
            mRightIcon.setVisibility(View.INVISIBLE);
        } else {
            mLeftIcon.setVisibility(View.VISIBLE);
            mRightIcon.setVisibility(View.VISIBLE);
        }
        Util.loadImage(item.image_url, mIcon);
    }

    public void reset() {
        // Only the three text fields are refreshed from mItem; arrow visibility and the image stay
        // as setItem left them.
        mTitle.setText(mItem.product_name);
        mPrice.setText(getContext().getString(R.string.shop_cart_item_price, mItem.subtotal));
        mCount.setText(getContext().getString(R.string.shop_cart_product_item_count, mItem.num));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Items with a fixed count do not handle any key here; every key falls through to the
        // superclass.
        if (!mItem.canChangeNum) {
            result = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getRepeatCount() == 0) {
            mLeftIcon.setImageResource(R.drawable.big_arrow_focus);
            if (this.mListener != null) {
                this.mListener.onChange(this.mItem, false, this.mLayout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getRepeatCount() == 0) {
            mRightIcon.setImageResource(R.drawable.big_arrow_focus);
            if (this.mListener != null) {
                this.mListener.onChange(this.mItem, true, this.mLayout);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (!mItem.canChangeNum) {
            result = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // A release only restores the arrow image; the count change already happened on the
            // press.
            mLeftIcon.setImageResource(R.drawable.big_arrow);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mRightIcon.setImageResource(R.drawable.big_arrow);
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    public void showHighlight() {
        // The flash starts 500 ms after this call and ends 200 ms later, when mHideRunnable
        // restores the arrows.
        mHandler.postDelayed(mShowRunnable, 500);
    }

    public void hideHightLight() {
        // Only a flash that has not started yet is cancelled; once mShowRunnable has run, its
        // pending hide still restores the arrows.
        mHandler.removeCallbacks(mShowRunnable);
    }
}
