/*
 * Shows a product bundle for the PID in the intent: it fetches the product detail, parses it into
 * a BactchViewReponse and, on mHandler's thread, picks one of three outcomes. If the bundle can't
 * be bought, a NoGoodFragment is shown. If any part offers more than one variant, a SuiteFragment
 * lets the user choose. Otherwise it goes straight to checkout with the bundle's commodity id and
 * finishes. The STATICS string from the intent rides along to every statistics event and into the
 * checkout intent.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.NoGoodFragment;
import com.xiaomi.mitv.shop2.fragment.SuiteFragment;
import com.xiaomi.mitv.shop2.model.BactchViewReponse;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ProductInfoEx;
import com.xiaomi.mitv.shop2.model.Suite;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ProductDetailRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuiteActivity extends BaseLoadingActivity {
    private static final String TAG = SuiteActivity.class.getCanonicalName();
    private String mProductId;
    private boolean mFromShopCart;
    /**
     * Raw STATICS extra, a JSON string passed to every statistics event and extended with goodId
     * at checkout.
     */
    private String mStatStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.fail_get_suite));

        getInfoFromIntent();

        // Without a PID nothing is requested and the failure page is shown immediately.
        if (mProductId == null) {
            showFailurePage();
        } else {
            getData();
        }
    }


    private void getInfoFromIntent() {
        Intent intent = getIntent();
        mProductId = getIntent().getStringExtra("PID");
        mStatStr = intent.getStringExtra("STATICS");
        mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
    }

    private void getData() {
        Log.d(TAG, "***********getData**************");
        ProductDetailRequest req = new ProductDetailRequest(mProductId);

        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse networkResponse) {
                // Every path here (success, failed check, unparsable or failing body, and abort)
                // posts its UI work to the front of mHandler's queue rather than touching views
                // from the callback.
                if (Util.checkResponse(networkResponse)) {

                    Log.d(TAG, "ProductDetailRequest res!: " + networkResponse.getResponse());
                    final BactchViewReponse bactchViewReponse = BactchViewReponse.parse(networkResponse.getResponse());

                    if (bactchViewReponse == null || !bactchViewReponse.check()) {  // 请求失败
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                showFailurePage();
                            }
                        });

                    } else {
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                handleResponse(bactchViewReponse);
                            }
                        });
                    }
                } else {
                    mHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            showFailurePage();
                        }
                    });
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse networkResponse) {

            }

            @Override
            public void onAbort() {
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        showFailurePage();
                    }
                });
            }
        });
        req.send();

    }

    /**
     * Runs on mHandler's thread after a response that passed check(). canBuy decides between the
     * no-stock fragment and building a Suite, and the Suite's mCanSelect then decides between the
     * choice fragment and direct checkout.
     */
    private void handleResponse(final BactchViewReponse bactchViewReponse) {
        if (bactchViewReponse.canBuy()) {

            Suite temp = adaptToUIData(bactchViewReponse);

            if (temp.mCanSelect) { // 有可以选择

                Log.i(TAG, "gotoSuiteFragment");
                SuiteFragment suiteFragment = new SuiteFragment();
                suiteFragment.setData(temp, mProductId, mStatStr, mFromShopCart);

                switchFragment(suiteFragment, false);
            } else { // 无可选

                Log.i(TAG, "gotoCheckoutPage");
                gotoCheckoutPage(temp);
            }
        } else { // 全套无货

            App.getInstance().STATISTIC.logEvent(1606, 3, 0, mStatStr);
            NoGoodFragment failureFragment = new NoGoodFragment();
            String message = getString(R.string.no_good);

            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("PID", mProductId);
            failureFragment.setArguments(bundle);
            switchFragment(failureFragment);
        }
    }

    /**
     * Logs the buy event, then launches CheckoutActivity with the PID, the bundle's commodity id
     * as GID and GOOD_STATUS 1, and finishes this activity so back doesn't return here.
     */
    public void gotoCheckoutPage(Suite suite) {
        App.getInstance().STATISTIC.logEvent(1630, 23, 0, mStatStr);
        MyMiStatInterface.recordCountEvent("SUITE_STAT", "BUY_ONE_SUITE");

        Intent in = new Intent();
        in.putExtra("PID", mProductId);
        in.putExtra("GID", suite.commodity_id); // 组合id
        in.putExtra("GOOD_STATUS", 1);
        in.putExtra("FROM_SHOP_CART", mFromShopCart);
        // A copy of the STATICS JSON gains a goodId field; if mStatStr doesn't parse as a JSON
        // object, the JSONException is swallowed and checkout starts without a STATICS extra.
        try {
            JSONObject root = new JSONObject(mStatStr);
            root.put("goodId", suite.commodity_id);

            in.putExtra("STATICS", root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        in.setClass(this, CheckoutActivity.class);
        // Coming from the shop cart, SINGLE_TOP plus CLEAR_TOP reuse an existing CheckoutActivity
        // in the task and clear activities above it. FORWARD_RESULT makes checkout answer any
        // result request made by this activity's caller.
        if (this.mFromShopCart) {
            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        in.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(in);
        finish();
    }

    /**
     * Copies the id, prices and name, then turns each group of suiteItems into one ProductInfoEx.
     * Groups with more than one variant are inserted at the front and set mCanSelect, so groups A
     * (1 variant), B (3) and C (2) give the list C, B, A with mCanSelect true.
     */
    private Suite adaptToUIData(BactchViewReponse bactchViewReponse) {
        Suite suite = new Suite();
        suite.commodity_id = bactchViewReponse.commodity_id;
        suite.mMarketPrice = bactchViewReponse.market_price;
        suite.mSuitePrice = bactchViewReponse.price;
        suite.title = bactchViewReponse.name;

        suite.products = new ArrayList<ProductInfoEx>();

        suite.mCanSelect = false;
        for (int i = 0; i < bactchViewReponse.suiteItems.size(); i++) {
            List<BactchViewReponse.SuiteItem> suiteList = bactchViewReponse.suiteItems.get(i);
            ProductInfoEx productInfoEx = adaptToProductInfoEx(suiteList);
            // Null or empty groups yield null and are left out of the list.
            if (productInfoEx != null) {
                if (productInfoEx.colors.length > 1) { // 可以选择
                    suite.products.add(0, productInfoEx);
                    suite.mCanSelect = true;
                } else {
                    suite.products.add(productInfoEx);
                }

            }
        }

        return suite;
    }

    /**
     * The do/while(false) runs once. Name, image and a single price (min equal to max) come from
     * the group's first item, and every item in order becomes one Color entry carrying its name,
     * color, image and commodity id.
     */
    private ProductInfoEx adaptToProductInfoEx(List<BactchViewReponse.SuiteItem> suiteList) {
        ProductInfoEx infoEx = null;
        if (suiteList == null || suiteList.size() == 0) {
            return null;
        }
        Log.d(TAG, "suiteList: " + suiteList.size());
        do {
            BactchViewReponse.SuiteItem item = suiteList.get(0);
            infoEx = new ProductInfoEx();
            infoEx.name = suiteList.get(0).name;
            infoEx.image_url = suiteList.get(0).image;
            infoEx.price = new ProductInfo.Price();
            infoEx.price.min = suiteList.get(0).price;
            infoEx.price.max = suiteList.get(0).price;
            infoEx.colors = new ProductInfoEx.Color[suiteList.size()];
            for (int i = 0; i < suiteList.size(); i++) {
                item = suiteList.get(i);
                infoEx.colors[i] = new ProductInfoEx.Color();
                infoEx.colors[i].color_name = item.name;
                infoEx.colors[i].color_int = item.mitvshop_color;
                infoEx.colors[i].color_url = item.image;
                infoEx.colors[i].commodity_id = item.commodity_id;
            }
        } while (false);
        return infoEx;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Page-shown and page-hidden events for this screen are logged in onResume and onPause
        // with the same STATICS string.
        App.getInstance().STATISTIC.logEvent(1630, 0, 0, mStatStr);
        MyMiStatInterface.recordPageStart(this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1630, 1, 0, mStatStr);
        MyMiStatInterface.recordPageEnd();
    }
}
