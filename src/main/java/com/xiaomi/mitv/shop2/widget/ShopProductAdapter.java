/*
 * A list adapter that shows ProductInfo entries as ProductItemView cells laid out in rows of four.
 * addData appends products and can keep one chosen product (setFirstProductId) at the front.
 * getView gives each cell border flags from its position: a top line always, a bottom line near
 * the end and a right line on every cell except the last in a row.
 */
package com.xiaomi.mitv.shop2.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;

import java.util.ArrayList;

public class ShopProductAdapter extends BaseAdapter {
    private static final int COL_COUNT = 4;
    final private String TAG = ShopProductAdapter.class.getCanonicalName();
    private ArrayList mDataList = new ArrayList();
    private String mFirstProductId = null;
    private View.OnClickListener mOnClickListener = null;

    public ShopProductAdapter() {

    }

    /**
     * Example for 8 items: positions 4 to 7 get LINE_BOTTOM, and positions 3 and 7 get no
     * LINE_RIGHT because (position + 1) is a multiple of 4.
     */
    private int constructFlag(int position, int total) {
        int flag = ProductItemView.LINE_TOP;
        if (total % COL_COUNT == 0) {

        }
        if (position >= total - COL_COUNT) {
            flag |= ProductItemView.LINE_BOTTOM;
        }
        if ((position + 1) % COL_COUNT != 0) {
            flag |= ProductItemView.LINE_RIGHT;
        }
        return flag;
    }

    /**
     * Set the first-product id before calling this. A matching product is added straight into an
     * empty list, ahead of the batch's other items, so it ends up at index 0. A null array does
     * nothing.
     */
    public void addData(ProductInfo[] list) {
        if (list != null) {
            ArrayList newList = new ArrayList();
            for (int i = 0; i < list.length; i++) {
                // the first product is only kept when the list is still empty
                if (mFirstProductId != null && mFirstProductId.equalsIgnoreCase(list[i].product_id) ) {
                    if ( mDataList.size() == 0 ) {
                        mDataList.add(list[i]);
                    }
                } else {
                    newList.add(list[i]);
                }
            }
            mDataList.addAll(newList);
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < mDataList.size()) {
            return mDataList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductItemView itemView = null;
        // Out-of-range positions give null instead of throwing.
        Object obj = getItem(position);
        if (obj == null) {
            return null;
        }
        if (convertView != null) {
            // A recycled view is set up again in full, including its flags, because its border
            // position may differ.
            itemView = (ProductItemView) convertView;
        } else {
            LayoutInflater inflate = LayoutInflater.from(parent.getContext());
            itemView = (ProductItemView) inflate.inflate(R.layout.product_item, null);
        }

        itemView.setUp((ProductInfo) obj, mOnClickListener);
        itemView.setFlag(this.constructFlag(position, this.getCount()));
        itemView.setFocusable(true);
        itemView.setFocusableInTouchMode(true);

        return itemView;
    }

    public void setClickListener(View.OnClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    public void setFirstProductId(String productId) {
        mFirstProductId = productId;
    }

}
