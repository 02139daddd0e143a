/*
 * Shows a product's name and image, the share of good comments out of all comments, and a comment
 * list that loads more pages as the selection nears the end of what has been fetched. The host
 * passes the comment id, product details and first page through setData. The statistics request is
 * sent only on the first onCreateView, and only if setData has already given a comment id. Setters
 * and network callbacks store data in fields, then post UI updates to the root view after checking
 * again that the fragment is attached. mPage, mIsGettingData and mCommentsList are shared by the
 * selection listener and the page request.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Comment;
import com.xiaomi.mitv.shop2.model.CommentsResponse;
import com.xiaomi.mitv.shop2.model.CommentsResponseData;
import com.xiaomi.mitv.shop2.model.CommentsStaticsResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CommentsRequest;
import com.xiaomi.mitv.shop2.request.CommentsStaticsRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CommentsAdapter;
import com.xiaomi.mitv.shop2.widget.MyListViewEx;

import java.util.ArrayList;

public class ProductCommentsFragment extends Fragment {
    private static final String TAG = ProductCommentsFragment.class.getCanonicalName();
    /**
     * Page size sent with every comment request; together with mPage it estimates how many rows
     * have been loaded.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Number of rows before the end of the loaded pages at which the next page is requested.
     */
    private static final int PAGE_THRESHOLD = 5;

    private ViewGroup mRoot;
    private ImageView mProductImageView;
    private TextView mProductNameView;
    private TextView mCommentsPercent;
    private TextView mCommentsUserVoteDes;
    private MyListViewEx mCommentsListview;

    /**
     * Stays -1 until statistics arrive; refreshStaticsUI shows nothing while the total is not
     * positive.
     */
    private int mCommentsStaticsTotal = -1;
    private int mCommentsStaticsGood = -1;

    private String mCommentId;
    private String mProductName;
    private String mProductImageUrl;
    /**
     * Total reported by the server; paging stops once the adapter holds this many items.
     */
    private int mCommentsTotalCount;
    private ArrayList<Comment> mCommentsList = new ArrayList<Comment>();
    /**
     * 1-based number of the last page requested; the first page comes in through setData, so the
     * first page fetched here is 2.
     */
    private int mPage = 1;
    /**
     * True while a page request is in flight, so further selection changes don't send another
     * request.
     */
    private boolean mIsGettingData = false;

    private CommentsAdapter mAdapter;
    /**
     * Prefetch rule: with mPage 1 and PAGE_SIZE 20, 20 - position < 5 holds from position 16 on,
     * so selecting row 16 requests page 2 while a few loaded rows remain.
     */
    private MyListViewEx.OnSelectionChangeListener mOnSelectionChangeListener = new MyListViewEx.OnSelectionChangeListener() {
        @Override
        public void onSelectionChanged(int position) {
            if (mAdapter.getCount() < mCommentsTotalCount
                    && mPage * PAGE_SIZE - position < PAGE_THRESHOLD
                    && !mIsGettingData) {
                // The page is advanced before the request, so getProductCommentList sends the new
                // number and its response can be compared with it.
                ++mPage;
                getProductCommentList();
                Log.d(TAG, "onItemSelected get new data; position: " + position);
            } else {
                Log.d(TAG, "onItemSelected position: " + position);
            }
        }
    };

    /**
     * Only stored and returned for the host; nothing in this class reads it.
     */
    private boolean isAdded = false;

    public ProductCommentsFragment() {
        mAdapter = new CommentsAdapter();
    }

    /**
     * Appends the comments rather than replacing the list, so each call adds its comments again;
     * data must not be null. If the view already exists the UI update is posted, otherwise
     * onCreateView binds the stored list later.
     */
    public void setData(String commentId, String productName, String productImageUrl, CommentsResponseData data) {
        mCommentId = commentId;
        mProductName = productName;
        mProductImageUrl = productImageUrl;
        mCommentsTotalCount = data.total_count;

        addCommentsList(data.comments);

        if (getActivity() != null && mRoot != null) {
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment may be detached between posting and
                    // running.
                    if (getActivity() != null && mRoot != null) {
                        mAdapter.setInput(mCommentsList);
                        refreshProductUI();
                    }
                }
            });
        }
    }

    /**
     * Copies the array into a temporary list and appends it to mCommentsList; a null array leaves
     * the list unchanged.
     */
    private void addCommentsList(Comment[] data) {
        if (data != null) {
            ArrayList<Comment> tempCommentsList = new ArrayList<Comment>();
            Log.d(TAG, "comments length: " + data.length);
            for (int i = 0; i < data.length; ++i) {
                tempCommentsList.add(data[i]);
            }

            mCommentsList.addAll(tempCommentsList);
        }
    }

    private void refreshProductUI() {
        // Fills the header only while the name view is still empty, so the first name and image
        // shown stay even if setData is called again.
        if (TextUtils.isEmpty(mProductNameView.getText()) && mProductName != null && mRoot != null && getActivity() != null) {
            mProductNameView.setText(mProductName);
            Util.loadImageUseGlide(mProductImageUrl, mProductImageView);
        }
    }

    /**
     * Stores the counts and, if the view exists, posts a refresh; otherwise onCreateView shows
     * them when the view is built.
     */
    public void setStaticsData(int commentsStaticsGood, int commentsStaticsTotal) {
        mCommentsStaticsGood = commentsStaticsGood;
        mCommentsStaticsTotal = commentsStaticsTotal;

        if (getActivity() != null && mRoot != null) {
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    refreshStaticsUI();
                }
            });
        }
    }

    private void refreshStaticsUI() {
        // Runs at most once, because the percent text is never empty after it is set. For 2 good
        // out of 3, 2/3*100 = 66.67 shows as 66.7%, and the description string is formatted with
        // the total, 3.
        if (TextUtils.isEmpty(mCommentsPercent.getText()) && mCommentsStaticsTotal > 0
                && mRoot != null && getActivity() != null) {
            if (mCommentsStaticsTotal == 0) {
                return;
            }
            double percent = (double)mCommentsStaticsGood / (double)mCommentsStaticsTotal * 100.0f;
            mCommentsPercent.setText(String.format("%.1f%%", percent));
            String fmt = getResources().getString(R.string.comments_user_vote_description);
            mCommentsUserVoteDes.setText(String.format(fmt, mCommentsStaticsTotal));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls, so inflation and the statistics request
        // happen only the first time; later calls only rebind the stored data.
        if (mRoot == null) {
            setUpFragment(inflater, container);

            getProductCommentsStatics();
        }

        refreshProductUI();
        mAdapter.setInput(mCommentsList);
        refreshStaticsUI();
        mCommentsListview.requestFocus();
        return mRoot;
    }

    private void setUpFragment(LayoutInflater inflater, ViewGroup container) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.product_comments_view, container, false);
        mProductImageView = (ImageView) mRoot.findViewById(R.id.product_image_view);
        mProductNameView = (TextView) mRoot.findViewById(R.id.product_name_view);
        mCommentsPercent = (TextView) mRoot.findViewById(R.id.comments_percent);
        mCommentsUserVoteDes = (TextView) mRoot.findViewById(R.id.comments_user_vote_des);
        mCommentsListview = (MyListViewEx) mRoot.findViewById(R.id.comments_listview);
        // No divider and a fully transparent selector, so the list draws no selection highlight of
        // its own.
        mCommentsListview.setDividerHeight(0);
        mCommentsListview.setSelector(new ColorDrawable(0));
        mCommentsListview.setAccelerateTime(500);
        mCommentsListview.setOnSelectionChangeListener(mOnSelectionChangeListener);
        // The header is added before setAdapter, which ListView requires on older Android
        // releases.
        View headerView = inflater.inflate(R.layout.comments_listview_header, mCommentsListview, false);
        mCommentsListview.addHeaderView(headerView, null, true);
        mCommentsListview.setAdapter(mAdapter);
    }

    public void setAddedFlag(boolean flag){
        isAdded = flag;
    }

    public boolean getAddedFlag(){
        return isAdded;
    }

    private void getProductCommentsStatics() {
        // Without a comment id no request is sent, and the statistics stay empty for this view.
        if (mCommentId != null) {
            CommentsStaticsRequest req = new CommentsStaticsRequest(mCommentId);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onAbort() {

                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.d(TAG, "CommentsStaticsRequest onRequestCompleted: " + response.getResponse());
                    // The raw response is logged first; only a response that passes both
                    // Util.checkResponse and res.checkVaild updates the counts.
                    if (Util.checkResponse(response)) {
                        CommentsStaticsResponse res = JsonSerializer.getInstance().deserialize(response.getResponse(), CommentsStaticsResponse.class);
                        if (res != null && res.checkVaild()) {
                            setStaticsData(res.data.comments_good, res.data.comments_total);
                        }
                    }
                }
            });

            req.send();
        }
    }

    private void getProductCommentList() {
        if (mCommentId != null) {
            CommentsRequest req = new CommentsRequest(mCommentId);
            req.setPage(mPage);
            req.setSize(ProductCommentsFragment.PAGE_SIZE);
            // Set before sending and cleared in onRequestCompleted.
            mIsGettingData = true;
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onAbort() {

                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.d(TAG, "CommentsRequest onRequestCompleted: " + response.getResponse());
                    // Cleared before the response is checked, so even a failed or mismatched page
                    // lets the next selection change send a request.
                    mIsGettingData = false;
                    if (Util.checkResponse(response)) {
                        CommentsResponse res = JsonSerializer.getInstance().deserialize(response.getResponse(), CommentsResponse.class);
                        // A response whose page_current differs from mPage is dropped without
                        // being appended.
                        if (res != null && res.checkVaild() && mPage == res.data.page_current) {
                            addCommentsList(res.data.comments);

                            if (getActivity() != null && mRoot != null) {
                                // The adapter update is posted so it runs on the thread that owns
                                // the root view.
                                mRoot.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null && mRoot != null) {
                                            mAdapter.setInput(mCommentsList);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });

            req.send();
        }
    }
}
