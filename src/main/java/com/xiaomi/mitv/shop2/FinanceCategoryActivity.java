/*
 * Reads either a category id or a parent category id from the launching intent, fetches that
 * product list with the matching request, and shows it in one of two list fragments. Ad-launch
 * extras take precedence over the plain extras. Every failure path (no id, rejected response,
 * empty product array, aborted request) ends on the failure page. Both outcomes are posted to the
 * front of mHandler's queue. Item clicks go through one shared listener, which logs statistics
 * using the title stored when the list was shown and then opens the next page.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.CategoryFragment;
import com.xiaomi.mitv.shop2.fragment.FinanceCategoryFragmentWithBg;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopCategorieBaseResponse;
import com.xiaomi.mitv.shop2.model.ShopCategorieResponse;
import com.xiaomi.mitv.shop2.model.ShopParentResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ShopCategorieRequest;
import com.xiaomi.mitv.shop2.request.ShopParentRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.O2OStatistic;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.GroupItemView;

/**
 * 启动：
 * 1. {@link com.xiaomi.mitv.shop2.request.ShopCategorieRequest}，参数为列表ID——id
 * 进入列表页面
 * 2. {@link com.xiaomi.mitv.shop2.request.ShopParentRequest}， 参数为父列表ID——parentId
 * 进入列表页面
 */
public class FinanceCategoryActivity extends BaseLoadingActivity {

    private final String TAG = FinanceCategoryActivity.class.getCanonicalName();

    // 商品列表ID
    private String mCategoryId;
    // 商品父列表ID
    private String mParentId;

    /**
     * Only set on the plain intent path, so it stays false when the page is launched from an ad.
     */
    private boolean mFromShopCart;

    /**
     * Extra keys read by getInfoFromIntent; a caller may set either or both, but getData uses the
     * category id first.
     */
    public static final String INTENT_CATEGORY_ID = "category_id";
    public static final String INTENT_PARENT_ID = "parent_id";
    
    //统计
    private String mCategoryName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so every later showFailurePage call shows the common error
        // text.
        setFailureMessage(getString(R.string.common_error));
        getInfoFromIntent();
        // With neither id there is nothing to request, so no network call is made.
        if (mCategoryId == null && mParentId == null) {
            // 显示失败页面
            showFailurePage();
        } else {
            getData();
        }
    }

    /**
     * 从Intent中获得列表页信息
     */
    private void getInfoFromIntent() {
        //从广告启动
        resetInfoFromAdvertise();
        Intent intent = getIntent();       
        // With ad extras, the single mProductId becomes the parent id when the ad reports children
        // and the category id otherwise; mOriginalPosition and mFromShopCart are left untouched on
        // this path.
        if(hasInfoFromAdvertise(intent)) {
        	getIntentFromAdvertise(intent);
        	if(hasChildFromAdvertise()) {
        		mParentId = mProductId;
        	} else {
        		mCategoryId = mProductId;
        	}
        } else {
        	// Plain launch: both ids may arrive together, and mOriginalPosition and mFromShopCart
        	// are forwarded later by the click listener.
        	mParentId = getIntent().getStringExtra(INTENT_PARENT_ID);
            mCategoryId = getIntent().getStringExtra(INTENT_CATEGORY_ID);
            mOriginalPosition = getIntent().getStringExtra("intent.shop.originalposition");
            mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
        }
    }

    /**
     * 根据Intent中的信息，发送不同的Request
     */
    private void getData() {
        Log.d(TAG, "***********getData**************");
        // The category id wins when both ids are present, so the parent request runs only when no
        // category id was given.
        if (mCategoryId != null) {
            ShopCategorieRequest req = new ShopCategorieRequest(mCategoryId);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.d(TAG, "ShopCategorieRequest onRequestCompleted: " + response.getResponse());
                    if (Util.checkResponse(response)) {
                        final ShopCategorieResponse category = JsonSerializer.getInstance().deserialize(
                                response.getResponse(), ShopCategorieResponse.class);
                        // A response counts as success only if it parsed and has at least one
                        // product; an empty array shows the failure page instead of an empty list.
                        if (checkShopCategorieResponse(category)) {
                            // showSucceed switches fragments, so it is run through mHandler ahead
                            // of already queued messages.
                            mHandler.postAtFrontOfQueue(new Runnable() {

                                @Override
                                public void run() {
                                    showSucceed(category.title, category.products, category.parent, mClickListener);
                                }
                            });
                        } else {
                            showFailure();
                        }
                    } else {
                        showFailure();
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onAbort() {
                    // An aborted request is treated like a failed one, so the loading state does
                    // not end without a page.
                    showFailure();
                }
            });
            req.send();
        } else if (mParentId != null) {
            ShopParentRequest req = new ShopParentRequest(mParentId);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.d(TAG, "ShopParentRequest onRequestCompleted: " + response.getResponse());
                    if (Util.checkResponse(response)) {
                        final ShopParentResponse parent = JsonSerializer.getInstance().deserialize(
                                response.getResponse(), ShopParentResponse.class);
                        // Only the first category of the parent response is shown, so that
                        // category must exist and hold at least one product.
                        if (checkShopParentResponse(parent)) {
                            mHandler.postAtFrontOfQueue(new Runnable() {

                                @Override
                                public void run() {
                                    // The first category's name becomes the page title, and the
                                    // response's parent is passed on so showSucceed can decide on
                                    // the banner layout.
                                    showSucceed(parent.categories[0].name, parent.categories[0].products, parent.parent,
                                            mClickListener);
                                }
                            });
                        } else {
                            showFailure();
                        }
                    } else {
                        showFailure();
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onAbort() {
                    showFailure();
                }
            });
            req.send();
        }
    }

    /**
     * Example: a parsed response with products of length 0 returns false, as does a null response
     * or a null product array.
     */
    private boolean checkShopCategorieResponse(ShopCategorieResponse category) {
        if (category != null && category.products != null && category.products.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * All four checks run in order, so indexing categories[0] is only reached after the array is
     * known to be non-empty.
     */
    private boolean checkShopParentResponse(ShopParentResponse parent) {
        if (parent != null && parent.categories != null && parent.categories.length > 0
                && parent.categories[0].products != null && parent.categories[0].products.length > 0) {
            return true;
        }
        return false;
    }

    private void showFailure() {
        mHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                showFailurePage();
            }
        });
    }

    /**
     * Stores title plus "_2" (title "Funds" gives "Funds_2") for click statistics. A parent with a
     * non-empty banner selects the background fragment, which also receives the parent; otherwise
     * the plain category fragment is used.
     */
    private void showSucceed(String title, ProductInfo[] data, ShopCategorieBaseResponse.Parent parent,
            View.OnClickListener clickListener) {
    	mCategoryName = title + "_2";
        if (parent != null && !TextUtils.isEmpty(parent.banner)) {
            FinanceCategoryFragmentWithBg frag = new FinanceCategoryFragmentWithBg();
            frag.setData(title, data, parent, mClickListener);
            switchFragment(frag);
        } else {
            CategoryFragment frag = new CategoryFragment();
            frag.setData(title, data, mClickListener);
            switchFragment(frag);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only GroupItemView items carry product data; clicks on any other view are ignored.
            if (v instanceof GroupItemView) {
                // 进入商品详情页
                MyMiStatInterface.recordCountEvent("SUITE_STAT", "SELECT_ONE_SUITE");

                App.getInstance().STATISTIC.logEvent(1631, 22, 0, null);
                GroupItemView itemView = (GroupItemView) v;
                ProductInfo data = itemView.getData();
                // Items without data or a product id do nothing. Otherwise the click is logged
                // with mCategoryName and an index of view id minus 10000 (id 10003 gives 3).
                if (data != null && data.product_id != null) {
                    //统计点击，有标题、产品ID、index
                   
                    O2OStatistic.INSTANCE.logDetailClick(data.product_id, mCategoryName, v.getId() - 10000);
                    // Passes the item's product fields, a fixed "1002" source code, and the
                    // intent's original position and shop-cart flag on to the next page.
                    Util.gotoNext(FinanceCategoryActivity.this, data.product_id, data.character, data.has_child,
                            "1002", mOriginalPosition, mFromShopCart, data.media_info, null, null);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause log the same event code with second argument 0 and 1 respectively.
        App.getInstance().STATISTIC.logEvent(1631, 0, 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1631, 1, 0, null);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling finishes this activity, the user is sent to the home
        // activity.
        gotoHomeActivity();
    }

}
