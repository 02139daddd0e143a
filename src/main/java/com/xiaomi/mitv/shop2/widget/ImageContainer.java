/*
 * Shows a list of remote images as square cells of one image width, spaced by one gap. setUpView
 * adds one ImageView per url. onMeasure computes mColCnt and the row count and sizes each child.
 * onLayout then places the children left to right and wraps rows using the mColCnt from the last
 * measure pass, so a measure pass must come before layout.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * Grid of square thumbnails. The column count comes from a fixed layout width, else from the
 * measure spec; there is at least one column.
 */
public class ImageContainer extends ViewGroup {
    /**
     * Appended to every url before loading.
     */
    private static final String SThumbSuffix = "?thumb=320x320&scale=auto";
    private int mImageWidth;
    private int mImageHSpace;
    private int mColCnt;
    public ImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.comment_imageview_width);
        mImageHSpace = context.getResources().getDimensionPixelSize(R.dimen.comment_imageview_space);
    }

    /**
     * Existing children are kept, so calling this twice without reset adds a second set.
     */
    public void setUpView(String[] urls) {
        if (urls == null || urls.length == 0) {
            return;
        }

        int len = urls.length;
        for (int i = 0; i < len; i++) {
            ImageView v = new ImageView(getContext());
            Util.loadImageUseGlide(urls[i] + SThumbSuffix , v);
            // Inserting at index i puts new images ahead of any children already present.
            addView(v, i);
        }
    }

    public void reset() {
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A non-negative lp.width is an exact pixel size. MATCH_PARENT and WRAP_CONTENT are
        // negative, so in those cases the size comes from the spec.
        int width = lp.width >= 0 ? lp.width : MeasureSpec.getSize(widthMeasureSpec);
        int cCount = getChildCount();
        // Each cell takes one image width plus one space. For example, width 1000, image 200 and
        // space 50 give 4 columns. A width smaller than one cell still gives 1 column.
        mColCnt = Math.max(1, width / (mImageHSpace + mImageWidth));
        // Ceiling division. Example: 5 children in 4 columns give 1 + min(1, 1) = 2 rows, and 8
        // children give 2 + 0 = 2 rows.
        int rCnt = cCount / mColCnt + Math.min(1, cCount % mColCnt);
        // Each row counts one image height plus one gap, so the height includes a gap after the
        // last row.
        int height = rCnt * (mImageHSpace + mImageWidth);
        for (int i = 0; i < cCount; i++) {
            View subView = getChildAt(i);
            subView.measure(
                    MeasureSpec.makeMeasureSpec(mImageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mImageWidth, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int cCount = getChildCount();
        int col = 0;
        int row = 0;
        for (int idx = 0; idx < cCount; idx++) {
            View subView = getChildAt(idx);
            int left = col * (mImageHSpace + mImageWidth);
            int top = row * (mImageHSpace + mImageWidth);
            int right =  left + mImageWidth;
            int bottom = top + mImageWidth;
            subView.layout(left, top, right, bottom);
            col++;
            // Starts a new row once mColCnt cells are filled.
            if (col % mColCnt == 0) {
                row++;
                col = 0;
            }
        }
    }
}
