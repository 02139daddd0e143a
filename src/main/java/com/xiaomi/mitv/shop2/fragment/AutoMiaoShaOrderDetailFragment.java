/*
 * Shows a single order's details as one scrolling list: a header row with state, total and an
 * action button, a sub-header row with date, delivery and invoice fields, then one row per
 * product. The adapter reads the fragment's stored ViewOrderResponse each time the list asks for a
 * count or a bound row, and hands the filling-in to the fragment's refresh methods. Row 0 is
 * always the header and row 1 the sub-header, so product rows start at 2 and are shifted back by
 * two before indexing the product list.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.widget.OrderDetailProductItem;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoMiaoShaOrderDetailFragment extends Fragment {
    private VerticalGridView mListView;
    /**
     * Created with the fragment, so it exists before onCreateView attaches it; it holds no data of
     * its own.
     */
    private OrderItemAdapter mAdapter = new OrderItemAdapter();
    private ViewOrderResponse mOrderResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_detail_v3, container, false);
        mListView = (VerticalGridView) root.findViewById(R.id.order_detail_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setScrollEnabled(true);
        // requestFocus gives the list focus as soon as the view is built, so key navigation starts
        // inside it.
        mListView.setHasFixedSize(true);
        mListView.requestFocus();
        return root;
    }

    /**
     * Only stores the reference; nothing is redrawn here, and the adapter picks it up when the
     * list next queries counts or binds rows.
     */
    public void setData(ViewOrderResponse orderResponse) {
        mOrderResponse = orderResponse;
    }

    /**
     * Maps positions to three view types, builds a holder per type, and routes binding to
     * refreshHeader, refreshSubHeader or refreshItem.
     */
    class OrderItemAdapter extends RecyclerView.Adapter {
        private static final int ITEM_TYPE = 0;
        private static final int HEADER_TYPE = 1;
        private static final int SUB_HEADER_TYPE = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == HEADER_TYPE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.auto_miaosha_order_detail_header, viewGroup, false);
                holder = new OrderHeaderViewHolder(view);
            } else if (viewType == SUB_HEADER_TYPE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_detail_sub_header, viewGroup, false);
                holder = new OrderSubHeaderViewHolder(view);
            } else {
                // Any type other than header or sub-header gets a product row, so ITEM_TYPE needs
                // no explicit branch.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_product_list_item, viewGroup, false);
                holder = new OrderItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            // Each branch checks the holder's class before casting, so a holder of the wrong type
            // at a position is skipped, not cast.
            if (0 == pos) {
                if (viewHolder instanceof OrderHeaderViewHolder) {
                    OrderHeaderViewHolder holder = (OrderHeaderViewHolder) viewHolder;
                    refreshHeader(holder);
                }
            } else if (1 == pos) {
                if (viewHolder instanceof OrderSubHeaderViewHolder) {
                    OrderSubHeaderViewHolder holder = (OrderSubHeaderViewHolder) viewHolder;
                    refreshSubHeader(holder);
                }
            } else if (viewHolder instanceof OrderItemViewHolder) {
                OrderItemViewHolder holder = (OrderItemViewHolder) viewHolder;
                // Subtracting two turns the list position into a product index, e.g. position 2
                // binds product 0 and position 5 binds product 3.
                refreshItem(holder, pos - 2);
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // With no response or no product list the count is 0 and neither header is shown; with
            // three products it is 5.
            if (mOrderResponse != null && mOrderResponse.products != null) {
                count = mOrderResponse.products.size() + 2;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER_TYPE;
            } else if (position == 1) {
                return SUB_HEADER_TYPE;
            }
            return ITEM_TYPE;
        }
    }

    public static class OrderHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mOrderState;
        private TextView mTotalMoney;
        private Button mButton;

        public OrderHeaderViewHolder(View view) {
            super(view);
            mOrderState = (TextView) view.findViewById(R.id.order_state);
            mTotalMoney = (TextView) view.findViewById(R.id.total_money);
            mButton = (Button) view.findViewById(R.id.auto_miaosha_btn_cancel);
        }
    }


    public static class OrderSubHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mOrderDate;
        private TextView mOrderNumber;
        private TextView mDeliveryAddress;
        private TextView mDeliverDate;
        private TextView mInvoiceType;
        private TextView mInvoiceHeader;

        public OrderSubHeaderViewHolder(View view) {
            super(view);
            mOrderDate = (TextView) view.findViewById(R.id.order_date);
            mOrderNumber = (TextView) view.findViewById(R.id.order_number);
            mDeliveryAddress = (TextView) view.findViewById(R.id.delivery_address);
            mDeliverDate = (TextView) view.findViewById(R.id.delivery_date);
            mInvoiceType = (TextView) view.findViewById(R.id.invoice_type);
            mInvoiceHeader = (TextView) view.findViewById(R.id.invoice_header);
        }
    }

    /**
     * Fills state and total, then picks the button's label and tag from three cases checked in
     * order: order_status equal to "5" gets the "refresh_order" tag, otherwise an empty orderId
     * gets "delete_order", otherwise the tag is the orderId itself.
     */
    private void refreshHeader(OrderHeaderViewHolder headerHolder) {
        if (mOrderResponse != null && headerHolder != null) {
            // Reads mOrderResponse.info.info directly, so the response's info object must be
            // present when a header row is bound.
            String tmp = String.format(getString(R.string.order_detail_order_state), mOrderResponse.info.info);
            headerHolder.mOrderState.setText(tmp);

            tmp = String.format(getString(R.string.sub_order_total_money_str), mOrderResponse.goods_amount);
            headerHolder.mTotalMoney.setText(tmp);

            if (mOrderResponse.order_status.equalsIgnoreCase("5")) {
                headerHolder.mButton.setTag("refresh_order");
                headerHolder.mButton.setText(R.string.btn_cancel_auto_miaosha_refresh);
            } else if (TextUtils.isEmpty(mOrderResponse.orderId)) {
                headerHolder.mButton.setTag("delete_order");
                headerHolder.mButton.setText(R.string.btn_cancel_auto_miaosha);
            } else {
                headerHolder.mButton.setTag(mOrderResponse.orderId);
                headerHolder.mButton.setText(R.string.btn_cancel_auto_miaosha_view_order);
            }
        }
    }

    private void refreshSubHeader(OrderSubHeaderViewHolder subHeaderHolder) {
        if (mOrderResponse != null && subHeaderHolder != null) {
            // add_time is formatted twice, once as a date and once as a time, and both go into the
            // same format string.
            String tmp = String.format(getString(R.string.order_detail_order_date), getDateStr(mOrderResponse.add_time), getTimeStr(mOrderResponse.add_time));
            subHeaderHolder.mOrderDate.setText(tmp);

            // The order number field is hidden in this layout whatever the response holds.
            subHeaderHolder.mOrderNumber.setVisibility(View.GONE);

            // The format string takes six values in this order: province, city, district, address,
            // consignee, and the masked phone number from getTelStr.
            tmp = String.format(getString(R.string.order_detail_delivery_address), mOrderResponse.province, mOrderResponse.city, mOrderResponse.district, mOrderResponse.address, mOrderResponse.consignee, getTelStr(mOrderResponse.tel));
            subHeaderHolder.mDeliveryAddress.setText(tmp);

            tmp = String.format(getString(R.string.order_detail_delivery_date), mOrderResponse.best_time);
            subHeaderHolder.mDeliverDate.setText(tmp);

            tmp = String.format(getString(R.string.order_detail_invoice_type), mOrderResponse.invoice_type_name);
            subHeaderHolder.mInvoiceType.setText(tmp);

            tmp = String.format(getString(R.string.order_detail_invoice_header), mOrderResponse.invoice_title);
            subHeaderHolder.mInvoiceHeader.setText(tmp);
        }
    }

    public static class OrderItemViewHolder extends RecyclerView.ViewHolder {

        public OrderItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * pos is already a product index; the range check keeps a stale position from reading past the
     * list, and null products are left unbound.
     */
    private void refreshItem(OrderItemViewHolder itemHolder, int pos) {
        if (mOrderResponse != null && mOrderResponse.products != null && itemHolder != null && pos >= 0
                && pos < mOrderResponse.products.size()) {
            ViewOrderResponse.Product product = mOrderResponse.products.get(pos);
            if (product != null) {
                // The product row's root view is cast straight to OrderDetailProductItem, so the
                // order_product_list_item layout must have that widget as its root.
                OrderDetailProductItem itemView = (OrderDetailProductItem)itemHolder.itemView;
                itemView.setup(product, pos);
            }
        }
    }

    /**
     * Treats timestr as seconds since the epoch and multiplies by 1000 for milliseconds, e.g.
     * "86400" becomes 86,400,000 ms, which is 1970/01/02 in UTC. It formats in the device's
     * default time zone. Non-numeric or null input makes parseLong throw, which is caught, so the
     * method returns null.
     */
    public static String getDateStr(String timestr) {
        String s = null;
        try {
            long timelong = Long.parseLong(timestr);
            Date date = new Date();
            date.setTime(timelong * 1000);
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
            s = myFmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Same conversion as getDateStr but keeps only 24-hour hours and minutes, e.g. "3600" gives
     * 01:00 in UTC. It returns null when parsing fails.
     */
    public static String getTimeStr(String timestr) {
        String s = null;
        try {
            long timelong = Long.parseLong(timestr);
            Date date = new Date();
            date.setTime(timelong * 1000);
            SimpleDateFormat myFmt = new SimpleDateFormat("HH:mm");
            s = myFmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Keeps the first three and last four characters and puts four asterisks between them, e.g.
     * "12345678901" becomes "123****8901". Input needs at least four characters, or substring
     * throws.
     */
    public static String getTelStr(String telStr) {
        return telStr.substring(0, 3) + "****" + telStr.substring(telStr.length() - 4, telStr.length());
    }
}
