/*
 * Shows a crowd-funding product detail and runs its checkout. onCreate looks up the ProductDetail
 * cached in ProductManager under the PID extra and shows it in a CrowdFundingDetailFragment; if
 * nothing is cached, no fragment is switched in. doCheckout takes a View, so it can be bound as a
 * click handler. It sends a checkout request for the uid and GID, stores the parsed
 * CheckoutResponse as ProductManager's current checkout and switches to a CheckoutFragment.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.CheckoutFragment;
import com.xiaomi.mitv.shop2.fragment.CrowdFundingDetailFragment;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingCheckoutRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class CrowdFundingActivity extends BaseLoadingActivity {

    private String mPid;
    private String mGid;
    private String mUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failure text the base class uses if it shows a failure page.
        setFailureMessage(getString(R.string.fail_to_get_cf_info));

        mPid = getIntent().getStringExtra("PID");
        mGid = getIntent().getStringExtra("GID");
        mUid = getIntent().getStringExtra("UID");

        ProductDetail productDetail = ProductManager.INSTANCE
                .getProductDetail(mPid);
        if (productDetail != null) {
            CrowdFundingDetailFragment frag = new CrowdFundingDetailFragment();
            frag.setDetail(productDetail);
            switchFragment(frag);
        }
    }

    public void doCheckout(View view) {
        CrowdFundingCheckoutRequest request = new CrowdFundingCheckoutRequest(
                mUid, mGid, 1, null, this);

        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request,
                    DKResponse response) {

                // A reply that arrives while the activity is finishing is ignored.
                if (isFinishing()) {
                    return;
                }

                // A failed response check does nothing here: there is no fragment switch and no
                // failure page.
                if (Util.checkResponse(response)) {
                    CheckoutResponse res = CheckoutResponse.parse(response
                            .getResponse());
                    Log.i("CrowdFundingActivity", "CrowdFundingProductRequest: "
                            + res.body.address.consignee);
                    // Stored in the shared ProductManager so other screens can read it;
                    // DeliverTimeActivity, for example, reads it back through
                    // getCurrentCheckoutResponse.
                    ProductManager.INSTANCE.setCurrentCheckoutResponse(res);

                    CheckoutFragment frag = new CheckoutFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("PID", mPid);
                    bundle.putString("GID", mGid);
                    // CROWD_FUNDING is always true on this path, unlike the intent-driven flags
                    // elsewhere.
                    bundle.putBoolean("CROWD_FUNDING", true);
                    frag.setArguments(bundle);
                    switchFragment(frag, false);
                }
            }

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request,
                    DKResponse response) {
            }
        });

        request.send();
    }
}
