/*
 * Fetches wall-mount content for a product and shows it in a WallMountFragment. It then lets the
 * user add the wall-mount goods to the cart and returns the new item id to the caller. onCreate
 * reads three intent extras: PID drives the content request, while the goods id and parent are
 * kept in fields for doSubmit. A failed response check, a JSON error or a missing content field
 * leads to the failure page. doSubmit finishes with RESULT_OK and a WALL_MOUNT_ITEM_ID extra only
 * when the cart response reports success.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.WallMountFragment;
import com.xiaomi.mitv.shop2.model.CartResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AddCartInsuranceRequest;
import com.xiaomi.mitv.shop2.request.AgreementRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallMountActivity extends BaseLoadingActivity {

    /**
     * Goods and parent ids from the launching intent, passed unchanged to AddCartInsuranceRequest
     * in doSubmit.
     */
    private String mWallMountGoodsId;
    private String mWallMountParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before loading, so the failure page shows the wall-mount specific text.
        setFailureMessage(getString(R.string.fail_to_get_wallmount_data));
        mWallMountGoodsId = getIntent().getStringExtra("WALLMOUNT_GOODS_ID");
        mWallMountParent = getIntent().getStringExtra("WALLMOUNT_PARENT");
        final String pid = getIntent().getStringExtra("PID");
        getData(pid);
    }

    private void getData(String pid) {
        // The request is made for the given pid with the type string wallmount.
        AgreementRequest request = new AgreementRequest(pid, "wallmount");
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                if (isFinishing())
                    return;

                // Stays false unless the content array is parsed and the fragment is switched in,
                // so any earlier exit falls through to the failure page.
                boolean success = false;
                if (Util.checkResponse(response)) {
                    Log.i("MYTEST", "get response: " + response.getResponse());
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.getResponse());
                        // The content field holds a JSON array encoded as a string, so it is
                        // parsed a second time. getString throws JSONException when the field is
                        // absent, and that exception is caught below.
                        String html = json.getString("content");
                        if (html != null) {
                            JSONArray data = new JSONArray(html);
                            success = true;
                            WallMountFragment agreementFragment = new WallMountFragment();
                            agreementFragment.setData(data);
                            switchFragment(agreementFragment);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!success) {
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    public void doSubmit() {
        // Counted before the request is sent, so every submit attempt is recorded whatever its
        // outcome.
        MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "WALLMOUNT_SUBMIT");
        AddCartInsuranceRequest req = new AddCartInsuranceRequest(ProductManager.INSTANCE.getCurrentAccountId(), mWallMountGoodsId,
                mWallMountParent, this);
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                Log.i("WallMountActivity", "AddCartRequest onRequestCompleted: " + response.getResponse());

                if (Util.checkResponse(response)) {
                    // Only a passing check together with isSuccess true produces a result.
                    // Otherwise nothing is shown and the activity stays open.
                    CartResponse res = CartResponse.parse(response.getResponse(), null);
                    boolean isSuccess = res.isSuccess;
                    Log.d("WallMountActivity", "isSuccess : " + isSuccess);
                    if (isSuccess) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("WALL_MOUNT_ITEM_ID", res.itemId);
                        // The caller receives RESULT_OK with the cart item id under
                        // WALL_MOUNT_ITEM_ID, and then this activity closes.
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

            }

            @Override
            public void onAbort() {
            }
        });
        req.send();
    }
}
