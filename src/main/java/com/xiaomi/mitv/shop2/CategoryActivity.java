/*
 * Shows the product list for one shop category, reached by a category id or a parent id taken from
 * the launching intent or from advertise data. getInfoFromIntent fills the ids and tracking
 * extras, getData sends the matching request, and its callbacks post either showSucceed or the
 * failure page to the front of mHandler's queue. showSucceed picks the background-style fragment
 * only when the parent has both a banner and a bg. Clicks on product tiles log statistics and
 * navigate through Util.gotoNext, the menu key opens MenuActivity, and back also goes home.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.CategoryFragment;
import com.xiaomi.mitv.shop2.fragment.CategoryFragmentWithBg;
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

import java.util.HashMap;

public class CategoryActivity extends BaseLoadingActivity {
    private final String TAG = CategoryActivity.class.getCanonicalName();
    /**
     * Intent extra keys for the two ids; when neither is present the failure page shows instead of
     * a request.
     */
    public static final String INTENT_PARENT_ID = "parent_id";
    public static final String INTENT_CATEGORY_ID = "category_id";
    /**
     * Read only on the non-advertise path and forwarded to product navigation and the menu screen.
     */
    private boolean mFromShopCart;

    private String mParentId;
    private String mCategoryId;

    /**
     * Home-screen row and position extras, passed unchanged to Util.gotoNext.
     */
    private String mHomeRow;
    private String mHomePosinRow;

    /**
     * Statistics label built in showSucceed; null until data has loaded.
     */
    private String mCategoryName;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setFailureMessage(getString(R.string.common_error));
        getInfoFromIntent();
        // With neither id there is nothing to request, so the preset common_error page shows at
        // once.
        if (mCategoryId != null || mParentId != null) {
            getData();
        } else {
            showFailurePage();
        }
    }

    /**
     * resetInfoFromAdvertise runs first so nothing from an earlier read lingers. When
     * hasInfoFromAdvertise accepts the intent, the id read by getIntentFromAdvertise becomes
     * mParentId if hasChildFromAdvertise is true and mCategoryId otherwise. The plain extras are
     * then left unread, so mFromShopCart stays false and the home row fields stay null.
     */
    private void getInfoFromIntent() {
        resetInfoFromAdvertise();
        Intent intent = getIntent();
        if(hasInfoFromAdvertise(intent)) {
            getIntentFromAdvertise(intent);
            if (hasChildFromAdvertise()) {
                mParentId = mProductId;
            } else {
                mCategoryId = mProductId;
            }
        } else {
            mParentId = getIntent().getStringExtra(INTENT_PARENT_ID);
            mCategoryId = getIntent().getStringExtra(INTENT_CATEGORY_ID);
            mOriginalPosition = getIntent().getStringExtra("intent.shop.originalposition");
            mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
            mHomeRow = getIntent().getStringExtra("intent.shop.home.row");
            mHomePosinRow = getIntent().getStringExtra("intent.shop.home.pos");
        }
    }

    /**
     * mCategoryId wins when both ids are set; the parent request is sent only when there is no
     * category id.
     */
    private void getData() {
        Log.d(TAG, "***********getData**************");
        if (mCategoryId != null) {
            ShopCategorieRequest req = new ShopCategorieRequest(mCategoryId);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onBeforeSendDone(MyBaseRequest request,
                        DKResponse rawResponse) {

                }

                @Override
                public void onRequestCompleted(MyBaseRequest request,
                        DKResponse response) {
                    Log.d(TAG, "ShopCategorieRequest onRequestCompleted: " + response.getResponse());
                    // A failed transport check and a payload that fails isValid both end on the
                    // same failure page.
                    if (Util.checkResponse(response)) {
                        ShopCategorieResponse data = JsonSerializer.getInstance().deserialize(
                                response.getResponse(), ShopCategorieResponse.class);
                        if (data != null && data.isValid()) {
                            final ShopCategorieResponse category = data;
                            // The callback only posts UI work; putting it at the front of
                            // mHandler's queue runs the fragment switch ahead of other pending
                            // messages on that handler.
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
                public void onAbort() {
                    // An aborted request also ends on the failure page.
                    showFailure();
                }
            });
            req.send();
        } else if (mParentId != null) {
            ShopParentRequest req = new ShopParentRequest(mParentId);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onBeforeSendDone(MyBaseRequest request,
                        DKResponse rawResponse) {

                }

                @Override
                public void onRequestCompleted(MyBaseRequest request,
                        DKResponse response) {
                    Log.d(TAG, "ShopParentRequest onRequestCompleted: " + response.getResponse());
                    if (Util.checkResponse(response)) {
                        ShopParentResponse parent = JsonSerializer.getInstance().deserialize(
                                response.getResponse(), ShopParentResponse.class);
                        if (checkShopParentResponse(parent)) {
                            final ShopParentResponse data = parent;
                            mHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first category's name and products are shown;
                                    // checkShopParentResponse has ensured that it exists and has
                                    // products.
                                    showSucceed(data.categories[0].name, data.categories[0].products, data.parent, mClickListener);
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
                public void onAbort() {
                    showFailure();
                }
            });
            req.send();
        }
    }

    /**
     * Accepts only a response whose first category has at least one product. For example, two
     * categories where the first has an empty products array fail even if the second has items.
     */
    private boolean checkShopParentResponse(ShopParentResponse response) {
        if (response == null
                || response.categories == null
                || response.categories.length <= 0
                || response.categories[0].products == null
                || response.categories[0].products.length <= 0)
            return false;
        else
            return true;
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
     * The label appends "_2" to the title, so "TV" becomes "TV_2". The background variant needs a
     * parent with non-empty banner and bg; otherwise the parent is dropped and the plain fragment
     * is used.
     */
    private void showSucceed(String title, ProductInfo[] data, ShopCategorieBaseResponse.Parent parent, View.OnClickListener clickListener) {
        mCategoryName = title + "_2";
        if (parent != null && !TextUtils.isEmpty(parent.banner) && !TextUtils.isEmpty(parent.bg)) {
            CategoryFragmentWithBg frag = new CategoryFragmentWithBg();
            frag.setData(title, data, parent, mClickListener);
            switchFragment(frag); // 进入Content状态
        } else {
            CategoryFragment frag = new CategoryFragment();
            frag.setData(title, data, mClickListener);
            switchFragment(frag); // 进入Content状态
        }
    }

    /**
     * Shared by the product tiles of both fragment types; a view that is not a GroupItemView, or
     * whose product has no id, is ignored.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof GroupItemView) {
                GroupItemView view = (GroupItemView) v;
                ProductInfo data = view.getData();
                if (data != null && data.product_id != null) {
                    // Tile positions are encoded in view ids offset by 10000, so id 10003 logs and
                    // sends position 3.
                    O2OStatistic.INSTANCE.logDetailClick(data.product_id, mCategoryName, (v.getId() - 10000));
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", data.product_id);
                    map.put("pos", String.valueOf(v.getId() - 10000));
                    map.put("categoryname", mCategoryName);
                    Log.d(TAG, "onClick data.product_id: " + data.product_id);
                    MyMiStatInterface.recordCountEvent("CATEGORY_STAT", "CATEGORY_PRODUCT_CLICK", map);
                    // Where to go depends on the product's activity, has_child and media_info
                    // fields; the origin, shop-cart flag and home position extras are passed
                    // along.
                    Util.gotoNext(CategoryActivity.this, data.product_id, data.activity, data.has_child, "1002", mOriginalPosition, mFromShopCart, data.media_info,mHomeRow,mHomePosinRow);
                }
            }
        }
    };

    /**
     * Handles only MENU key-down: consuming it keeps the event from super, while every other key,
     * and MENU key-up, goes through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                Intent intent = new Intent();
                intent.setClass(CategoryActivity.this, MenuActivity.class);
                intent.putExtra("intent.shop.originalposition", mOriginalPosition);
                intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                startActivity(intent);
                // The menu animates in while this screen stays in place.
                overridePendingTransition(R.anim.menu_enter, R.anim.no_move);
                consumed = true;
            }

        }
        if (!consumed) {
            consumed = super.dispatchKeyEvent(event);
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same event id is logged here and in onPause, with 0 on resume and 1 on pause in the
        // second argument to tell the two apart.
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
        // Runs after the default back handling, so leaving this screen also goes to the home
        // activity.
        gotoHomeActivity();
    }
}
