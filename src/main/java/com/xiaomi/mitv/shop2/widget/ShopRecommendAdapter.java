/*
 * Keeps a list of recommended ProductInfo entries and binds each to a ProductItemView with one
 * shared click listener. setData replaces the whole list with the given entries, copied into the
 * adapter's own list, and getItem and getView return null for positions outside it.
 */
package com.xiaomi.mitv.shop2.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;

import java.util.ArrayList;

// 推荐商品的表单数据
public class ShopRecommendAdapter extends BaseAdapter {

    private ArrayList<ProductInfo> mDataList;

    private View.OnClickListener mOnClickListener = null;

    public ShopRecommendAdapter() {
        super();
        mDataList = new ArrayList<ProductInfo>();
    }

    public void setData(ArrayList<ProductInfo> productList) {
        mDataList.clear();
        mDataList.addAll(productList);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int pos) {
        return pos >= 0 && pos < mDataList.size() ? mDataList.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View aConvertView, ViewGroup aParent) {
        Object data = getItem(pos);
        if (data == null) {
            return null;
        }
        ProductItemView result;
        // A recycled view is reused as it is and rebound to the product at this position.
        if (aConvertView != null) {
            result = (ProductItemView) aConvertView;
        } else {
            result = (ProductItemView) ProductItemView.inflate(aParent.getContext(),
                    R.layout.product_item_view, null);
        }
        result.setUp((ProductInfo) data, mOnClickListener);
        return result;
    }

}
