/*
 * Shows a titled vertical list of pay log records. The list and title must be given through
 * setData before the view is created. If no list was set, onCreateView returns null instead of a
 * view. Each row shows a record's name, add time and pay amount. A row recolors its three texts
 * and its divider line when it gains or loses focus.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOnePayLogList;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.List;

public class MiOnePayLogActivityFragment extends Fragment {
    public static final String TAG = "MiHomeListFragment";
    private List<MiOnePayLogList.PayLogRecord> mList;
    private String mTitle;
    private VerticalGridView mListView;
    private MiOnePayLogListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View fragmentView = inflater.inflate(R.layout.mihome_list_layout, container, false);
        MyTitleView titleView = (MyTitleView)fragmentView.findViewById(R.id.title_view);
        titleView.setTitle(mTitle);
        // Without a list, no view is returned at all, not even the title.
        if (mList != null) {
            mListView = (VerticalGridView)fragmentView.findViewById(R.id.list_view);
            initAdapter(mList);
            // The list is aligned to its low edge and focused so the first row is selected.
            mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
            mListView.requestFocus();
            return fragmentView;
        }
        return null;
    }

    public void setData(List<MiOnePayLogList.PayLogRecord> list, String title){
        mList = list;
        mTitle = title;
    }

    private void initAdapter(List<MiOnePayLogList.PayLogRecord> list) {
        mAdapter = new MiOnePayLogListAdapter(list);
        mListView.setAdapter(mAdapter);
        mListView.setSelectedPosition(0);
    }

    /**
     * Keeps the list reference it was given; getItemCount reads its size, so it needs a non-null
     * list, which onCreateView ensures.
     */
    class MiOnePayLogListAdapter extends RecyclerView.Adapter {
        List<MiOnePayLogList.PayLogRecord> mList;

        public MiOnePayLogListAdapter(List<MiOnePayLogList.PayLogRecord> addressList) {
            mList = addressList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.mi_one_pay_log_list_item, viewGroup, false);
            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Holders of any other type are left unbound.
            if(viewHolder instanceof MyViewHolder) {
                MyViewHolder holder = (MyViewHolder) viewHolder;
                MiOnePayLogList.PayLogRecord info = mList.get(i);
                holder.mName.setText(info.name);
                holder.mDate.setText(info.add_time);
                holder.mValue.setText(info.pay);
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    /**
     * Both colors are read from app resources once per holder; focus switches the texts and line
     * between them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        public TextView mName;
        public TextView mDate;
        public TextView mValue;
        public View mLine;
        private int mFocusColor;
        private int mNormalColor;

        public MyViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mDate = (TextView) itemView.findViewById(R.id.tv_date);
            mValue = (TextView) itemView.findViewById(R.id.tv_value);
            mLine = itemView.findViewById(R.id.line);
            itemView.setOnFocusChangeListener(this);
            mFocusColor = App.getInstance().getResources().getColor(R.color.mi_home_text_color);
            mNormalColor = App.getInstance().getResources().getColor(R.color.white);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focused rows take the app text color and unfocused rows return to white, so a row
            // that loses focus is reset.
            if (hasFocus) {
                mName.setTextColor(mFocusColor);
                mDate.setTextColor(mFocusColor);
                mValue.setTextColor(mFocusColor);
                mLine.setBackgroundColor(mFocusColor);
            } else {
                mName.setTextColor(mNormalColor);
                mDate.setTextColor(mNormalColor);
                mValue.setTextColor(mNormalColor);
                mLine.setBackgroundColor(mNormalColor);
            }
        }
    }

}
