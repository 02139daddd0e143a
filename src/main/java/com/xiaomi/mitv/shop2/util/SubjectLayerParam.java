/*
 * Reads layout sizes from dimension resources once, as whole pixels, and serves them by column
 * count for product tiles and for the focus cursor. Each getter maps a column count of 2 to 5 onto
 * its matching field and returns 0 for any other count, so callers must pass a count in that range
 * to get a real size. getInstance caches the first instance it builds, so every later caller gets
 * values resolved with the first caller's context. The constructor is public, so code that calls
 * it directly gets a separate, freshly loaded copy outside the cache.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;

import com.xiaomi.mitv.shop2.R;

public class SubjectLayerParam {
    private static final String TAG = SubjectLayerParam.class.getCanonicalName();

    public int mTitleLayerHeight;
    public int mScrollViewWidth;

    public int mLayerLeftPadding;
    public int mLayerBottomPadding;

    public int mProduct2SpaceH;

    public int mLayerLeftPadding2;
    public int mProductSpaceH;
    public int mProductSpaceV;

    /**
     * Tile size per column count; getProductLayerWidth and getProductLayerHeight choose among
     * these four pairs.
     */
    public int mProduct2Width;
    public int mProduct2Height;

    public int mProduct3Width;
    public int mProduct3Height;

    public int mProduct4Width;
    public int mProduct4Height;

    public int mProduct5Width;
    public int mProduct5Height;

    /**
     * Cursor rectangle for two columns; the getCursor getters choose this group or the matching
     * group for 3, 4 or 5 columns.
     */
    public int mCursor2Left;
    public int mCursor2Top;
    public int mCursor2Width;
    public int mCursor2Height;

    public int mCursor3Left;
    public int mCursor3Top;
    public int mCursor3Width;
    public int mCursor3Height;

    public int mCursor4Left;
    public int mCursor4Top;
    public int mCursor4Width;
    public int mCursor4Height;

    public int mCursor5Left;
    public int mCursor5Top;
    public int mCursor5Width;
    public int mCursor5Height;

    /**
     * Created on the first getInstance call and never replaced, so resource values are not read
     * again for the rest of the process.
     */
    private static SubjectLayerParam mInstance = null;
    private Context mContext;

    /**
     * The context passed after the first call is ignored because the cached instance is returned
     * as is.
     */
    public static SubjectLayerParam getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new SubjectLayerParam(aContext);
        }
        return mInstance;
    }

    /**
     * getDimensionPixelSize converts each dimension to whole pixels for the context's display
     * metrics, so the fields hold device-specific pixel values, not density-independent units.
     */
    public SubjectLayerParam(Context aContext) {
        mContext = aContext;

        mTitleLayerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.subject_title_layer_height);
        mScrollViewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.shop_home_scrollview_width);

        mLayerLeftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.subject_layer_left_padding);
        mLayerBottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.subject_layer_bottom_padding);

        mProduct2SpaceH = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_2_space_h);
        mLayerLeftPadding2 = mContext.getResources().getDimensionPixelSize(R.dimen.subject_layer_left_padding2);

        mProductSpaceH = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_space_h);
        mProductSpaceV = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_space_h);
        mProduct2Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_2_width);
        mProduct2Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_2_height);

        mProduct3Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_3_width);
        mProduct3Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_3_height);

        mProduct4Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_4_width);
        mProduct4Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_4_height);

        mProduct5Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_5_width);
        mProduct5Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_product_5_height);

        // 2
        mCursor2Left = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_2_left);
        mCursor2Top = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_2_top);
        mCursor2Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_2_width);
        mCursor2Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_2_height);
        // 3
        mCursor3Left = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_3_left);
        mCursor3Top = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_3_top);
        mCursor3Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_3_width);
        mCursor3Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_3_height);
        // 4
        mCursor4Left = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_4_left);
        mCursor4Top = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_4_top);
        mCursor4Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_4_width);
        mCursor4Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_4_height);
        // 5
        mCursor5Left = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_5_left);
        mCursor5Top = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_5_top);
        mCursor5Width = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_5_width);
        mCursor5Height = mContext.getResources().getDimensionPixelSize(R.dimen.subject_cursor_5_height);
    }

    /**
     * Example: col 3 returns mProduct3Width; col 1 or 6 falls through every test and returns 0.
     */
    public int getProductLayerWidth(int col) {
        return col == 2 ? mProduct2Width
                : col == 3 ? mProduct3Width
                : col == 4 ? mProduct4Width
                : col == 5 ? mProduct5Width
                : 0;
    }

    /**
     * Uses the same column mapping as getProductLayerWidth, so a width and height taken for one
     * col always come from the same size pair.
     */
    public int getProductLayerHeight(int col) {
        return col == 2 ? mProduct2Height
                : col == 3 ? mProduct3Height
                : col == 4 ? mProduct4Height
                : col == 5 ? mProduct5Height
                : 0;
    }

    /**
     * The four getCursor methods share this mapping, so for one colCnt they together describe one
     * rectangle; a colCnt outside 2 to 5 yields left, top, width and height of 0.
     */
    public int getCursorLeft(int colCnt) {
        return colCnt == 2 ? mCursor2Left
                : colCnt == 3 ? mCursor3Left
                : colCnt == 4 ? mCursor4Left
                : colCnt == 5 ? mCursor5Left
                : 0;
    }

    public int getCursorTop(int colCnt) {
        return colCnt == 2 ? mCursor2Top
                : colCnt == 3 ? mCursor3Top
                : colCnt == 4 ? mCursor4Top
                : colCnt == 5 ? mCursor5Top
                : 0;
    }

    public int getCursorWidth(int colCnt) {
        return colCnt == 2 ? mCursor2Width
                : colCnt == 3 ? mCursor3Width
                : colCnt == 4 ? mCursor4Width
                : colCnt == 5 ? mCursor5Width
                : 0;
    }

    public int getCursorHeight(int colCnt) {
        return colCnt == 2 ? mCursor2Height
                : colCnt == 3 ? mCursor3Height
                : colCnt == 4 ? mCursor4Height
                : colCnt == 5 ? mCursor5Height
                : 0;
    }

}
