/*
 * Shows the signed-in user's coupon list, loaded from the server one page at a time. onCreate asks
 * for offset 0 when an account is stored. The first response sets mTotal and builds
 * WelfareListFragment, handing it mListener, and each later response passes more coupons to that
 * fragment. The fragment reports the selected position and the loaded count to mListener, which
 * asks for the next page once the selection nears the end. mIsGettingData keeps one request in
 * flight, and mTotal < 0 tells the response handler that the first page is still pending.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.WelfareListFragment;
import com.xiaomi.mitv.shop2.model.GiftListResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GiftListRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class WelfareListActivity extends BaseLoadingActivity{
    private static final String TAG = WelfareListActivity.class.getCanonicalName();
    /**
     * A new page is requested once fewer than this many loaded items lie below the selected one.
     */
    private static final int PAGE_THRESHOLD = 30;

    private int mLength = 50; // 每页的数量50
    private int mTotal = -1; // 总数，为-1表示暂未初始化
    private boolean mIsGettingData = false; // 是否正在向服务器请求数据中
    private WelfareListFragment mFragment;

    private MyListItemSelectListener mListener = new MyListItemSelectListener() {
        @Override
        public void onItemSelected(int position, int total) {
            Log.d(TAG, "onItemSelected: " + position + " total: " + total);
            // total is the loaded item count and also the next offset. Example with mTotal 120 and
            // 50 loaded: selecting position 25 leaves 25 < 30 and fetches offset 50, while
            // position 15 leaves 35 and does nothing. Once total reaches mTotal, no further
            // request is made.
            if (total < mTotal && total - position < PAGE_THRESHOLD && !mIsGettingData) {
                getData(total);
                Log.d(TAG, "onItemSelected get new data; position: " + position);
            }
            else {
                Log.d(TAG, "onItemSelected position: " + position);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiTVAccount account = new MiTVAccount(this);
        // A missing account or account name goes straight to the failure page, and no request is
        // sent.
        if (account.getAccount() != null && account.getAccount().name != null) {
            setFailureMessage(getString(R.string.fail_get_welfare_list));
            getData(0);
        }
        else {
            setFailureMessage(getString(R.string.can_not_get_welfare_list));
            showFailurePage();
        }

    }

    public interface MyListItemSelectListener {
        void onItemSelected(int position, int total);
    }

    // 从服务器获取数据，start表示偏移量
    private void getData(final int start) {
        Log.d(TAG, "***********getData**************");

        MiTVAccount account = new MiTVAccount(this);
        // Without a stored account this returns silently, and mIsGettingData stays false.
        if (account.getAccount() != null && account.getAccount().name != null) {
            // Set before sending so the listener cannot start a second request for the same page.
            mIsGettingData = true;

            GiftListRequest req = new GiftListRequest(account.getAccount().name, start,
                    mLength, this);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onBeforeSendDone(MyBaseRequest myBaseRequest, DKResponse dkResponse) {
                }

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    mIsGettingData = false;
                    if (Util.checkResponse(response)) {
                        Log.d(TAG, "GiftListRequest response: " + response.getResponse());

                        // 利用Json解析数据
                        GiftListResponse listResponse = JsonSerializer.getInstance()
                                .deserialize(response.getResponse(), GiftListResponse.class);
                        if(listResponse != null){
                            // mTotal stays -1 until setUpUI runs, so only the first successful
                            // response builds the list and every later one refreshes it.
                            if(mTotal < 0){// 处理第一页数据
                                setUpUI(listResponse);
                                return;
                            }
                            else {
                                if(mFragment != null) {// 处理第二页及以后的数据
                                    refreshUI(listResponse);
                                    return;
                                }
                            }
                        }

                    }

                    // Reached when the response check fails, when parsing gives null, or when a
                    // later page arrives while no fragment exists yet.
                    mHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            showFailurePage();
                        }
                    });
                }

                @Override
                public void onAbort() {
                    mHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            showFailurePage();
                        }
                    });
                }
            });
            req.send();
        }
    }

    // 初始化数据，并展示到界面
    private void setUpUI(final GiftListResponse listResponse) {
        // Assigned here, before the UI work is posted, so responses that arrive afterwards take
        // the refresh path.
        mTotal = listResponse.total;
        // 如果数量大于0，则展示
        if (mTotal > 0) {
            mHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // Runs on mHandler's thread, ahead of other queued messages, and mFragment
                    // stays null until it does.
                    mFragment = new WelfareListFragment();
                    mFragment.setData(listResponse.coupons, mListener);
                    switchFragment(mFragment);
                }
            });

        } else {
            mHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    setFailureMessage(getString(R.string.have_no_welfare_list));
                    showFailurePage();
                }
            });
        }

    }

    // 刷新列表
    private void refreshUI(final GiftListResponse listResponse) {
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // Later pages use the one-argument setData, so the listener given on the first
                // call is not passed again.
                mFragment.setData(listResponse.coupons);
            }
        });
    }
}
