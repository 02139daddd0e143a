/*
 * Shows a grid of products handed in by setData, loads more pages of 10 as the selection nears the
 * end of what is loaded, and runs a ticker of win records that is refetched every two minutes. The
 * product list and the product_id map hold the same objects. Both are filled by setData and by
 * request callbacks that post onto mNoticeHandler. The adapter reads the list and shows nothing
 * until mTotal is set. onPause clears every pending task on the handler and marks that progress
 * must be refetched. onResume restarts notice polling, refetches progress for the page around the
 * last selection, and sets the two badges from stored preferences.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneHomeNoticeResponse;
import com.xiaomi.mitv.shop2.model.MiOneHomeNoticeResponse.WinRecord;
import com.xiaomi.mitv.shop2.model.MiOneHomeResponse;
import com.xiaomi.mitv.shop2.model.MiOneHomeResponse.MiOneHomeProduct;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneHomeNoticeRequest;
import com.xiaomi.mitv.shop2.request.MiOneHomeRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MiOneHomeItemView;
import com.xiaomi.mitv.shop2.widget.MiOneScrollView;
import com.xiaomi.mitv.shop2.widget.SmoothScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MiOneHomeFragment extends Fragment {
    private final String TAG = MiOneHomeFragment.class.getCanonicalName();

    private MiOneScrollView mMiOneScrollView;
    private View mNoticeWrapper;
    private ViewSwitcher mViewSwitcher;
    private View mRecordDrop;
    private View mKaiXinBiDrop;

    /**
     * Stays -1 until setData receives a valid response; isDataValid treats any value of 0 or more
     * as loaded data.
     */
    private int mTotal = -1;
    private List<MiOneHomeProduct> mProductList = new ArrayList<MiOneHomeProduct>();
    /**
     * Maps product_id to the very objects held in mProductList, so updateProgress can change their
     * progress in place without searching the list.
     */
    private ConcurrentHashMap<String, MiOneHomeProduct> mId2Product = new ConcurrentHashMap<String, MiOneHomeProduct>();
    private MiOneHomeAdapter mAdapter = new MiOneHomeAdapter();
    private View.OnClickListener mOnClickListener;
    /**
     * One handler carries the notice polling, the ticker steps and the list updates posted from
     * request callbacks, so onPause can drop them all with a single call.
     */
    private Handler mNoticeHandler = new Handler();
    /**
     * Set when a page or progress request is sent and cleared when it completes, so selection
     * changes never start a second page load while one is in flight.
     */
    private boolean mIsGettingData = false;
    private MiOneHomeNoticeResponse mNoticeData;
    private int mCurrentNoticeIndex;
    /**
     * Last selected position; it drives the paging threshold and picks the page whose progress is
     * refetched on resume.
     */
    private int mLastSelection = 0;
    /**
     * Set in onPause so that only the next onResume refetches progress.
     */
    private boolean mNeedProgress = false;

    private SmoothScrollGridView.SelectionListener mSelectionListener = new SmoothScrollGridView.SelectionListener() {

        @Override
        public void OnViewSelected(View convertView, int position) {
            Log.d(TAG, "OnViewSelected position: " + position + " mProductList.size(): "
                    + mProductList.size() + " mTotal: " + mTotal + " mIsGettingData: "
                    + mIsGettingData);
            // Each selection change re-checks whether another page is needed.
            mLastSelection = position;
            tryGetNextPageData();
        }
    };

    // Loads the next page of 10 once the selection is within 10 items of the end.
    private void tryGetNextPageData() {
        if (mProductList.size() - mLastSelection <= 10) {
            // Paging stops once the loaded count reaches the server's total.
            if (mProductList.size() < mTotal) {
                if (!mIsGettingData) {
                    // With 20 items loaded, 20/10+1 = 3, so page 3 is requested; a selection at 12
                    // gives 20-12 = 8 <= 10 and triggers it.
                    int pageIndex = mProductList.size() / 10 + 1;
                    getData(pageIndex);
                }
            }
        }
    }

    private void getData(int pageIndex) {
        Log.d(TAG, "**********getData**************");
        mIsGettingData = true;

        // The id of an already loaded item is sent along with the page index; it is null when
        // nothing is loaded yet.
        MiOneHomeRequest req = new MiOneHomeRequest(pageIndex, getLastId(pageIndex));
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Cleared on any completion, including a failed response, so a later selection can
                // retry the same page.
                mIsGettingData = false;
                if (Util.checkResponse(response)) {
                    final MiOneHomeResponse miOneHomeData = JsonSerializer.getInstance()
                            .deserialize(response.getResponse(), MiOneHomeResponse.class);
                    if (miOneHomeData.checkResponse()) {
                        // The list is changed inside a task at the front of the handler's queue,
                        // ahead of any waiting ticker steps.
                        mNoticeHandler.postAtFrontOfQueue(new Runnable() {

                            @Override
                            public void run() {
                                // Items are gathered first and then appended in one addAll; a
                                // repeated product_id overwrites its map entry, while the list
                                // keeps both copies.
                                List<MiOneHomeProduct> tempList = new ArrayList<MiOneHomeProduct>();
                                for (int i = 0; i < miOneHomeData.data.list.length; i++) {
                                    tempList.add(miOneHomeData.data.list[i]);
                                    mId2Product.put(miOneHomeData.data.list[i].product_id,
                                            miOneHomeData.data.list[i]);
                                }
                                mProductList.addAll(tempList);
                            }
                        });
                    }
                }

            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }

        });

        req.send();
    }

    /**
     * Returns the id of the last item of page pageIndex, capped at the last loaded item. When
     * called from getData, pageIndex*10 always exceeds the size, so it is the last loaded item: 20
     * items on page 3 gives min(29, 19) = 19. On resume, page 1 gives min(9, size-1).
     */
    private String getLastId(int pageIndex) {
        String id = null;
        if (mProductList.size() > 0) {
            int lastIdex = Math.min(pageIndex * 10 - 1, mProductList.size() - 1);
            MiOneHomeProduct lastProduct = mProductList.get(lastIdex);
            id = lastProduct.id;
        }
        return id;
    }

    /**
     * Appends to the existing list rather than replacing it, so calling it twice duplicates
     * entries. A null response, data or list is ignored, and then the click listener is not stored
     * either.
     */
    public void setData(MiOneHomeResponse data, View.OnClickListener clickListener) {
        if (data != null && data.data != null && data.data.list != null) {
            mTotal = data.data.total;
            for (int i = 0; i < data.data.list.length; i++) {
                mProductList.add(data.data.list[i]);
                mId2Product.put(data.data.list[i].product_id, data.data.list[i]);
            }
            mOnClickListener = clickListener;
            // Does nothing if the view does not exist yet; onCreateView calls refreshUI again to
            // cover that case.
            refreshUI();
        }
    }

    private boolean isDataValid() {
        return mTotal >= 0;
    }

    private boolean canRefresh() {
        return isDataValid() && mMiOneScrollView != null;
    }

    private void refreshUI() {
        if (canRefresh()) {
            // The adapter is attached on the first refresh, and later refreshes only notify it.
            if (mMiOneScrollView.getAdapter() == null) {
                mMiOneScrollView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            mMiOneScrollView.tryToStartProgressAnimation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mione_home, container, false);

        mMiOneScrollView = (MiOneScrollView)root.findViewById(R.id.mione_scroll_view);
        mMiOneScrollView.setSelectionListener(mSelectionListener);

        mNoticeWrapper = root.findViewById(R.id.notice_wrapper);
        mViewSwitcher = (ViewSwitcher)root.findViewById(R.id.notice_view_switcher);
        mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.switch_out));
        mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.switch_in));

        mRecordDrop = root.findViewById(R.id.record_drop);

        mKaiXinBiDrop = root.findViewById(R.id.kaixinbi_drop);
        // Shows data passed through setData before the view was created.
        refreshUI();

        // Focus is requested after a 500 ms delay instead of right away.
        mMiOneScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMiOneScrollView.requestFocus();
            }
        }, 500);

        return root;
    }

    /**
     * Fetches notices and then reposts itself every 120000 ms (two minutes) until onPause clears
     * the handler.
     */
    private Runnable mGetNoticeRunnable = new Runnable() {

        @Override
        public void run() {
            getNoticeData();
            mNoticeHandler.postDelayed(this, 120000);
        }

    };

    private void getNoticeData() {
        Log.d(TAG, "***********getData**************");
        MiOneHomeNoticeRequest req = new MiOneHomeNoticeRequest();
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "MiOneHomeNoticeRequest onRequestCompleted: " + response.getResponse());
                if (Util.checkResponse(response)) {
                    final MiOneHomeNoticeResponse noticeData = JsonSerializer.getInstance()
                            .deserialize(response.getResponse(), MiOneHomeNoticeResponse.class);
                    if (noticeData.checkResponse()) {
                        Log.d(TAG, "MiOneHomeNoticeRequest checkdone");
                        // The first response shows record 0 at once and starts the 5 s ticker.
                        // Later responses only swap the data and set the index to the last record,
                        // so the next updateNotice wraps to 0: a length of 5 gives index 4, then 5
                        // >= 5 gives 0.
                        if (mNoticeData == null) {
                            Log.d(TAG, "mNoticeData == null");
                            mNoticeData = noticeData;
                            // Posted through the wrapper view so the text change runs as a view
                            // task; the getActivity check skips it once the fragment is detached.
                            mNoticeWrapper.post(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "MiOneHomeNoticeRequest first show");
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    mNoticeWrapper.setAlpha(1.0f);
                                    mCurrentNoticeIndex = 0;
                                    WinRecord record = mNoticeData.data.list[mCurrentNoticeIndex];

                                    // A null first record leaves the ticker unstarted.
                                    if (record != null) {
                                        ((TextView)mViewSwitcher.getCurrentView()).setText(Html
                                                .fromHtml(getString(R.string.mi_one_home_notice_text,
                                                        record.user_name,
                                                        record.from_now, record.product_name)));
                                        // Removing before posting keeps a single ticker chain
                                        // running.
                                        mNoticeHandler.removeCallbacks(mUpdateNoticeRunnable);
                                        mNoticeHandler.postDelayed(mUpdateNoticeRunnable, 5000);
                                    }
                                }

                            });

                        } else {
                            Log.d(TAG, "mNoticeData refresh");
                            mNoticeData = noticeData;
                            mCurrentNoticeIndex = mNoticeData.data.list.length - 1;
                            mNoticeHandler.removeCallbacks(mUpdateNoticeRunnable);
                            mNoticeHandler.postDelayed(mUpdateNoticeRunnable, 5000);
                        }
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }

        });
        req.send();
    }

    /**
     * Advances the index with wraparound and puts the record's text on the hidden view before
     * showNext swaps it in. It reschedules itself every 5 s, so the chain ends only when the
     * callbacks are removed, the record is null or the fragment is detached.
     */
    private void updateNotice() {
        if (getActivity() != null) {
            mCurrentNoticeIndex++;
            if (mCurrentNoticeIndex >= mNoticeData.data.list.length) {
                mCurrentNoticeIndex = 0;
            }
            WinRecord record = mNoticeData.data.list[mCurrentNoticeIndex];
            if (record != null) {
                ((TextView)mViewSwitcher.getNextView()).setText(Html
                        .fromHtml(getString(R.string.mi_one_home_notice_text, record.user_name,
                                record.from_now, record.product_name)));
                mViewSwitcher.getNextView().invalidate();
                mViewSwitcher.showNext();
                mNoticeHandler.postDelayed(mUpdateNoticeRunnable, 5000);
            }
        }
    }

    private Runnable mUpdateNoticeRunnable = new Runnable() {

        @Override
        public void run() {
            updateNotice();
        }

    };

    /**
     * Reads the fragment's list directly; its count is 0 until mTotal is set.
     */
    public class MiOneHomeAdapter extends BaseAdapter {

        private final String TAG = MiOneHomeAdapter.class.getCanonicalName();

        @Override
        public int getCount() {
            if (!isDataValid()) {
                Log.d(TAG, "isDataValid");
                return 0;
            }

            return mProductList.size();
        }

        @Override
        public Object getItem(int position) {
            if (!isDataValid())
                return null;

            return mProductList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object itemData = getItem(position);
            View result = null;

            // A null item yields a null view.
            if (itemData == null)
                return result;

            if (convertView != null) {
                // Assumes recycled views are the item views this adapter inflated.
                result = (MiOneHomeItemView)convertView;
            } else {
                result = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mione_home_item_view, null);
            }
            ((MiOneHomeItemView)result).setUp((MiOneHomeProduct)itemData);

            result.setFocusable(true);
            result.setFocusableInTouchMode(true);
            if (mOnClickListener != null) {
                result.setClickable(true);
                // Every cell shares the one listener passed to setData.
                result.setOnClickListener(mOnClickListener);
            }
            return result;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches notices at once, and then every two minutes through mGetNoticeRunnable.
        getNoticeData();
        mNoticeHandler.postDelayed(mGetNoticeRunnable, 120000);

        if (mNeedProgress) {
            mNeedProgress = false;
            mMiOneScrollView.markProgressStartAll();
            // If a page load is still in flight, the refetch is skipped; mNeedProgress is already
            // cleared, so it is not retried until the next pause.
            if (!mIsGettingData) {
                // Picks the page that holds the last selection: position 14 gives 15/10+1 = 2.
                int pageIndex = (mLastSelection + 1) / 10 + 1;
                updateProgress(pageIndex);
            }
        }

        // The record badge shows only when the stored order count is above 0.
        int orderCount = MyPreferenceManager.INSTANCE.getInt("MI_ONE_ORDER_COUNT", 0);
        if (orderCount > 0) {
            mRecordDrop.setAlpha(1.0f);
        } else {
            mRecordDrop.setAlpha(0.0f);
        }

        // The badge is hidden once the checked flag is stored, and shown otherwise.
        boolean kaixinbiChecked = MyPreferenceManager.INSTANCE.getBoolean("MI_ONE_KAIXIBI_CHECKED",
                false);
        if (kaixinbiChecked) {
            mKaiXinBiDrop.setAlpha(0.0f);
        } else {
            mKaiXinBiDrop.setAlpha(1.0f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the notice polling, the ticker and any list updates not yet run from request
        // callbacks.
        mNoticeHandler.removeCallbacksAndMessages(null);
        mNeedProgress = true;
        mMiOneScrollView.tryToCancelProgressAnimation();
    }

    /**
     * Sends the same page request as getData, but only copies progress onto products already
     * loaded, matched by product_id. Unknown ids are ignored and nothing is appended. Afterwards
     * the scroll view is told to redraw progress and restart its animation.
     */
    private void updateProgress(int pageIndex) {
        Log.d(TAG, "**********updateProgress**************");
        mIsGettingData = true;

        MiOneHomeRequest req = new MiOneHomeRequest(pageIndex, getLastId(pageIndex));
        req.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                mIsGettingData = false;
                if (Util.checkResponse(response)) {
                    final MiOneHomeResponse miOneHomeData = JsonSerializer.getInstance()
                            .deserialize(response.getResponse(), MiOneHomeResponse.class);
                    if (miOneHomeData.checkResponse()) {
                        mNoticeHandler.postAtFrontOfQueue(new Runnable() {

                            @Override
                            public void run() {
                                for (int i = 0; i < miOneHomeData.data.list.length; i++) {
                                    MiOneHomeProduct product = mId2Product.get(miOneHomeData.data.list[i].product_id);
                                    if (product != null) {
                                        product.progress = miOneHomeData.data.list[i].progress;
                                    }
                                }
                                mMiOneScrollView.updateProgress();
                                mMiOneScrollView.tryToStartProgressAnimation();
                            }
                        });
                    }
                }

            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }

        });

        req.send();
    }

}
