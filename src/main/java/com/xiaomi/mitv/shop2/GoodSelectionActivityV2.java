/*
 * Variant selection screen that loads product info through ProductManager instead of reading a
 * cached detail. It shows a GoodsSelectionFragment whose clicked views carry the goods id as their
 * tag, and each click opens CheckoutActivity for a result. The product id and statistics come
 * either from advertise extras or from plain intent extras, and are assembled once into
 * mStaticObject. A RESULT_OK from checkout propagates upward, and Back also opens the home
 * activity.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.GoodsSelectionFragment;
import com.xiaomi.mitv.shop2.fragment.NoGoodFragment;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择套餐
 */
public class GoodSelectionActivityV2 extends BaseLoadingActivity {
    private static final String TAG = GoodSelectionActivityV2.class.getCanonicalName();

    private boolean mFromShopCart = false;
    private JSONObject mStaticObject;
    private String mHomePosinRow;
    private String mHomeRow;
    private ProductDetail mDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.common_error));

        String senderString = null;
        // Clears the inherited advertise fields before deciding which source fills mProductId and
        // mOriginalPosition.
        resetInfoFromAdvertise();

        Intent intent = getIntent();
        String positionString;
        // On the advertise path, sender, home row and home position stay null and mFromShopCart
        // stays false, while position takes the original position.
        if (hasInfoFromAdvertise(intent)) {
            getIntentFromAdvertise(intent);
            positionString = mOriginalPosition;
        } else {
            mProductId = getIntent().getStringExtra("PID");
            mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
            senderString = getIntent().getStringExtra("intent.shop.sender");
            positionString = getIntent().getStringExtra("intent.shop.position");
            mOriginalPosition = getIntent().getStringExtra("intent.shop.originalposition");
            // Without an explicit original position, the current position is used as the original.
            if (mOriginalPosition == null) {
                mOriginalPosition = positionString;
            }
            mHomeRow = getIntent().getStringExtra("intent.shop.home.row");
            mHomePosinRow = getIntent().getStringExtra("intent.shop.home.pos");
        }

        // With org.json, putting a null value removes the key, so null fields such as sender are
        // left out of the statistics.
        mStaticObject = new JSONObject();
        try {
            mStaticObject.put("productid", mProductId);
            mStaticObject.put("sender", senderString);
            mStaticObject.put("position", positionString);
            mStaticObject.put("code_version", App.getInstance().getShopVersion());
            mStaticObject.put("original_position", mOriginalPosition);
            mStaticObject.put("home_row", mHomeRow);
            mStaticObject.put("home_pos_in_row", mHomePosinRow);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // finish does not stop onCreate, so getData still runs but skips the request when the id
        // is null.
        if (mProductId == null) {
            finish();
        }
        getData();
    }

    private void getData() {
        Log.d(TAG, "***********getData**************");
        if (mProductId != null) {
            ProductManager.INSTANCE.getProductInfo(mProductId, mProductInfoListener, "1");
        }
    }

    /**
     * A missing detail, props, tag_options or tag_options_list shows the failure page. An empty
     * option list shows the no-goods fragment. Only otherwise is mDetail stored, before the
     * fragment that can trigger checkout is shown.
     */
    private ProductManager.ProductInfoListener mProductInfoListener = new ProductManager.ProductInfoListener() {
        @Override
        public void onProductInfoUpdate(ProductDetail detail) {
            Log.d(TAG, "***********onProductInfoUpdate***********");
            Log.d(TAG, "detail: " + detail);
            if (detail == null || detail.props == null || detail.props.tag_options == null || detail.props.tag_options_list == null) {
                Log.d(TAG, "detail == null || detail.props == null || detail.props.tag_options == null");
                showFailurePage();
            } else {
                if (detail.props.tag_options_list.length == 0) {
                    gotoNoGoodsFrag(detail.out_of_stock);
                } else {
                    mDetail = detail;
                    final GoodsSelectionFragment fragment = new GoodsSelectionFragment();
                    fragment.setData(detail, mOnClickListener);
                    switchFragment(fragment);
                }
            }
        }

        @Override
        public void onProductInfoFail(String errMsg) {
            Log.d(TAG, "***********onProductInfoFail***********");
            showFailurePage();
        }
    };

    /**
     * Only the message and PID are passed; an empty message falls back to no_good.
     */
    private void gotoNoGoodsFrag(String errorMessage) {
        final NoGoodFragment failureFragment = new NoGoodFragment();
        String msg = errorMessage;
        if (TextUtils.isEmpty(msg)) {
            msg = getString(R.string.no_good);
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        bundle.putString("PID", mProductId);
        failureFragment.setArguments(bundle);
        switchFragment(failureFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                String gid = (String) v.getTag();
                gotoCheckoutPage(gid);
            }
        }
    };

    /**
     * The goods id comes from the clicked view's tag. GOOD_STATUS is always 1 here. goodId in the
     * shared statistics object is overwritten on each call, and the result returns to
     * onActivityResult.
     */
    public void gotoCheckoutPage(String gid) {
        final Intent in = new Intent();
        in.putExtra("PID", mProductId);
        in.putExtra("GID", gid);
        // the chosen goods' phone type, for the checkout's bundle box
        ProductDetail.GoodStatus status = mDetail.getGoodStatus(gid);
        in.putExtra("PHONE_TYPE", status == null ? null : status.suite);
        in.putExtra("GOOD_STATUS", 1);
        in.putExtra("FROM_SHOP_CART", mFromShopCart);
        try {
            mStaticObject.put("goodId", gid);
            in.putExtra("STATICS", mStaticObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        in.setClass(this, CheckoutActivity.class);
        if (mFromShopCart) {
            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivityForResult(in, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        gotoHomeActivity();
    }
}
