/*
 * Shows a titled vertical list of FAQ entries by name. Selecting a row opens FAQActivity for that
 * entry and records a usage event. setData only stores the title and list, so it must be called
 * before the view is created; with no data, onCreateView returns null. The adapter keeps the list
 * reference it is given and reads it for count, binding and clicks.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.FAQActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.FAQResponse;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.HashMap;
import java.util.List;

public class FAQListFragment extends Fragment {
    private List<FAQResponse.FAQData> mData;
    public static final String TAG = "MiHomeListFragment";
    private FAQListAdapter mAdapter;
    private VerticalGridView mListView;
    private String mTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View convertView = inflater.inflate(R.layout.mihome_list_layout, container, false);
        // Without data there is nothing to show, so no view is returned and the title and list
        // setup is skipped.
        if(mData == null) return null;

        MyTitleView title = (MyTitleView) convertView.findViewById(R.id.title_view);
        title.setTitle(mTitle);
        mListView = (VerticalGridView) convertView.findViewById(R.id.list_view);
        initAdapter(mData);

        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);

        mListView.setVerticalMargin(45);
        mListView.requestFocus();
        return convertView;
    }

    /**
     * Does not refresh an existing view. Data set after onCreateView is not displayed until the
     * view is created again.
     */
    public void setData(String title, List<FAQResponse.FAQData> data){
        mTitle = title;
        mData = data;
    }

    /**
     * Builds a fresh adapter over the given list and puts the selection on the first row.
     */
    private void initAdapter(List<FAQResponse.FAQData> data){
        mAdapter = new FAQListAdapter(data);
        mListView.setAdapter(mAdapter);
        mListView.setSelectedPosition(0);
    }

    /**
     * One adapter instance is the click listener for every row. The clicked row is found from the
     * view's position rather than from a value stored on the holder.
     */
    class FAQListAdapter extends RecyclerView.Adapter implements View.OnClickListener{

        List<FAQResponse.FAQData> data;
        public FAQListAdapter(List<FAQResponse.FAQData> data){
            this.data = data;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.faq_list_item, viewGroup, false);
            // The listener is attached once at creation, so recycled rows keep working after they
            // are rebound to other entries.
            view.setOnClickListener(this);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof MyViewHolder) {
                MyViewHolder holder = (MyViewHolder)viewHolder;
                FAQResponse.FAQData faqData = data.get(i);
                holder.mName.setText(faqData.name);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public void onClick(View v) {
            // Maps the clicked view back to its adapter index, which indexes the same list used
            // for binding.
            int position = mListView.getChildAdapterPosition(v);
            final FAQResponse.FAQData faqData = data.get(position);
            Intent intent = new Intent();
            intent.setClass(getActivity(), FAQActivity.class);
            // FAQActivity receives the entry's id as "PID" and its name as "PRODUCT_NAME".
            intent.putExtra("PID", faqData.id);
            intent.putExtra("PRODUCT_NAME", faqData.name);
            FAQListFragment.this.startActivity(intent);
            HashMap<String, String> params = new HashMap<String, String>();
            // The event parameter joins id and name with a colon, for example id 12 and name
            // "Remote" give "12:Remote".
            params.put("name", faqData.id + ":" + faqData.name);
            Log.i("FAQ", "click: " + faqData.id + ":" + faqData.name);
            MyMiStatInterface.recordCountEvent("USER_CENTER", "USER_CENTER_CLICK", params);
        }

    }

    /**
     * Caches the name text view of one FAQ row.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public MyViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
