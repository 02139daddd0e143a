/*
 * Shows a finance category as a background image, a header banner and a CategoryScrollView grid
 * fed by a ShopCategoryAdapter. Data may arrive through setData before or after the view exists.
 * Both onCreateView and setData call refreshUI, which does nothing until a name, a parent and the
 * grid are all present. A tip button opens FinanceActivity, and the grid takes focus 500 ms after
 * the view is created.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.FinanceActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Image;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopCategorieBaseResponse;
import com.xiaomi.mitv.shop2.util.ImageLoader;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CategoryScrollView;
import com.xiaomi.mitv.shop2.widget.ShopCategoryAdapter;

public class FinanceCategoryFragmentWithBg extends Fragment {

    private final String TAG = FinanceCategoryFragmentWithBg.class.getCanonicalName();

    private CategoryScrollView mCategoryGridView;
    private ImageView mCategoryBg;
    private ImageView mCategoryHeader;
    /**
     * Created with the fragment so that setData can fill it before the view is built.
     */
    private ShopCategoryAdapter mAdapter = new ShopCategoryAdapter();

    private String mCategoryName;
    private ShopCategorieBaseResponse.Parent mParent;
    private Button mCapitalButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.finance_fragment_category_bg, container, false);
        mAdapter.setCustomColor(R.color.white);
        mCategoryGridView = (CategoryScrollView) root.findViewById(R.id.category_grid);
        mCategoryBg = (ImageView) root.findViewById(R.id.category_bg);
        mCategoryHeader = (ImageView) root.findViewById(R.id.category_header_image_view);
        mCapitalButton = (Button) root.findViewById(R.id.category_tip_button);

        mCapitalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to start FinanceActivity is swallowed, so the click then simply does
                // nothing.
                try {
                    Intent i = new Intent();
                    i.setClass(getActivity(), FinanceActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        refreshUI();


        mCategoryGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCategoryGridView.requestFocus();
            }
        }, 500);
        return root;
    }

    public void setData(String name, ProductInfo[] products, ShopCategorieBaseResponse.Parent parent, View.OnClickListener clickListener) {
        // A null products array or a null parent leaves the previous data and click listener
        // untouched.
        if (products == null || parent == null) {
            return;
        }
        mCategoryName = name;
        mParent = parent;

        mAdapter.setClickListener(clickListener);
        mAdapter.setData(products);
        refreshUI();
    }

    private boolean canRefresh() {
        return mCategoryName != null && mParent != null && mCategoryGridView != null;
    }

    private void refreshUI() {
        if (canRefresh()) {
            mCategoryGridView.setmCategoryNameO2O(mCategoryName + "_2");
            // The background is loaded only when the parent supplies a non-empty bg address.
            if (!TextUtils.isEmpty(mParent.bg)) {
                Util.loadImageUseGlide(mParent.bg, mCategoryBg);
            }

            // A banner thumbnail is set only if the header has no drawable yet, so it never
            // replaces an image already in place. The full banner is then loaded into the same
            // header with Glide.
            ImageLoader.getImageLoader().loadImage(new ImageLoader.ImageLoaderCallBack(){

                @Override
                public Image getImageTag() {
                    return null;
                }

                @Override
                public void onImageLoaded(Bitmap bp, Image image) {
                    if(mCategoryHeader.getDrawable()==null){
                        mCategoryHeader.setImageBitmap(bp);
                    }
                }

                @Override
                public void setImageTag(Image obj) {

                }
            }, mParent.banner_thumb, false);
            Util.loadImageUseGlide(mParent.banner, mCategoryHeader);
            // The adapter is attached once; later refreshes only notify it that the data changed.
            if (mCategoryGridView.getAdapter() == null) {
                mCategoryGridView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
