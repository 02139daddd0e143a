/*
 * Shows the order's products with their original price, JD price and availability, plus a total,
 * and lets the user confirm. onCreateView reads the JDResponse and ViewOrderResponse from the host
 * JDActivity, totals count and price over products whose matching JD item is available, and fills
 * mList with three sentinel rows (title, button, price), a column header row and one ListItem per
 * product. JDListAdapter maps each mList entry to a view type by sentinel identity or by position,
 * and binds it from the fields computed here. The confirm button forwards to the host's doSubmit,
 * and the fixed row order is what LIST_HEADER_POS and the position 4 focus rule rely on.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.JDActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.JDResponse;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JDConfirmFragment extends Fragment {
    /**
     * Adapter data: indices 0 to 2 hold the sentinel objects in title, button, price order, index
     * 3 the header ListItem, and index 4 onward one ListItem per order product.
     */
    private List<Object> mList = new ArrayList<Object>();
    private double mPriceDiff = 0;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Sum of product_count over available items only; shown in the price row.
     */
    private int mTotalCount;
    /**
     * Formatted JD total including freight; its first occurrence in the price text is enlarged
     * when bound.
     */
    private String mTotolPrice;
    private JDResponse mJDResponse;
    private String mDesc;
    /**
     * Index of the column header row in mList, matching the order in which onCreateView adds rows.
     */
    public static final int LIST_HEADER_POS = 3;
    /**
     * Sentinels identified by reference in getItemViewType; they carry no data of their own.
     */
    private static final Object sDummyTitleItem = new Object();
    private static final Object sDummyPriceItem = new Object();
    private static final Object sDummyButtonItem = new Object();
    /**
     * Read from the NO_MI_ORDER argument; when set, original prices show as "--" and the reselect
     * button shows the cancel text.
     */
    private boolean mNoMIOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jd_confirm_fragment_2, container, false);
        mJDResponse = getJDResponse();
        // Returning null leaves the fragment without a view when the host lacks either response.
        if(mJDResponse == null){
            return null;
        }
        ViewOrderResponse viewOrder = getOrderResponse();
        if(viewOrder == null){
            return null;
        }

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        mNoMIOrder = getArguments().getBoolean("NO_MI_ORDER");

        mDesc = mJDResponse.desc;
        mTotalCount = 0;
        double xiaomiOrder = 0;
        double jdOrder = 0;

        // Only products whose JD item exists and is available count toward the totals. E.g. 2
        // units with subtotal "20" and JD price "10.5" add 2 to mTotalCount, 20 to xiaomiOrder and
        // 21 to jdOrder.
        Iterator<ViewOrderResponse.Product> it = viewOrder.products.iterator();
        while(it.hasNext()){
            ViewOrderResponse.Product p = it.next();
            JDResponse.JDItem jd = mJDResponse.findJDItem(p.goods_id);
            if(jd != null && jd.isAvailable()){
                mTotalCount += p.product_count;
                xiaomiOrder += Double.parseDouble(p.subtotal);
                jdOrder += p.product_count * Double.parseDouble(jd.price);
            }
        }
        mPriceDiff = jdOrder - xiaomiOrder;

        // Freight is parsed as a number and added before formatting, e.g. jdOrder 21 and freight
        // "6" pass 27.0 to Util.getSimplePrice.
        mTotolPrice = Util.getSimplePrice(jdOrder + Double.parseDouble(mJDResponse.freight));

        VerticalGridView listView = (VerticalGridView) v.findViewById(R.id.list_view);

        // The order of these adds fixes the row positions used by LIST_HEADER_POS,
        // setSelectedPosition(1) and the position 4 focus rule.
        mList.add(sDummyTitleItem);
        mList.add(sDummyButtonItem);
        mList.add(sDummyPriceItem);
        ListItem header = getHeaderItem();
        mList.add(header);

        // Every product gets a row, available or not; unavailable ones show "-" as JD price and
        // the not-available status.
        it = viewOrder.products.iterator();
        while(it.hasNext()){
            ViewOrderResponse.Product p = it.next();
            ListItem item = new ListItem();
            item.title = p.product_name;
            item.num = String.valueOf(p.product_count);

            if(mNoMIOrder){
                item.originPrice = "--";
            }else{
                item.originPrice = getString(R.string.money_str, p.price);
            }
            // Case-insensitive lookup by goods_id; a missing match is treated the same as an
            // unavailable item.
            JDResponse.JDItem jd = findJDItem(p.goods_id);
            if(jd != null && jd.isAvailable()){
                item.jdPrice = getString(R.string.money_str, Util.getSimplePrice(Double.parseDouble(jd.price)));
                item.status = getString(R.string.jd_available);
                item.isAvailable = true;
            } else {
                item.jdPrice = "-";
                item.status = getString(R.string.jd_not_available);
                item.isAvailable = false;
            }
            mList.add(item);
        }

        listView.setAdapter(new JDListAdapter());
        listView.requestFocus();
        listView.setVerticalMargin(-2);
        // Four fixed rows plus at most two products give fewer than 7 rows: both edges are aligned
        // and the mask is hidden; larger lists align to the low edge at the jd_item_offset.
        if(mList.size() < 7){
            listView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
            v.findViewById(R.id.jd_confirm_mask).setVisibility(View.GONE);
        } else {
            listView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
            listView.setWindowAlignmentOffset(getResources().getDimensionPixelSize(R.dimen.jd_item_offset));
        }

        // Position 1 is the button row, so focus starts on the buttons.
        listView.setSelectedPosition(1);

        return v;
    }

    private ListItem getHeaderItem() {
        ListItem item = new ListItem();
        item.title = getString(R.string.jd_name);
        item.num = getString(R.string.jd_num);
        item.originPrice = getString(R.string.jd_origin_price);
        item.jdPrice = getString(R.string.jd_price);
        item.status = getString(R.string.jd_status);
        return item;
    }

    /**
     * Linear, case-insensitive match on gid; returns the first hit, or null when no JD item
     * matches.
     */
    private JDResponse.JDItem findJDItem(String gid){
        Iterator<JDResponse.JDItem> it = mJDResponse.jdItemList.iterator();
        while(it.hasNext()){
            JDResponse.JDItem jd = it.next();
            if(jd.gid.equalsIgnoreCase(gid)){
                return jd;
            }
        }
        return null;
    }

    /**
     * Five view types: title, price and header rows are made non-focusable, product rows
     * focusable, and the button row is left for its buttons to take focus.
     */
    class JDListAdapter extends RecyclerView.Adapter{
        private static final int ITEM_TYPE_TITLE = 0;
        private static final int ITEM_TYPE_PRICE = 1;
        private static final int ITEM_TYPE_BUTTON = 2;
        private static final int ITEM_TYPE_LIST_HEADER = 3;
        private static final int ITEM_TYPE_ITEM = 4;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if(viewType == ITEM_TYPE_TITLE){
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.jd_list_title, viewGroup, false);
                v.setFocusable(false);
                return new TitleViewHolder(v);
            }else if(viewType == ITEM_TYPE_PRICE){
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.jd_price_item, viewGroup, false);
                v.setFocusable(false);
                GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.jd_price_item_height));
                v.setLayoutParams(params);
                return new PriceViewHolder(v);
            }else if(viewType == ITEM_TYPE_BUTTON){
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.jd_button_item, viewGroup, false);
                // With no MI order, the reselect button reads as a cancel action instead.
                if(mNoMIOrder){
                    Button reselect = (Button) v.findViewById(R.id.jd_btn_reselect);
                    reselect.setText(R.string.mitv_framework_res_global_cancel);
                }

                GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.jd_btn_item_height));
                v.setLayoutParams(params);
                return new ButtonItemViewHolder(v);
            }else if(viewType == ITEM_TYPE_LIST_HEADER){
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.jd_list_item, viewGroup, false);
                v.setFocusable(false);
                GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.jd_header_item_height));
                v.setLayoutParams(params);
                return new ListItemViewHolder(v);
            }else {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.jd_list_item, viewGroup, false);
                v.setFocusable(true);
                GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.jd_item_height));
                v.setLayoutParams(params);
                return new ListItemViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if(viewHolder instanceof TitleViewHolder){
                TitleViewHolder title = (TitleViewHolder) viewHolder;
                title.desc.setText(mDesc);
            } else if(viewHolder instanceof PriceViewHolder){
                PriceViewHolder price = (PriceViewHolder) viewHolder;
                String str = "";
                // The format takes item count, total and freight; the AbsoluteSizeSpan then
                // enlarges the first occurrence of the total to 54 pixels, so the total text must
                // appear in the formatted string.
                if(!TextUtils.isEmpty(mJDResponse.freight) && "0".equalsIgnoreCase(mJDResponse.freight)){
                    str = getString(R.string.jd_total_price_2, mTotalCount, mTotolPrice, "0");
                }else{
                    str = getString(R.string.jd_total_price_2, mTotalCount, mTotolPrice, mJDResponse.freight);
                }
                SpannableString ss = new SpannableString(str);
                int start = str.indexOf(mTotolPrice);
                ss.setSpan(new AbsoluteSizeSpan(54), start, start + mTotolPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                price.price.setText(ss);
            } else if(viewHolder instanceof ListItemViewHolder){
                ListItemViewHolder item = (ListItemViewHolder)viewHolder;
                // Both the header and product rows reach here, so every non-sentinel entry in
                // mList must be a ListItem.
                ListItem i = (ListItem) mList.get(position);
                item.name.setText(i.title);
                item.num.setText(String.valueOf(i.num));
                item.originPrice.setText(i.originPrice);
                item.jdPrice.setText(i.jdPrice);
                item.status.setText(i.status);

                // Header gets the top background, the last product the footer background, and the
                // rows between the plain item background.
                if(position == LIST_HEADER_POS){
                    item.itemView.setBackgroundResource(R.drawable.jd_list_header_bg);
                }else if(position == mList.size() - 1){
                    item.itemView.setBackgroundResource(R.drawable.jd_list_footer_bg);
                }else{
                    item.itemView.setBackgroundResource(R.drawable.jd_list_item_bg);
                }

                // Position 4 is the first product row; pressing up from it moves focus to the
                // confirm button.
                if(position == 4){
                    item.itemView.setNextFocusUpId(R.id.jd_btn_ok);
                }

                // The header row keeps isAvailable's default true, so its status heading is white;
                // unavailable products are orange.
                if(i.isAvailable){
                    item.status.setTextColor(getResources().getColor(R.color.white));
                }else {
                    item.status.setTextColor(getResources().getColor(R.color.orange_text_color));
                }

            } else if(viewHolder instanceof ButtonItemViewHolder){
                // The listener is set on each bind; a click hands the submit to the host
                // JDActivity with a null argument.
                Button confirmBtn = (Button) viewHolder.itemView.findViewById(R.id.jd_btn_ok);
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((JDActivity)getActivity()).doSubmit(null);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = mList.get(position);
            // Object.equals on the sentinels is a reference check, so only the three sentinel
            // instances match; any other row is the header at LIST_HEADER_POS or a product.
            if(sDummyTitleItem.equals(item)){
                return ITEM_TYPE_TITLE;
            }else if(sDummyPriceItem.equals(item)){
                return ITEM_TYPE_PRICE;
            }else if(sDummyButtonItem.equals(item)){
                return ITEM_TYPE_BUTTON;
            }else if(position == LIST_HEADER_POS){
                return ITEM_TYPE_LIST_HEADER;
            }
            return ITEM_TYPE_ITEM;
        }
    }

    /**
     * Display strings for one row; the header row reuses it with column titles.
     */
    static class ListItem{
        String title;
        String num;
        String originPrice;
        String jdPrice;
        String status;
        boolean isAvailable = true;
    }

    static class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener{
        TextView name;
        TextView num;
        TextView originPrice;
        TextView jdPrice;
        TextView status;
        View selector;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.jd_list_item_name);
            num = (TextView) itemView.findViewById(R.id.jd_list_item_num);
            originPrice = (TextView) itemView.findViewById(R.id.jd_list_item_origin_price);
            jdPrice = (TextView) itemView.findViewById(R.id.jd_list_item_jd_price);
            status = (TextView) itemView.findViewById(R.id.jd_list_item_status);
            selector = itemView.findViewById(R.id.jd_item_selector);
            itemView.setOnFocusChangeListener(this);
        }

        /**
         * Shows the selector overlay only while the row holds focus.
         */
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus){
                selector.setVisibility(View.VISIBLE);
            }else{
                selector.setVisibility(View.GONE);
            }
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView desc;

        public TitleViewHolder(View itemView) {
            super(itemView);
            desc = (TextView) itemView.findViewById(R.id.tv_jd_desc);
        }
    }

    static class PriceViewHolder extends RecyclerView.ViewHolder {
        TextView price;
        public PriceViewHolder(View itemView) {
            super(itemView);
            price = (TextView) itemView.findViewById(R.id.jd_price_item_price_tv);
        }
    }

    static class ButtonItemViewHolder extends RecyclerView.ViewHolder {
        public ButtonItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private JDResponse getJDResponse(){
        return ((JDActivity)getActivity()).getJDResponse();
    }

    private ViewOrderResponse getOrderResponse(){
        return ((JDActivity)getActivity()).getViewOrderResponse();
    }
}
