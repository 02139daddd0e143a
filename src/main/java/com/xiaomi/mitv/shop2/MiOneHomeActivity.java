/*
 * Loads the first page of Mi One home data and shows it in a MiOneHomeFragment, or shows the
 * failure page. onCreate reads the launch extras first, either through the advertise helpers or as
 * plain extras, and then getData sends a MiOneHomeRequest. Its observer posts success or failure
 * to the front of mHandler's queue. A click on a product item opens MiOneProductDetailActivity
 * with that product's id and records a stat event. onResume and onPause log a paired statistic
 * event, and back navigation also goes to the home activity.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.MiOneHomeFragment;
import com.xiaomi.mitv.shop2.model.MiOneHomeResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneHomeRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MiOneHomeItemView;

import java.util.HashMap;

public class MiOneHomeActivity extends BaseLoadingActivity {

    private final String TAG = MiOneHomeActivity.class.getCanonicalName();

    /**
     * Page number sent by getData. Nothing in this class changes it, so the request is for page 1.
     */
    private int mPageIndex = 1;

    private String mCategoryName;
    private String mHomeRow;
    private String mHomePosinRow;

    /**
     * Read from the "FROM_SHOP_CART" extra, and false when the extra is absent.
     */
    private boolean mFromShopCart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFailureMessage(getString(R.string.common_error));
        mCategoryName = getString(R.string.mi_one_title);

        getInfoFromIntent();

        getData();
        MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_HOME_ENTER");
    }


    /**
     * Advertise info is reset before the intent is checked. If the intent carries advertise info,
     * getIntentFromAdvertise reads it and the plain extras below are skipped. Plain string extras
     * that are absent leave their fields null.
     */
    private void getInfoFromIntent() {
        resetInfoFromAdvertise();
        Intent intent = getIntent();
        if(hasInfoFromAdvertise(intent)) {
            getIntentFromAdvertise(intent);
        }else {
            mOriginalPosition = getIntent().getStringExtra("intent.shop.originalposition");
            mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
            mHomeRow = getIntent().getStringExtra("intent.shop.home.row");
            mHomePosinRow = getIntent().getStringExtra("intent.shop.home.pos");
        }
    }


    private void getData() {

        Log.d(TAG, "***********getData**************");
        // Builds a request for mPageIndex with null as the second argument.
        MiOneHomeRequest req = new MiOneHomeRequest(mPageIndex, null);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest myBaseRequest, DKResponse dkResponse) {

            }

            @Override
            public void onAbort() {
                // An aborted request goes to the failure page the same way as a failed response.
                showFailure();
            }

            @Override
            public void onRequestCompleted(MyBaseRequest myBaseRequest, DKResponse dkResponse) {
                Log.d(TAG, "MiOneHomeRequest onRequestCompleted: "+dkResponse.getResponse());

                // Each failure branch, including a failed check, a null deserialize or a false
                // checkResponse on the parsed data, ends in showFailure. Exactly one UI update is
                // posted per completed request.
                if(Util.checkResponse(dkResponse)){
                    final MiOneHomeResponse miOneHomeData = JsonSerializer.getInstance().deserialize(dkResponse.getResponse(),MiOneHomeResponse.class);
                    if(miOneHomeData != null && miOneHomeData.checkResponse()){
                        // postAtFrontOfQueue puts the fragment switch ahead of messages already
                        // waiting on mHandler. It also runs the switch on the handler's thread
                        // rather than the callback's thread.
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                showSucceed(miOneHomeData, mClickListener);
                            }
                        });
                    }else {
                        showFailure();
                    }
                }else {
                    showFailure();
                }
            }
        });

        req.send();
    }

    /**
     * Posted at the front of mHandler's queue, so the failure page goes through the same thread
     * and ordering as the success path.
     */
    private void showFailure(){
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                showFailurePage();
            }
        });
    }

    /**
     * Replaces the shown fragment with a new MiOneHomeFragment holding the response data and the
     * shared mClickListener.
     */
    private void showSucceed(MiOneHomeResponse miOneHomeData,View.OnClickListener clickListener){
        MiOneHomeFragment frag = new MiOneHomeFragment();
        frag.setData(miOneHomeData, mClickListener);
        switchFragment(frag);

    }

    /**
     * Clicks from views other than MiOneHomeItemView do nothing. For a product item, the detail
     * screen is started with the product id under "PID", and then a count event is recorded with
     * the product name.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.d(TAG, "product view click");
            if(v instanceof MiOneHomeItemView){
                MiOneHomeItemView view = (MiOneHomeItemView)v;
                MiOneHomeResponse.MiOneHomeProduct product = view.getData();

                Log.d(TAG, "product data: " + product.product_name);
                Log.d(TAG, "product id: " + product.product_id);
                Log.d(TAG, "product progress: " + product.progress);

                Intent in = new Intent();
                in.setClass(MiOneHomeActivity.this, MiOneProductDetailActivity.class);
                in.putExtra("PID", product.product_id);
                startActivity(in);

                HashMap<String, String> mapEvent = new HashMap<String, String>();
                mapEvent.put("name", product.product_name);
                MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_DETAIL_ENTER", mapEvent);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPause: both calls log event 1634, with 0 on resume and 1 on pause.
        App.getInstance().STATISTIC.logEvent(1634, 0,
                0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        App.getInstance().STATISTIC.logEvent(1634, 1,
                0, null);
    }

    /**
     * Default back handling runs first, and then gotoHomeActivity is called.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        gotoHomeActivity();

    }
}
