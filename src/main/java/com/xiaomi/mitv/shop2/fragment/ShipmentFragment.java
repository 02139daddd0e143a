/*
 * Shows an order's id and its shipment trace in a vertical list. The traces come from the hosting
 * activity, which must be a ShipmentActivity because getTraces casts to it. ShipmentListAdapter
 * reverses the traces and places them between a header row, built from the SHIPMENT_INFO and
 * EXPRESS_SN arguments, and a blank footer. Positions run header at 0, traces at 1..n and footer
 * at n+1. The first trace is drawn larger in red and cannot take focus, so the initial selection
 * skips to position 2 when there are enough rows.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.ShipmentActivity;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.Collections;
import java.util.List;

public class ShipmentFragment extends Fragment {
    private VerticalGridView mListView;
    private String mShipmentId;
    private String mShipmentInfo;
    private String mExressSN;


    private List<Pair> getTraces(){
        ShipmentActivity shipmentActivity = (ShipmentActivity) getActivity();
        return shipmentActivity.getTraces();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shipment_fragment, container, false);

        TextView tv = (TextView) view.findViewById(R.id.tv_order_id);

        // Without arguments the order id text stays as inflated, and mShipmentInfo stays null, so
        // the header gets no text.
        if (getArguments() != null) {
            String orderId = getArguments().getString("ORDER_ID");
            mShipmentId = getArguments().getString("SHIPMENT_ID");
            mShipmentInfo = getArguments().getString("SHIPMENT_INFO");
            mExressSN = getArguments().getString("EXPRESS_SN");
            tv.setText(getString(R.string.order_id, orderId));
        }

        mListView = (VerticalGridView) view.findViewById(R.id.ship_list_view);
        ShipmentListAdapter adapter = new ShipmentListAdapter(getTraces());
        mListView.setAdapter(adapter);

        // More than 3 items means at least two traces, so position 2 is selected, which is the
        // first focusable trace row. With one trace or none, the header at 0 is selected. For
        // example, 4 traces give 6 items and select position 2, while 1 trace gives 3 items and
        // selects 0.
        if (adapter.getItemCount() > 3){
            mListView.setSelectedPosition(2);
        } else {
            mListView.setSelectedPosition(0);
        }

        mListView.setScrollEnabled(true);
        mListView.setHasFixedSize(true);

        mListView.requestFocus();

        return view;
    }

    /**
     * Holder for one trace row, with the info text, the date text and the dot view.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView info;
        public TextView date;
        public TextView dot;

        public MyViewHolder(View itemView) {
            super(itemView);

            info = (TextView) itemView.findViewById(R.id.tv_shipment_info);
            date = (TextView) itemView.findViewById(R.id.tv_shipment_date);
            dot = (TextView) itemView.findViewById(R.id.tv_dot);
        }
    }


    /**
     * Plain holder used for both the header TextView and the footer spacer; neither is bound after
     * it is created.
     */
    public static class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        public MyHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Ship list adapter.
     */
    class ShipmentListAdapter extends RecyclerView.Adapter {
        /**
         * The extreme int values keep both special types apart from 0, the type of every trace
         * row.
         */
        private static final int HEADER_TYPE = Integer.MIN_VALUE;
        private static final int FOOTER_TYPE = Integer.MAX_VALUE;
        List<Pair> mTrace;

        public ShipmentListAdapter(List<Pair> trace) {
            this.mTrace = trace;
            // Reverses the passed list object in place, so the list returned by getTraces is
            // reordered as well.
            Collections.reverse(mTrace);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            // The header is built in code, with its height, left padding and text size taken from
            // dimens. Its shipment text is set only here, and only when SHIPMENT_INFO is
            // non-empty.
            if (viewType == HEADER_TYPE) {
                TextView tv = new TextView(getActivity());
                int height = getResources().getDimensionPixelSize(R.dimen.shipment_list_view_header_height);
                int padding = getResources().getDimensionPixelSize(R.dimen.shipment_list_view_header_padding_left);
                int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_32);
                GridLayoutManager.LayoutParams paras = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                tv.setPadding(padding, 0, 0, 0);

                tv.setLayoutParams(paras);
                tv.setBackgroundResource(R.drawable.service_list_item_1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextColor(getResources().getColor(R.color.white_50_transparent));

                if (!TextUtils.isEmpty(mShipmentInfo)){
                    tv.setText(getString(R.string.shipment_detail_info, mShipmentInfo, mExressSN));
                }

                tv.setFocusable(true);
                holder = new MyHeaderViewHolder(tv);
            } else if (viewType == FOOTER_TYPE){
                Log.i("ShipmentFragment", "get FOOTER_TYPE");
                View footerView = new View(getActivity());
                int height = getResources().getDimensionPixelSize(R.dimen.shipment_list_view_item_height);
                GridLayoutManager.LayoutParams paras = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                footerView.setLayoutParams(paras);

                footerView.setFocusable(true);
                holder = new MyHeaderViewHolder(footerView);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.shipment_list_item, viewGroup, false);

                view.setFocusable(true);
                holder = new MyViewHolder(view);
            }

            return holder;
        }

        /**
         * 填充onCreateViewHolder方法返回的holder中的控件
         *
         * @param viewHolder
         * @param position
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Header and footer keep the fixed content given in onCreateViewHolder. With 3 traces
            // they sit at positions 0 and 4.
            if (position == 0 || position == mTrace.size() + 1){
               return;
            }

            if (viewHolder instanceof MyViewHolder) {

                MyViewHolder holder = (MyViewHolder) viewHolder;
                Pair<String, String> pair = mTrace.get(position - 1);
                // Both branches set size and color because a recycled holder keeps the styling of
                // the row it showed before. Position 1 holds the first trace after the reversal.
                if (position == 1){
                    holder.info.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_34));
                    holder.dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_34));

                    holder.info.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    holder.dot.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    holder.info.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_30));
                    holder.dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_30));

                    holder.info.setTextColor(getResources().getColor(android.R.color.white));
                    holder.dot.setTextColor(getResources().getColor(android.R.color.white));
                }

                 // Position 1 is the only trace row below 2, so the highlighted first trace is
                 // skipped by focus.
                 if (position < 2){
                     holder.itemView.setFocusable(false);
                 } else {
                     holder.itemView.setFocusable(true);
                 }

                // The pair's first value fills the info text and its second value fills the date.
                holder.info.setText(pair.first);
                holder.date.setText(pair.second);
            }
        }

        @Override
        public int getItemCount() {
            // Adds one row on each side of the traces, for the header and the footer.
            return mTrace.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0){
                return HEADER_TYPE;
            }

            if (position == mTrace.size() + 1){
                return FOOTER_TYPE;
            }

            // Every trace row shares type 0.
            return 0;
        }
    }
}
