/*
 * Drives the auto-miaosha flow from entry to checkout: on create it reads the product ID and an
 * optional good ID from the intent and records an entry stat event. After login it opens a
 * protocol screen for result. If that returns OK, it either goes straight to checkout with the
 * given good ID or fetches product details and picks among the goods flagged is_tap. Every path to
 * checkout runs through gotoCheckout, which records a stat, starts CheckoutActivity and finishes
 * this activity.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.GoodListFragment;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ProductDetailRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoMiaoShaActivity extends CheckLoginActivity implements GoodListFragment.OnGoodClickedListener {
    /**
     * Request code matched in onActivityResult to recognise the protocol screen's result.
     */
    private static final int REQUEST_CODE_PROTOCOL = 1;
    private String mPid;
    private String mGid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPid = getIntent().getStringExtra("PID");
        // The failure message is set up front, and the detail response handler replaces it only
        // when no good is flagged is_tap.
        setFailureMessage(getString(R.string.fail_to_get_goods));
        mGid = getIntent().getStringExtra("GID");
        Map<String, String> map = new HashMap<String, String>();
        map.put("pid", mPid);
        MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_ENTER", map);
    }

    /**
     * Login hook: it starts the protocol screen with fixed extras. The checkout flow resumes only
     * in onActivityResult.
     */
    @Override
    protected void onLoginSuccess(String accessToken) {
        Intent in = new Intent();
        in.setClass(this, MiOneProtocolActivity.class);
        in.putExtra("PID", "455");
        in.putExtra("PROTOCOL_ID_KEY", "111");
        in.putExtra("TYPE_KEY","auto_miaosha");
        startActivityForResult(in, REQUEST_CODE_PROTOCOL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the protocol request is handled. A non-OK result finishes the activity, while OK
        // uses the intent's GID when it is non-empty and otherwise looks the goods up by PID.
        if (REQUEST_CODE_PROTOCOL == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (!TextUtils.isEmpty(mGid)) {
                    gotoCheckout(mGid);
                } else {
                    getProductDetail();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Fetches the product by mPid and caches the parsed detail in ProductManager. It keeps only
     * goods whose is_tap is true, setting each one's status to 1 before use.
     */
    private void getProductDetail() {
        ProductDetailRequest request = new ProductDetailRequest(mPid);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Responses arriving after the activity began finishing are ignored, so no
                // navigation or fragment switch happens on a closing screen.
                if (!isFinishing()) {
                    if (Util.checkResponse(response)) {
                        ProductDetail detail = ProductDetail.parse(response.getResponse());
                        ProductManager.INSTANCE.putProductDetail(mPid, detail);
                        ProductDetail.GoodStatus[] goods_status = detail.goods_status;
                        List<ProductDetail.GoodStatus> tagGoods = new ArrayList<ProductDetail.GoodStatus>();
                        for (ProductDetail.GoodStatus status : goods_status) {
                            if (status.is_tap) {
                                status.status = 1;
                                tagGoods.add(status);
                            }
                        }
                        // Zero tagged goods shows the failure page, and exactly one goes straight
                        // to checkout. Two or more are shown in a GoodListFragment, whose clicks
                        // come back through onGoodClicked.
                        if ((tagGoods.size() == 0)) {
                            setFailureMessage(getString(R.string.fail_to_add_auto_miaosha));
                            showFailurePage();
                        } else if (tagGoods.size() == 1) {
                            gotoCheckout(tagGoods.get(0).id);
                        } else {
                            GoodListFragment fragment = new GoodListFragment();
                            fragment.initData(detail.name, tagGoods);
                            switchFragment(fragment);
                        }
                    } else {
                        showFailurePage();
                    }
                }
            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    @Override
    public void onGoodClicked(ProductDetail.GoodStatus status) {
        Log.i("TEST", "on click: " + status.name);
        gotoCheckout(status.id);
    }

    /**
     * Finishes after starting checkout, so leaving CheckoutActivity does not return to this
     * screen.
     */
    private void gotoCheckout(String gid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("pid", mPid);
        MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_DO_CHECKOUT", map);
        Intent in = new Intent();
        in.setClass(this, CheckoutActivity.class);
        in.putExtra("PID", mPid);
        in.putExtra("GID", gid);
        in.putExtra("IS_AUTO_MIAOSHA", true);
        startActivity(in);
        finish();
    }
}
