/*
 * Shows published results of past periods as a focusable vertical list, one row per record
 * starting at position 0. setData must supply the list before the view is created, because
 * onCreateView builds the adapter from it. Focus swaps the row button's background, and a click
 * opens the user center for the selected record with its uid, avatar and sid as intent extras.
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
import com.xiaomi.mitv.shop2.model.MiOneProductPublishedList;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

public class MiOneProductPublishedFragment extends Fragment {
    private MiOneProductPublishedList mList;
    private ProductPublishedListAdapter mAdapter;
    private VerticalGridView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_one_list_layout, container, false);
        MyTitleView titleView = (MyTitleView) view.findViewById(R.id.title_view);
        titleView.setTitle(getString(R.string.mi_one_wangqi));
        mListView = (VerticalGridView) view.findViewById(R.id.list_view);
        initAdapter(mList);
        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        int listMargin = getResources().getDimensionPixelSize(R.dimen.mi_one_list_margin);
        mListView.setVerticalMargin(listMargin);
        mListView.requestFocus();
        // Selects the first record, since this list has no header row.
        mListView.setSelectedPosition(0);
        return view;
    }

    public void setData(MiOneProductPublishedList list) {
        mList = list;
    }

    private void initAdapter(MiOneProductPublishedList list) {
        mAdapter = new ProductPublishedListAdapter(list);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Binds each record to a row with no header offset and handles focus and clicks through the
     * fragment's grid view.
     */
    class ProductPublishedListAdapter extends RecyclerView.Adapter implements View.OnFocusChangeListener, View.OnClickListener {
        private MiOneProductPublishedList mList;

        public ProductPublishedListAdapter(MiOneProductPublishedList list) {
            mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.product_published_list_item, viewGroup, false);
            // Every row gets both listeners, so each one can be focused and clicked.
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            return new MyViewHolder(view);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            // Every holder this adapter creates is a MyViewHolder, so the cast holds; cancelling
            // stops a pending avatar load from landing on a reused row.
            MyViewHolder holder = (MyViewHolder) viewHolder;
            Util.cancelImageRequest(holder.mIcon);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof MyViewHolder) {
                MyViewHolder holder = (MyViewHolder) viewHolder;
                // Positions map straight to recordList indices.
                MiOneProductPublishedList.ProductPublishedListRecord rec = mList.recordList.get(position);
                // A record without an avatar URL shows the bundled head_1 image.
                if (TextUtils.isEmpty(rec.user_avatar)) {
                    holder.mIcon.setImageResource(R.drawable.head_1);
                } else {
                    Util.loadImage(rec.user_avatar, holder.mIcon);
                }
                holder.mPeriodId.setText(getString(R.string.mi_one_period_id, rec.period_id));
                holder.mWinner.setText(getString(R.string.mi_one_winner, rec.nick_name, rec.city_name));
                holder.mLucyNo.setText(getString(R.string.mi_one_lucy_no, rec.serial_no));
                holder.mLucyNo.setText(Html.fromHtml(getString(R.string.mi_one_lucy_no, rec.serial_no)));
                holder.mDate.setText(getString(R.string.mi_one_publish_time, rec.publish_time));
                holder.mNum.setText(Html.fromHtml(getString(R.string.mi_one_publish_join_num, rec.join_num)));
            }
        }

        @Override
        public int getItemCount() {
            // An empty list gives zero rows.
            return mList.recordList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so RecyclerView keeps a separate holder pool per
            // row; onCreateViewHolder ignores the type.
            return position;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Every row carries this listener, so the holder found for v is a MyViewHolder.
            MyViewHolder holder = (MyViewHolder) mListView.getChildViewHolder(v);
            if (hasFocus) {
                holder.mBtn.setBackgroundResource(R.drawable.mi_one_winner_btn_focus);
            } else {
                holder.mBtn.setBackgroundResource(R.drawable.mi_one_winner_btn_normal);
            }
        }

        @Override
        public void onClick(View v) {
            // The grid's selected position is used directly as the record index, since there is no
            // header to skip.
            int selectedPosition = mListView.getSelectedPosition();
            MiOneProductPublishedList.ProductPublishedListRecord rec = mList.recordList.get(selectedPosition);
            Intent in = new Intent();
            in.setClass(getActivity(), MiOneUserCenterActivity.class);
            in.putExtra("NAME", rec.uid);
            in.putExtra("POSTER_KEY", rec.user_avatar);
            in.putExtra("UID", rec.sid);
            startActivity(in);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIcon;
        public TextView mPeriodId;
        public TextView mWinner;
        public TextView mLucyNo;
        public TextView mDate;
        public TextView mNum;
        public TextView mBtn;

        public MyViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.mi_one_user_icon);
            mPeriodId = (TextView) itemView.findViewById(R.id.tv_period_id);
            mWinner = (TextView) itemView.findViewById(R.id.tv_winner);
            mLucyNo = (TextView) itemView.findViewById(R.id.tv_lucy_no);
            mDate = (TextView) itemView.findViewById(R.id.tv_date);
            mNum = (TextView) itemView.findViewById(R.id.mi_one_join_num);
            mBtn = (TextView) itemView.findViewById(R.id.btn_mi_one_check_user);
        }
    }

}
