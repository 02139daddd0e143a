/*
 * Shows a coupon list inside a loading activity. onCreate reads the uid, the GID and two flags
 * from the launching intent, then sends exactly one of three list requests. Each request's
 * observer parses the reply when the response check passes. It hands the coupons to
 * gotoCouponFragment, or null when the check fails, and that method swaps in a CouponFragment
 * carrying the same uid and flags. Replies that arrive after the activity has begun finishing are
 * dropped. Resume and pause log statistic event 1623, with 0 and 1 as the second argument.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.CouponFragment;
import com.xiaomi.mitv.shop2.model.Coupon;
import com.xiaomi.mitv.shop2.model.CouponList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousCouponListRequest;
import com.xiaomi.mitv.shop2.request.CFCouponListRequest;
import com.xiaomi.mitv.shop2.request.CouponListRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CouponActivity extends BaseLoadingActivity{
    private static final String TAG = "CouponActivity";
    private String mUid;
    private String mGid;
    private boolean mAnonymousBuy;
    private boolean mCF;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request goes out, so the base class already has this text if it shows a
        // failure page.
        setFailureMessage(getString(R.string.sever_error));
        mUid = getIntent().getStringExtra("UID");
        mGid = getIntent().getStringExtra("GID");
        mAnonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", false);
        mCF = getIntent().getBooleanExtra("CROWD_FUNDING", false);

        // The flags are tested in this order, so an intent with both CROWD_FUNDING and
        // ANONYMOUS_BUY true takes only the CFCouponListRequest path.
        if (mCF) {
            sendCFRequest();
        } else if (mAnonymousBuy) {
            sendAnonymousListRequest();
        } else {
            sendListRequest();
        }
    }

    // 获取众筹优惠券列表
    private void sendCFRequest() {
        // Of the three list requests, only this one also carries the GID.
        CFCouponListRequest request = new CFCouponListRequest(mUid, mGid, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Keeps the observer from switching fragments on an activity that is already
                // closing.
                if (isFinishing()) {
                    return;
                }

                List<Coupon> coupons = null;
                // When the check fails, coupons stays null and a fragment is still shown, because
                // gotoCouponFragment turns the null into an empty list.
                if (Util.checkResponse(response)) {
                    CouponList list = CouponList.parse(response.getResponse());
                    Log.i(TAG, "list: " + list.coupons.size());
                    coupons = list.coupons;
                }
                gotoCouponFragment(mUid, coupons);
            }

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }
        });
        request.send();
    }

    // 获取游客优惠券列表
    private void sendAnonymousListRequest() {
        // This request takes no uid or context, and its reply is read with parseAnonymousResult
        // instead of parse.
        AnonymousCouponListRequest req = new AnonymousCouponListRequest();
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }

                List<Coupon> coupons = null;
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "AnonymousCouponListRequest res: " + response.getResponse());
                    CouponList list = CouponList.parseAnonymousResult(response.getResponse());
                    Log.i(TAG, "list: " + list.coupons.size());
                    coupons = list.coupons;
                }
                gotoCouponFragment(mUid, coupons);
            }

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }
        });
        req.send();
    }

    private void sendListRequest() {
        CouponListRequest req = new CouponListRequest(mUid, this);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }

                List<Coupon> coupons = null;
                if (Util.checkResponse(response)) {
                    CouponList list = CouponList.parse(response.getResponse());
                    Log.i(TAG, "list: " + list.coupons.size());
                    coupons = list.coupons;
                }
                gotoCouponFragment(mUid, coupons);
            }

            @Override
            public void onAbort() {
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }
        });
        req.send();
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_coupon);
    }

    private void gotoCouponFragment(String uid, List<Coupon> coupons) {
        CouponFragment couponFragment = new CouponFragment();
        // Null becomes an empty list, so the fragment always gets a non-null list; for example, a
        // failed request still ends on an empty coupon page.
        couponFragment.setCoupons(coupons == null ? new ArrayList<Coupon>() : coupons);
        Bundle bundle = new Bundle();
        // The fragment receives the same uid and both flags that chose which request was sent.
        bundle.putString("UID", uid);
        bundle.putBoolean("ANONYMOUS_BUY", mAnonymousBuy);
        bundle.putBoolean("CROWD_FUNDING", mCF);
        couponFragment.setArguments(bundle);
        switchFragment(couponFragment, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1623, 0, 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1623, 1, 0, null);
    }
}
