/*
 * Shows a subject page for the id passed in the intent: it reads the launch extras, requests the
 * subject from the server, and hands any response with at least one topic to a SubjectFragment,
 * otherwise showing the failure page. Network callbacks reach the UI only by posting to the front
 * of mHandler's queue. For subject id 455 it also adds a header of buttons. One shared click
 * listener routes both those buttons and the fragment's tagged product views to the next screen.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.fragment.SubjectFragment;
import com.xiaomi.mitv.shop2.model.SubjectProductLayerData;
import com.xiaomi.mitv.shop2.model.SubjectResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.SubjectRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class SubjectActivity extends BaseLoadingActivity {
    private final String TAG = SubjectActivity.class.getCanonicalName();

    public static final String INTENT_PARENT_ID = "parent_id";
    public static final String INTENT_ACTIVITY = "activity";
    /**
     * The shop-cart flag and the home row and position are only carried from the launch intent
     * into Util.gotoNext when a product is clicked.
     */
    private boolean mFromShopCart;
    private String mHomeRow;
    private String mHomePosinRow;

    /**
     * Subject id that turns on the header button group in showSucceed and the special routing in
     * mClickListener.
     */
    public static final String ZHEN_XIN_XIANG_YAO_ID = "455";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.common_error));

        getInfoFromIntent();
        // A missing parent_id leaves nothing to request, so the failure page is shown at once and
        // no request is sent.
        if (mProductId == null) {
            showFailurePage();
        } else {
            getData();
        }
    }

    /**
     * Advertise extras, when hasInfoFromAdvertise finds them, take priority; otherwise the id,
     * origin position, shop-cart flag, activity and home row and position come from plain extras,
     * each null or false when absent.
     */
    private void getInfoFromIntent() {
        resetInfoFromAdvertise();
        Intent intent = getIntent();
        if (hasInfoFromAdvertise(intent)) {
            getIntentFromAdvertise(intent);
        } else {
            mProductId = getIntent().getStringExtra(INTENT_PARENT_ID);
            mOriginalPosition = getIntent().getStringExtra("intent.shop.originalposition");
            mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
            mCharacter = getIntent().getStringExtra(INTENT_ACTIVITY);
            mHomeRow = intent.getStringExtra("intent.shop.home.row");
            mHomePosinRow = intent.getStringExtra("intent.shop.home.pos");
        }

    }

    /**
     * Requests the subject for mProductId and mCharacter; every outcome, abort included, ends in
     * either showSucceed or the failure page, both posted to mHandler.
     */
    private void getData() {
        Log.d(TAG, "***********getData**************");
        SubjectRequest req = new SubjectRequest(mProductId, mCharacter);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {

                Log.d(TAG, "ShopParentRequest onRequestCompleted: " + response.getResponse());

                // A response that fails Util.checkResponse goes straight to the failure page
                // without being parsed.
                if (Util.checkResponse(response)) {
                    final SubjectResponse subjectResponse = JsonSerializer
                            .getInstance()
                            .deserialize(response.getResponse(),
                                    SubjectResponse.class);
                    if (checkSubjectResponse(subjectResponse)) {
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                showSucceed(subjectResponse);
                            }
                        });
                    } else {
                        showFailure();
                    }
                } else {
                    showFailure();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {
                showFailure();
            }
        });
        req.send();
    }

    /**
     * Valid only when the response is non-null and has a topics array with at least one entry; a
     * null or empty array counts as failure.
     */
    private boolean checkSubjectResponse(SubjectResponse response) {
        boolean failure = (response == null || response.topics == null || response.topics.length <= 0);
        return !failure;
    }

    private void showFailure() {
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                showFailurePage();
            }
        });
    }

    /**
     * Builds the fragment on mHandler's thread. For id 455 it inflates the button-group header,
     * sized from dimension resources, and gives every child button focusability, a 1.1x scale
     * while focused and the shared click listener, then passes the header to the fragment; other
     * ids pass null.
     */
    private void showSucceed(SubjectResponse subjectResponse) {
        SubjectFragment frag = new SubjectFragment();
        if(TextUtils.equals(mProductId, ZHEN_XIN_XIANG_YAO_ID)) {
            View header = View.inflate(getApplicationContext(), R.layout.zhen_xin_xiang_yao_button_group, null);


            int width = getResources().getDimensionPixelSize(R.dimen.mione_scroll_view_width);
            int height = getResources().getDimensionPixelSize(R.dimen.mione_button_group_framelayout_height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
             params.topMargin = getResources().getDimensionPixelSize(R.dimen.zhen_xin_button_top);
            header.setLayoutParams(params);
            ViewGroup viewGroup = (ViewGroup) header.findViewById(R.id.button_group);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                final View button = viewGroup.getChildAt(i);
                button.setFocusable(true);
                button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            button.animate().scaleX(1.1f).scaleY(1.1f);
                        } else {
                            button.animate().scaleX(1.0f).scaleY(1.0f);
                        }
                    }
                });
                button.setClickable(true);
                button.setOnClickListener(mClickListener);
            }

            frag.setData(subjectResponse, mClickListener, header);
        } else {
            frag.setData(subjectResponse, mClickListener, null);
        }

        switchFragment(frag);
    }


    /**
     * Views without a SubjectProductLayerData tag are treated as header buttons and resolved by
     * their index in the parent group; tagged views are products and open the next page from the
     * tag's data.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("TEST", "onClick!: " + mProductId);
            if(v.getTag() == null || !(v.getTag() instanceof SubjectProductLayerData)) {
                ViewGroup viewGroup = (ViewGroup) v.getParent();
                if(viewGroup != null) {
                    Log.d(TAG, "button onclick index: " + viewGroup.indexOfChild(v));
                    // Header buttons act only on page 455; on other ids an untagged click does
                    // nothing beyond logging.
                    if(TextUtils.equals(mProductId,ZHEN_XIN_XIANG_YAO_ID)) {


                        if(viewGroup.indexOfChild(v) == 0) { // 我的预约
                            Intent in = new Intent();
                            in.setClass(SubjectActivity.this, AutoMiaoShaOrderListActivity.class);
                            startActivity(in);
                        } else if(1 == viewGroup.indexOfChild(v)) { // 新手引导
                            Intent in = new Intent();
                            in.setClass(SubjectActivity.this,FAQActivity.class);
                            // The FAQ page gets a fixed PID and the localized title as
                            // PRODUCT_NAME.
                            in.putExtra("PID", "118");
                            in.putExtra("PRODUCT_NAME", getString(R.string.auto_miaosha_faq));
                            startActivity(in);
                        } else if(2 == viewGroup.indexOfChild(v)) { // 解绑
                            Intent in = new Intent();
                            in.setClass(SubjectActivity.this, AlipayUnbindActivity.class);
                            startActivity(in);
                        } else if(3 == viewGroup.indexOfChild(v)) {

                        }


                    }
                }
            } else {
            SubjectProductLayerData data = (SubjectProductLayerData) v.getTag();
            // On page 455 a product always opens AutoMiaoShaActivity with just its product id,
            // ignoring the tag's activity and child flag.
            if(TextUtils.equals(mProductId, ZHEN_XIN_XIANG_YAO_ID)) {
                Intent in = new Intent();
                in.setClass(SubjectActivity.this, AutoMiaoShaActivity.class);
                in.putExtra("PID", data.mProductId);
                startActivity(in);
            } else {
                // Other pages defer to Util.gotoNext with the tag's id, activity and child flag,
                // plus the origin, shop-cart and home-position values captured from the launch
                // intent.
                Util.gotoNext(SubjectActivity.this, data.mProductId, data.mActivity,
                        data.mHasChild, "1002", mOriginalPosition, mFromShopCart, null, mHomeRow, mHomePosinRow);
            }
            }




        }
    };

    @Override
    public void onBackPressed() {
        // After the default back handling, gotoHomeActivity is called as well.
        super.onBackPressed();
        gotoHomeActivity();
    }
}
