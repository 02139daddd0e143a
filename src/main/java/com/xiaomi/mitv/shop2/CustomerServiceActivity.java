/*
 * Opens the return form for one product of the current order. onCreate takes the order cached in
 * ProductManager and a product index from the intent and validates both with
 * checkHandlingProductInOrder. It then shows either the failure page, or a CustomServiceReturnFrag
 * together with an entry count event. A problem description returned for request code 0 arrives
 * through onActivityResult and is kept for getmProblemDesc.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.CustomServiceReturnFrag;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

public class CustomerServiceActivity extends BaseLoadingActivity {
    private static final String TAG = CustomerServiceActivity.class
            .getCanonicalName();
    private String mLoadingMessage;
    private String mProblemDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置默认的提示信息
        setFailureMessage(getString(R.string.customer_service_return_failure));
        mLoadingMessage = getString(R.string.submitting_customer_service_return);

        ViewOrderResponse response = ProductManager.INSTANCE.getCurrentOrder();
        // A missing extra yields -1, which the range check below rejects.
        int handlingProductIndex = getIntent().getIntExtra(
                "HANDLING_PRODUCT_IN_ORDER", -1);
        boolean checkResult = checkHandlingProductInOrder(response,
                handlingProductIndex);
        if (!checkResult) {
            Log.d(TAG, "handlingProductIndex:" + handlingProductIndex);
            showFailurePage();
        } else {
            CustomServiceReturnFrag frag = new CustomServiceReturnFrag();
            frag.setData(response, handlingProductIndex);
            switchFragment(frag);
            MyMiStatInterface.recordCountEvent("CUSTOMER_SERVICE_STAT",
                    "CUSTOMER_SERVICE_ENTER");
        }
    }

    /**
     * Returns true only when the order and its product list exist, the index lies in 0..size-1,
     * and jd_address contains an underscore and splits into at least four parts. For example,
     * "a_b_c_d" passes but "a_b_c" fails, and so does "a_b_c_", because split drops trailing empty
     * strings.
     */
    public boolean checkHandlingProductInOrder(ViewOrderResponse response,
                                               int handlingProductIndex) {
        boolean result = false;
        if (response != null && response.products != null) {
            if (handlingProductIndex >= 0
                    && handlingProductIndex < response.products.size()) {

                if (response.jd_order_info != null && response.jd_order_info.jd_address != null) {

                    // 检查jd_address的格式
                    if (response.jd_order_info.jd_address.contains("_")) {
                        String[] jdAddressArr = response.jd_order_info.jd_address
                                .split("_");
                        if (jdAddressArr.length >= 4) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is handled; any other result leaves the previous
        // description unchanged.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                mProblemDesc = data
                        .getStringExtra("PROBLEM_DESC_RESULT_TEXT");
                Log.d(TAG, "mProblemDesc:" + mProblemDesc);
            }
        }
    }

    /**
     * Returns null until a description has been received.
     */
    public String getmProblemDesc() {
        return mProblemDesc;
    }
}
