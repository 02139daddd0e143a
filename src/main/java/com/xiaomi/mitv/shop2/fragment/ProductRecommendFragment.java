/*
 * Shows up to four recommended products in a row, with a highlight that the D-pad moves across
 * them and a shop launch text below the row. The root view keeps focus and blocks its descendants,
 * so one key listener handles all navigation. Left and right move mCurrentIndex and slide the
 * highlight, down and up switch to and from the launch text, and enter clicks the current product
 * or opens the shop home. A click records a statistics event and opens a detail or selection
 * screen, chosen by the product's activity type. The product views are built only when the view is
 * first created, from whatever setData gave the adapter by then.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.xiaomi.mitv.shop2.GoodSelectionActivityV2;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.ProductItemView;
import com.xiaomi.mitv.shop2.widget.ShopRecommendAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductRecommendFragment extends Fragment {
    private static final String TAG = ProductRecommendFragment.class.getCanonicalName();
    /**
     * Upper bound on the number of product views placed in the row.
     */
    private static final int RECOMMEND_COUNT = 4;

    private ViewGroup mRoot;
    private LinearLayout mRecommendGroup;
    private View mFocusView;
    private View mShopLaunchText;
    private View mShopLaunchTextWrapper;

    private ShopRecommendAdapter mAdapter = new ShopRecommendAdapter();
    private int mProductWidth;
    private int mProductHeight;

    /**
     * Index of the highlighted product in the row, starting at 0.
     */
    private int mCurrentIndex;
    private View.OnClickListener mOnClickListener = null;
    private boolean mFromShopCart = false;

    /**
     * Passed on as an extra with each screen launched by a click.
     */
    private String mOriginalPosition;
    private boolean isAdded = false;

    public ProductRecommendFragment() {
        // Activity types physical, show, batch, crowdfunding and multi_select open the detail
        // screen through an implicit intent carrying a built URL. nodetail_physical opens
        // GoodSelectionActivityV2 with the raw product id. Any other type only records the click
        // event.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof ProductItemView) {
                    ProductItemView clickView = (ProductItemView) view;
                    ProductInfo productInfo = clickView.getData();
                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("id",  productInfo.product_id);
                    MyMiStatInterface.recordCountEvent("RECOMMEND_STAT", "RECOMMEND_CLICK", map);
                    String character = productInfo.activity;
                    if (TextUtils.equals("physical", character)
                            || TextUtils.equals("show", character)
                            || TextUtils.equals("batch", character)
                            || TextUtils.equals("crowdfunding", character)
                            || TextUtils.equals("multi_select", character)) {
                        String landingUrl = constructLandingUrl(productInfo);
                        Intent intent = new Intent();
                        intent.setAction("xiaomi.mitv.shop2.action.DETAIL_ACTIVITY");
                        // SINGLE_TOP reuses the detail activity if it is already on top of the
                        // stack and delivers this intent to it instead of creating another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("intent.shop.productid", landingUrl);
                        intent.putExtra("intent.shop.character", character);
                        intent.putExtra("intent.shop.sender", "recommend");
                        intent.putExtra("intent.shop.position", "1000");
                        intent.putExtra("intent.shop.originalposition", mOriginalPosition);
                        intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                        startActivity(intent);
                    }
                    else if (TextUtils.equals("nodetail_physical", character)) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), GoodSelectionActivityV2.class);
                        intent.putExtra("PID", productInfo.product_id);
                        intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                        intent.putExtra("intent.shop.sender", "recommend");
                        intent.putExtra("intent.shop.position", "1000");
                        intent.putExtra("intent.shop.originalposition", mOriginalPosition);
                        startActivity(intent);
                    }
                }
            }
        };
        mAdapter.setOnClickListener(mOnClickListener);
    }

    /**
     * Builds a mitv scheme URL from the product id with type 1.
     */
    private String constructLandingUrl(ProductInfo productInfo) {
        String url = "mitv://mitv.shop?" + "product=" + productInfo.product_id
                + "&type=1";

        return url;
    }

    /**
     * Copies the array into a new list for the adapter; allRecommend must not be null. The row's
     * views come from the adapter only in setUpFragment, so this must be called before the view is
     * first created for anything to show.
     */
    public void setData(ProductInfo[] allRecommend) {
        ArrayList<ProductInfo> tempList = new ArrayList<ProductInfo>();
        for (int i = 0; i < allRecommend.length; ++i) {
            tempList.add(allRecommend[i]);
        }
        mAdapter.setData(tempList);
    }

    public void setOriginalPos(String pos) {
        mOriginalPosition = pos;
    }

    public void setFromShopCart(boolean fromShopCart) {
        mFromShopCart = fromShopCart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRoot == null) {
            setUpFragment(inflater, container);
        }

        // Focus goes to the root while its descendants are blocked, so the product views never
        // take focus and every key reaches the root's listener.
        mRoot.requestFocus();
        mRoot.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The index is checked against the row's children before the highlight moves; index 3 with
        // only 2 products leaves it where it is. With an item width of 300 px, index 2 places it
        // at 600 px.
        if (mCurrentIndex >= 0 && mCurrentIndex < mRecommendGroup.getChildCount()){
            mFocusView.setTranslationX(mCurrentIndex * mProductWidth);
        }
        return mRoot;
    }

    private void setUpFragment(LayoutInflater inflater, ViewGroup container) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.product_recommend_view, container, false);
        mRecommendGroup = (LinearLayout)mRoot.findViewById(R.id.recommend_group);
        mFocusView = mRoot.findViewById(R.id.focus_view);
        mShopLaunchTextWrapper = mRoot.findViewById(R.id.shop_launch_text_wrapper);
        mShopLaunchText = mRoot.findViewById(R.id.shop_launch_text);
        mProductWidth = getResources().getDimensionPixelSize(R.dimen.detail_product_item_width);
        mProductHeight = getResources().getDimensionPixelSize(R.dimen.detail_product_item_height);

        // The root must be focusable, in touch mode too, to receive keys for the listener below.
        mRoot.setFocusable(true);
        mRoot.setFocusableInTouchMode(true);
        mRoot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean result = false;
                // Keys pass through unhandled when there are no products; only key-down events are
                // acted on, so each press is handled once.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (mAdapter.getCount() != 0)) {
                    // While the launch text is selected, sideways keys are consumed with an error
                    // sound. At the last product RIGHT returns false, which leaves the key to
                    // other handlers.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (mShopLaunchTextWrapper.isSelected()) {
                            Util.playKeySound(mFocusView, Util.SOUND_ERROR_KEY);
                            result = true;
                        } else if (mCurrentIndex < mRecommendGroup.getChildCount() - 1) {
                            ++mCurrentIndex;
                            // Each step moves the highlight to mCurrentIndex * mProductWidth, one
                            // item width per product.
                            mFocusView.animate().translationX(mCurrentIndex * mProductWidth);
                            Util.playKeySound(mFocusView, Util.SOUND_KEYSTONE_KEY);
                            result = true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (mShopLaunchTextWrapper.isSelected()) {
                            Util.playKeySound(mFocusView, Util.SOUND_ERROR_KEY);
                            result = true;
                        } else if (mCurrentIndex > 0) {
                            --mCurrentIndex;
                            mFocusView.animate().translationX(mCurrentIndex * mProductWidth);
                            Util.playKeySound(mFocusView, Util.SOUND_KEYSTONE_KEY);
                            result = true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        // NEW_TASK is required when an activity is started from the application
                        // context, and CLEAR_TASK clears any existing task of the shop home before
                        // it starts.
                        if (mShopLaunchTextWrapper.isSelected()) {
                            Intent intent = new Intent();
                            intent.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getActivity().getApplicationContext().startActivity(intent);
                        } else {
                            // callOnClick runs whatever click listener the product view has,
                            // without a touch.
                            View clickView = mRecommendGroup.getChildAt(mCurrentIndex);
                            clickView.callOnClick();
                        }

                        Util.playKeySound(mFocusView, Util.SOUND_KEYSTONE_KEY);
                        result = true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // DOWN always consumes the key. It selects the launch text, shows it fully
                        // and hides the highlight, or it plays an error sound if the text is
                        // already selected.
                        if (!mShopLaunchTextWrapper.isSelected()) {
                            mShopLaunchTextWrapper.setSelected(true);
                            mShopLaunchText.animate().alpha(1.0f);
                            mFocusView.animate().alpha(0.0f);
                            Util.playKeySound(mFocusView, Util.SOUND_KEYSTONE_KEY);
                        } else {
                            Util.playKeySound(mFocusView, Util.SOUND_ERROR_KEY);
                        }
                        result = true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // UP restores the row, setting the launch text back to 0.7 alpha and
                        // showing the highlight; if the row is already active the key is not
                        // consumed.
                        if (mShopLaunchTextWrapper.isSelected()) {
                            mShopLaunchTextWrapper.setSelected(false);
                            mShopLaunchText.animate().alpha(0.7f);
                            mFocusView.animate().alpha(1.0f);
                            Util.playKeySound(mFocusView, Util.SOUND_KEYSTONE_KEY);
                            result = true;
                        }
                    }
                }

                return result;
            }
        });

        // Each product view is sized to the item dimensions, and the item width is also the step
        // the highlight moves by.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mProductWidth, mProductHeight);
        // Only the first min(4, count) products get views: 6 recommendations give 4 views, 2 give
        // 2.
        final int minCount = Math.min(RECOMMEND_COUNT, mAdapter.getCount());
        for (int i = 0; i < minCount; ++i) {
            View productItemView = mAdapter.getView(i, null, mRecommendGroup);
            mRecommendGroup.addView(productItemView, params);
        }
    }

    /**
     * Sets the starting index for when the row is entered: the last product when coming from the
     * previous direction, otherwise the first. With 6 products that is index 3, with 2 products
     * index 1. The highlight moves to it in onCreateView, and with no products nothing changes.
     */
    public void requestFocusOnDirection(boolean isPrevious) {
        if (mAdapter.getCount() > 0) {
            final int minCount = Math.min(RECOMMEND_COUNT, mAdapter.getCount());

            if (isPrevious) {
                mCurrentIndex = minCount - 1;
            } else {
                mCurrentIndex = 0;
            }
        }
    }

    /**
     * Only stored and returned for the host; nothing in this class reads it.
     */
    public void setAddedFlag(boolean flag){
        isAdded = flag;
    }

    public boolean getAddedFlag(){
        return isAdded;
    }
}
