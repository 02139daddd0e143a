/*
 * Shows one product row of an order's details and, depending on the product's return state, a
 * return button or a return-progress button. setup fills the row and registers this view as the
 * product's state listener, so later state changes redraw the button. When a button is shown, key
 * presses on the row root open the matching customer service screen. That screen receives either
 * the product's position in the order or its service id.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.CustomerServiceActivity;
import com.xiaomi.mitv.shop2.CustomerServiceProgressActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * 订单详情页
 */
public class OrderDetailProductItem extends LinearLayout {
    private View mOrderRoot;
    private TextView mReturnButton;
    private TextView mPriceView;
    private TextView mNameView;
    private ImageView mImageView;
    private TextView mCountView;
    private TextView mSepOrderId;
    private ViewOrderResponse.Product mData;
    /**
     * Position of the product within the order. It stays -1 until setup runs, and
     * updateReturnState shows no button while it is negative.
     */
    private int mPosition = -1;

    public OrderDetailProductItem(Context context) {
        super(context);
    }

    public OrderDetailProductItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ImageView) findViewById(R.id.product_img);
        mNameView = (TextView) findViewById(R.id.product_name);
        mPriceView = (TextView) findViewById(R.id.product_price);
        mCountView = (TextView) findViewById(R.id.product_count);
        mReturnButton = (TextView) findViewById(R.id.return_product_button);
        mOrderRoot = findViewById(R.id.order_item_root);
        mSepOrderId = (TextView) findViewById(R.id.separate_order_id);
    }

    /**
     * Return states compared with the product's jd_return_state: 2 lets a return be started and 3
     * means a return is in progress. Any other value hides the button.
     */
    public static final int RETURN_AVAILABLE_STATE = 2;
    public static final int RETURNING_STATE = 3;

    public void setup(ViewOrderResponse.Product productData, int pos) {
        if (productData != null) {
            // A reused row first detaches itself from the product it showed before, so that
            // product's later state changes no longer redraw this row.
            if (mData != null) {
                mData.mListener = null;
            }
            mData =  productData;
            // mData and mPosition are set before updateReturnState below, which checks both.
            mPosition = pos;
            Util.loadImageUseGlide(productData.image_url, mImageView);
            mNameView.setText(productData.product_name);
            mPriceView.setText(getContext().getString(R.string.order_detail_price, productData.price));
            mCountView.setText(getContext().getString(R.string.order_detail_count, productData.product_count));
            productData.mListener = mJDReturnListener;
            updateReturnState(productData.jd_return_state);
            // The child order number line is shown only for a non-empty id and hidden otherwise,
            // so a reused row does not keep an older product's number.
            if (productData.jdChildOrderId != null && !TextUtils.isEmpty(productData.jdChildOrderId)) {
                mSepOrderId.setVisibility(VISIBLE);
                mSepOrderId.setText(getContext().getString(R.string.order_detail_item_order_number, productData.jdChildOrderId));
            } else {
                mSepOrderId.setVisibility(GONE);
            }
        }
    }

    private void updateReturnState(int returnState) {
        Log.d("updateReturnState", "JDRefundWareReturn updateReturnState: " + returnState + " mPosition" + mPosition + " mData: " + mData);
        if (returnState == RETURNING_STATE) {
            // A return in progress shows its progress button only when a service id is known,
            // because the key handler passes that id on.
            if (mPosition >= 0 && mData != null && mData.afsServiceId > 0) {
                mReturnButton.setVisibility(VISIBLE);
                mReturnButton.setText(getContext().getString(R.string.return_button_progress_text));
                mOrderRoot.setOnKeyListener(mOnKeyListener);
            }
        } else if (returnState == RETURN_AVAILABLE_STATE) {
            if (mPosition >= 0 && mData != null) {
                mReturnButton.setVisibility(VISIBLE);
                mReturnButton.setText(getContext().getString(R.string.return_button_text));
                mOrderRoot.setOnKeyListener(mOnKeyListener);
            }
        } else {
            mReturnButton.setVisibility(GONE);
            setOnKeyListener(null);
        }
    }

    /**
     * State changes are posted to the button's message queue, so updateReturnState runs on the UI
     * thread whichever thread reports the change.
     */
    public ViewOrderResponse.JDProductReturnStateListener mJDReturnListener = new ViewOrderResponse.JDProductReturnStateListener() {
        @Override
        public void onReturnStateChange(final int returnState) {
            mReturnButton.post(new Runnable() {
                @Override
                public void run() {
                    updateReturnState(returnState);
                }
            });
        }
    };
    /**
     * On key down of right, center or enter, the product's current state decides which screen
     * opens. Returning false leaves the key event unconsumed, so normal handling continues.
     */
    private View.OnKeyListener mOnKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mData.jd_return_state == RETURN_AVAILABLE_STATE) {
                        Intent in = new Intent();
                        in.setClass(getContext(), CustomerServiceActivity.class);
                        in.putExtra("HANDLING_PRODUCT_IN_ORDER", mPosition);
                        getContext().startActivity(in);
                    }else if (mData.jd_return_state == RETURNING_STATE){
                        Intent in = new Intent();
                        in.setClass(getContext(), CustomerServiceProgressActivity.class);
                        in.putExtra("CUSTOMER_SERVICE_ID", mData.afsServiceId);
                        getContext().startActivity(in);
                    }
                }
            }
            return false;
        }
    };
}
