/*
 * Shows the poster of one movie from a list in a MyImageViewSwitcher, and moves the shared home
 * cursor over itself when focused. setUp copies the list and shows the entry at the given index.
 * nextImage cycles forward through the list. getCurData and getMoviePos report the current entry.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.LayerParam;

import java.util.ArrayList;

public class ImageShowView extends HomeFocusableView {

    private static final String TAG = ImageShowView.class.getCanonicalName();
    protected ArrayList<ProductInfo.Movie> mData = new ArrayList<ProductInfo.Movie>();
    /**
     * Index into mData of the movie whose poster is shown; a negative value stops nextImage from
     * advancing.
     */
    protected int mVideoPos = 0;
    /**
     * Offset and size of the focus cursor relative to this view's left and top, read from
     * dimensions in onFinishInflate.
     */
    protected int mCursorTop;
    protected int mCursorWidth;
    protected int mCursorLeft;
    protected int mCusorHeight;
    protected MyImageViewSwitcher mSwitcher;

    public ImageShowView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSwitcher = (MyImageViewSwitcher)findViewById(R.id.image_play);
        mCursorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_width);
        mCusorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_height);
        mCursorLeft = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_left);
        mCursorTop = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_top);
    }

    public void setUp(ArrayList<ProductInfo.Movie> aData, int aVideoPos) {
        // Runs even for empty input, so any animation in progress is always cancelled.
        reset();

        // With null or empty input, the previous list and index stay as they were.
        if (aData == null || aData.size() < 1) {
            return;
        }
        mData.clear();
        mData.addAll(aData);

        mVideoPos = aVideoPos;
        Log.d(TAG, "setUp: " + mData.get(mVideoPos).poster_thumb);
        mSwitcher.showNextView(mData.get(mVideoPos).poster_thumb, mData.get(mVideoPos).poster, R.drawable.group_item_background);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // The cursor is looked up from the parent on first focus and cached after that.
            if (mCursor == null) {
                mCursor = HomeCursor.getCursor(getParent());
            }

            if (mCursor != null) {
                int top = getTop();
                int left = getLeft();
                // When the view's top lies within the title layer height, the cursor uses the
                // position stored in the LayerData tag instead of the view's current top and left.
                if (top < LayerParam.getInstance(getContext()).mTitleLayerHeight &&
                        getTag() != null && getTag() instanceof LayerData) {
                    LayerData ld = (LayerData)getTag();
                    top = ld.mTop;
                    left = ld.mLeft;
                }
                mCursor.mov2View(mCursorLeft + left, mCursorTop + top, mCursorWidth, mCusorHeight);
            }
        }
    }

    public void reset() {
        Log.d(TAG, "reset");
        // Cancels any switcher animation in progress and restores full opacity.
        mSwitcher.animate().cancel();
        mSwitcher.setAlpha(1f);
    }

    public ProductInfo.Movie getCurData() {
        // Returns null when the index lies outside the list, for example before any setUp.
        if (mVideoPos >= 0 && mVideoPos < mData.size()) {
            return mData.get(mVideoPos);
        }
        return null;
    }

    public void nextImage() {
        if (mVideoPos >= 0) {
            mVideoPos ++;
            // Wraps around: with 3 entries, index 2 advances to 0.
            if (mVideoPos >= mData.size()) {
                mVideoPos = 0;
            }
            mSwitcher.showNextView(mData.get(mVideoPos).poster_thumb, mData.get(mVideoPos).poster, R.drawable.group_item_background);
        }
    }

    public int getMoviePos() {
        return mVideoPos;
    }
}
