/*
 * Shows one purchase record in detail: a header row with product, period and status, a fixed title
 * row, then one row per purchase with its date, count and serial numbers. setData must be called
 * before onCreateView, which builds the adapter from mList and reads its status. While the status
 * is not 3, a timer re-requests the product detail 5 seconds after the view is created and then
 * every 30 seconds. Each successful reply is copied into the list object the adapter shares, and
 * row 0 is redrawn on the UI thread. Polling ends when the status becomes 3 or the fragment is
 * destroyed.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneProductDetail;
import com.xiaomi.mitv.shop2.model.MiOneRecordDetailList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOneProductDetailRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.MiOneProgressView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.Timer;
import java.util.TimerTask;

public class MiOneRecordDetailFragment extends Fragment {
    private MiOneRecordDetailList mList;
    private VerticalGridView mListView;
    private MiOneRecordDetailAdapter mAdapter;

    /**
     * One timer and one task per fragment instance; onDestroy cancels the timer.
     */
    private Timer mTimer = new Timer();
    private TimerTask mUpdateTask = new TimerTask() {

        @Override
        public void run() {
            // Runs on the timer's background thread and reads the ids from mList, so setData must
            // already have been called.
            MiOneProductDetailRequest req = new MiOneProductDetailRequest(mList.productId, mList.periodId, 1);
            req.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {

                    // getActivity can return null once the fragment is detached, so the activity
                    // and the response are both checked before anything is touched.
                    final Activity activity = getActivity();
                    if (!Util.isActivityValid(activity) || !Util.checkResponse(response)) {
                        return;
                    }

                    MiOneProductDetail mResult = MiOneProductDetail.parse(response.getResponse());
                    if (0 == mResult.code) {

                        // Writes into the same object the adapter was given in initAdapter, so
                        // rebinding position 0 shows the new status, count, lucky code and reveal
                        // time.
                        mList.status = mResult.period_status;
                        mList.cur_join_times = mResult.cur_join_times;
                        mList.lucky_no = mResult.lucky_code;
                        mList.reveal_time = mResult.lottery_timestamp;
                        // RecyclerView notifications must run on the main thread, so the header
                        // refresh is posted there instead of being made from the request callback.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mAdapter.notifyItemChanged(0);
                            }
                        });

                        // stop polling once the result has been revealed
                        if (mList.status == 3) {
                            // Cancels only this TimerTask, so no further polls run; the Timer
                            // itself is cancelled in onDestroy.
                            cancel();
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
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops any scheduled run, so no request is sent after the fragment
        // is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mi_one_list_layout, container, false);

        MyTitleView titleView = (MyTitleView) v.findViewById(R.id.title_view);
        titleView.setTitle(getString(R.string.join_detail));
        mListView = (VerticalGridView) v.findViewById(R.id.list_view);

        // mListView must be assigned before initAdapter, which sets the adapter on it.
        initAdapter(mList);
        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        int margin = getResources().getDimensionPixelSize(R.dimen.mi_one_list_margin_2);
        mListView.setVerticalMargin(margin);
        mListView.requestFocus();
        mListView.setSelectedPosition(0);
        mListView.setAnimateChildLayout(false);

        // A record that is already revealed is never polled. Otherwise the first refresh comes
        // after 5000 ms and the next ones every 30000 ms.
        if (mList.status != 3) {
            mTimer.schedule(mUpdateTask, 5000, 30000);
        }

        return v;
    }

    public void setData(MiOneRecordDetailList list) {
        mList = list;
    }

    private void initAdapter(MiOneRecordDetailList list) {
        mAdapter = new MiOneRecordDetailAdapter(list);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Position 0 is the status header, position 1 is the title row, and record k of recordDetails
     * sits at position k + 2.
     */
    class MiOneRecordDetailAdapter extends RecyclerView.Adapter {
        private MiOneRecordDetailList mList;

        private static final int TYPE_HEADER = -1;
        private static final int TYPE_HEADER_2 = -2;

        public MiOneRecordDetailAdapter(MiOneRecordDetailList list) {
            mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (TYPE_HEADER == viewType) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mi_one_record_detail_list_header, viewGroup, false);
                return new MyHeaderViewHolder(view);
            } else if (TYPE_HEADER_2 == viewType) {
                // The title row is built in code rather than inflated, with GridLayoutManager
                // layout params so the grid can lay it out at full width.
                TextView view = new TextView(viewGroup.getContext());
                GridLayoutManager.LayoutParams para = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(para);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_36));
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                return new MyHeader2ViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mi_one_record_detail_list_item, viewGroup, false);
                return new MyViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            if (viewHolder instanceof MyHeaderViewHolder) {
                MyHeaderViewHolder vh = (MyHeaderViewHolder) viewHolder;

                vh.mName.setText(mList.product_name);
                vh.mPeriodId.setText(getString(R.string.mi_one_period_id, mList.periodId));
                // Status 3 shows the lucky number and reveal time, 1 shows the join count and
                // progress bar, and 2 hides all four. Any other value leaves the views as they
                // were last bound.
                if (mList.status == 3) {
                    vh.mStatus.setText(R.string.has_reveal);
                    vh.mLucyNo.setVisibility(View.VISIBLE);
                    vh.mPublishDate.setVisibility(View.VISIBLE);
                    vh.mJoinNum.setVisibility(View.GONE);
                    vh.mProgressView.setVisibility(View.GONE);
                    vh.mLucyNo.setText(Html.fromHtml(getString(R.string.mi_one_lucy_no, mList.lucky_no)));
                    vh.mPublishDate.setText(getString(R.string.mi_one_publish_time, Util.getDate(mList.reveal_time)));
                } else if (mList.status == 1) {
                    vh.mStatus.setText(R.string.in_progress);
                    vh.mLucyNo.setVisibility(View.GONE);
                    vh.mPublishDate.setVisibility(View.GONE);
                    vh.mJoinNum.setVisibility(View.VISIBLE);
                    vh.mProgressView.setVisibility(View.VISIBLE);
                    // The two arguments are the total and the remaining count, total_times minus
                    // cur_join_times.
                    vh.mJoinNum.setText(getString(R.string.mi_one_record_detail_num, mList.total_times, mList.total_times
                            - mList.cur_join_times));

                    // Integer percentage, rounded down: 37 joined out of 200 gives 3700 / 200 =
                    // 18.
                    int percent = mList.cur_join_times * 100 / mList.total_times;
                    vh.mProgressView.setProgress(percent);
                } else if (mList.status == 2) {
                    vh.mStatus.setText(R.string.wait_to_publish);
                    vh.mLucyNo.setVisibility(View.GONE);
                    vh.mPublishDate.setVisibility(View.GONE);
                    vh.mJoinNum.setVisibility(View.GONE);
                    vh.mProgressView.setVisibility(View.GONE);
                }

            } else if (viewHolder instanceof MyViewHolder) {

                MyViewHolder vh = (MyViewHolder) viewHolder;
                // Subtracts the two header rows, so position 2 maps to the first record.
                MiOneRecordDetailList.MiOneRecordDetail item = mList.recordDetails.get(i - 2);
                // buy_time is read as milliseconds and cut to whole seconds before formatting, the
                // same unit given to Util.getDate for reveal_time. For example, "1500000000123"
                // becomes "1500000000".
                vh.joinDate.setText(Util.getDate(String.valueOf(Long.parseLong(item.buy_time) / 1000)));
                vh.joinTimes.setText(Html.fromHtml(getString(R.string.join_num, item.serial_no.size())));

                // five serial numbers per line
                int size = item.serial_no.size();
                StringBuilder str = new StringBuilder();
                // Adds no separator after the last number. With seven numbers, the first five are
                // joined by spaces, a line break follows the fifth, and the sixth and seventh are
                // joined by spaces.
                for (int index = 0; index < size; ++index) {
                    String serailNo = item.serial_no.get(index);
                    str.append(serailNo);
                    if (index != size - 1) {
                        if ((index + 1) % 5 == 0) {
                            str.append("\r\n");

                        } else {
                            str.append("                        ");
                        }
                    }
                }
                vh.mSerialNo.setText(str.toString());

            } else if (viewHolder instanceof MyHeader2ViewHolder) {
                MyHeader2ViewHolder vh = (MyHeader2ViewHolder) viewHolder;
                TextView tv = (TextView) vh.itemView;
                tv.setText(R.string.record_detail_title);
            }
        }

        @Override
        public int getItemCount() {
            // The two extra rows are the headers, so an empty recordDetails still shows the status
            // header and the title.
            return mList.recordDetails.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            } else if (position == 1) {
                return TYPE_HEADER_2;
            }

            // Every record row gets its own view type, equal to its position. It never collides
            // with -1 or -2, but it also means holders are only reused for the same position.
            return position;
        }
    }

    /**
     * The progress color is set once, when the holder is created, not on each bind.
     */
    public static class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public TextView mStatus;
        public TextView mPeriodId;
        public TextView mPublishDate;
        public TextView mLucyNo;
        public TextView mJoinNum;
        public MiOneProgressView mProgressView;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.tv_product_name);
            mStatus = (TextView) itemView.findViewById(R.id.mi_one_status);
            mPeriodId = (TextView) itemView.findViewById(R.id.tv_period_id);
            mPublishDate = (TextView) itemView.findViewById(R.id.tv_publish_date);
            mLucyNo = (TextView) itemView.findViewById(R.id.mi_one_lucy_no);
            mJoinNum = (TextView) itemView.findViewById(R.id.tv_join_num);
            mProgressView = (MiOneProgressView) itemView.findViewById(R.id.mi_one_record_detail_progress_view);
            mProgressView.setColor(itemView.getResources().getColor(R.color.orange_text_color));
        }
    }

    public static class MyHeader2ViewHolder extends RecyclerView.ViewHolder {
        public MyHeader2ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView joinDate;
        public TextView joinTimes;
        public TextView mSerialNo;

        public MyViewHolder(View itemView) {
            super(itemView);
            joinDate = (TextView) itemView.findViewById(R.id.tv_join_date);
            joinTimes = (TextView) itemView.findViewById(R.id.tv_join_times);
            mSerialNo = (TextView) itemView.findViewById(R.id.tv_serial_no);
        }

    }
}
