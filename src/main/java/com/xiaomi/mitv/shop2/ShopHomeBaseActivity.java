/*
 * Base for the shop home screen: it parses launch data from the intent, loads home-page data and
 * hands it to subclasses through setData, and fetches the claimable coupon count for
 * setWelfareCount. One ShopHomePageRequest is sent in onCreate. A cached reply delivered before
 * sending is shown first with setData(true); the network reply then replaces mData, is stored in
 * ShopDBManager and is shown with setData(false). While resumed, the activity is registered with
 * ProductManager, whose update callback requests the page again and reloads only when the product
 * lists in the first two categories have changed.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.GiftCountResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ShopHomePageResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GiftCountRequest;
import com.xiaomi.mitv.shop2.request.ShopHomePageRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class ShopHomeBaseActivity extends HomeBaseActivity {
    private final String TAG = ShopHomeBaseActivity.class.getCanonicalName();
    public static final String ACTION_KEY = "data";
    /**
     * Defaults to "1002" when the launch data carries no position.
     */
    public String mOriginalPos = null; // Activity进入时的位置标记，仅仅保持原状，不自动发生变化
    public String mProductId = null;
    public boolean mFromShopCart = false;
    /**
     * -1 means no fromDetail value was received; onCreate jumps to a product page only while this
     * stays negative.
     */
    public int mFromDetail = -1;
    public GiftCountResponse mGiftResponse = null;
    public ShopHomePageResponse mData = null; // 当前展示的首页数据
    /**
     * Holds the latest refresh reply even when it is not shown; it becomes mData only when
     * canRefresh reports a change.
     */
    public ShopHomePageResponse mRefreshData = null;
    /**
     * Set when the coupon request fails with an account error. Nothing in this class clears it, so
     * onResume stops queuing coupon fetches for the rest of this instance.
     */
    private boolean mAccountError = false;
    public static final int THREAD_POOL_COUNT = 1; // 线程数
    /**
     * Created in onCreate with one thread, so coupon fetches queued by repeated resumes run in
     * turn.
     */
    public ExecutorService mDataExecutor;

    /**
     * 处理数据是否刷新
     */
    public ProductManager.HomeUpdateListener mHomeUpdateListener = new ProductManager.HomeUpdateListener() {
        // Each update sends a fresh home-page request; the page is redrawn only if canRefresh
        // finds changed products.
        @Override
        public void onUpdate() {
            getRefreshData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because getData and the product jump below both read the fields it sets.
        getInfoFromIntent();// mOriginalPos, mProductId, mFromShopCart, mFromDetail
        mDataExecutor = Executors.newFixedThreadPool(THREAD_POOL_COUNT);
        // startLoading runs before the request so that the loading view covers the time until a
        // cached or network reply is posted.
        startLoading(); // 开始加载数据
        getData(); // 后台线程池获取数据和相应后的业务逻辑
        // When the launch data names a product and gave no fromDetail value, the product page
        // opens on top at once while the home data keeps loading behind it. "1002" is the same
        // literal used as the default position.
        if (mProductId != null && !TextUtils.isEmpty(mProductId) && mFromDetail < 0) {
            Util.gotoNext(this,
                    mProductId,
                    "physical",
                    0,
                    "1002",
                    mOriginalPos,
                    mFromShopCart, null, null, null);
        }
        // MiStatistics
        HashMap<String, String> mMap = new HashMap<>();
        mMap.put("mProductId", mProductId);
        mMap.put("mOriginalPos", mOriginalPos);
        MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_ONCREATE", mMap);
    }

    /**
     * 从Intent里获取Data，主要是ProductId与Original pos,onCreate时调用一次
     * {"postion":"News", "productID":"34e7024b6f694e768061befeefc289ca"}
     * {"postion":"News"}
     */
    private void getInfoFromIntent() {
        // Example: {"postion":"News","productID":"abc"} yields mOriginalPos "News", mProductId
        // "abc" and mFromDetail -1. The "postion" key is the one ShopLaunchWrapperActivity writes.
        String data = getIntent().getStringExtra(ACTION_KEY);
        Log.d(TAG, "getInfoFromIntent:　" + data);

        // Reset before parsing so that a missing key leaves the defaults in place; mProductId is
        // not reset here and keeps its prior value.
        mFromDetail = -1;// 重置为未收到
        mOriginalPos = null;
        if (data != null) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                if (jsonObj.has("postion")) {
                    mOriginalPos = jsonObj.getString("postion");
                }

                if (jsonObj.has("productID")) {
                    mProductId = jsonObj.getString("productID");
                }

                if (jsonObj.has("fromDetail")) {
                    mFromDetail = jsonObj.getInt("fromDetail");
                }

            } catch (Exception e) {
                // A malformed string is only logged. Fields parsed before the failure keep their
                // values, and the position default below still applies.
                e.printStackTrace();
            }
        }
        if (mOriginalPos == null) {
            mOriginalPos = "1002"; // 作为统计使用的缺省值
        }
        Log.d(TAG, "mOriginalPos: " + mOriginalPos);
        // Set by ShopCartActivity.buyMore when the cart opens the home screen.
        mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
        String msg = getIntent().getStringExtra("NOTIFY_MSG");
        // A non-empty NOTIFY_MSG extra is counted as a notification click, with the message as the
        // event's only parameter.
        if (!TextUtils.isEmpty(msg)) {
            HashMap<String, String> mMap = new HashMap<>();
            mMap.put("message", msg);
            MyMiStatInterface.recordCountEvent("ERROR_STAT", "CLICK_NOTIFY", mMap);
        }
    }

    /**
     * 在后台线程刷新首页返回数据,间接调用setData。首页更新监听回调时调用
     */
    private void getRefreshData() {
        Log.d(TAG, "***********getRefreshData**************");
        ShopHomePageRequest req = new ShopHomePageRequest(mProductId);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "getRefreshData onRequestCompleted: " + response.getResponse());
                // Replies that arrive after the activity starts finishing are dropped.
                if (!isFinishing()) {
                    if (Util.checkResponse(response)) {
                        mRefreshData = JsonSerializer.getInstance().deserialize(
                                response.getResponse(), ShopHomePageResponse.class);
                        // A refresh only replaces data that is already shown. With no mData yet,
                        // the first load in getData stays in charge, and an unchanged product list
                        // keeps the current page.
                        if (mRefreshData != null && mData != null
                                && canRefresh(mRefreshData, mData)) {
                            mData = mRefreshData;
                            // On the handler the steps run in this order: show loading, give focus
                            // to the fragment wrapper, reset the subclass, then after 200 ms hide
                            // loading and redraw with setData(false).
                            mHandler.postAtFrontOfQueue(new Runnable() { // 重新加载
                                @Override
                                public void run() {
                                    Log.d(TAG, "getRefreshData refresh");
                                    startLoading();
                                    mFragmentWrapper.setFocusable(true);
                                    mFragmentWrapper.requestFocus();
                                    reset();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            endLoading();
                                            setData(false); // 重新刷新数据
                                        }
                                    }, 200);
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
            }
        });
        req.send();
    }

    /**
     * Returns true when the product lists of the first category, or of the second when both
     * replies have one, differ in length or in any id. Each product is identified by product_id,
     * or by product when that is null, and ids are compared ignoring case. A pair with a null id
     * on either side counts as equal. Missing or empty category data on either side gives false,
     * which means no reload.
     */
    private boolean canRefresh(ShopHomePageResponse left, ShopHomePageResponse right) {
        if (left == null || right == null || left.categories == null
                || right.categories == null || left.categories.length == 0
                || right.categories.length == 0
                || left.categories[0].products == null || right.categories[0].products == null)
            return false;

        if (left.categories[0].products.length != right.categories[0].products.length)
            return true;
        for (int i = 0; i < left.categories[0].products.length; i ++) {
            String leftProduct = left.categories[0].products[i].product_id;
            if (leftProduct == null) leftProduct = left.categories[0].products[i].product;
            String rightProduct = right.categories[0].products[i].product_id;
            if (rightProduct == null) rightProduct = right.categories[0].products[i].product;
            // Example: ids [a, b] against [A, b] match, while [a, b] against [a, c] returns true
            // at index 1.
            if (leftProduct != null && rightProduct != null && !leftProduct.equalsIgnoreCase(rightProduct))
                return true;
        }

        // The second category is compared only when both replies have at least two categories;
        // otherwise matching first categories mean no change.
        if (left.categories.length == 1
                || right.categories.length == 1
                || left.categories[1].products == null
                || right.categories[1].products == null)
            return false;

        if (left.categories[1].products.length != right.categories[1].products.length)
            return true;
        for (int i = 0; i < left.categories[1].products.length; i ++) {
            String leftProduct = left.categories[1].products[i].product_id;
            if (leftProduct == null) leftProduct = left.categories[1].products[i].product;
            String rightProduct = right.categories[1].products[i].product_id;
            if (rightProduct == null) rightProduct = right.categories[1].products[i].product;
            if (leftProduct != null && rightProduct != null && !leftProduct.equalsIgnoreCase(rightProduct))
                return true;
        }
        return false;
    }

    /**
     * 在后台线程获取首页返回数据,间接调用setData。先尝试使用本地缓存数据，再使用网络返回数据
     */
    private void getData() {
        Log.d(TAG, "***********getData**************");

        ShopHomePageRequest req = new ShopHomePageRequest(mProductId);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "ShopHomePageRequest onRequestCompleted: " + response.getResponse());
                // Once the activity is finishing, no page update or failure page is posted.
                if (!isFinishing()) {
                    if (Util.checkResponse(response)) {
                        mData = JsonSerializer.getInstance().deserialize(
                                response.getResponse(), ShopHomePageResponse.class);
                        // A reply that deserializes to null shows the home_data_is_null failure
                        // page rather than the response-error page.
                        if (mData != null) {
                            // On this path only a reply that deserialized is saved, under the
                            // current shop version and the "home" key.
                            ShopDBManager.INSTANCE.setValue(
                                    String.valueOf(App.getInstance()
                                            .getShopVersion()), response.getResponse(), "home",
                                    null);
                            // MiStatistics
                            HashMap<String, String> mMap = new HashMap<>();
                            mMap.put("mProductId", mProductId);
                            mMap.put("mOriginalPos", mOriginalPos);
                            MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_SHOW_RESULT",
                                    mMap);
                            // 主线程消息队列里刷新
                            mHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "refresh second");
                                    endLoading();
                                    setData(false);
                                }
                            });
                        } else {
                            // 主线程消息队列里显示失败页面
                            mHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    showFailurePage(getString(R.string.home_data_is_null));
                                }
                            });
                        }
                    } else {
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                showFailurePage(getString(R.string.home_response_error));
                            }
                        });
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                Log.d(TAG,"onBeforeSendDone");
                // The cached reply is used only while nothing is shown yet, so it never replaces
                // network data that arrived first.
                if (!isFinishing() && mData == null) {
                    // When App holds home data, that data is cleared and the cached reply is not
                    // parsed on this call.
                    if (App.getInstance().getHomeData() != null) {
                        App.getInstance().setHomeData(null);
                    } else if (response != null
                            && response.getStatus() == 1
                            && !TextUtils.isEmpty(response.getResponse())) {
                        // Status 1 with a non-empty body is the only case treated as a usable
                        // cached reply; setData(true) then tells the subclass that the data came
                        // from the local cache.
                        mData = JsonSerializer.getInstance().deserialize(response.getResponse(),
                                ShopHomePageResponse.class);
                        if (mData != null) {
                            MyMiStatInterface.recordCountEvent("HOME_STAT",
                                    "HOME_SHOW_RESULT_FROM_DATABASE");
                            Log.d(TAG,"onBeforeSendDone refresh first");
                            // 主线程消息队列里刷新
                            mHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "refresh first");
                                    endLoading();
                                    setData(true);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onAbort() {
                // An aborted request posts the default failure page, whatever was drawn before.
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        showFailurePage(); // 主线程消息队列里显示失败页面
                    }
                });
            }
        });
        req.send();
    }

    /**
     * 在后台线程获取可领取优惠券数量。未登录账号时不发送请求
     */
    private void getWelfareListData() {
        Log.d(TAG, "***********getWelfareListData**************");
        // Without a signed-in account, or with an account whose name is null, no request is sent
        // and mGiftResponse keeps its previous value.
        MiTVAccount account = new MiTVAccount(App.getInstance().getApplicationContext());
        if (account.getAccount() != null) {
            if (null != account.getAccount().name) {
                GiftCountRequest req = new GiftCountRequest(account.getAccount().name, this);
                req.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                        if (Util.checkResponse(response)) {
                            Log.d(TAG, "GiftCountRequest response: "
                                    + response.getResponse());
                            // setWelfareCount is called straight from the callback; by its
                            // contract the subclass shows the count on the main thread.
                            mGiftResponse = GiftCountResponse.parse(response.getResponse());
                            setWelfareCount();
                        } else {
                            // Only an account error blocks later fetches; other failures are tried
                            // again on the next onResume.
                            if (Util.isAccountError(response)) {
                                mAccountError = true;
                            }
                        }
                    }

                    @Override
                    public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                    }

                    @Override
                    public void onAbort() {
                    }
                });
                req.send();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mAccountError) {
            // Each resume queues one fetch on the single-thread executor, delayed by 100 ms. An
            // interrupt skips the wait but still sends the request.
            mDataExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getWelfareListData();
                }
            });
        }
        ProductManager.INSTANCE.setHomeUpdateListener(mHomeUpdateListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the listener stops ProductManager from calling into a paused screen; onResume
        // sets it again.
        ProductManager.INSTANCE.setHomeUpdateListener(null);
    }

    /**
     * Called on the handler during a refresh, after startLoading and 200 ms before setData(false).
     */
    public abstract void reset();

    // ********************************************************************************************//
    // ****************************************Abstract Setter start*******************************//
    // ********************************************************************************************//

    /**
     * 该方法要求用此函数获得mData数据,并且UI展示在主线程
     *
     * @param isRefresh 为true时数据来自本地缓存
     */
    public abstract void setData(boolean isRefresh);

    /**
     * 用此函数获得mGiftResponse类的Count数据,并且UI展示在主线程
     */
    public abstract void setWelfareCount();
    // ********************************************************************************************//
    // ****************************************Abstract Setter end*********************************//
    // ********************************************************************************************//
}
