/*
 * Shows the account's orders as a focusable vertical list: a header row of column titles, then one
 * row per order taken from the hosting activity, which must implement OrderListListener. Fragment
 * arguments choose the layout set (ANONYMOUS_BUY) and the starting selection (POS). The nested
 * adapter shifts every order by one because position 0 is the header. Clicking a row passes the
 * matching OrderDAO back to the activity through gotoOrderDetail. An item decoration reserves one
 * pixel under each row and paints a divider drawable there.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.db.model.OrderDAO;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.List;

public class OrderListFragmentWithAccount extends Fragment {

    private VerticalGridView mListView;
    /**
     * Read from the arguments in onCreateView before the adapter builds any holders. When true,
     * both header and rows use the layout with an order id column (MyAnonymousViewHolder);
     * otherwise they use the layout with a status column (MyViewHolder).
     */
    private boolean mAnonymousBuy = false;

    /**
     * Contract the hosting activity must implement. Both getOrders and the row click cast
     * getActivity() to it, so any other host fails with a ClassCastException.
     */
    public interface OrderListListener {
        List<OrderDAO> getOrders();
        void gotoOrderDetail(OrderDAO order);
    }

    /**
     * Returns the list's selected adapter position, which counts the header row: 1 means the first
     * order.
     */
    public int getPos() {
        return mListView.getSelectedPosition();
    }

    private List<OrderDAO> getOrders() {
        return ((OrderListListener) getActivity()).getOrders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.order_list_fragment, container, false);

	    if (getArguments() != null) {
	        mAnonymousBuy = getArguments().getBoolean("ANONYMOUS_BUY");
	    }

        mListView = (VerticalGridView) root.findViewById(R.id.ship_list_view);
        // The adapter keeps the list returned by the activity as it is and reads from it on every
        // bind.
        OrderListAdapter adapter = new OrderListAdapter(getOrders());

        mListView.setAdapter(adapter);
        // Without arguments the selection stays on 1, the first order row. With arguments but no
        // POS key, getInt yields 0, the header. The value is only capped from above: with 3 orders
        // there are 4 items, so a POS of 7 becomes 3, the last order.
        int pos = 1;
        if(getArguments() != null) {
        	pos = getArguments().getInt("POS");
        	if(pos > adapter.getItemCount() - 1)
        		pos = adapter.getItemCount() - 1;
        }
        mListView.setSelectedPosition(pos);//listview默认定位在1位上
        mListView.setHasFixedSize(true);

        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        // The decoration's constructor reads resources, so it can only be built while the fragment
        // is attached.
        mListView.addItemDecoration(new MyItemDecoration());
        mListView.requestFocus();
        return root;
    }

    /**
     * Draws the checkout_divider drawable under every visible child. Each divider spans x = 0 to
     * the order_list_item_width dimension, starts at the child's bottom plus its bottom margin,
     * and is as tall as the drawable's intrinsic height.
     */
    public class MyItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDrawable;
        private int width;

        public MyItemDecoration(){
            mDrawable = getResources().getDrawable(R.drawable.checkout_divider);
            width = getResources().getDimensionPixelSize(R.dimen.order_list_item_width);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves a one-pixel gap below each item, which is the space onDraw paints the
            // divider into.
            outRect.bottom = 1;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDrawable.getIntrinsicHeight();
                mDrawable.setBounds(0, top, width, bottom);
                mDrawable.draw(c);
            }
        }
    }


    /**
     * Adapter over the order list with one extra item at position 0 for the column header;
     * positions 1 to n map to mOrders index position - 1.
     */
    class OrderListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        /**
         * Integer.MIN_VALUE keeps the header type distinct from 0, the type returned for every
         * order row.
         */
        private static final int HEADER_TYPE = Integer.MIN_VALUE;
        List<OrderDAO> mOrders;

        public OrderListAdapter(List<OrderDAO> orders) {
            mOrders = orders;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            RecyclerView.ViewHolder viewHolder;
            // The header is inflated from the same layout as the rows. It gets no dividers,
            // selector background or click listener here, so only order rows reach onClick.
            if(viewType == HEADER_TYPE){
	            if(mAnonymousBuy){
		            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_header_item, viewGroup, false);
		            viewHolder = new MyAnonymousViewHolder(view);
	            } else {
		            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_header_item_with_account, viewGroup, false);
		            viewHolder = new MyViewHolder(view);
	            }
            }else {
	            if(mAnonymousBuy) {
		            // Order rows get dividers before, between and after their cells, the
		            // height_selector background, this adapter as click listener, and focusability
		            // so they can be selected with the remote.
		            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_header_item, viewGroup, false);
		            ((LinearLayout)view).setDividerDrawable(getResources().getDrawable(R.drawable.line));
		            ((LinearLayout)view).setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
		            view.setBackgroundResource(R.drawable.height_selector);
		            view.setOnClickListener(this);
		            view.setFocusable(true);
		            viewHolder = new MyAnonymousViewHolder(view);
	            }else {
		            // Same row setup as the anonymous branch, but on the layout that has a status
		            // column.
		            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_header_item_with_account, viewGroup, false);
		            ((LinearLayout)view).setDividerDrawable(getResources().getDrawable(R.drawable.line));
		            ((LinearLayout)view).setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
		            view.setBackgroundResource(R.drawable.height_selector);
		            view.setOnClickListener(this);
		            view.setFocusable(true);
		            viewHolder = new MyViewHolder(view);
	            }

            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	        // Ignores positions past the header plus the orders, for example 4 or more when there
	        // are 3 orders.
	        if(position >= mOrders.size() + 1)
		        return;

	        // The holder class was fixed by mAnonymousBuy when the holder was created, and it
	        // decides which cells are filled.
	        if(viewHolder instanceof MyViewHolder) {
		        MyViewHolder orderListViewHolder = (MyViewHolder) viewHolder;
		        if (position == 0) {
			        orderListViewHolder.name.setText(getString(R.string.order_name) );
			        orderListViewHolder.amount.setText(getString(R.string.order_amount));
			        orderListViewHolder.status.setText(getString(R.string.order_id_status));
			        orderListViewHolder.date.setText(getString(R.string.order_date));
		        } else {
			        // Position 1 shows mOrders.get(0) and position 3 shows mOrders.get(2). Amount
			        // goes through the money_str format string, and the timestamp goes through
			        // Util.getDate and then Util.formatDate.
			        OrderDAO orderDAO = mOrders.get(position - 1);
			        orderListViewHolder.name.setText(orderDAO.getName());
			        orderListViewHolder.amount.setText(getString(R.string.money_str, orderDAO.getAmount()));
			        orderListViewHolder.status.setText(orderDAO.getStatus());
			        orderListViewHolder.date.setText(Util.formatDate(Util.getDate(orderDAO.getTimestamp())));
		        }
	        }
	        else if(viewHolder instanceof MyAnonymousViewHolder){
		        MyAnonymousViewHolder holder = (MyAnonymousViewHolder)viewHolder;

		        if(position == 0){
			        holder.orderId.setText(getString(R.string.order_id_title));
			        holder.name.setText(getString(R.string.order_name));
			        holder.amount.setText(getString(R.string.order_amount));
			        holder.date.setText(getString(R.string.order_date));
		        }else{
			        OrderDAO orderDAO = mOrders.get(position - 1);
			        // An order with a non-empty getJdOrder() value shows it through the jd_order
			        // format string; otherwise the plain order id is shown.
			        if(!TextUtils.isEmpty(orderDAO.getJdOrder())){
				        holder.orderId.setText(getString(R.string.jd_order,orderDAO.getJdOrder()));
			        }else{
				        holder.orderId.setText(orderDAO.getOrderId());
			        }
			        holder.name.setText(orderDAO.getName());
			        holder.amount.setText(getString(R.string.money_str, orderDAO.getAmount()));
			        holder.date.setText(Util.formatDate(Util.getDate(orderDAO.getTimestamp())));
		        }
	        }

        }

        @Override
        public int getItemCount() {
            // One more than the order count, for the header; an empty order list still yields the
            // header alone.
            return mOrders.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER_TYPE : 0;
        }

        @Override
        public void onClick(View v) {
            // Only order rows carry this listener, so pos is at least 1 and pos - 1 indexes the
            // clicked order.
            int pos = mListView.getChildAdapterPosition(v);
            OrderDAO order = mOrders.get(pos - 1);

            ((OrderListListener)getActivity()).gotoOrderDetail(order);
        }
    }

    /**
     * Holder for the account layout; it looks up the name, amount, status and date cells once, by
     * id.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView amount;
        public TextView status;
        public TextView date;

        public MyViewHolder(View itemView) {//记得把layout做成不可focus 只处理item就行了
            super(itemView);
            status = (TextView) itemView.findViewById(R.id.order_list_item_status );
            name = (TextView) itemView.findViewById(R.id.order_list_item_name );
            amount = (TextView) itemView.findViewById(R.id.order_list_item_amount);
            date = (TextView) itemView.findViewById(R.id.order_list_item_date);
        }
    }

	/**
	 * Holder for the anonymous layout, which has an order id cell where the account layout has
	 * status.
	 */
	public static class MyAnonymousViewHolder extends RecyclerView.ViewHolder {
		public TextView orderId;
		public TextView name;
		public TextView amount;
		public TextView date;

		public MyAnonymousViewHolder(View itemView) {//记得把layout做成不可focus 只处理item就行了
			super(itemView);
			orderId = (TextView) itemView.findViewById(R.id.order_list_item_order);
			name = (TextView) itemView.findViewById(R.id.order_list_item_name);
			amount = (TextView) itemView.findViewById(R.id.order_list_item_amount);
			date = (TextView) itemView.findViewById(R.id.order_list_item_date);
		}
	}
}
