/*
 * Shows one product category as a title above a grid. The adapter is built in the constructor, so
 * setData can fill it before or after the view exists. refreshUI runs from both setData and
 * onCreateView and acts only once both the category name and the grid are present. Focus moves to
 * the grid 500 ms after the view is created.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.widget.ShopCategoryAdapter;
import com.xiaomi.mitv.shop2.widget.SmoothScrollGridView;

public class CategoryFragment extends Fragment {
    private final String TAG = CategoryFragment.class.getCanonicalName();

    private TextView mCategoryTitle;
    private String mCategoryName;
    private SmoothScrollGridView mCategoryGridView;
    private ShopCategoryAdapter mAdapter;

    public CategoryFragment() {
        mAdapter = new ShopCategoryAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category, container, false);
        mCategoryTitle = (TextView) root.findViewById(R.id.title_text);
        mCategoryGridView = (SmoothScrollGridView) root.findViewById(R.id.category_grid);
        refreshUI();
        // Focus is requested after a delay rather than at once, giving the grid time to lay out
        // its items.
        mCategoryGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCategoryGridView.requestFocus();
            }
        }, 500);
        return root;
    }

    public void setData(String categoryName, ProductInfo[] data, View.OnClickListener clickListener) {
        // Null data is ignored, which keeps the previous name, listener and items.
        if(data != null) {
            mCategoryName = categoryName;
            mAdapter.setClickListener(clickListener);
            mAdapter.setData(data);
            refreshUI();
        }
    }

    private boolean canRefresh() {
        return mCategoryName != null && mCategoryGridView != null;
    }

    private void refreshUI() {
        if(canRefresh()) {
            mCategoryTitle.setText(mCategoryName);
            // For a category named A, the grid receives "A_2".
            mCategoryGridView.setmCategoryNameO2O(mCategoryName + "_" + 2);
            // The first refresh attaches the adapter; later ones only notify it, so the grid keeps
            // its adapter.
            if(mCategoryGridView.getAdapter() == null) {
                mCategoryGridView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
