/*
 * Fetches the product list for a fixed category and, if the response holds at least ten entries,
 * shows it in a MenuFrag; otherwise it shows the failure page. Clicks on the four tool items open
 * search, the order list, the user center action or the welfare list. Any other clicked view
 * tagged with a ProductInfo navigates through Util.gotoNext. The original position and shop-cart
 * flag from the launching intent are passed on to search and to gotoNext.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.MenuFrag;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopCategorieResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ShopCategorieRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;

public class MenuActivity extends BaseLoadingActivity {

    private final String TAG = MenuActivity.class.getCanonicalName();

    /**
     * Category requested for the menu contents.
     */
    private static final String CATEGORY_ID = "1001";
    /**
     * Forwarded unchanged to search and to product navigation; both are null or false when the
     * intent lacks them.
     */
    private String mOriginalPos;
    private boolean mFromShopCart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFailureMessage(getString(R.string.common_error));
        getInfoFromIntent();
        getData();
        
        MyMiStatInterface.recordCountEvent("MENU_STAT", "MENU_ENTER");
    }

    private void getInfoFromIntent() {
        mOriginalPos = getIntent().getStringExtra("intent.shop.originalposition");
        mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
    }

    private void getData() {
        Log.d(TAG, "***********getData**************");
        ShopCategorieRequest req = new ShopCategorieRequest(CATEGORY_ID);
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // An unparsable or failed response, a menu check that fails and an abort all lead
                // to the same failure page.
                Log.d(TAG, "ShopCategorieRequest onRequestCompleted: " + response.getResponse());
                if (Util.checkResponse(response)) {
                    ShopCategorieResponse category = JsonSerializer.getInstance().deserialize(response.getResponse(), ShopCategorieResponse.class);
                    if (checkMenuResponse(category)) {
                        showSucceed(category.products);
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

    private boolean checkMenuResponse(ShopCategorieResponse response) {
        // A list with fewer than ten products is rejected; for example, nine products count as a
        // failure just like a null list.
        if (response != null && response.products != null && response.products.length >= 10) {
            return true;
        }
        return false;
    }

    private void showFailure() {
        // Posts to the front of mHandler's queue, so the page switch runs on that handler's thread
        // ahead of any messages already waiting.
        mHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                showFailurePage();
            }

        });
    }

    private void showSucceed(final ProductInfo[] response) {
        mHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                MenuFrag frag = new MenuFrag();
                // The fragment gets the product array together with this activity's click
                // listener, so all menu clicks come back to mClickListener.
                frag.setData(response, mClickListener);
                switchFragment(frag);
            }

        });
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tool_item_1) {
                Intent intent = new Intent();
                intent.setClass(MenuActivity.this, SearchActivity.class);
                intent.putExtra("intent.shop.originalposition", mOriginalPos);
                intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                startActivity(intent);
                
                MyMiStatInterface.recordCountEvent("MENU_STAT", "MENU_SEARCH_CLICK");
            } else if (v.getId() == R.id.tool_item_2) {
                Intent intent = new Intent();
                intent.setClass(MenuActivity.this, OrderListWithAccountActivity.class);
                startActivity(intent);
                
                MyMiStatInterface.recordCountEvent("MENU_STAT", "MENU_ORDER_CLICK");
            } else if (v.getId() == R.id.tool_item_3) {
                Intent intent = new Intent();
                intent.setAction("com.xiaomi.mitv.action.USER_CENTER_ACTIVITY");
                startActivity(intent);
                
                MyMiStatInterface.recordCountEvent("MENU_STAT", "MENU_USER_CENTER_CLICK");
            } else if (v.getId() == R.id.tool_item_4) {
                Intent intent = new Intent();
                intent.setClass(MenuActivity.this, WelfareListActivity.class);
                startActivity(intent);
                
                MyMiStatInterface.recordCountEvent("MENU_STAT", "MENU_WELFARE_CLICK");
            } else if (v.getTag() != null && v.getTag() instanceof ProductInfo) {

                String id;
                final ProductInfo response = (ProductInfo)v.getTag();
                // A "category" entry navigates by its category id, and any other activity type
                // navigates by its product id; the chosen id is also what gets recorded in the
                // click event.
                if ("category".equalsIgnoreCase(response.activity)) {
                    id = response.category;
                } else {
                    id = response.product;
                }

                Util.gotoNext(
                        MenuActivity.this, id, response.activity, response.has_child, "1019",
                        mOriginalPos, mFromShopCart,
                        response.media_info, null, null);
                
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", id);
                MyMiStatInterface.recordCountEvent("MENU_STAT", "MENU_CATEGORY_CLICK", map);
            }
        }

    };

    @Override
    public void onBackPressed() {
        // finish and the override run after the base back handling, so the menu_out animation
        // replaces the default close transition.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.no_move, R.anim.menu_out);
    }
}
