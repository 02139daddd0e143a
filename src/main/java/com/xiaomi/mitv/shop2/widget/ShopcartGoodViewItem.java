/*
 * Shows one add-on good: icon, title, price and a bought marker, or an "add more" entry when given
 * the fake good type. setGood stores the good and fills the views; a discounted good shows its
 * original price struck through, followed by the sale price. Clicking the title is forwarded as a
 * click on this whole view.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.util.Util;

public class ShopcartGoodViewItem extends FrameLayout implements View.OnClickListener {
    private ImageView icon;
    private TextView title;
    private TextView price;
    private ImageView buyIcon;
    private ShopCartListResponse.GatherorderInfoGood good;

    public ShopcartGoodViewItem(Context context) {
        super(context);
    }

    public ShopcartGoodViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShopcartGoodViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // find view
        icon = (ImageView) findViewById(R.id.good_item_icon);
        title = (TextView) findViewById(R.id.good_item_title);
        price = (TextView) findViewById(R.id.good_item_price);
        buyIcon = (ImageView) findViewById(R.id.good_item_buy_icon);

        title.setOnClickListener(this);
        // Pressing down from the title moves focus to the view with id item_btn_add, the id
        // ShopCartProductItem uses for its add arrow.
        title.setNextFocusDownId(R.id.item_btn_add);

    }

    public void setGood(ShopCartListResponse.GatherorderInfoGood aGood) {
        good = aGood;
        setupUI(aGood);
    }

    /**
     * setupUI does not store aGood, and toggleBuyIcon reads the stored field, so the good must
     * first be set through setGood.
     */
    public void setupUI(ShopCartListResponse.GatherorderInfoGood aGood) {
        // The fake entry has no price or image, so the price line is hidden; it is shown again
        // for real goods.
        if (aGood instanceof ShopCartListResponse.FakeGatherorderInfoGood) {
            setUpUIForFakeGoodInfo();
        } else {
            title.setText(aGood.item_name);
            price.setVisibility(VISIBLE);
            if (noDiscount(aGood)) {
                price.setText(getResources().getString(R.string.shop_cart_item_price, aGood.salePrice));
            } else {
                // Example: price "99" and salePrice "79" give the two formatted prices joined by a
                // space, with only the first one struck through.
                String originPrice = getResources().getString(R.string.shop_cart_item_price, aGood.price),
                        newPrice = getResources().getString(R.string.shop_cart_item_price, aGood.salePrice);
                String text = originPrice + " " + newPrice;
                SpannableString ss = new SpannableString(text);
                ss.setSpan(new StrikethroughSpan(), 0, originPrice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                price.setText(ss);
            }
            Util.loadImage(aGood.image_url, icon);
            toggleBuyIcon();
        }

    }

    private void setUpUIForFakeGoodInfo() {
        title.setText(R.string.add_more_good);
        price.setVisibility(GONE);
        icon.setImageResource(R.drawable.fake_good_icon);
    }

    private boolean noDiscount(ShopCartListResponse.GatherorderInfoGood aGood) {
        // Strings that are equal, ignoring case, count as no discount without parsing; otherwise
        // both are parsed as numbers, and an original at or below the sale price, or any parse
        // failure, also counts as no discount, so only the sale price is shown.
        if (aGood.price.equalsIgnoreCase(aGood.salePrice)) {
            return true;
        } else {
            try {
                double oprice = Double.parseDouble(aGood.price),
                        sprice = Double.parseDouble(aGood.salePrice);
                return oprice <= sprice;
            } catch (Exception e) {
                return true;
            }
        }
    }

    public ShopCartListResponse.GatherorderInfoGood getGood() {
        return good;
    }

    public void toggleBuyIcon() {
        // Reads the stored good, not the one last passed to setupUI.
        if (good.isBuy()) {
            buyIcon.setVisibility(VISIBLE);
        } else {
            buyIcon.setVisibility(GONE);
        }
    }

    public void setTitleSelected(boolean aSelected) {
        title.setSelected(aSelected);
    }

    @Override
    public void onClick(View v) {
        Log.i("ShopcartGoodViewItem", "onClick: " + v);
        // callOnClick runs the listener set on this view itself, so a title click is reported with
        // this item, not the title, as its source.
        callOnClick();
    }
}
