/*
 * Lists winning records, each with a product image, name, period, join count, draw time and an
 * order-status button. As in the share list, the data arrives through setData before the view is
 * created, and the adapter reads that object. The adapter is also the focus and click listener of
 * every row. Focus swaps the button background for clickable statuses. A click opens
 * MiOneSubmitPrizeActivity when the record has no order id, and the order-detail screen otherwise.
 * Any result coming back from those screens recreates the host activity.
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

import com.xiaomi.mitv.shop2.MiOneSubmitPrizeActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneWinnerList;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

public class MiOneWinnerListFragment extends Fragment {

    private VerticalGridView mListView;
    private MiOneWinnerListAdapter mAdapter;
    private MiOneWinnerList mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mi_one_list_layout, container, false);
        MyTitleView titleView = (MyTitleView) v.findViewById(R.id.title_view);
        titleView.setTitle(getString(R.string.mi_one_home_win_record));

        mListView = (VerticalGridView) v.findViewById(R.id.list_view);
        // setData must have been called first, because getItemCount reads the list's records.
        initAdapter(mList);

        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        int dp = getResources().getDimensionPixelSize(R.dimen.mi_one_list_margin);
        mListView.setVerticalMargin(dp);

        mListView.requestFocus();
        mListView.setSelectedPosition(0);
        return v;
    }

    public void setData(MiOneWinnerList data) {
        mList = data;
    }

    private void initAdapter(MiOneWinnerList list) {
        mAdapter = new MiOneWinnerListAdapter(list);
        mListView.setAdapter(mAdapter);
    }

    class MiOneWinnerListAdapter extends RecyclerView.Adapter
            implements View.OnFocusChangeListener, View.OnClickListener{

        private MiOneWinnerList mList;

        public MiOneWinnerListAdapter(MiOneWinnerList list) {
            mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.mi_one_winner_list, viewGroup, false);
            // Every row shares the adapter as its focus and click listener, so the handlers below
            // find their row through the list view rather than through per-row state.
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            return new MyViewHolder(view);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Cast without a check because onCreateViewHolder only ever creates MyViewHolder.
            MyViewHolder h = (MyViewHolder) holder;
            Util.cancelImageRequest(h.mIcon);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MyViewHolder) {
                MyViewHolder h = (MyViewHolder) holder;
                MiOneWinnerList.WinnerListRecord record = mList.recordList.get(position);
                Util.loadImage(record.img, h.mIcon);
                h.mName.setText(record.name);
                h.mPeriodId.setText(getString(R.string.mi_one_period_id, record.period_id));
                // The join-count string is parsed as HTML, so markup in the resource text is
                // rendered.
                h.mNum.setText(Html.fromHtml(getString(R.string.mi_one_publish_join_num, record.join_times)));
                h.mPublishDate.setText(getString(R.string.mi_one_publish_time, record.lottery_time));
                // A non-empty mid hides the button on every row. Otherwise the button shows the
                // order description, keeps order_status as an Integer tag for onFocusChange, and
                // is dimmed to 0.3 when that status cannot be clicked.
                if (!TextUtils.isEmpty(mList.mid)) {
                    h.mButton.setVisibility(View.GONE);
                } else {
                    h.mButton.setText(record.order_desc);
                    h.mButton.setTag(record.order_status);
                    if (!MiOneWinnerList.WinnerListRecord.canClick(record.order_status)) {
                        h.mButton.setAlpha(0.3f);
                    } else {
                        h.mButton.setAlpha(1.0f);
                    }
                }

            }
        }

        @Override
        public int getItemCount() {
            return mList.recordList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is only reused for the same
            // position.
            return position;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            MyViewHolder h = (MyViewHolder) mListView.getChildViewHolder(v);
            TextView button = h.mButton;
            // The visibility check guards the tag read: buttons hidden because mid is set never
            // had a status tag stored.
            if (button.getVisibility() == View.VISIBLE) {
                int status = (Integer) button.getTag();
                // Non-clickable statuses keep their background through focus changes; clickable
                // ones switch between the focus and normal drawables.
                if (hasFocus) {
                    if (MiOneWinnerList.WinnerListRecord.canClick(status)) {
                        button.setBackgroundResource(R.drawable.mi_one_winner_btn_focus);
                    }
                } else {
                    if (MiOneWinnerList.WinnerListRecord.canClick(status)) {
                        button.setBackgroundResource(R.drawable.mi_one_winner_btn_normal);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The record is taken from the list's selected position, not from v, so this relies on
            // the clicked row being the selected one.
            int position = mListView.getSelectedPosition();
            MiOneWinnerList.WinnerListRecord record = mList.recordList.get(position);
            int status = record.order_status;
            // A non-clickable status only plays the error key sound.
            if (!MiOneWinnerList.WinnerListRecord.canClick(status)) {
                    Util.playKeySound(v, Util.SOUND_ERROR_KEY);
                    return;
            }

            // With no order id, the claim screen gets the record's details. POSTER_KEY and
            // PRODUCT_NAME use the same names that MiOneSubmitPrizeFragment reads from its
            // arguments.
            if (TextUtils.isEmpty(record.order_id)) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MiOneSubmitPrizeActivity.class);
                intent.putExtra("PERIOD_ID", record.period_id);
                intent.putExtra("PID", record.product_id);
                intent.putExtra("LUCK_NO", record.luck_no);
                intent.putExtra("POSTER_KEY", record.img);
                intent.putExtra("PRODUCT_NAME", record.name);
                intent.putExtra("TYPE_KEY", record.address_type);
                intent.putExtra("TEL_KEY", record.mobile);
                // Started through the fragment, so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(intent, 0);
            } else {
                // With an order id, the order details are opened by intent action, with TYPE_KEY 0
                // and ANONYMOUS_BUY false.
                Intent intent = new Intent();
                intent.setAction("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY");
                intent.putExtra("intent.shop.orderid", record.order_id);
                intent.putExtra("TYPE_KEY", 0);
                intent.putExtra("ANONYMOUS_BUY", false);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are ignored; returning from either screen rebuilds the whole
        // host activity.
        getActivity().recreate();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView mIcon;
        public TextView mName;
        public TextView mPeriodId;
        public TextView mNum;
        public TextView mPublishDate;
        public TextView mButton;
        public MyViewHolder(View v) {
            super(v);
            mIcon = (ImageView) v.findViewById(R.id.mi_one_product_icon);
            mName = (TextView) v.findViewById(R.id.tv_product_name);
            mPeriodId = (TextView) v.findViewById(R.id.tv_period_id);
            mNum = (TextView) v.findViewById(R.id.tv_join_num);
            mPublishDate = (TextView) v.findViewById(R.id.tv_publish_date);
            mButton = (TextView) v.findViewById(R.id.mi_one_record_item_detail_btn);
        }
    }

}
