/*
 * Shows a service id, an order id and a focusable vertical list of the track entries held in a
 * service detail response. setData and onCreateView can run in either order, because both call
 * refreshUI, and it does nothing until the list view and the response both exist. The adapter
 * keeps no copy of the data and reads mServiceResponse directly. Row 0 is a header, then comes one
 * row per track entry, then a blank footer. The first entry is drawn larger and in red, and the
 * remaining entries are drawn white.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.JDRefundServiceDetailResponse;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

public class CustomerServiceProgressFragment extends Fragment {
    private VerticalGridView mListView;
    /**
     * Created once and attached only in refreshUI, after mServiceResponse is known to be set,
     * because every adapter method reads that field.
     */
    private ServiceListAdapter mAdapter = new ServiceListAdapter();
    private TextView mServiceIdView;
    private JDRefundServiceDetailResponse mServiceResponse;
    private long mServiceId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.customer_service_progress_fragment, container, false);
        mServiceIdView = (TextView) v.findViewById(R.id.service_id);
        mListView = (VerticalGridView) v.findViewById(R.id.service_list_view);
        refreshUI();
        return v;
    }

    /**
     * Stores the data and redraws. If the view does not exist yet, refreshUI returns early and
     * onCreateView repeats the call later.
     */
    public void setData(long afsServiceId, JDRefundServiceDetailResponse serviceResponse){
        mServiceResponse = serviceResponse;
        mServiceId = afsServiceId;
        refreshUI();
    }

    private void refreshUI(){
        // Leaves the screen untouched until both onCreateView and setData have run.
        if(mListView == null || mServiceResponse == null) return;
        mServiceIdView.setText(getString(R.string.service_list_servie_id, mServiceId, mServiceResponse.orderId));
        mListView.setAdapter(mAdapter);
        // The item count includes the header and footer. With 3 entries the count is 5, so
        // position 2 (the second entry) is selected; with 1 entry the count is 3, so the header at
        // 0 is selected. Position 1 is made unfocusable in onBindViewHolder, which is why the
        // first pick is 2 rather than 1.
        if (mAdapter.getItemCount() > 3) {
            mListView.setSelectedPosition(2);
        } else {
            mListView.setSelectedPosition(0);
        }

        mListView.setScrollEnabled(true);
        mListView.setHasFixedSize(true);
        mListView.requestFocus();
    }


    /**
     * Maps position 0 to the header, positions 1..n to track entries 0..n-1, and position n+1 to
     * the footer, where n is the size of the track list.
     */
    class ServiceListAdapter extends RecyclerView.Adapter {
        /**
         * The view types sit at the extremes of int so they cannot clash with 0, which
         * getItemViewType returns for entry rows.
         */
        private final static int HEADER_TYPE = Integer.MIN_VALUE;
        private final static int FOOTER_TYPE = Integer.MAX_VALUE;

        public ServiceListAdapter(){
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // The header is a plain TextView built in code with a fixed height, left padding and a
            // background; no text is set on it here.
            if (viewType == HEADER_TYPE) {
                TextView view = new TextView(getActivity());
                int headerViewHeight = getResources().getDimensionPixelSize(R.dimen.shipment_list_view_header_height);
                int padding = getResources().getDimensionPixelSize(R.dimen.shipment_list_view_header_padding_left);
                GridLayoutManager.LayoutParams paras = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerViewHeight);
                view.setPadding(padding,0,0,0);
                view.setLayoutParams(paras);
                view.setBackgroundResource(R.drawable.service_list_item_1);
                view.setFocusable(true);
                viewHolder = new MyHeaderViewHolder(view);
            } else if (viewType == FOOTER_TYPE){
                Log.i("ShipmentFragment", "get FOOTER_TYPE");
                View view = new View(getActivity());
                int height = getResources().getDimensionPixelSize(R.dimen.shipment_list_view_item_height);
                GridLayoutManager.LayoutParams paras = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                view.setLayoutParams(paras);
                view.setFocusable(true);
                viewHolder = new MyHeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_list_item, parent, false);
                view.setFocusable(true);
                viewHolder = new MyViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header and footer rows carry no data. The position math here must match
            // getItemViewType and getItemCount.
            if(position == 0 || position == mServiceResponse.serviceTrackInfoDTOs.size() + 1) return;
            if (holder instanceof MyViewHolder) {
                MyViewHolder viewHolder = (MyViewHolder)holder;
                JDRefundServiceDetailResponse.ServiceTrackInfo info = mServiceResponse.serviceTrackInfoDTOs.get(position - 1);
                // Holders are recycled, so the size and color must be set on every bind. Otherwise
                // a recycled first row would leave other rows large and red.
                if (position == 1){
                    viewHolder.info.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_34));
                    viewHolder.dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_34));
                    viewHolder.info.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    viewHolder.dot.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    viewHolder.info.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_30));
                    viewHolder.dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_30));
                    viewHolder.info.setTextColor(getResources().getColor(android.R.color.white));
                    viewHolder.dot.setTextColor(getResources().getColor(android.R.color.white));
                }
                // Only position 1, the first entry, is made unfocusable. Focusability is reset
                // each time for the same recycling reason.
                if (position < 2) {
                    viewHolder.itemView.setFocusable(false);
                } else {
                    viewHolder.itemView.setFocusable(true);
                }
                viewHolder.info.setText(info.context);
                viewHolder.operater.setText(getString(R.string.service_list_item_operator, info.createName, info.createDate));
            }
        }

        @Override
        public int getItemCount() {
            // Two extra rows for the header and the footer: 4 entries give 6 items.
            return mServiceResponse.serviceTrackInfoDTOs.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER_TYPE : position == mServiceResponse.serviceTrackInfoDTOs.size() + 1 ? FOOTER_TYPE : 0;
        }
    }

    /**
     * Caches the dot, the state text and the operator line of one entry row, so binding skips
     * repeated lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView dot;
        public TextView info;
        public TextView operater;
        public MyViewHolder(View itemView) {
            super(itemView);
            info = (TextView) itemView.findViewById(R.id.service_state_info);
            operater = (TextView) itemView.findViewById(R.id.service_operator);
            dot = (TextView) itemView.findViewById(R.id.service_dot);
        }
    }

    public static class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        public MyHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
