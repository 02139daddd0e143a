/*
 * Holds a list of ProductInfo and builds a focusable GroupItemView for each entry. Data comes in
 * through setData overloads that replace the list, and the array overload can also mark each
 * product with the search keyword's length for highlighting. getView returns null past the end,
 * and SearchScrollView.initFirstRow uses that null to stop filling a row.
 */
package com.xiaomi.mitv.shop2.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;

import java.util.ArrayList;

public class ShopCategoryAdapter extends BaseAdapter {

    private static final String TAG = ShopCategoryAdapter.class.getCanonicalName();
    private ArrayList<ProductInfo> mAdapterData;
    private View.OnClickListener mOnClickListener = null;
    /**
     * -1 means no custom color; getView applies only values above zero.
     */
    private int mCustomColor = -1;

    public ShopCategoryAdapter() {
        mAdapterData = new ArrayList<ProductInfo>();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        mOnClickListener = clickListener;
    }

    public void setCustomColor(int customColor) {
        mCustomColor = customColor;
    }

    public void setData(ProductInfo[] aData, String keyWord) {
        // A null array leaves the current data in place.
        if (aData == null) {
            return;
        }

        Log.d(TAG, "initData length: " + aData.length);
        mAdapterData.clear();

        for (int i = 0; i < aData.length; i++) {
            ProductInfo temp = aData[i];
            // The ProductInfo objects themselves are changed: highlightlen becomes the keyword's
            // length, for example 3 for a three-letter keyword, and stays as it was when the
            // keyword is null or empty.
            if (keyWord != null && keyWord.length() > 0) {
                temp.highlightlen = keyWord.length();
            }
            mAdapterData.add(temp);
        }
    }

    public void setData(ProductInfo[] aData){
        setData(aData, null);
    }

    public void setData(ArrayList<ProductInfo> aData) {
        if (aData == null) {
            return;
        }

        mAdapterData.clear();
        mAdapterData.addAll(aData);
    }

    @Override
    public int getCount() {
        return mAdapterData.size();
    }

    @Override
    public Object getItem(int pos) {
       return pos >= 0 && pos < mAdapterData.size() ? mAdapterData.get(pos) : null;
    }
    
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View aConvertView, ViewGroup aParent) {
        Object data = getItem(pos);
        // Out-of-range positions give null instead of a view.
        if (data == null) {
            return null;
        }

        GroupItemView result;
        if (aConvertView != null) {
            result = (GroupItemView) aConvertView;
        } else {
            result = (GroupItemView) GroupItemView.inflate(aParent.getContext(),
                    R.layout.group_item_view, null);
        }

        if (mCustomColor > 0) {
            result.setCustomColor(mCustomColor);
        }

        result.setUp((ProductInfo) data, mOnClickListener);
        // Focusability is set on every bind, so recycled views are focusable too.
        result.setFocusable(true);
        result.setFocusableInTouchMode(true);
        return result;
    }
}
