/*
 * Lets the user pick a bundle suite for a phone being checked out, adds the chosen suite to the
 * cart and returns a result to the caller. onCreate reads the product extras and the amount from
 * the shared checkout response, then getData fetches the purchase sets for the phone type. From
 * them it builds at most three PhoneSuite entries and shows them in a PhoneSuiteFragment tagged
 * with its class name. The shared click listener reads the selection back from that fragment,
 * doAddCart posts it, and doCheckout finishes with RESULT_OK, flagging an incomplete delivery
 * address in the result intent.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.LoadingFailureFragment;
import com.xiaomi.mitv.shop2.fragment.LoadingFragment;
import com.xiaomi.mitv.shop2.fragment.NoGoodFragment;
import com.xiaomi.mitv.shop2.fragment.PhoneSuiteFragment;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CartResponse;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.GetPurchaseSetReponse;
import com.xiaomi.mitv.shop2.model.PhoneSuite;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AddCartSuiteRequest;
import com.xiaomi.mitv.shop2.request.GetPurchaseSetRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PhoneSuiteActivity extends BaseLoadingActivity {
    private static final String TAG = PhoneSuiteActivity.class.getCanonicalName();
    private String mStatStr;
    private String mProductId;
    private String mType;
    private String mGid;
    private String mProductPrice;
    private String mPhoneType;
    private String mProductName;
    private boolean mIsWithInsurance = false;

    private String mNextStepTextFmt;
    private String mNextStepHasInsuranceTextFmt;

    /**
     * Caps how many suites initData passes to the fragment; any extra suites from the server are
     * dropped.
     */
    private int MAX_SUITES_COUNT = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.fail_get_suite));

        mProductId = getIntent().getStringExtra("PID");
        mGid = getIntent().getStringExtra("GID");
        mPhoneType = getIntent().getStringExtra("PHONE_TYPE");
        mStatStr = getIntent().getStringExtra("STATICS");
        mType = getIntent().getStringExtra("TYPE_KEY");
        mProductName = getIntent().getStringExtra("PRODUCT_NAME");
        mIsWithInsurance = getIntent().getBooleanExtra("HAS_INSURANCE", false);
        // Depends on ProductManager already holding a checkout response when this activity is
        // created; the amount is reused in every suite's product price text.
        mProductPrice = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.amount;

        Log.d(TAG, "intent productId: " + mProductId + " gid: " +  mGid + " mPhoneType:" +
                mPhoneType + " mStatStr:" + mStatStr + " mType:" + mType + " mProductName:" +
                mProductName + " mIsWithInsurance: " + mIsWithInsurance + " mProductPrice: " +
                mProductPrice);

        // Both format strings take two arguments, a name and then a price, and are filled per
        // suite in getData.
        mNextStepTextFmt = getResources().getString(R.string.suite_next_step_product_price);
        mNextStepHasInsuranceTextFmt = getResources().getString(R.string.suite_next_step_product_with_insurance_price);

        getData();
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_suite);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1621, 0, 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1621, 1, 0, null);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick");
            // Looked up by the tag switchFragment assigns, which is the fragment class's canonical
            // name; if the fragment is not showing, the click does nothing.
            Fragment frag = getFragmentManager().findFragmentByTag(
                    PhoneSuiteFragment.class.getCanonicalName());
            if (frag != null) {
                PhoneSuiteFragment suiteFrag = (PhoneSuiteFragment) frag;
                String suiteId = suiteFrag.getSuiteCommitId();
                List<String> suiteProductsIds = suiteFrag.getSuiteProductsCommitIds();
                // Stays 0 when the suite id is null or not numeric, so the statistic event is
                // still logged.
                int suiteIdInt = 0;
                try {
                    suiteIdInt = Integer.parseInt(suiteId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                App.getInstance().STATISTIC.logEvent(1621, 19, suiteIdInt, mStatStr);

                // The dialog is dismissed by submitFail on error; on success doCheckout finishes
                // the activity instead.
                showLoadingDialog();
                doAddCart(suiteId, suiteProductsIds);
            }
        }
    };

    private void getData() {
        Log.d(TAG, "***********getData**************");
        // Both extras are required to build the request; without them the failure page is shown
        // and no request is sent.
        if (mProductId == null || mPhoneType == null) {
            showFailurePage();
            return;
        }

        GetPurchaseSetRequest req = new GetPurchaseSetRequest(
                ProductManager.INSTANCE.getCurrentAccountId(), mPhoneType, PhoneSuiteActivity.this);
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onBeforeSendDone(MyBaseRequest request,
                    DKResponse response) {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.i(TAG, "GetPurchaseSet onRequestCompleted: " + response.getResponse());
                // When the response check fails the failure page replaces the loading view.
                if (Util.checkResponse(response)) {
                    GetPurchaseSetReponse res = GetPurchaseSetReponse.parse(response.getResponse(),PhoneSuiteActivity.this);
                    // An empty suite list is not treated as an error and leads to the no-goods
                    // page instead.
                    if(res.mPhoneSuiteList.size()>0){
                        PhoneSuite[] suites = new PhoneSuite[res.mPhoneSuiteList.size()];
                        for (int i=0;i<res.mPhoneSuiteList.size();i++){
                            suites[i] = new PhoneSuite();
                            suites[i].title = res.mPhoneSuiteList.get(i).product_name;
                            try {
                                // The description shows the suite price and the saving, which is
                                // market price minus price formatted with "#.0", e.g. 120 and 99
                                // give "21.0". A price that is missing or not numeric throws,
                                // leaving the description null.
                                suites[i].description = buildSuiteDesc(
                                        res.mPhoneSuiteList.get(i).price,
                                        new DecimalFormat("#.0")
                                                .format(Double.valueOf(res.mPhoneSuiteList.get(i).market_price)
                                                        - Double.valueOf(res.mPhoneSuiteList.get(i).price)));
                            } catch (Exception e) {
                                suites[i].description = null;
                                e.printStackTrace();
                            }
                            suites[i].commodity_id = res.mPhoneSuiteList.get(i).product_id;
                            // The insurance flag only selects which format string wraps the same
                            // product name and checkout amount.
                            if (mIsWithInsurance) {
                                suites[i].mProductPrice = String.format(mNextStepHasInsuranceTextFmt, mProductName, mProductPrice);
                            } else {
                                suites[i].mProductPrice = String.format(mNextStepTextFmt, mProductName, mProductPrice);
                            }

                            // The suite line reuses the plain format with the suite title in place
                            // of the product name.
                            suites[i].mSuitePrice = String.format(mNextStepTextFmt, suites[i].title, res.mPhoneSuiteList.get(i).price);
                        }
                        PhoneSuiteFragment suiteFragment = new PhoneSuiteFragment();
                        suiteFragment.setData(mProductName, initData(suites), mClickListener);
                        // false keeps the suite page off the back stack.
                        switchFragment(suiteFragment, false);
                    } else {
                        gotoNoGoodsFrag(null);
                    }
                } else {
                    showFailurePage();
                }
            }

            @Override
            public void onAbort() {
            }
        });
        req.send();
    }

    /**
     * A null or empty msg falls back to the default no-suite text; the product id is passed along
     * in the fragment arguments.
     */
    private void gotoNoGoodsFrag(String msg) {
        NoGoodFragment failureFragment = new NoGoodFragment();
        String message = msg;
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.no_suite);
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("PID", mProductId);
        failureFragment.setArguments(bundle);
        switchFragment(failureFragment);
    }

    private void doAddCart(final String suiteId, final List<String> suiteProductsIds) {
        Log.i(TAG, "doAddCart suiteId: " + suiteId +
                " suiteProductsIds: " + suiteProductsIds.toString());
        // With no product ids selected, the cart request is skipped and checkout continues
        // directly.
        if (suiteProductsIds.size() > 0) {
            String productItem = suiteProductsIds.get(0);
            // Joins ids with "|", e.g. ["11","22","33"] becomes "11|22|33"; a single id is sent
            // unchanged.
            if (suiteProductsIds.size() >= 2) {
                for (int i = 1; i < suiteProductsIds.size(); i++) {
                    productItem = productItem + "|" + suiteProductsIds.get(i);
                }
            }
            Log.d(TAG, "productItem: " + productItem);
            AddCartSuiteRequest req = new AddCartSuiteRequest(
                    ProductManager.INSTANCE.getCurrentAccountId(), suiteId, productItem, this);
            req.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                }

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.i(TAG, "AddCartSuiteRequest onRequestCompleted: " + response.getResponse());
                    String errorMsg = null;
                    if (Util.checkResponse(response)) {
                        CartResponse res = CartResponse.parse(response.getResponse(), null);
                        boolean isSuccess = res.isSuccess;
                        Log.d(TAG, "isSuccess : " + isSuccess);
                        if (isSuccess) {
                            CheckoutResponse currentCheckoutResponse =
                                    ProductManager.INSTANCE.getCurrentCheckoutResponse();
                            if (currentCheckoutResponse != null) {
                                Log.d(TAG, "add suite id: " + mGid + " " + suiteId);
                                // Records the suite against this product's gid on the shared
                                // checkout response so the caller sees it after this activity
                                // finishes.
                                currentCheckoutResponse.addSuite(mGid, suiteId);
                            }
                            doCheckout();
                        } else {
                            // A parsed but unsuccessful response shows the server's header
                            // description as the error text.
                            errorMsg = res.header.desc;
                        }
                    } else {
                        errorMsg = getString(R.string.fail_to_checkout);
                    }
                    // errorMsg stays null only on the success path, which has already moved on to
                    // checkout.
                    if (errorMsg != null) {
                        submitFail(errorMsg);
                    }
                }

                @Override
                public void onAbort() {
                }
            });
            req.send();
        } else {
            doCheckout();
        }
    }

    /**
     * Concatenates the fixed prefix, amount, middle text, saving and ending, e.g. amount "99" and
     * saving "21.0" give prefix + "99" + middle + "21.0" + ending.
     */
    private String buildSuiteDesc(String amount, String saving) {
        String preFix = "仅";
        String middle = "元省";
        String ending = "元";
        return preFix + amount + middle + saving + ending;
    }

    private ArrayList<PhoneSuite> initData(PhoneSuite[] Suites) {
        // Keeps the first min(3, length) suites in order, e.g. 5 suites yield indices 0 to 2.
        int len = Math.min(MAX_SUITES_COUNT, Suites.length);
        ArrayList<PhoneSuite> tempSuites = new ArrayList<PhoneSuite>();
        for (int index = 0; index < len; index++) {
            tempSuites.add(Suites[index]);
        }
        return tempSuites;
    }

    @Override
    public void onBackPressed() {
        Fragment frag = getFragmentManager().findFragmentByTag(
                PhoneSuiteFragment.class.getCanonicalName());
        if (frag != null) {
            PhoneSuiteFragment suiteFrag = (PhoneSuiteFragment) frag;
            // Back is consumed when the fragment moves focus to its tab; only otherwise does the
            // activity go back.
            if (suiteFrag.tryToFocusOnTab()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void switchFragment(Fragment frag, boolean putInBack) {
        // Pending handler callbacks and messages are cleared for every fragment except the loading
        // one.
        if (!(frag instanceof LoadingFragment)) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (!isFinishing()) {
            Fragment f = getFragmentManager().findFragmentByTag(
                    LoadingFailureFragment.class.getCanonicalName());
            // Once the failure page is visible it is never replaced, so a late response cannot
            // hide it.
            if (f != null && f.isVisible()) {
                Log.i(TAG, "current is failure page");
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(android.R.id.content, frag, frag.getClass().getCanonicalName());
                // Allows state loss because network callbacks may arrive after the activity state
                // has been saved.
                ft.commitAllowingStateLoss();
            }
        }
    }

    private void submitFail(final String failInfo) {
        Log.i(TAG, "submitFail, failInfo: " + failInfo);
        // Marshals to the UI thread before touching the dialog and the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                Util.showToastError(PhoneSuiteActivity.this, failInfo);
            }
        });
    }

    private void doCheckout() {
        Log.i(TAG, "doCheckout!");
         Address address = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address;
         // Both branches return RESULT_OK; only a null address or an empty consignee or phone adds
         // EMPTY_ADDRESS=true to the result.
         if(address != null &&!TextUtils.isEmpty(address.consignee) && !TextUtils.isEmpty(address.tel)){
               setResult(Activity.RESULT_OK);
               finish();
         } else {
             Intent resultIntent = new Intent();
            resultIntent.putExtra("EMPTY_ADDRESS", true);
             setResult(Activity.RESULT_OK, resultIntent);
             finish();
         }
    }

}
