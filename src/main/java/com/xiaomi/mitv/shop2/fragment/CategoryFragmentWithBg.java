/*
 * Shows one product category as a scrolling grid, with a background image and a header banner
 * taken from a ShopCategorieBaseResponse.Parent. It uses the same setData and refreshUI pattern as
 * CategoryFragment: the adapter is built up front, and refreshUI acts only once the name, the
 * parent and the view are all present. The header is filled by two loads that race: a thumbnail
 * through ImageLoader and the full banner through Glide. The thumbnail is kept only while the
 * header is still empty.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Image;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopCategorieBaseResponse;
import com.xiaomi.mitv.shop2.util.ImageLoader;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CategoryScrollView;
import com.xiaomi.mitv.shop2.widget.ShopCategoryAdapter;

public class CategoryFragmentWithBg extends Fragment {
    private final String TAG = CategoryFragmentWithBg.class.getCanonicalName();

    private String mCategoryName;
    private CategoryScrollView mCategoryGridView;
    private ShopCategoryAdapter mAdapter;
    private ImageView mCategoryHeader;
    private ImageView mCategoryBg;
    private ShopCategorieBaseResponse.Parent mParent;

    public CategoryFragmentWithBg() {
        mAdapter = new ShopCategoryAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category_bg, container, false);
        // The white color is set on the adapter before the grid attaches it, so every item is
        // drawn with it.
        mAdapter.setCustomColor(R.color.white);
        mCategoryGridView = (CategoryScrollView) root.findViewById(R.id.category_grid);
        mCategoryBg = (ImageView) root.findViewById(R.id.category_bg);
        mCategoryHeader = (ImageView) root.findViewById(R.id.category_header);
        refreshUI();
        mCategoryGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCategoryGridView.requestFocus();
            }
        }, 500);
        return root;
    }

    public void setData(String categoryName, ProductInfo[] data, ShopCategorieBaseResponse.Parent parent, View.OnClickListener clickListener) {
        // Both the data and the parent are required, because refreshUI reads the background and
        // banner URLs from the parent.
        if(data != null && parent != null) {
            mCategoryName = categoryName;
            mParent = parent;
            mAdapter.setClickListener(clickListener);
            mAdapter.setData(data);
            refreshUI();
        }
    }

    private boolean canRefresh() {
        // mParent is also required here, since refreshUI dereferences it.
        return mCategoryName != null && mParent != null && mCategoryGridView != null;
    }

    private void refreshUI() {
        if(canRefresh()) {
            mCategoryGridView.setmCategoryNameO2O(mCategoryName + "_" + 2);
            Util.loadImageUseGlide(mParent.bg, mCategoryBg);
            // Show the thumbnail as a placeholder until the full banner has been loaded
            ImageLoader.getImageLoader().loadImage(new ImageLoader.ImageLoaderCallBack() {
                    @Override
                    public void onImageLoaded(Bitmap bp, Image image) {
                        // If the Glide banner has already set a drawable, a late thumbnail is
                        // dropped instead of replacing the sharper image.
                        if (mCategoryHeader.getDrawable() == null) {
                            mCategoryHeader.setImageBitmap(bp);
                        }
                    }

                    @Override
                    public Image getImageTag() {
                        return null;
                    }

                    @Override
                    public void setImageTag(Image image) {
                    }
                }, mParent.banner_thumb, false);
            // The full banner is loaded into the same view as the thumbnail placeholder.
            Util.loadImageUseGlide(mParent.banner, mCategoryHeader);
            // The first refresh attaches the adapter; later ones only notify it of the new data.
            if(mCategoryGridView.getAdapter() == null) {
                mCategoryGridView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
