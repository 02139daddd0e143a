/*
 * Lets the user pick one goods variant of a product whose detail the caller has already placed in
 * ProductManager, then opens CheckoutActivity for it. If there is exactly one buyable variant the
 * page is skipped, and an ended crowdfunding product goes straight to the no-goods fragment.
 * Otherwise initPage shows the variant list, and while the activity is resumed a Timer re-requests
 * the detail every 30 seconds, rebuilding the page when isDifferent finds a change against the
 * last shown list. Crowdfunding variants first show a popup with the variant summary. A RESULT_OK
 * from checkout is passed back to this activity's caller.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.env.EnvCheck;
import com.xiaomi.mitv.shop2.fragment.GoodListFragment;
import com.xiaomi.mitv.shop2.fragment.NoGoodFragment;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ProductDetailRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.InsurancePopup;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodSelectionActivity extends BaseLoadingActivity
        implements GoodListFragment.OnGoodClickedListener {
    private static final String TAG = "GoodSelectionActivity";
    private String mPid;
    private ProductDetail mProductDetail;
    private Handler mHandler = new Handler();
    private boolean mIsCrowdFunding = false;
    private boolean mIsMiHome = false;
    private Timer mTimer;
    /**
     * The list last rendered by initPage; the timer task compares each fetched list against it.
     */
    private List<ProductDetail.GoodStatus> mOldGoodStatus;
    /**
     * Set only on the list path of onCreate, so polling never starts when the page went straight
     * to checkout or to a no-goods fragment.
     */
    private boolean mNeedRefresh = false;
    /**
     * Statistics JSON string from the intent, logged with each event and extended with goodId at
     * checkout.
     */
    private String mStatStr;
    private boolean mFromShopcart;

    /**
     * Runs on the Timer's thread; UI changes are posted with runOnUiThread.
     */
    public class GoodStatusTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.i(TAG, "GoodStatusTimerTask run");
            final ProductDetailRequest req = new ProductDetailRequest(mPid);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onAbort() {

                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (Util.checkResponse(response)) {
                        Log.i(TAG, "ProductDetailRequest res!: " + response.getResponse());
                        final ProductDetail detail = ProductDetail.parse(response.getResponse());
                        if (detail != null && detail.check()) {
                            // An unchanged list means nothing is stored and the page is not
                            // rebuilt.
                            if (!isDifferent(mOldGoodStatus, detail.getGoodStatusInOrder())) {
                                Log.i(TAG, "same, no need to update");
                            } else {
                                // Stores the raw response and the parsed detail so later reads of
                                // this product get the fresh data.
                                ShopDBManager.INSTANCE.setValue(mPid, response.getResponse(), "product_info", null);
                                ProductManager.INSTANCE.putProductDetail(mPid, detail);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initPage(detail);
                                    }
                                });
                            }
                        }
                    }
                }

            });
            req.send();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.fail_to_get_goods));
        mPid = getIntent().getStringExtra("PID");
        mStatStr = getIntent().getStringExtra("STATICS");
        mFromShopcart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
        Log.i(TAG, "mStatStr: " + mStatStr);
        Log.i(TAG, "mFromShopcart: " + mFromShopcart);

        // The detail must already be cached under this PID; if it is missing, the activity closes
        // at once.
        mProductDetail = ProductManager.INSTANCE.getProductDetail(mPid);
        if (mProductDetail == null) {
            finish();
            return;
        }
        mIsCrowdFunding = mProductDetail.isCrowdfunding();
        mIsMiHome = mProductDetail.isMiHome();
        if (mIsCrowdFunding && !mProductDetail.crowdfunding.inProgress()) {
            gotoNoGoodFragment(getString(R.string.cf_is_done), mProductDetail.isTap(), false, null);
        } else if (mProductDetail.goods_status.length == 1 && mProductDetail.goods_status[0].canBuy()) {
            if (!mIsCrowdFunding) {
                gotoCheckoutPage(mProductDetail.goods_status[0], true);
                finish();
            } else {
                EmptyFragment frag = new EmptyFragment();
                frag.status = mProductDetail.goods_status[0];
                switchFragment(frag);
            }
        } else {
            // Polling is enabled only here; onResume checks this flag.
            mNeedRefresh = true;
            initPage(mProductDetail);
            // After one second, reads the "dk_user_level" system setting, defaulting to 100. Only
            // the value -1 shows the shop and Norlatix versions as a toast.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int level = Settings.System.getInt(getContentResolver(),
                            "dk_user_level", 100);
                    Log.i(TAG, "userlevel!: " + level);
                    if (level == -1) {
                        String dk = "current version is : " + App.getInstance().getShopVersion()
                                + "\nNorlatix version:" + EnvCheck.getNorlatixVersion(getPackageManager());
                        Util.showToastError(GoodSelectionActivity.this, dk);
                    }
                }
            }, 1000);
        }
    }

    /**
     * With more than one variant, for example 3, it shows a GoodListFragment. With a single
     * variant it opens checkout if that variant can be bought, otherwise the out-of-stock message.
     */
    private void initPage(ProductDetail detail) {
        Log.i(TAG, "init page");
        final List<ProductDetail.GoodStatus> goodStatus = detail.getGoodStatusInOrder();
        mOldGoodStatus = goodStatus;
        if (goodStatus.size() > 1) {
            final GoodListFragment fragment = new GoodListFragment();
            fragment.initData(detail.name, goodStatus);
            switchFragment(fragment);
        } else {
            App.getInstance().STATISTIC.logEvent(1606, 3, 0, mStatStr);
            final ProductDetail.GoodStatus status = goodStatus.get(0);
            if (status.canBuy()) {
                gotoCheckoutPage(status, true);
            } else {
                gotoNoGoodFragment(detail.out_of_stock, detail.isTap(), false, status.id);
            }
        }
    }

    /**
     * An empty or null message falls back to the no_good string; putToBackstack is passed on to
     * switchFragment.
     */
    private void gotoNoGoodFragment(String errorMessage, boolean isTap, boolean putToBackstack, String goodId) {
        final NoGoodFragment failureFragment = new NoGoodFragment();
        String msg = errorMessage;
        if (TextUtils.isEmpty(msg)) {
            msg = getString(R.string.no_good);
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        bundle.putString("PID", mPid);
        bundle.putString("GID", goodId);
        bundle.putBoolean("IS_TAP", isTap);
        failureFragment.setArguments(bundle);
        switchFragment(failureFragment, putToBackstack);
    }

    /**
     * Carries the single crowdfunding variant for onWindowFocusChanged. It has no view of its own,
     * because the base Fragment.onCreateView returns null.
     */
    public static class EmptyFragment extends Fragment {
        public ProductDetail.GoodStatus status;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * A new Timer is made on each resume: the first run is after 5 s, then every 30 s. onPause
     * cancels it, so polling happens only while the activity is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1606, 0, 0, mStatStr);
        if (mNeedRefresh) {
            mTimer = new Timer();
            mTimer.schedule(new GoodStatusTimerTask(), 5000, 30 * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1606, 1, 0, mStatStr);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Crowdfunding goes through the agreement popup first; other products open checkout directly.
     */
    public void preCheckoutPage(ProductDetail.GoodStatus status, boolean finishCurrent) {
        if (mIsCrowdFunding) {
            showCFPopup(status, finishCurrent, false);
        } else {
            gotoCheckoutPage(status, finishCurrent);
        }
    }

    /**
     * CROWD_FUNDING is true if either flag is set. If mStatStr cannot be parsed, the JSONException
     * is caught and STATICS is left out.
     */
    private void gotoCheckoutPage(ProductDetail.GoodStatus status, boolean finishCurrent) {

        final Intent in = new Intent();
        in.putExtra("PID", mPid);
        in.putExtra("GID", status.id);
        in.putExtra("PHONE_TYPE", status.suite);
        in.putExtra("GOOD_STATUS", status.status);
        in.putExtra("FROM_SHOP_CART", mFromShopcart);
        in.putExtra("CROWD_FUNDING", mIsCrowdFunding | mIsMiHome);
        try {
            JSONObject object = new JSONObject(mStatStr);
            object.put("goodId", status.id);
            in.putExtra("STATICS", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        in.setClass(this, CheckoutActivity.class);
        // From the shop cart, an existing CheckoutActivity in the task is reused and the
        // activities above it are cleared.
        if (mFromShopcart) {
            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // With finishCurrent, FORWARD_RESULT sends checkout's result to this activity's caller,
        // and the caller finishes this activity. Without it, the result comes back to
        // onActivityResult.
        if (finishCurrent) {
            in.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(in);
        } else {
            startActivityForResult(in, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onGoodClicked(ProductDetail.GoodStatus status) {
        if (status.canBuy()) {
            preCheckoutPage(status, false);
        } else {
            gotoNoGoodFragment(mProductDetail.out_of_stock, status.is_tap, true, status.id);
        }
    }

    /**
     * Both lists null gives false, only one null gives true. Otherwise the lists are compared by
     * index on id and display price, both ignoring case, and on status, so a reordering also
     * counts as a change. Example: old [A 99, B 199] and new [A 99, B 189] differ at index 1, so
     * it returns true.
     */
    private boolean isDifferent(List<ProductDetail.GoodStatus> oldGoodStatus,
                             List<ProductDetail.GoodStatus> newGoodStatusInOrder) {

        Log.i(TAG, "isDiff: " + oldGoodStatus + " : " + newGoodStatusInOrder);
        if (oldGoodStatus == null && newGoodStatusInOrder == null) {
            return false;
        } else if (oldGoodStatus == null || newGoodStatusInOrder == null) {
            return true;
        }

        if (oldGoodStatus.size() != newGoodStatusInOrder.size()) {
            return true;
        }
        final int size = oldGoodStatus.size();
        for (int i = 0; i < size; i++) {
            ProductDetail.GoodStatus oldStatus = oldGoodStatus.get(i);
            ProductDetail.GoodStatus newStatus = newGoodStatusInOrder.get(i);
            if (!oldStatus.id.equalsIgnoreCase(newStatus.id)) {
                return true;
            }
            if (!oldStatus.getDisplayPrice().equalsIgnoreCase(newStatus.getDisplayPrice())) {
                return true;
            }
            if (oldStatus.status != newStatus.status) {
                return true;
            }
        }
        return false;

    }

    /**
     * Does nothing for products that are not crowdfunding. Confirming dismisses the popup and
     * opens checkout. With finishWhenPopupDismiss, every dismissal, including the one after
     * confirming, finishes this activity.
     */
    private void showCFPopup(final ProductDetail.GoodStatus status, final boolean finishCurrent,
                             boolean finishWhenPopupDismiss) {
        if (mIsCrowdFunding) {
            final InsurancePopup mPopup = new InsurancePopup(this, false);
            AgreementResponse data = new AgreementResponse();
            data.content = status.summary;
            data.title = getString(R.string.cf_dsec);
            mPopup.setData(data, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到下单界面
                    mPopup.dismiss();
                    gotoCheckoutPage(status, finishCurrent);
                }
            });
            if (finishWhenPopupDismiss) {
                mPopup.setOuterOnWindowListener(new PopupWindow.OnWindowListener() {
                    @Override
                    public void onShow(PopupWindow popupWindow) {

                    }

                    @Override
                    public void onDismiss(PopupWindow popupWindow) {
                        Log.i(TAG, "onDismiss");
                        finish();
                    }
                });
            }
            mPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            final Fragment frag = getFragmentManager().findFragmentByTag(EmptyFragment.class.getCanonicalName());
            if (frag != null) {
                final EmptyFragment fragment = (EmptyFragment) frag;
                showCFPopup(fragment.status, true, true);
            }
        }
    }
}
