/*
 * Displays one good in the shopping cart as an image, a name, a price line and a bought marker.
 * The child views are looked up after inflation, so setGood must come after that. A placeholder
 * good of the Fake type shows an add-more prompt with a fixed icon and no price. A real good shows
 * either the sale price alone or the original price struck through, followed by the sale price.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.util.Util;

public class NewShopCartGoodsItem extends FrameLayout {
    private ImageView mImageView;
    private TextView mNameView;
    private TextView mPriceView;
    private ImageView mIconView;
    private ShopCartListResponse.GatherorderInfoGood mGood;

    public NewShopCartGoodsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ImageView) findViewById(R.id.image_view);
        mNameView = (TextView) findViewById(R.id.name_view);
        mPriceView = (TextView) findViewById(R.id.price_view);
        mIconView = (ImageView) findViewById(R.id.icon_view);
    }

    public void setGood(ShopCartListResponse.GatherorderInfoGood good) {
        mGood = good;
        setupUI(good);
        // mGood is assigned first because toggleBuyIcon, reached through setupUI, reads mGood
        // rather than the argument.
        setId(mGood.id);
    }

    public ShopCartListResponse.GatherorderInfoGood getGood() {
        return mGood;
    }


    public void setupUI(ShopCartListResponse.GatherorderInfoGood good) {

        if (good instanceof ShopCartListResponse.FakeGatherorderInfoGood) {
            setUpUIForFakeGoodInfo();
        } else {
            mNameView.setText(good.item_name);
            mPriceView.setVisibility(View.VISIBLE);
            if (noDiscount(good)) {
                mPriceView.setText(getResources().getString(R.string.shop_cart_item_price, good.salePrice));
            } else {
                String originPrice = getResources().getString(R.string.shop_cart_item_price, good.price);
                String newPrice = getResources().getString(R.string.shop_cart_item_price, good.salePrice);
                String text = originPrice + " " + newPrice;
                SpannableString spannable = new SpannableString(text);
                // Only the first price is struck through: the span covers characters 0 to
                // originPrice.length(), stopping before the separating space and the sale price.
                spannable.setSpan(new StrikethroughSpan(), 0, originPrice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mPriceView.setText(spannable);
            }
            Util.loadImage(good.image_url, mImageView);
            toggleBuyIcon();
        }
    }

    private void setUpUIForFakeGoodInfo() {
        mNameView.setText(R.string.add_more_good);
        mPriceView.setVisibility(View.GONE);
        mImageView.setImageResource(R.drawable.fake_good_icon);
    }

    public void toggleBuyIcon() {
        if (mGood.isBuy()) {
            mIconView.setVisibility(View.VISIBLE);
        } else {
            mIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true unless both prices parse as numbers and the original is strictly greater than
     * the sale price. For example, 99 and 79 differ and parse, and 99 <= 79 is false, so a
     * discount is shown. 99.0 and 99 differ as strings but parse equal, so there is no discount.
     * Text that fails to parse leaves the result true.
     */
    private boolean noDiscount(ShopCartListResponse.GatherorderInfoGood good) {
        boolean result = true;
        if (good.price.equalsIgnoreCase(good.salePrice)) {
        } else {
            try {
                double originPrice = Double.parseDouble(good.price);
                double newPrice = Double.parseDouble(good.salePrice);
                result = originPrice <= newPrice;
            } catch (Exception e) {
            }
        }
        return result;

    }

    public void setItemSelected(boolean focus) {
        mNameView.setSelected(focus);
    }
}
