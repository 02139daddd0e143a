/*
 * Shows one carousel card. buildImage stores the product, loads its picture, formats its price and
 * draws the price tag. showPriceTag draws the countdown from the stored product's expire time, and
 * reset drops the product and picture so the card can be refilled. The data position set by the
 * carousel is held apart from the product, so it survives reset.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.Locale;

/**
 * One card of the ScrollV2View carousel (root of R.layout.scrollv2_item): the product image
 * (R.id.image_view) and a price tag (R.id.price_tag) holding the price (R.id.price_view) and the
 * time left until the product's expire time (R.id.count_text). The card remembers the index of
 * its product in the carousel's data.
 */
public class ScrollV2Item extends FrameLayout {
    private ImageView mImageView;
    private View mPriceTag;
    private TextView mPriceView;
    private TextView mCountDownView;
    /**
     * -1 until the carousel assigns a position.
     */
    private int mDataPos = -1;
    /**
     * Product shown; null before buildImage and after reset, which makes showPriceTag hide the
     * tag.
     */
    private ProductInfo mData;

    public ScrollV2Item(Context context) {
        super(context);
    }

    public ScrollV2Item(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollV2Item(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ImageView) findViewById(R.id.image_view);
        mPriceTag = findViewById(R.id.price_tag);
        mPriceView = (TextView) findViewById(R.id.price_view);
        mCountDownView = (TextView) findViewById(R.id.count_text);
    }

    public int getDataPos() {
        return mDataPos;
    }

    public void setDataPos(int dataPos) {
        mDataPos = dataPos;
    }

    /**
     * Clears the image and hides the price tag; the data index is kept, so the card can be built
     * again when it comes back into view.
     */
    public void reset() {
        Util.cancelImageRequest(mImageView);
        mImageView.setImageDrawable(null);
        mPriceTag.setVisibility(View.INVISIBLE);
        mData = null;
    }

    public void buildImage(ProductInfo data) {
        mData = data;
        // Picks the first non-empty of url and image_url, else poster, which is used even when it
        // is empty.
        String url = !TextUtils.isEmpty(data.url) ? data.url
                : (!TextUtils.isEmpty(data.image_url) ? data.image_url : data.poster);
        Util.loadImage(url, mImageView);
        String price = data.sale_price;
        // Falls back to price.min only when sale_price is empty and a price object exists.
        if (TextUtils.isEmpty(price) && data.price != null) {
            price = data.price.min;
        }
        if (TextUtils.isEmpty(price)) {
            mPriceView.setText(null);
        } else {
            mPriceView.setText(String.format(getResources().getString(R.string.product_item_price), price));
        }
        showPriceTag();
    }

    /**
     * Shows the price tag with the time left (hh:mm:ss) until the product expires, or without a
     * time once it has expired. Called every second while the carousel counts down.
     */
    public void showPriceTag() {
        if (mData == null) {
            mPriceTag.setVisibility(View.INVISIBLE);
            return;
        }
        mPriceTag.setVisibility(View.VISIBLE);
        // expire is in seconds since the epoch, so the current time is divided down from
        // milliseconds before subtracting.
        long left = mData.expire - System.currentTimeMillis() / 1000L;
        if (left > 0) {
            mCountDownView.setVisibility(View.VISIBLE);
            // For example, 3725 seconds left gives 01:02:05. Hours are not wrapped at 24, so 90000
            // seconds shows 25:00:00.
            mCountDownView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    left / 3600, (left % 3600) / 60, left % 60));
        } else {
            mCountDownView.setVisibility(View.GONE);
        }
    }
}
