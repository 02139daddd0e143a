/*
 * Shows one product's detail, including image, name, description, period, remaining count and
 * progress, plus a flipper that cycles through pages of published results fetched every five
 * seconds. setData must supply the detail before the view is created; without it onCreateView
 * returns no view and no timer starts. Each timer tick is posted to the UI thread, where it sends
 * a paged request; the callback advances the page index, wraps it after a short page, stops the
 * timer when the results fit on one page, and loads the page into the flipper child that is not
 * showing. updateProgress refreshes the counts for a new detail once the views exist.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneProductDetail;
import com.xiaomi.mitv.shop2.model.MiOneProductPublishedList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneProductPublishedRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MiOneProgressView;
import com.xiaomi.mitv.shop2.widget.MiOneWinnerListView;

import java.util.Timer;
import java.util.TimerTask;

public class MiOneProductDetailFragment extends Fragment implements View.OnFocusChangeListener {
    private MiOneProductDetail mDetail;
    private TextView mNum;
    private Button mSubmitButton;
    private MiOneProgressView mProgressView;
    private View mFocusView;
    private Timer mTimer;
    private ViewFlipper mFlipper;
    private int mSelectorDiff = 0;
    /**
     * Counts pages shown in the flipper; its parity picks which of the flipper's first two
     * children gets the next page.
     */
    int current = 0;
    /**
     * Next page to request, starting at 1; it is incremented on each send and reset to 1 after a
     * page of fewer than 4 records.
     */
    private int mPageIndex = 1;
    /**
     * Running sum of records received across all requests; it is never reset and only decides
     * whether the timer stops.
     */
    private int mTotal = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_one_product_detail_fragment, container, false);
        // With no detail the inflated layout is dropped and null returned, so none of the view
        // fields are set and no timer is created.
        if (mDetail == null) {
            view = null;
        } else {
            ImageView iv = (ImageView) view.findViewById(R.id.iv_mi_one_detail);
            Util.loadImage(mDetail.product_img, iv);
            TextView title = (TextView) view.findViewById(R.id.tv_mi_one_detail_title);
            title.setText(mDetail.product_name);
            TextView desc = (TextView) view.findViewById(R.id.tv_mi_one_detail_desc);
            desc.setText(mDetail.product_desc);
            mNum = (TextView) view.findViewById(R.id.tv_mi_one_detail_num);
            TextView period = (TextView) view.findViewById(R.id.tv_mi_one_period);
            period.setText(getString(R.string.mi_one_period, mDetail.period_id, mDetail.total_times));
            mProgressView = (MiOneProgressView) view.findViewById(R.id.cf_layout_progress_view);

            mSubmitButton = ((Button) view.findViewById(R.id.btn_mi_one_submit));
            mSubmitButton.setOnFocusChangeListener(this);
            // setProgress writes to mNum, mProgressView and mSubmitButton, so it must run after
            // all three are found.
            setProgress();
            // These buttons and the submit button all share the orange and blue focus colouring
            // from onFocusChange.
            view.findViewById(R.id.btn_mi_one_wangqi).setOnFocusChangeListener(this);
            view.findViewById(R.id.btn_mi_one_detail).setOnFocusChangeListener(this);
            view.findViewById(R.id.btn_mi_one_history).setOnFocusChangeListener(this);
            view.findViewById(R.id.btn_mi_one_share).setOnFocusChangeListener(this);

            mFocusView = mSubmitButton;
            mFocusView.requestFocus();

            mFlipper = (ViewFlipper) view.findViewById(R.id.mi_one_detail_view_flipper);
            // refresh the published list every 5 seconds
            mTimer = new Timer();
            // First runs with no delay, then every 5000 ms; TimerTask runs on the timer's own
            // thread, so the request is posted to the UI thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendProductPublishedRequest();
                        }
                    });
                }
            }, 0, 5000);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mTimer stays null when onCreateView had no detail.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void sendProductPublishedRequest() {
        // Page size is 4, matching the checks in the callback; the post-increment sends the
        // current index and moves on to the next page.
        MiOneProductPublishedRequest request = new MiOneProductPublishedRequest(mDetail.product_id, mPageIndex++, 4);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // Drops the response once the activity is no longer valid, before any view or
                // timer is touched.
                if (!Util.isActivityValid(getActivity())) {
                    return;
                }
                final MiOneProductPublishedList list;
                if (Util.checkResponse(response)) {
                    list = MiOneProductPublishedList.parse(response.getResponse());
                    if (list.code == 0) {
                        mTotal += list.recordList.size();
                        // For example, page 1 returns 4 records (mTotal 4, next page 2) and page 2
                        // returns 2 (mTotal 6): the short page resets mPageIndex to 1 and the
                        // timer keeps cycling. If page 1 alone returns 3, mTotal is 3, which is at
                        // most 4, so the timer is cancelled.
                        if (list.recordList.size() < 4) {
                            mPageIndex = 1;
                            if (mTotal <= 4) {
                                mTimer.cancel();
                            }
                        }
                        // An empty page leaves the flipper showing what it had.
                        if (list.recordList.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MiOneWinnerListView listView =
                                                (MiOneWinnerListView) mFlipper.getChildAt(++current % 2);
                                    listView.setData(list);
                                    mFlipper.showNext();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    private void setProgress() {
        // The second format argument is the remaining count, total_times minus cur_join_times; for
        // example, 100 total and 37 joined shows 63.
        mNum.setText(Html.fromHtml(getString(R.string.mi_one_num, mDetail.total_times, (mDetail.total_times - mDetail.cur_join_times))));
        mProgressView.setProgress(mDetail.getProgress());
        // The label changes only when joined equals total exactly.
        if (mDetail.cur_join_times == mDetail.total_times) {
            mSubmitButton.setText(R.string.wait_to_publish_2);
        }
    }

    /**
     * Must be called after onCreateView has found the views, because setProgress writes to them
     * directly.
     */
    public void updateProgress(MiOneProductDetail detail) {
        mDetail = detail;
        setProgress();
    }

    public void setData(MiOneProductDetail detail) {
        mDetail = detail;
    }

    /**
     * Shared by the submit button and the four other buttons: focused is orange, unfocused is
     * blue.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            v.setBackgroundColor(getResources().getColor(R.color.mi_one_button_orange));
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.mi_one_button_blue));
        }
    }

}
