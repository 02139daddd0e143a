/*
 * Shows the join records of one period as a focusable vertical list, with a header row for the
 * start date above the records. setData must supply the list before the view is created, because
 * onCreateView builds the adapter straight from the stored field. The adapter shifts every record
 * down by one position to make room for the header, and both focus and click handling go back
 * through the grid view to find the row or record behind a view. Clicking a record row opens the
 * user center screen with that record's uid, icon and sid as intent extras.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.MiOneUserCenterActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOnePeriodJoinList;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

public class MiOnePeriodJoinListFragment extends Fragment {
    /**
     * Must be non-null by the time onCreateView runs, since the adapter reads its recordList for
     * the item count and for every bound row.
     */
    private MiOnePeriodJoinList mJoinList;
    private PeriodJoinListAdapter mAdapter;
    private VerticalGridView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_one_list_layout, container, false);
        MyTitleView titleView = (MyTitleView) view.findViewById(R.id.title_view);
        titleView.setTitle(getString(R.string.period_join_list));
        mListView = (VerticalGridView) view.findViewById(R.id.list_view);
        initAdapter(mJoinList);
        // Aligns the selected row to the grid's low edge and spaces rows by the list margin
        // dimension.
        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        int listMargin = getResources().getDimensionPixelSize(R.dimen.mi_one_list_margin);
        mListView.setVerticalMargin(listMargin);
        mListView.requestFocus();
        // Selects position 1, the first record, because position 0 is the header row.
        mListView.setSelectedPosition(1);
        return view;
    }

    public void setData(MiOnePeriodJoinList joinList) {
        mJoinList = joinList;
    }

    /**
     * Builds a new adapter around the given list and attaches it to the grid, so mListView must
     * already be found; onCreateView calls it right after the lookup.
     */
    private void initAdapter(MiOnePeriodJoinList addressList) {
        mAdapter = new PeriodJoinListAdapter(addressList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Serves a header row at position 0 and one record row per entry after it, and handles focus
     * and clicks for record rows through the fragment's grid view.
     */
    class PeriodJoinListAdapter extends RecyclerView.Adapter implements View.OnFocusChangeListener, View.OnClickListener {
        /**
         * Type returned for position 0; every other position returns its own index, which is never
         * negative, so -1 cannot clash with a record type.
         */
        private static final int HEADER_TYPE = -1;
        private MiOnePeriodJoinList mJoinList;

        public PeriodJoinListAdapter(MiOnePeriodJoinList joinList) {
            mJoinList = joinList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            // Any type other than HEADER_TYPE is treated as a record row, whatever its value.
            if (viewType == HEADER_TYPE) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.mi_one_join_list_header_item, viewGroup, false);
                holder = new MyHeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.period_join_list_item, viewGroup, false);
                // Only record rows get the focus and click listeners, so the header can never
                // reach onFocusChange or onClick.
                view.setOnFocusChangeListener(this);
                view.setOnClickListener(this);
                holder = new MyViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            // Header holders have no icon, so only record rows have an image load to cancel before
            // the view is reused.
            if (viewHolder instanceof MyViewHolder) {
                MyViewHolder holder = (MyViewHolder) viewHolder;
                Util.cancelImageRequest(holder.mIcon);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof MyHeaderViewHolder) {
                MyHeaderViewHolder myHeaderViewHolder = (MyHeaderViewHolder) viewHolder;
                myHeaderViewHolder.mStartDate.setText(getString(R.string.start_date, mJoinList.startDate));
            } else if (viewHolder instanceof MyViewHolder) {
                MyViewHolder holder = (MyViewHolder) viewHolder;
                // position 0 is the header, records start at 1
                MiOnePeriodJoinList.PeriodJoinListRecord periodJoinListRecord = mJoinList.recordList.get(position - 1);
                // A record without an icon URL shows the bundled head_1 image instead of loading
                // anything.
                if (TextUtils.isEmpty(periodJoinListRecord.icon)) {
                    holder.mIcon.setImageResource(R.drawable.head_1);
                } else {
                    Util.loadImage(periodJoinListRecord.icon, holder.mIcon);
                }
                holder.mName.setText(periodJoinListRecord.uid);
                // City name and IP are joined with a single space into one text.
                holder.mCity.setText(periodJoinListRecord.city_name + " " + periodJoinListRecord.ip);
                holder.mDate.setText(periodJoinListRecord.add_time);
                // The join count is formatted into the string resource and parsed as HTML, so
                // markup in that string shows as styling.
                holder.mNum.setText(Html.fromHtml(getString(R.string.mi_one_publish_join_num, periodJoinListRecord.join_num)));
            }
        }

        @Override
        public int getItemCount() {
            // One more than the record count to account for the header; an empty record list still
            // gives 1 row, the header alone.
            return mJoinList.recordList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Each record position uses its own index as its view type, so RecyclerView keeps a
            // separate holder pool for every row.
            return position == 0 ? HEADER_TYPE : position;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only record rows register this listener, so the holder found for v is a
            // MyViewHolder.
            MyViewHolder holder = (MyViewHolder) mListView.getChildViewHolder(v);
            if (hasFocus) {
                // Focus switches only the button's background, between the focus and normal
                // drawables.
                holder.mBtn.setBackgroundResource(R.drawable.mi_one_winner_btn_focus);
            } else {
                holder.mBtn.setBackgroundResource(R.drawable.mi_one_winner_btn_normal);
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the grid's selected position rather than the clicked view and subtracts 1 for
            // the header; for example, selected position 3 opens recordList index 2.
            int selectedPosition = mListView.getSelectedPosition();
            MiOnePeriodJoinList.PeriodJoinListRecord periodJoinListRecord = mJoinList.recordList.get(selectedPosition - 1);
            Intent in = new Intent();
            in.setClass(getActivity(), MiOneUserCenterActivity.class);
            in.putExtra("NAME", periodJoinListRecord.uid);
            in.putExtra("POSTER_KEY", periodJoinListRecord.icon);
            in.putExtra("UID", periodJoinListRecord.sid);
            startActivity(in);
        }
    }

    /**
     * Caches the views of one record row so binding does not search the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIcon;
        public TextView mName;
        public TextView mCity;
        public TextView mDate;
        public TextView mNum;
        public TextView mBtn;

        public MyViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.mi_one_user_icon);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mCity = (TextView) itemView.findViewById(R.id.tv_city);
            mDate = (TextView) itemView.findViewById(R.id.tv_date);
            mNum = (TextView) itemView.findViewById(R.id.mi_one_join_num);
            mBtn = (TextView) itemView.findViewById(R.id.btn_mi_one_check_user);
        }
    }

    /**
     * Caches the single text view of the header row.
     */
    public static class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView mStartDate;
        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            mStartDate = (TextView) itemView.findViewById(R.id.mi_one_header_tv);
        }
    }
}
