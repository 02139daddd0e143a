/*
 * Shows insurance terms for a product and adds the insurance item to the cart when the user
 * confirms. onCreate reads the product, goods and insurance extras and calls getData, which
 * requests the terms and, on success, shows an InsuranceFragment with the price and
 * mOnClickListener. Request results are handed to the handler so fragment changes happen on the
 * thread that created it. The click path sends an add-to-cart request and, when it succeeds,
 * returns the new cart item id to the caller with RESULT_OK.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.InsuranceFragment;
import com.xiaomi.mitv.shop2.model.AgreementResponse;
import com.xiaomi.mitv.shop2.model.CartResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AddCartInsuranceRequest;
import com.xiaomi.mitv.shop2.request.AgreementRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class InsuranceActivity extends BaseLoadingActivity {
    private static final String TAG = InsuranceActivity.class.getCanonicalName();

    private Handler mHandler = new Handler();
    private String mProductId;
    private String mGid;
    private String mInsuranceGoodsId;
    private String mInsurancePrice;
    private String mInsuranceParent;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.common_error));
        mProductId = getIntent().getStringExtra("PID");
        mGid = getIntent().getStringExtra("GID");
        Log.d(TAG, "intent productId: " + mProductId + " gid: " + mGid);
        mInsurancePrice = getIntent().getStringExtra("INSURANCE_PRICE");
        mInsuranceGoodsId = getIntent().getStringExtra("INSURANCE_GOODS_ID");
        mInsuranceParent = getIntent().getStringExtra("INSURANCE_PARENT");
        getData();

    }
    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_insurance);
    }

    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1622, 0, 0, null);
    }
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1622, 1, 0, null);
    }

    private void getData() {
        Log.d(TAG, "***********getData**************");
        // Both PID and GID extras are required; without either, the failure page shows and no
        // request is sent.
        if (mProductId == null || mGid == null) {
            showFailurePage();
            return;
        }

        // Asks for the terms of mProductId only; mGid is checked above but not sent.
        AgreementRequest request = new AgreementRequest(mProductId,"mobile");
        MyBaseRequest.MyObserver observer = new MyBaseRequest.MyObserver() {
            // Held on the observer so the posted runnable can read the parsed reply after the
            // callback returns.
            AgreementResponse insuranceResponse;

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG,"InsuranceRequest onRequestCompleted: " + response.getResponse());
                if (Util.checkResponse(response)) {
                    insuranceResponse = JsonSerializer.getInstance().deserialize(response.getResponse(),AgreementResponse.class);
                    // The handler is created when the activity is constructed, on the main thread,
                    // so the fragment switch runs there; posting at the front runs it before other
                    // queued work.
                    mHandler.postAtFrontOfQueue(new Runnable() {

                        @Override
                        public void run() {
                            InsuranceFragment insurance = new InsuranceFragment();
                            insurance.setData(insuranceResponse, mInsurancePrice, mOnClickListener);
                            switchFragment(insurance, false);
                        }
                    });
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
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            // An aborted request shows the same failure page as a failed check.
            @Override
            public void onAbort() {
                mHandler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        showFailurePage();
                    }
                });
            }
        };
        request.setObserver(observer);
        request.send();
    }

    /**
     * Uses the current account, the insurance goods id and its parent from the intent extras.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.getInstance().STATISTIC.logEvent(1622, 20, 0, null);
            String account = ProductManager.INSTANCE.getCurrentAccountId();
            AddCartInsuranceRequest request = new AddCartInsuranceRequest(account, mInsuranceGoodsId , mInsuranceParent, InsuranceActivity.this);
            MyBaseRequest.MyObserver observer = new MyBaseRequest.MyObserver() {

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    String responseValue = response.getResponse();
                    Log.i(TAG, "AddCartRequest onRequestCompleted: " + responseValue);
                    // Only a checked reply that parses as successful closes the screen with
                    // INSURANCE_ITEM_ID. Failure, abort or an unsuccessful cart leaves the screen
                    // open with no message.
                    if (Util.checkResponse(response)) {
                        CartResponse cart = CartResponse.parse(responseValue, null);
                        boolean isSuccess = cart.isSuccess;
                        Log.d(TAG, "isSuccess : " + isSuccess);
                        if (isSuccess) {
                            Intent resultIntent = new Intent();
                            String insuranceName = cart.itemId;
                            resultIntent.putExtra("INSURANCE_ITEM_ID", insuranceName);
                            setResult(RESULT_OK, resultIntent);
                            finish();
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
            request.setObserver(observer);
            request.send();
        }
    };

}
