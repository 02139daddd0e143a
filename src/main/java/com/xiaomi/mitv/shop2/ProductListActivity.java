/*
 * Shows the items of the current order from ProductManager in a vertical grid, finishing at once
 * when no order is set. The adapter adds a header row at position 0 with the shipment number and
 * total item count, and a footer row after the last product, so product i sits at position i+1.
 * Only the first product row shows the order status and latest status date. Focus starts on the
 * second product when there are at least two products, otherwise on the header. Resume and pause
 * are logged with the same event id.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.List;

public class ProductListActivity extends BaseActivity {

    private ViewOrderResponse mResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_list_activity);
        mResponse = ProductManager.INSTANCE.getCurrentOrder();
        if (mResponse == null) {
            finish();
        } else {
            TextView tv = (TextView) findViewById(R.id.tv_order_id);
            tv.setText(getString(R.string.order_id, mResponse.orderId));

            VerticalGridView mListView = (VerticalGridView) findViewById(R.id.ship_list_view);
            ProductListAdapter adapter = new ProductListAdapter(mResponse.products);
            mListView.setAdapter(adapter);
            // More than 3 items means at least two products, since header and footer add 2;
            // position 2 is then the second product.
            if (adapter.getItemCount() > 3) {
                mListView.setSelectedPosition(2);
            } else {
                mListView.setSelectedPosition(0);
            }
            mListView.setHasFixedSize(true);
            mListView.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1613, 0, 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1613, 1, 0, null);
    }

    /**
     * Sums quantities rather than rows, e.g. counts 2 and 1 give 3.
     */
    private int getTotalCount(List<ViewOrderResponse.Product> products) {
        int count = 0;
        for (ViewOrderResponse.Product p : products) {
            count += p.product_count;
        }
        return count;
    }

    public static class MyHeaderViewHolder extends RecyclerView.ViewHolder {

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }


    class ProductListAdapter extends RecyclerView.Adapter {

        List<ViewOrderResponse.Product> products;
        /**
         * The extreme int values keep header and footer types distinct from the product row type
         * 0.
         */
        private static final int HEADER_TYPE = Integer.MIN_VALUE;
        private static final int FOOTER_TYPE = Integer.MAX_VALUE;

        public ProductListAdapter(List<ViewOrderResponse.Product> products) {
            this.products = products;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == HEADER_TYPE) {
                TextView tv = new TextView(ProductListActivity.this);
                int height = getResources().getDimensionPixelSize(
                        R.dimen.shipment_list_view_header_height);
                int padding = getResources().getDimensionPixelSize(
                        R.dimen.shipment_list_view_header_padding_left);
                int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_32);
                GridLayoutManager.LayoutParams paras = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                tv.setPadding(padding, 0, 0, 0);
                tv.setLayoutParams(paras);
                tv.setBackgroundResource(R.drawable.list_item_1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextColor(getResources().getColor(R.color.black_50_transparent));
                // The shipment number is prefixed only when express_sn is non-empty.
                String textCount = getString(R.string.total_count, getTotalCount(products));
                if (!TextUtils.isEmpty(mResponse.express_sn)) {
                    String shipmentText = getString(R.string.shipment_id, mResponse.express_sn);
                    tv.setText(shipmentText + " " + textCount);
                } else {
                    tv.setText(textCount);
                }
                tv.setFocusable(true);
                // Header and footer share this holder type, which onBindViewHolder leaves unbound.
                holder = new MyHeaderViewHolder(tv);
            } else if (viewType == FOOTER_TYPE) {
                Log.i("ShipmentFragment", "get FOOTER_TYPE");
                View footerView = new View(ProductListActivity.this);
                int height = getResources().getDimensionPixelSize(
                        R.dimen.shipment_list_view_item_height);
                GridLayoutManager.LayoutParams paras = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                footerView.setLayoutParams(paras);
                footerView.setBackgroundResource(R.drawable.list_item_3);
                footerView.setFocusable(true);
                holder = new MyHeaderViewHolder(footerView);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(

                        R.layout.product_list_item,
                        viewGroup,
                        false);
                view.setFocusable(true);
                holder = new MyViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            // Skips the header at 0 and the footer at products.size()+1; for 3 products only
            // positions 1 to 3 are bound, using products.get(i - 1).
            if (i != 0 && i != (products.size() + 1)) {
                if (viewHolder instanceof MyViewHolder) {
                    MyViewHolder holder = (MyViewHolder) viewHolder;
                    final ViewOrderResponse.Product p = products.get(i - 1);
                    Util.loadImage(p.image_url, holder.icon);
                    holder.info.setText(p.product_name);
                    holder.price.setText(getString(R.string.money_str, p.subtotal));
                    holder.count.setText(getString(R.string.product_item_count, p.product_count));
                    // Visibility is set in both branches because recycled rows may have been
                    // showing status and date.
                    if (i == 1) {
                        holder.status.setVisibility(View.VISIBLE);
                        holder.date.setVisibility(View.VISIBLE);
                        holder.status.setText(mResponse.info.info);
                        // The date comes from the second value of the order's latest status,
                        // converted and formatted by Util.
                        holder.date.setText(Util.formatDate(Util.getDate(mResponse.info.getLatestStatus().second)));
                    } else {
                        holder.status.setVisibility(View.GONE);
                        holder.date.setVisibility(View.GONE);
                    }
                    // The first product row is not focusable, so focus moves from the header to
                    // the second product.
                    if (i < 2) {
                        holder.itemView.setFocusable(false);
                    } else {
                        holder.itemView.setFocusable(true);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Two extra rows for the header and footer; an empty product list still yields 2
            // items.
            return products.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER_TYPE;
            } else if (position == products.size() + 1) {
                return FOOTER_TYPE;
            } else {
                return 0;
            }
        }

    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView info;
        public TextView price;
        public TextView count;
        public TextView status;
        public TextView date;

        public MyViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_product_icon);
            info = (TextView) itemView.findViewById(R.id.tv_product_info);
            price = (TextView) itemView.findViewById(R.id.tv_product_price);
            count = (TextView) itemView.findViewById(R.id.tv_product_count);
            status = (TextView) itemView.findViewById(R.id.tv_product_status);
            date = (TextView) itemView.findViewById(R.id.tv_product_date);
        }
    }

}
