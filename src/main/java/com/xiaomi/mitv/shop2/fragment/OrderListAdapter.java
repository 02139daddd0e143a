/*
 * Supplies the order-list rows: position 0 is a column header and each later position shows one
 * order, offset by one into the list. Header and order rows inflate the same layout. Only order
 * rows get dividers, a background, focus and this adapter as their click listener. A click maps
 * the row back to its order and asks the hosting OrderListActivity to open that order's detail.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.xiaomi.mitv.shop2.OrderListActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.db.model.OrderDAO;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.List;

class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * The header uses the most negative int as its view type and order rows use 0, so the two
     * kinds never share recycled views.
     */
    private static final int HEADER_TYPE = Integer.MIN_VALUE;
    List mOrders;
    final OrderListFragment fragment;
    
    public OrderListAdapter(OrderListFragment f, List orders) {
        fragment = f;
        mOrders = orders;
    }
    
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return HEADER_TYPE;
        else
            return 0;
    }
    
    @Override
    public int getItemCount() {
        // The extra slot is the header, so an empty order list still gives a count of 1 and shows
        // only the header.
        return mOrders.size() + 1;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        
        // The header row gets no click listener or focus, so D-pad focus and clicks only reach
        // order rows.
        if (viewType == HEADER_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
            vh = new MyViewHolder(v);
        } else {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
            
            v.setDividerDrawable(fragment.getResources().getDrawable(R.drawable.order_divider));
            v.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
            v.setBackgroundResource(R.drawable.order_item_background);
            v.setOnClickListener(this);
            v.setFocusable(true);
            
            vh = new MyViewHolder(v);
        }
        
        return vh;
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The bound and type check guard the cast below. Position p shows mOrders[p - 1]; for
        // example, position 3 shows the third order.
        if ((position < (mOrders.size() + 1)) && (holder instanceof MyViewHolder)) {
            MyViewHolder vh = (MyViewHolder)holder;

            if (position == 0) {
                // 表头
                vh.orderId.setText(fragment.getString(R.string.order_no));
                vh.name.setText(fragment.getString(R.string.name));
                vh.amount.setText(fragment.getString(R.string.amount));
                vh.date.setText(fragment.getString(R.string.date));
            } else {
                // 订单
                OrderDAO o = (OrderDAO) mOrders.get(position - 1);

                vh.orderId.setText(o.getOrderId());
                vh.name.setText(o.getName());
                // The price string is a format that receives the order amount as its argument.
                vh.amount.setText(fragment.getString(R.string.price, o.getAmount()));
                vh.date.setText(Util.formatDate(Util.getDate(o.getTimestamp())));
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // 点击订单
        int position = fragment.mListView.getChildAdapterPosition(v);
        OrderDAO o = (OrderDAO) mOrders.get(position - 1);
        // The fragment must be hosted by OrderListActivity, otherwise this cast fails.
        OrderListActivity activity = (OrderListActivity) fragment.getActivity();
        activity.gotoOrderDetail(o.getOrderId());
    }
}
