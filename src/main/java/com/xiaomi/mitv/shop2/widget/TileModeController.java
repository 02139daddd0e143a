/*
 * Loads more products for home-page categories as the user scrolls toward the end. setCategoryList
 * queues the ids of common categories together with how many products each already shows.
 * HomeScrollView reports every selection to OnViewSelected, which starts requestOneCategory once
 * the selected tile is near the last row. That call fetches the next queued category in full,
 * turns the products not yet shown into a category padded to rows of five, and posts it to the
 * layer helper and title views. mIsRequesting allows one fetch at a time, and mIngoreRequest drops
 * replies to fetches sent before the latest setCategoryList.
 */
package com.xiaomi.mitv.shop2.widget;

import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopCategorieResponse;
import com.xiaomi.mitv.shop2.model.ShopHomePageResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ShopCategorieRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TileModeController implements HomeScrollView.SelectionListener {

    private final String TAG = TileModeController.class.getCanonicalName();
    private HomeScrollView mHomeScrollView;
    private LayerHelper mLayerHelper;
    /**
     * A fetch starts once the selected tile is fewer than this many rows from the last row.
     */
    private int CRITICAL_VALUE = 10;
    private ArrayList<String> mCategoryIdList = new ArrayList<String>();
    /**
     * Products each queued category already shows on the home page; the reply handler skips that
     * many.
     */
    private ConcurrentHashMap<String, Integer> mCategoryId2CountMap = new ConcurrentHashMap<String, Integer>();
    private boolean mIsRequesting = false;
    /**
     * Set by setCategoryList so that a reply to an earlier fetch is dropped; requestOneCategory
     * clears it when it sends.
     */
    private boolean mIngoreRequest = true;

    public TileModeController(HomeScrollView homeScrollView) {
        mHomeScrollView = homeScrollView;
        mHomeScrollView.setSelectionListener(this);
        mLayerHelper = homeScrollView.getLayerHelper();
    }

    /**
     * Always true, so setCategoryList queues the categories unconditionally.
     */
    public boolean checkDeviceIdInPlanA() {
        return true;
    }

    public boolean isReachCritical(View selectView) {
        LayerData tag = (LayerData) selectView.getTag();
        // Example: with getMaxRow() 30, a tile in row 21 gives 9, below 10, and triggers a fetch;
        // row 20 gives 10 and does not. A view with no tag never triggers.
        if (tag != null && mLayerHelper.getMaxRow() - tag.mRow < CRITICAL_VALUE) {
            return true;
        }
        return false;
    }

    public void setCategoryList(ShopHomePageResponse.Category[] categories) {
        // A null array leaves the earlier queue and counts untouched. Otherwise, only categories
        // of type common, in any letter case, that have a product array are queued, in array
        // order.
        if (categories != null) {
            mCategoryIdList.clear();
            mCategoryId2CountMap.clear();
            mIngoreRequest = true;
            if (checkDeviceIdInPlanA()) {
                ShopHomePageResponse.Category oneCategory;
                for (int i = 0; i < categories.length; i++) {
                    oneCategory = categories[i];
                    if (oneCategory != null && oneCategory.products != null
                            && "common".equalsIgnoreCase(oneCategory.type)) {
                        mCategoryIdList.add(oneCategory.id);
                        mCategoryId2CountMap.put(oneCategory.id, oneCategory.products.length);
                    }
                }
            }
        }
    }

    /**
     * True once requestOneCategory has removed every queued id, whether or not those fetches
     * succeeded.
     */
    public boolean isAllCategoriesUnfolded() {
        return mCategoryIdList.isEmpty();
    }

    @Override
    public void OnViewSelected(View view) {
        // Nothing is sent while a fetch is pending or the queue is empty.
        if (!mIsRequesting && !isAllCategoriesUnfolded()) {
            if (isReachCritical(view)) {
                requestOneCategory();
            }
        }
    }

    /**
     * Expects a non-empty queue. remove(0) takes the next id for good, so a failed or aborted
     * fetch is not retried.
     */
    public void requestOneCategory() {
        mIngoreRequest = false;
        mIsRequesting = true;

        final String categoryId = mCategoryIdList.remove(0);
        ShopCategorieRequest req = new ShopCategorieRequest(categoryId);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Any reply, even one ignored after a new category list, ends the request.
                mIsRequesting = false;
                if (!mIngoreRequest) {
                    final int alreadyShowCount = mCategoryId2CountMap.get(categoryId);
                    if (Util.checkResponse(response)) {
                        ShopCategorieResponse category = JsonSerializer.getInstance().deserialize(response.getResponse(), ShopCategorieResponse.class);
                        // Products are appended only when the full list is longer than the count
                        // the home page already shows.
                        if (category != null && category.isValid() && category.products.length > alreadyShowCount) {
                            final ShopHomePageResponse.Category homeCategory = changeCategoryToHomeCategory(categoryId, alreadyShowCount, category);
                            // View.post runs the layer and title updates on the UI thread.
                            mHomeScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "update data and update ui");
                                    mLayerHelper.addCategory(homeCategory);
                                    mHomeScrollView.addTitleViews();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {
                // Clears the flag so the next qualifying selection can fetch the following
                // category; the aborted id stays removed.
                mIsRequesting = false;
            }
        });
        req.send();
    }

    /**
     * Takes the products after those already shown, widened back to whole rows of five. Example: 8
     * shown of 20 leaves 12 new, which is 2 rows plus 2. Rounding up asks for 15, so the copy
     * starts at index 5 and repeats items 5 to 7. With 10 shown of 20, the 10 new fill exactly 2
     * rows and start at index 10.
     */
    public ShopHomePageResponse.Category changeCategoryToHomeCategory(String categoryId, int alreadyShowCount, ShopCategorieResponse category) {
        Log.d(TAG, "changeCategoryToHomeCategory alreadyShowCount: " + alreadyShowCount
                        + " category total: " + category.products.length
        );
        ShopHomePageResponse.Category homeCategory = new ShopHomePageResponse.Category();
        homeCategory.id = categoryId;
        int newStart = alreadyShowCount;
        int newCount = category.products.length - alreadyShowCount;
        final int newRow = newCount / 5;
        final int newMod = newCount % 5;
        // round up to full rows of 5, taking the extra items from the end of the list
        if (newMod > 0) {
            // Math.min keeps the start from going below 0 when the category is shorter than the
            // rounded-up count; for example, 2 shown of 4 gives newCount 4 and a start of 0.
            newCount = Math.min((newRow + 1) * 5, category.products.length);
            newStart = category.products.length - newCount;
        }
        homeCategory.products = new ProductInfo[newCount];
        for (int i = 0; i < homeCategory.products.length; i++) {
            homeCategory.products[i] = category.products[newStart + i];
        }
        homeCategory.title = category.title;
        // total counts only the products in this added chunk, not the category's full size.
        homeCategory.total = homeCategory.products.length;
        homeCategory.type = "common";
        return homeCategory;
    }

}
