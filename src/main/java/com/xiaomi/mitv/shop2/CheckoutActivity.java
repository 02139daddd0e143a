/*
 * Runs the checkout flow for one product. It reads product and mode flags from the launching
 * intent, picks an account path or an anonymous path, and ends by showing a CheckoutFragment or an
 * empty-cart, waiting, failure or mobile QR fragment. Steps that need another screen first (login,
 * PresaleActivity, HDActivity, DroneActivity) leave through startActivityForResult and resume in
 * onActivityResult. Account checkouts chain requests through observer callbacks: checkout or
 * add-to-cart, then address lookup, then cart insurance and wall-mount data for phones and TVs,
 * then coupon selection. Steps share state through this activity's fields and through the checkout
 * response held by ProductManager.INSTANCE, which later steps edit in place.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.CheckoutFragment;
import com.xiaomi.mitv.shop2.fragment.HDFailureFragment;
import com.xiaomi.mitv.shop2.fragment.HDWaitFragment;
import com.xiaomi.mitv.shop2.fragment.MiShopMobileFragment;
import com.xiaomi.mitv.shop2.fragment.ShopCartEmptyFragment;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AddressList;
import com.xiaomi.mitv.shop2.model.CartResponse;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.Coupon;
import com.xiaomi.mitv.shop2.model.CouponList;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.model.SimpleAddress;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AddCartRequest;
import com.xiaomi.mitv.shop2.request.AddCartSuiteRequest;
import com.xiaomi.mitv.shop2.request.AnonymousAddressRequest;
import com.xiaomi.mitv.shop2.request.CFCouponListRequest;
import com.xiaomi.mitv.shop2.request.CartListRequest;
import com.xiaomi.mitv.shop2.request.CheckoutRequest;
import com.xiaomi.mitv.shop2.request.CheckoutV2Request;
import com.xiaomi.mitv.shop2.request.CouponListRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingCheckoutRequest;
import com.xiaomi.mitv.shop2.request.GetAddressListRequest;
import com.xiaomi.mitv.shop2.util.BaiduLocationManager;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.O2OStatistic;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseLoadingActivity for startLoading, setFailureMessage, showFailurePage,
 * switchFragment and the timeout calls, and overrides getLoadingMessage to return the message
 * field.
 */
public class CheckoutActivity extends BaseLoadingActivity {

    private static final String TAG = "CheckoutActivity";

    /**
     * Account name sent as uid in account requests; only doPreCheckout sets it, so on the
     * anonymous path it stays as it was before.
     */
    private String mUid;
    private MiTVAccount mAccount;
    private String mGid;
    private String mPid;
    private String mSuite;
    private String mStatStr;
    /**
     * Read from GOOD_STATUS and defaults to 1; 3 routes to HDActivity and forces a login when
     * there is no account, 2 routes to PresaleActivity, and any other value takes the regular
     * checkout paths.
     */
    private int mGoodStatus;
    private ProductDetail mProductDetail;
    /**
     * Status entry for mGid inside mProductDetail; later steps read its name, id, status, price,
     * poster, only-JD flag and mi_pid_url.
     */
    private ProductDetail.GoodStatus mGood;
    private boolean mFromShopcart;
    private String mSuiteItemId;
    /**
     * Set true only in init, when no account is signed in and the status is not 3; it selects the
     * anonymous branches in onActivityResult and in the statistics labels.
     */
    private boolean mAnonymousBuy;
    /**
     * Replaced in init by the product's type; it filters addresses and is the key for the address
     * cache and for last-used address lookups.
     */
    private String mType = "common";
    private boolean mIsCrowdFunding;  //是否是众筹
    private boolean mIsAutoMiaoSha;  //是否是自动秒杀！！！
    /**
     * These insurance and wall-mount fields are filled only by the cart list request in
     * onAfterCheckout for phones and TVs; gotoCheckoutFrag passes whatever they hold at that
     * moment.
     */
    private boolean hasInsurance = false;  // 购物车页面获取（故先进入购物车页面）的数据
    private String mInsurancePrice;  // 购物车页面获取（故先进入购物车页面）的数据
    private String mInsuranceName;  // 购物车页面获取（故先进入购物车页面）的数据
    private String mInsuranceGoodsId;  // 购物车页面获取（故先进入购物车页面）的数据
    private String mInsuranceParent;  // 购物车页面获取（故先进入购物车页面）的数据
    public String mWallMountGoodsId;  // 购物车页面获取（故先进入购物车页面）的数据
    public String mWallMountParent;  // 购物车页面获取（故先进入购物车页面）的数据
    /**
     * Request codes for startActivityForResult; onActivityResult gives the anonymous presale code
     * and the insurance code their own branches and handles every other code the same way.
     */
    public static final int REQUEST_CODE_MIAOSHA = 0;
    public static final int REQUEST_CODE_PRESALE = 1;
    public static final int REQUEST_CODE_PRESALE_ANONYMOUS = 2;
    public static final int REQUEST_CODE_CROWD_FUNDING = 3;
    public static final int REQUEST_CODE_CROWD_FUNDING_INSURANCE = 4;
    /**
     * Text returned by getLoadingMessage; login empties it and a successful login sets the
     * checkout-loading text again.
     */
    private String message = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // Default failure text until a later step sets a more specific one.
        setFailureMessage(getString(R.string.add_cart_failure));

        init(getIntent());

        message = getString(R.string.loading_checkout);
    }

    /**
     * Also called from onNewIntent, so every field read here is overwritten for each intent. A
     * product that ProductManager does not hold closes the activity at once. With an account, the
     * account name becomes the uid for all later requests; without one, status 3 needs a login
     * first and the other statuses continue anonymously.
     */
    private void init(Intent intent) {
        mPid = intent.getStringExtra("PID");
        mGid = intent.getStringExtra("GID");
        mSuite = intent.getStringExtra("PHONE_TYPE");
        mStatStr = intent.getStringExtra("STATICS");
        mGoodStatus = intent.getIntExtra("GOOD_STATUS", 1);
        mFromShopcart = intent.getBooleanExtra("FROM_SHOP_CART", false);
        mSuiteItemId = intent.getStringExtra("ITEM_ID");
        mIsCrowdFunding = intent.getBooleanExtra("CROWD_FUNDING", false);
        mIsAutoMiaoSha = intent.getBooleanExtra("IS_AUTO_MIAOSHA", false);

        mProductDetail = ProductManager.INSTANCE.getProductDetail(mPid);
        if (mProductDetail == null) {
            finish();
        } else {
            mType = mProductDetail.type;
            Log.i(TAG, "mGid: " + mGid);
            Log.i(TAG, "mFromShopcart: " + mFromShopcart);
            mGood = mProductDetail.getGoodStatus(mGid);
            O2OStatistic.INSTANCE.logCheckoutReachCart(mPid);

            mAccount = new MiTVAccount(this);
            if (mAccount.getAccount() == null) {
                Log.i(TAG, "accout is null");

                App.getInstance().STATISTIC.logEvent(1607, 6, 0, mStatStr);

                MyMiStatInterface.recordCountEvent("LOGIN_STAT", "BUY_WITHOUT_ACCOUNT");

                // Status 3 cannot go anonymous, so login is started with a null view, which makes
                // a failed login close the activity. The timeout is cleared before control passes
                // to the login screen.
                if (mGoodStatus == 3) {
                    clearTimeoutEvent();
                    login(null);
                } else {
                    mAnonymousBuy = true;
                    doAnonymousPreCheckout();
                }
            } else {
                Log.i(TAG, "get account: " + mAccount.getAccount().name);
                doPreCheckout(mAccount.getAccount().name);

                MyMiStatInterface.recordCountEvent("LOGIN_STAT", "BUY_WITH_ACCOUNT");

                App.getInstance().STATISTIC.logEvent(1607, 5, 0, mStatStr);
            }

            // getStatMap reads mGood and mAnonymousBuy, so this runs only after both are set
            // above.
            if (mFromShopcart) {
                Map<String, String> map = getStatMap();
                MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_BUY_MORE_FROM_SHOPCART", map);
            }
        }
    }

    /**
     * Labels the event with the good's name and one of four type2 values built from the crowd
     * funding and anonymous flags. For example, a crowd funding purchase without an account gives
     * cf-anonymous, and a normal purchase with an account gives normal-account.
     */
    private Map<String, String> getStatMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", mGood.name);
        if (mIsCrowdFunding) {
            if (mAnonymousBuy) {
                map.put("type2", "cf-anonymous");
            } else {
                map.put("type2", "cf-account");
            }
        } else {
            if (mAnonymousBuy) {
                map.put("type2", "normal-anonymous");
            } else {
                map.put("type2", "normal-account");
            }
        }

        return map;
    }

    @Override
    protected String getLoadingMessage() {
        return message;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Shows the loading state again before init reads the new intent and starts the flow from
        // its first step.
        startLoading();
        init(intent);
    }

    /**
     * Builds a QR bitmap from the url and shows it in a MiShopMobileFragment. A non-empty
     * mainTitle is used as the page title, and title is used otherwise. The show flag is passed on
     * as the button flag.
     */
    private void showMiShopMobilePage(String mi_pid_url, String name, String mainTitle, String title, boolean show, boolean inBackStack) {
        MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "SHOW_MOBILE_QR", getStatMap());

        App.getInstance().STATISTIC.logEvent(1628, 0, 0, mStatStr);

        Bitmap qr = QRGenerator.create2DCode(mi_pid_url);
        MiShopMobileFragment frag = new MiShopMobileFragment();

        Bundle bundle = new Bundle();
        bundle.putString("GOOD_NAME", name);
        if (!TextUtils.isEmpty(mainTitle)) {
            bundle.putString("MISHOP_MOBILE_TITLE", mainTitle);
        } else {
            bundle.putString("MISHOP_MOBILE_TITLE", title);
        }
        bundle.putBoolean("MISHOP_MOBILE_BTN_SHOW", show);
        frag.setArguments(bundle);
        frag.setQRImage(qr);

        switchFragment(frag, inBackStack);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        App.getInstance().STATISTIC.logEvent(1607, 0, 0, mStatStr);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1607, 1, 0, mStatStr);
    }

    /**
     * The view only records how login was started. A null view means init started it, and a failed
     * login then finishes the activity. A non-null view leaves the activity open after a failure.
     */
    public void login(final View v) {
        message = "";
        Log.i(TAG, "Login");
        // Returns early when the activity is already closing, so no login screen opens over a
        // closing activity.
        if (isFinishing()) {
            Log.i(TAG, "Login: finish return");
            return;
        }
        MyMiStatInterface.recordCountEvent("LOGIN_STAT", "BUY_LOGIN");

        mAccount.login(this, new MiTVAccount.LoginCallback() {
            @Override
            public void onSuccess(final Account account) {
                Log.i(TAG, "login success");
                Log.i(TAG, "get account: " + mAccount.getAccount().name);

                // Restores the loading text, the loading state and the timeout, then resumes the
                // account flow at doPreCheckout with the new account name.
                message = getString(R.string.loading_checkout);
                startLoading();
                setTimeoutEvent();

                App.getInstance().STATISTIC.logEvent(1607, 7, 0, mStatStr);

                MyMiStatInterface.recordCountEvent("LOGIN_STAT", "BUY_LOGIN_SUCCESS");
                doPreCheckout(mAccount.getAccount().name);
            }

            @Override
            public void onFailed(int errCode, String reason) {
                Log.i(TAG, "login failed");
                App.getInstance().STATISTIC.logEvent(1607, 9, 0, mStatStr);

                MyMiStatInterface.recordCountEvent("LOGIN_STAT", "BUY_LOGIN_FAIL");
                if (v == null) {
                    CheckoutActivity.this.finish();
                }
            }
        }, null);
    }

    /**
     * Reports RESULT_OK to the launching activity and replaces the content with
     * ShopCartEmptyFragment without adding it to the back stack.
     */
    public void showCartEmpty() {
        setResult(RESULT_OK);
        switchFragment(new ShopCartEmptyFragment(), false);
    }

    /**
     * Anonymous entry point: status 2 first goes through PresaleActivity, whose RESULT_OK returns
     * under REQUEST_CODE_PRESALE_ANONYMOUS and resumes at doAnonymousCheckout. Every other status
     * continues directly.
     */
    private void doAnonymousPreCheckout() {
        if (mGoodStatus == 2) {
            clearTimeoutEvent();
            Intent in = new Intent();
            in.putExtra("PID", mPid);
            in.setClass(this, PresaleActivity.class);
            startActivityForResult(in, REQUEST_CODE_PRESALE_ANONYMOUS);
        } else {
            doAnonymousCheckout();
        }
    }

    /**
     * From the cart, the good is appended to the checkout response that ProductManager already
     * holds, and the anonymous fragment opens with no insurance data. Otherwise the addresses
     * bound to the device are fetched first.
     */
    private void doAnonymousCheckout() {
        if (mFromShopcart) {
            CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
            checkoutResponse.addFakeCartListItem(mPid, mGood.id, mSuiteItemId, mGood.name, mGood.getDisplayPrice(), mGood.poster, 1);

            gotoAnonymousCheckoutFrag(null, null, null);
        } else {
            requestBindAddress();
        }
    }

    /**
     * Stores uid in the field and in ProductManager; handleFromShopcart later reads it back from
     * ProductManager. The branches are tested in order, so statuses 3 and 2 take precedence over
     * crowd funding, which takes precedence over the only-JD check and then auto MiaoSha. Only the
     * final default reaches doCheckout directly.
     */
    private void doPreCheckout(String uid) {
        mUid = uid;
        ProductManager.INSTANCE.setCurrentAccountId(uid);

        if (mGoodStatus == 3) {
            clearTimeoutEvent();
            Intent in = new Intent();
            in.putExtra("GID", mGid);
            in.putExtra("UID", uid);
            in.putExtra("TYPE_KEY", mType);
            in.putExtra("COMPETE_KEY", mGoodStatus);
            // NEED_INPUT_ADDRESS carries the good's is_storage flag.
            in.putExtra("NEED_INPUT_ADDRESS", mGood.is_storage);
            in.setClass(CheckoutActivity.this, HDActivity.class);
            startActivityForResult(in, REQUEST_CODE_MIAOSHA);
        } else if (mGoodStatus == 2) {
            clearTimeoutEvent();
            Intent in = new Intent();
            in.putExtra("PID", mPid);
            in.setClass(CheckoutActivity.this, PresaleActivity.class);
            startActivityForResult(in, REQUEST_CODE_PRESALE);
        } else if (mIsCrowdFunding) {
            clearTimeoutEvent();
            // Products that need insurance go to DroneActivity first; the crowd funding request
            // runs only after that activity returns RESULT_OK.
            if (mProductDetail.isCFNeedInsurance()) {
                gotoCFInsurancePage();
            } else {
                gotoCrowdFunding(uid, null, null, null);
            }
        } else if (mGood.onlyJDBuy()) {
            preCheckoutJDBuy();
        } else if (mIsAutoMiaoSha) {
            // Auto MiaoSha sends no checkout request. A locally built response, with its address
            // cleared, goes to the address lookup and from there to onAfterCheckout.
            CheckoutResponse fakeCheckoutResponse = ProductManager.INSTANCE.getFakeCheckoutResponse(mGood, mType, null, mPid, mProductDetail.invoice);
            fakeCheckoutResponse.body.address = null;
            tryGetAddress(fakeCheckoutResponse, mUid, mType);
        } else {
            doCheckout();
        }
    }

    /**
     * The result returns under REQUEST_CODE_CROWD_FUNDING_INSURANCE with INSURANCE_NAME, TEL_KEY
     * and INSURANCE_ID extras. onActivityResult forwards these extras to the anonymous fragment or
     * to gotoCrowdFunding.
     */
    private void gotoCFInsurancePage() {
        Intent in = new Intent();
        in.setClass(CheckoutActivity.this, DroneActivity.class);
        in.putExtra("PID", mPid);
        startActivityForResult(in, REQUEST_CODE_CROWD_FUNDING_INSURANCE);
    }

    /**
     * The request is built from mUid and mGid; uid, name, tel and id are only passed along to
     * coupon selection and then to the fragment.
     */
    private void gotoCrowdFunding(final String uid, final String name, final String tel, final String id) {
        CrowdFundingCheckoutRequest request = new CrowdFundingCheckoutRequest(mUid, mGid, 1, null, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Callbacks can arrive after the activity has started closing; the isFinishing
                // check skips all UI work then.
                if (!isFinishing()) {
                    String errorMessage = null;
                    if (Util.checkResponse(response)) {
                        CheckoutResponse res = CheckoutResponse.parse(response.getResponse());
                        // The response must be stored as current before coupon selection, because
                        // selectCFCoupon writes the chosen coupon into it through ProductManager.
                        if (res.header.code == 0) {
                            ProductManager.INSTANCE.setCurrentCheckoutResponse(res);
                            selectCFCoupon(uid, name, tel, id);
                        } else {
                            errorMessage = res.header.desc;
                        }
                    } else {
                        errorMessage = getString(R.string.fail_to_add_shop_cart);
                    }

                    // A null errorMessage means success. Otherwise the server's desc, or the
                    // add-to-cart failure text for a transport failure, is shown on the failure
                    // page.
                    if (errorMessage != null) {
                        setFailureMessage(errorMessage);
                        showFailurePage();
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
        request.send();
    }

    /**
     * Picks the highest-value coupon for mGid. A failed request or an empty list leaves the coupon
     * unchanged, and the flow still continues to gotoCFCheckout.
     */
    private void selectCFCoupon(final String uid, final String name, final String tel, final String id) {
        CFCouponListRequest req = new CFCouponListRequest(uid, mGid, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (!isFinishing()) {
                    if (Util.checkResponse(response)) {
                        CouponList list = CouponList.parse(response.getResponse());
                        Log.i(TAG, "list: " + list.coupons.size());

                        if (list.coupons.size() > 0) {
                            // Sorts by descending value. For example, coupons worth 5, 20 and 10
                            // become 20, 10, 5, and the one worth 20 is placed on the current
                            // checkout response.
                            Collections.sort(list.coupons, new Comparator<Coupon>() {
                                @Override
                                public int compare(Coupon lhs, Coupon rhs) {
                                    Float lv = lhs.getValueFloat();
                                    Float rv = rhs.getValueFloat();
                                    return rv.compareTo(lv);  //优惠券从大到小排序
                                }
                            });
                            Log.i(TAG, "get coupone: " + list.coupons.get(0).title);
                            ProductManager.INSTANCE.getCurrentCheckoutResponse().body.coupon = list.coupons.get(0);
                        }
                    }

                    gotoCFCheckout(uid, name, tel, id);
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                // After an abort, the checkout still opens, but without the insurance name, tel
                // and id.
                gotoCFCheckout(uid, null, null, null);
            }
        });
        req.send();
    }

    /**
     * Only the account crowd funding chain reaches this method, which is why ANONYMOUS_BUY is
     * fixed to false and CROWD_FUNDING to true.
     */
    private void gotoCFCheckout(String uid, String name, String tel, String id) {
        CheckoutFragment frag = new CheckoutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("UID", uid);
        bundle.putString("PID", mPid);
        bundle.putString("GID", mGid);
        bundle.putString("STATICS", mStatStr);
        bundle.putBoolean("ANONYMOUS_BUY", false);
        bundle.putBoolean("CROWD_FUNDING", true);
        bundle.putString("INSURANCE_NAME", name);
        bundle.putString("TEL_KEY", tel);
        bundle.putString("INSURANCE_ID", id);
        frag.setArguments(bundle);
        switchFragment(frag, false);
    }

    /**
     * Any result other than RESULT_OK closes the activity. The final branch treats
     * REQUEST_CODE_MIAOSHA, REQUEST_CODE_PRESALE and any other code alike and resumes at
     * doCheckout, which uses the mUid stored by doPreCheckout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: " + requestCode + " , " + resultCode);
        if (requestCode == REQUEST_CODE_PRESALE_ANONYMOUS) {
            if (resultCode == RESULT_OK) {
                doAnonymousCheckout();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_CROWD_FUNDING_INSURANCE) {
            if (resultCode == RESULT_OK) {
                if (mAnonymousBuy) {
                    // An anonymous buyer skips the crowd funding request, and the insurance
                    // details go straight to the anonymous fragment.
                    gotoAnonymousCheckoutFrag(data.getStringExtra("INSURANCE_NAME"), data.getStringExtra("TEL_KEY"), data.getStringExtra("INSURANCE_ID"));
                } else {
                    gotoCrowdFunding(mUid, data.getStringExtra("INSURANCE_NAME"), data.getStringExtra("TEL_KEY"), data.getStringExtra("INSURANCE_ID"));
                }
            } else {
                finish();
            }
        } else {
            if (resultCode == RESULT_OK) {
                doCheckout();
            } else {
                finish();
            }
        }
    }

    /**
     * Regular account checkout. A cart purchase first adds the good to the cart; otherwise one
     * CheckoutRequest is sent for mGid, mSuiteItemId and mGoodStatus.
     */
    public void doCheckout() {
        Log.i(TAG, "do checkout: " + mFromShopcart);
        if (mFromShopcart) {
            handleFromShopcart();
        } else {
            // Set beforehand so that a transport failure or an abort shows the timeout text; a
            // server error code replaces it with header.desc.
            setFailureMessage(getString(R.string.checkout_timeout));
            CheckoutRequest request = new CheckoutRequest(mUid, mGid, mSuiteItemId, mGoodStatus, this);
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (!isFinishing()) {
                        // sendOk stays false for transport failures and unhandled codes, which
                        // then end on the failure page.
                        boolean sendOk = false;
                        if (Util.checkResponse(response)) {
                            Log.i(TAG, "CheckoutRequest res: " + response.getResponse());

                            CheckoutResponse res = CheckoutResponse.parse(response.getResponse());
                            if (res.header.code == 0) {
                                sendOk = true;
                                // handleAddress may swap or drop the server's address. When no
                                // address is left, the early return hands the rest of the flow to
                                // tryGetAddress, which calls onAfterCheckout itself.
                                handleAddress(res, mUid);
                                if (res.body.address == null) {
                                    tryGetAddress(res, mUid, mType);
                                    return ;
                                } else {
                                    Log.i(TAG, "get address used: " + res.body.address.address_id);
                                }
                                onAfterCheckout(res, mUid);
                            } else if (res.header.code == 1000003) {
                                sendOk = true;
                                int waitTime = 10;
                                try {
                                    waitTime = Integer.parseInt(res.header.info);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                showFakeWaitingPage(waitTime * 1000);
                            } else {
                                setFailureMessage(res.header.desc);
                            }
                        }
                        if (!sendOk) showFailurePage();
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                }

                @Override
                public void onAbort() {
                    showFailurePage();
                }
            });
            request.send();
        }
    }

    /**
     * Shows HDWaitFragment and posts a runnable on mHandler. After waitTime milliseconds, unless
     * the activity is finishing, the runnable replaces the page with HDFailureFragment carrying
     * the fail_to_get_hd text.
     */
    private void showFakeWaitingPage(final int waitTime) {
        HDWaitFragment fragment = new HDWaitFragment();
        switchFragment(fragment);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", getString(R.string.fail_to_get_hd));

                    HDFailureFragment frag = new HDFailureFragment();
                    frag.setArguments(bundle);
                    switchFragment(frag, false);
                }
            }
        }, waitTime);
    }

    /**
     * Adds the good to the cart, then sends CheckoutV2Request, which is built from the uid alone.
     * That uid is the one doPreCheckout stored in ProductManager, read once when this method
     * starts.
     */
    private void handleFromShopcart() {
        setFailureMessage(getString(R.string.fail_to_add_shop_cart));

        final ProductDetail.GoodStatus goodStatus = mProductDetail.getGoodStatus(mGid);
        final String uid = ProductManager.INSTANCE.getCurrentAccountId();
        MyBaseRequest.MyObserver observer = new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (!isFinishing()) {
                    if (Util.checkResponse(response)) {
                        CartResponse res = CartResponse.parse(response.getResponse(), null);
                        if (res.isSuccess) {
                            CheckoutV2Request checkoutV2Request = new CheckoutV2Request(uid, CheckoutActivity.this);
                            checkoutV2Request.setObserver(new MyBaseRequest.MyObserver() {
                                @Override
                                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                                    if (Util.checkResponse(response)) {
                                        CheckoutResponse res = CheckoutResponse.parse(response.getResponse());
                                        if (res.header.code == 0) {
                                            // Copies the earlier choices from the previous current
                                            // response onto the new one: address, delivery time,
                                            // invoice choice and title, coupon and suite maps.
                                            // With no previous response, the server's values stay.
                                            CheckoutResponse currentCheckoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
                                            if (currentCheckoutResponse != null) {
                                                res.body.address = currentCheckoutResponse.body.address;
                                                res.setDeliverTimeSelectedByValue(currentCheckoutResponse.getSelectedDeliverTimeValue());
                                                res.setInvoiceSelectedByValue(currentCheckoutResponse.getSelectedInvoiceValue());
                                                res.body.invoice_title = currentCheckoutResponse.body.invoice_title;
                                                res.body.coupon = currentCheckoutResponse.body.coupon;
                                                res.body.suiteMaps = currentCheckoutResponse.body.suiteMaps;
                                            }

                                            onAfterCheckout(res, uid);
                                        } else {
                                            setFailureMessage(res.header.desc);
                                            showFailurePage();
                                        }
                                    } else {
                                        showFailurePage();
                                    }
                                }

                                @Override
                                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                                }

                                @Override
                                public void onAbort() {
                                }
                            });
                            checkoutV2Request.send();

                        } else {
                            // Keeps the add-cart failure text when the server gives no
                            // description.
                            if (!TextUtils.isEmpty(res.header.desc)) {
                                setFailureMessage(res.header.desc);
                            }
                            showFailurePage();
                        }
                    } else {
                        showFailurePage();
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }
        };
        // A suite item id selects the suite add-cart request; otherwise the good's own id and
        // status are sent. Both requests share the observer above.
        if (mSuiteItemId != null) {
            AddCartSuiteRequest addCartSuiteRequest = new AddCartSuiteRequest(uid, mGid, mSuiteItemId, CheckoutActivity.this);
            addCartSuiteRequest.setObserver(observer);
            addCartSuiteRequest.send();
        } else {
            AddCartRequest addCartRequest = new AddCartRequest(uid, goodStatus.id, null, goodStatus.status, CheckoutActivity.this);
            addCartRequest.setObserver(observer);
            addCartRequest.send();
        }
    }

    /**
     * Stores the response as current first, because selectCoupon writes its coupon into it through
     * ProductManager. Auto MiaoSha opens the fragment at once, with no coupon or cart data. Phones
     * and TVs first load the cart list for insurance and wall-mount fields, and all other products
     * go straight to coupon selection.
     */
    private void onAfterCheckout(final CheckoutResponse res, final String uid) {
        ProductManager.INSTANCE.setCurrentCheckoutResponse(res);
        if (mIsAutoMiaoSha) {
            CheckoutFragment frag = new CheckoutFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PID", mPid);
            bundle.putString("GID", mGid);
            bundle.putString("STATICS", mStatStr);
            bundle.putBoolean("FROM_SHOP_CART", mFromShopcart);
            bundle.putBoolean("IS_AUTO_MIAOSHA", mIsAutoMiaoSha);
            frag.setArguments(bundle);
            switchFragment(frag, false);
        } else if (mProductDetail.isPhone() || mProductDetail.isTV()) {
            setFailureMessage(getString(R.string.fail_to_get_phone));
            // A failure here does not stop the flow: coupon selection runs after success, failure
            // or abort alike.
            CartListRequest req = new CartListRequest(uid, this);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (!isFinishing()) {
                        if (Util.checkResponse(response)) {
                            ShopCartListResponse cartListResponse = ShopCartListResponse.parse(response.getResponse(), true);
                            Log.i(TAG, "has hasInsurance: " + cartListResponse.hasInsurance);
                            // Kept in fields so that gotoCheckoutFrag can pass them to the
                            // fragment.
                            hasInsurance = cartListResponse.hasInsurance;
                            mInsurancePrice = cartListResponse.mInsurancePrice;
                            mInsuranceName = cartListResponse.mInsuranceName;
                            mInsuranceGoodsId = cartListResponse.mInsuranceGoodsId;
                            mInsuranceParent = cartListResponse.mInsuranceParent;
                            Log.i(TAG, "mInsurancePrice: " + mInsurancePrice + "mInsuranceName: " + mInsuranceName + "mInsuranceGoodsId: " + mInsuranceGoodsId + "mInsuranceParent:" + mInsuranceParent);

                            mWallMountGoodsId = cartListResponse.mWallMountGoodsId;
                            mWallMountParent = cartListResponse.mWallParent;
                            Log.i(TAG, "onAfterCheckout, mWallMountGoodsId: " + mWallMountGoodsId);
                        }

                        selectCoupon();
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                }

                @Override
                public void onAbort() {
                    selectCoupon();
                }
            });
            req.send();
        } else {
            selectCoupon();
        }
    }

    /**
     * Uses the same highest-value rule as selectCFCoupon, over all coupons for mUid, and always
     * ends at gotoCheckoutFrag, with or without a coupon.
     */
    private void selectCoupon() {
        CouponListRequest req = new CouponListRequest(mUid, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (!isFinishing()) {
                    if (Util.checkResponse(response)) {
                        CouponList list = CouponList.parse(response.getResponse());
                        Log.i(TAG, "list: " + list.coupons.size());

                        if (list.coupons.size() > 0) {
                            Collections.sort(list.coupons, new Comparator<Coupon>() {
                                @Override
                                public int compare(Coupon lhs, Coupon rhs) {
                                    Float lv = lhs.getValueFloat();
                                    Float rv = rhs.getValueFloat();
                                    return rv.compareTo(lv);  //优惠券从大到小排序
                                }
                            });
                            Log.i(TAG, "get coupone: " + list.coupons.get(0).title);
                            ProductManager.INSTANCE.getCurrentCheckoutResponse().body.coupon = list.coupons.get(0);
                        }
                    }

                    gotoCheckoutFrag();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                gotoCheckoutFrag();
            }
        });
        req.send();
    }

    /**
     * Passes the insurance and wall-mount fields collected in onAfterCheckout; products that
     * skipped the cart list pass whatever the fields held before.
     */
    private void gotoCheckoutFrag() {
        CheckoutFragment frag = new CheckoutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("GID", mGid);
        bundle.putString("PID", mPid);
        bundle.putString("GID", mGid);
        bundle.putString("PHONE_TYPE", mSuite);
        bundle.putString("STATICS", mStatStr);
        bundle.putBoolean("ANONYMOUS_BUY", false);
        // add for insurance support.
        bundle.putBoolean("HAS_INSURANCE", hasInsurance);
        bundle.putString("INSURANCE_PRICE", mInsurancePrice);
        bundle.putString("INSURANCE_NAME", mInsuranceName);
        bundle.putString("INSURANCE_GOODS_ID", mInsuranceGoodsId);
        bundle.putString("INSURANCE_PARENT", mInsuranceParent);

        // add for WallMount support.
        bundle.putString("WALLMOUNT_GOODS_ID", mWallMountGoodsId);
        bundle.putString("WALLMOUNT_PARENT", mWallMountParent);

        frag.setArguments(bundle);
        switchFragment(frag, false);
    }

    /**
     * Anonymous address step: clears the cached addresses, then fetches the addresses bound to the
     * device for mType.
     */
    private void requestBindAddress() {
        setFailureMessage(getString(R.string.get_bind_address_timeout));
        ProductManager.INSTANCE.clearAddress();

        AnonymousAddressRequest request = new AnonymousAddressRequest(mType);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (!isFinishing()) {
                    if (Util.checkResponse(response)) {
                        Log.i(TAG, "AnonymousBindingAccountRequest res: " + response.getResponse());

                        AddressList addressList = new AddressList();
                        try {
                            // The body is a JSON array, and any address whose types do not include
                            // mType is skipped. A JSONException stops the loop but keeps the
                            // addresses already added.
                            JSONArray body = new JSONArray(response.getResponse());
                            if (body != null) {
                                int len = body.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject item = body.getJSONObject(i);
                                    Address addr = Address.parseBindingAddress(item);
                                    if (addr != null) {
                                        if (addr.types.contains(mType)) {
                                            addressList.addresses.add(addr);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The cache entry, keyed by device ID and type, is written only when at
                        // least one address matched.
                        if (addressList.addresses.size() > 0) {
                            ProductManager.INSTANCE.putAddressList(mitv.os.System.getDeviceID(), mType, addressList);
                        }
                    }

                    // Routing runs whatever the request returned, so a failed lookup still
                    // continues, just without cached addresses.
                    if (mIsCrowdFunding && mProductDetail.isCFNeedInsurance()) {
                        gotoCFInsurancePage();
                    } else {
                        if (mGood.onlyJDBuy()) {
                            preCheckoutJDBuy();
                        } else {
                            gotoAnonymousCheckoutFrag(null, null, null);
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
        request.send();
    }

    /**
     * Name, tel and id are the insurance details returned by DroneActivity, or null when none were
     * collected. IS_PRESALES is added only for status 2.
     */
    private void gotoAnonymousCheckoutFrag(String name, String tel, String id) {
        CheckoutFragment frag = new CheckoutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PID", mPid);
        bundle.putString("GID", mGid);
        bundle.putString("STATICS", mStatStr);
        bundle.putBoolean("FROM_SHOP_CART", mFromShopcart);
        bundle.putString("ITEM_ID", mSuiteItemId);
        bundle.putBoolean("ANONYMOUS_BUY", true);
        bundle.putBoolean("CROWD_FUNDING", mIsCrowdFunding);
        if (mGoodStatus == 2) {
            bundle.putBoolean("IS_PRESALES", true);
        }

        bundle.putString("INSURANCE_NAME", name);
        bundle.putString("TEL_KEY", tel);
        bundle.putString("INSURANCE_ID", id);
        frag.setArguments(bundle);
        switchFragment(frag, false);
    }

    /**
     * Builds a local checkout response and stores it as current. Its address is the last-used one
     * for mUid and mType, or else the first entry of a fresh address list request. The fragment
     * opens even when no address is found.
     */
    private void preCheckoutJDBuy() {
        final CheckoutResponse currentCheckoutResponse = ProductManager.INSTANCE.getFakeCheckoutResponse(mGood, mType, null, mPid, mProductDetail.invoice);
        ProductManager.INSTANCE.setCurrentCheckoutResponse(currentCheckoutResponse);

        Address lastUseAddress = Util.getLastAddress(mUid, mType);
        if (null != lastUseAddress) {
            currentCheckoutResponse.body.address = lastUseAddress;

            gotoJDBuyFrag();
        } else {
            GetAddressListRequest request = new GetAddressListRequest(mUid, mType, this);
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (!isFinishing()) {
                        if (Util.checkResponse(response)) {
                            AddressList addressList = AddressList.parse(response.getResponse(), mType);
                            if (addressList.header.code == 0 && addressList.addresses.size() > 0) {
                                currentCheckoutResponse.body.address = addressList.addresses.get(0);
                            }
                        }

                        gotoJDBuyFrag();
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onAbort() {

                }
            });
            request.send();
        }
    }

    /**
     * Both the account path and the anonymous path end here, so ANONYMOUS_BUY follows
     * mAnonymousBuy, while ONLY_JD_BUY is set and CROWD_FUNDING is cleared.
     */
    private void gotoJDBuyFrag() {
        CheckoutFragment frag = new CheckoutFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PID", mPid);
        bundle.putString("GID", mGid);
        bundle.putString("STATICS", mStatStr);
        bundle.putBoolean("FROM_SHOP_CART", mFromShopcart);
        bundle.putString("ITEM_ID", mSuiteItemId);
        bundle.putBoolean("ONLY_JD_BUY", true);
        bundle.putBoolean("ANONYMOUS_BUY", mAnonymousBuy);
        bundle.putBoolean("CROWD_FUNDING", false);
        frag.setArguments(bundle);
        switchFragment(frag, false);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", mGood.name);
        MyMiStatInterface.recordCountEvent("JD_STAT", "JD_BUY_FRAG_ENTER", map);
    }

    /**
     * Fills a missing address, first with the first entry of the user's list for the type, then
     * with the location from BaiduLocationManager turned into an Address. Success, failure and
     * abort all continue to onAfterCheckout, so the address can still be null there.
     */
    private void tryGetAddress(final CheckoutResponse res, final String uid, final String mType) {
        Log.i(TAG, "tryGetAddress: " + mType);
        GetAddressListRequest req = new GetAddressListRequest(uid, mType, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "tryGetAddress GetAddressListRequest res: " + response.getResponse());
                    AddressList list = AddressList.parse(response.getResponse(), mType);
                    if (list.header.code == 0) {
                        Log.i(TAG, "address list: " + list.addresses.size());

                        if (list.addresses.size() > 0) {
                            res.body.address = list.addresses.get(0);
                        }
                    }
                }

                // The location fallback also runs when the list request failed.
                if (res.body.address == null) {
                    // 做一兜底策略，当地址没获取到时，就读取百度的位置信息。
                    SimpleAddress baiduLocation = BaiduLocationManager.INSTANCE.getBaiduLocation();
                    if (baiduLocation != null) {  // baidu有地址，则对checkoutResponse开始赋值address
                        Address address = baiduLocation.toAddress();
                        res.body.address = address;
                    }
                }
                onAfterCheckout(res, uid);
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                onAfterCheckout(res, uid);
            }
        });
        req.send();
    }

    /**
     * When the ids differ (ignoring case), the user's last-used address replaces the server's, and
     * its types are not checked. Otherwise the server's address is kept only if its types include
     * mType. For example, server A1 with last-used B2 becomes B2. Server A1 with last-used a1, or
     * with no last-used address, stays A1 unless its types lack mType; it then becomes null and
     * doCheckout looks one up.
     */
    private void handleAddress(CheckoutResponse res, String uid) {
        if (res.body.address != null) {
            Address lastUseAddress = Util.getLastAddress(uid, mType);
            if (lastUseAddress != null && !res.body.address.address_id.equalsIgnoreCase(lastUseAddress.address_id)) {
                res.body.address = lastUseAddress;
            } else {
                if (!res.body.address.types.contains(mType)) {
                    res.body.address = null;
                }
            }
        }
    }

    /**
     * When the good has a mi_pid_url and the checkout fragment is visible, back shows the mobile
     * QR page instead of leaving. Any other back press logs the exit and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        if (!TextUtils.isEmpty(mGood.mi_pid_url)) {
            // The fragment is looked up by the tag that equals CheckoutFragment's canonical class
            // name.
            Fragment checkoutFrag = getFragmentManager().findFragmentByTag(CheckoutFragment.class.getCanonicalName());
            if (checkoutFrag != null && checkoutFrag.isVisible()) {
                Log.i(TAG, "current is checkoutFrag page");
                showMiShopMobilePage(mGood.mi_pid_url, mProductDetail.name, mProductDetail.link_desc, getString(R.string.goto_mobile), false, false);
                return;
            }
        }
        MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_EXIT_2", getStatMap());
        App.getInstance().STATISTIC.logEvent(1607, 10, 0, mStatStr);
        finish();
    }
}
