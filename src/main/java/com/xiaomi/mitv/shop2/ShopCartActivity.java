/*
 * Shows the shopping cart once its contents are loaded. For a signed-in user it requests the cart
 * list for the UID from the intent; for an anonymous purchase it requests recommendations for the
 * current checkout's goods. Both paths parse the reply into a ShopCartListResponse, hand it to a
 * new NewShopCartFragment with arguments copied from the intent, set RESULT_OK and switch to that
 * fragment. Any failure shows the base class's failure page with the message last set. The
 * anonymous flag read in onCreate chooses the path and is attached to every statistics event here.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.NewShopCartFragment;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousRecommendRequest;
import com.xiaomi.mitv.shop2.request.CartListRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;

/**
 * 负责购物车的页面，UI采用NewShopCartFragment负责在各个状态之间切换。本Activity负责对
 * 请求是否成功进行处理。参考基类
 */
public class ShopCartActivity extends BaseLoadingActivity {
    private static final String TAG = "ShopCartActivity";
    private String mUid;
    private boolean mAnonymousBuy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request so that a failed load shows this text; doRefresh replaces it with
        // the empty-cart text when the cart has no items.
        setFailureMessage(getString(R.string.fail_get_shop_cart_info));
        mAnonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", false); // 无用户状态下的购物车

        // Exactly one request is sent per creation, and mUid is read from the intent only on the
        // signed-in path, so it stays null for anonymous carts.
        if (mAnonymousBuy) {
            getAnonymousData();
        } else {
            mUid = getIntent().getStringExtra("UID");
            doRefresh();
        }
        HashMap<String, String> mMap = new HashMap<>();
        mMap.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_ENTER", mMap);
    }

    /**
     * 覆盖自基类，返回字符串。基类调用。
     */
    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_shop_cart);
    }

    private void getAnonymousData() {
        // Builds the request from the checkout already held by ProductManager, so an earlier step
        // must have stored a current checkout response.
        CheckoutResponse mCheckout = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        AnonymousRecommendRequest req = new AnonymousRecommendRequest(mCheckout.getFakeGoodList());
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.i(TAG, "AnonymousRecommendRequest: " + response.getResponse());
                // Only Util.checkResponse decides success on this path; the header code and the
                // item count are not consulted as they are in doRefresh.
                if (Util.checkResponse(response)) {
                    ShopCartListResponse res = ShopCartListResponse.parse(response.getResponse(),
                            true);
                    Log.i(TAG, "AnonymousRecommendRequest: " + res.goods.size());
                    NewShopCartFragment shopCartFragment = new NewShopCartFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("UID", mUid);
                    bundle.putString("BUY_MORE_TITLE", getIntent().getStringExtra("BUY_MORE_TITLE"));
                    bundle.putString("STATICS", getIntent().getStringExtra("STATICS"));
                    bundle.putString("TYPE_KEY", getIntent().getStringExtra("TYPE_KEY"));
                    // The fragment receives the same argument keys as in doRefresh, with
                    // ANONYMOUS_BUY set to true.
                    bundle.putBoolean("ANONYMOUS_BUY", true);
                    shopCartFragment.setArguments(bundle);
                    shopCartFragment.setShopCartListResponse(res);

                    // RESULT_OK is set before the fragment is shown, so the caller sees success
                    // once the cart has loaded, whatever the user does next.
                    setResult(RESULT_OK);
                    switchFragment(shopCartFragment, false);
                } else {
                    showFailurePage();
                }
            }


            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                // do Nothing
            }

            @Override
            public void onAbort() {
                // do Nothing
            }
        });
        req.send();
    }

    /**
     * Ends the activity with RESULT_OK plus an EMPTY_SHOP_CART extra, which lets the starting
     * activity tell an emptied cart apart from the plain RESULT_OK set after a successful load.
     */
    public void showCartEmpty() {
        Intent in = new Intent();
        in.putExtra("EMPTY_SHOP_CART", true);
        setResult(RESULT_OK, in);
        finish();
    }

    private void doRefresh() {
        CartListRequest req = new CartListRequest(mUid, ShopCartActivity.this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest myBaseRequest, DKResponse dkResponse) {
                // Stays false unless every check passes: a valid response, header code 0 and at
                // least one item. Any other outcome reaches showFailurePage below.
                boolean isSuccess = false;
                if (Util.checkResponse(dkResponse)) {
                    Log.i(TAG, "CartListRequest res!: " + dkResponse.getResponse());
                    ShopCartListResponse res = ShopCartListResponse.parse(dkResponse.getResponse(),
                            true);
                    if (res.header.code == 0) {
                        // An empty cart is treated as a failure, but it shows the empty-cart
                        // message instead of the generic one set in onCreate.
                        if (res.items.size() == 0) {
                            setFailureMessage(getString(R.string.shop_cart_empty));
                        } else {
                            isSuccess = true;

                            NewShopCartFragment shopCartFragment = new NewShopCartFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("UID", mUid);
                            bundle.putString("BUY_MORE_TITLE",
                                    getIntent().getStringExtra("BUY_MORE_TITLE"));
                            bundle.putString("STATICS", getIntent().getStringExtra("STATICS"));
                            bundle.putString("TYPE_KEY", getIntent().getStringExtra("TYPE_KEY"));
                            bundle.putBoolean("ANONYMOUS_BUY", false);
                            shopCartFragment.setArguments(bundle);
                            shopCartFragment.setShopCartListResponse(res);

                            setResult(RESULT_OK);
                            switchFragment(shopCartFragment, false);
                        }
                    }
                }
                if (!isSuccess) {
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest myBaseRequest, DKResponse dkResponse) {
                // 什么也不做
            }

            @Override
            public void onAbort() {
                // 什么也不做
            }
        });
        req.send();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, which logs the same event with 1 instead of 0 as its second
        // argument.
        App.getInstance().STATISTIC.logEvent(1619, 0, 0, "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1619, 1, 0, "");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes auto-repeated events from a held key, so only the first press of each key
        // reaches the views.
        if (event.getRepeatCount() > 0) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void buyMore(View view) {
        HashMap<String, String> mMap = new HashMap<>();
        mMap.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
        // Records whether a View was passed, so a call with null is counted separately from a
        // button click.
        mMap.put("Button", String.valueOf(view != null));
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_BUY_MORE", mMap);
        Intent in = new Intent();
        in.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
        // ShopHomeBaseActivity reads this extra into mFromShopCart and passes it on when it opens
        // a product page.
        in.putExtra("FROM_SHOP_CART", true);
        startActivity(in);
    }
}
