/*
 * Shows one entry of a movie list as a poster inside a focusable home tile, with a rotating
 * loading icon and a focus cursor. setUp copies the list and picks a position, and updateVideoPos,
 * nextVideo and preNextVideo then redisplay entries through the image switcher. startLoading and
 * endLoading drive the icon and the switcher's opacity, and reset clears both. getCurData and
 * getCurVideoUrl read the current entry back.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.LayerParam;

import java.util.ArrayList;

public class VideoStubView extends HomeFocusableView {
    private static final String TAG = VideoStubView.class.getCanonicalName();
    protected MyImageViewSwitcher mSwitcher;
    protected View mLoadingGroup;
    protected ImageView mLoadingView;
    protected ArrayList<ProductInfo.Movie> mData = new ArrayList<>();
    protected int mVideoPos = 0;

    /**
     * Cursor offsets and size in pixels, read in onFinishInflate and added to this view's left and
     * top when focus arrives.
     */
    protected int mCursorWidth;
    protected int mCusorHeight;
    protected int mCursorLeft;
    protected int mCursorTop;

    public VideoStubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSwitcher = (MyImageViewSwitcher)findViewById(R.id.stub_view);
        mLoadingGroup = findViewById(R.id.loading_group);
        mLoadingView = (ImageView)findViewById(R.id.loading_icon);

        mCursorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_width);
        mCusorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_height);
        mCursorLeft = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_left);
        mCursorTop = getContext().getResources().getDimensionPixelSize(R.dimen.video_item_focus_top);
    }

    public void setUp(ArrayList<ProductInfo.Movie> movies, int videoPos) {
        // reset runs first, so a leftover fade or loading icon is cleared even when the new list
        // is null or empty; in that case mData and mVideoPos keep their old values.
        reset();
        if (movies == null || movies.size() < 1)
            return;

        mData.clear();
        mData.addAll(movies);
        // The position is taken as given here, whereas updateVideoPos ignores positions outside
        // the list.
        mVideoPos = videoPos;
        Log.d(TAG, "setUp: " + mData.get(mVideoPos).poster_thumb);
        mSwitcher.showNextView(mData.get(mVideoPos).poster_thumb
                , mData.get(mVideoPos).poster
                , R.drawable.group_item_background);
    }

    public void updateVideoPos(int videoPos){
        if(videoPos < 0 || videoPos >= mData.size())
            return;

        mVideoPos = videoPos;
        Log.d(TAG, "setUp: " + mData.get(mVideoPos).poster_thumb);
        mSwitcher.showNextView(mData.get(mVideoPos).poster_thumb
                ,mData.get(mVideoPos).poster
                ,R.drawable.group_item_background);
    }

    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);
        if (aGainFocus) {

            if (mCursor == null) {
                mCursor = HomeCursor.getCursor(getParent());
            }
            if (mCursor != null) {
                int top = getTop();
                int left = getLeft();
                // Views above the title layer's height take their coordinates from their LayerData
                // tag instead of their layout position. With a title height of 100, a getTop() of
                // 40 and a tag mTop of 300, the cursor top becomes 300 plus mCursorTop.
                if(top < LayerParam.getInstance(getContext()).mTitleLayerHeight && getTag() != null && getTag() instanceof LayerData){
                    LayerData layerData = (LayerData)getTag();
                    top = layerData.mTop;
                    left = layerData.mLeft;
                }
                mCursor.mov2View(left + mCursorLeft, top + mCursorTop, mCursorWidth, mCusorHeight);
            }
        }
    }

    public void reset(){
        Log.d(TAG, "reset");
        // Stops any fade begun by endLoading and makes the poster fully opaque again.
        mSwitcher.animate().cancel();
        mSwitcher.setAlpha(1.0f);
        setLoadingGroupVisible(false);
    }

    /**
     * Returns null when mVideoPos is outside the list, as it is with an empty list.
     */
    public String getCurVideoUrl(){
        return mVideoPos >= 0 && mVideoPos < mData.size() ? mData.get(mVideoPos).video : null;
    }

    public void startLoading(){
        mSwitcher.animate().cancel();
        mSwitcher.setAlpha(1.0f);
        setLoadingGroupVisible(true);
    }

    public void endLoading(){
        // Fades the switcher out over 3000 ms rather than hiding it at once.
        mSwitcher.animate().alpha(0f).setDuration(3000);
        setLoadingGroupVisible(false);
    }

    public void setImage(Bitmap bmp){
        Log.d(TAG, "setImage");
        mSwitcher.showNextView(bmp);
    }

    public void preNextVideo(){
        // Redisplays the current entry and restores full opacity without changing mVideoPos.
        if(mVideoPos >= 0) {
            int videoPos = mVideoPos + 1;
            if (videoPos >= mData.size()) {
            }
            mSwitcher.showNextView(mData.get(mVideoPos).poster_thumb, mData.get(mVideoPos).poster
                    , R.drawable.group_item_background);
            mSwitcher.animate().cancel();
            mSwitcher.setAlpha(1.0f);
        }
    }

    public void nextVideo(){
        if(mVideoPos >= 0) {
            // Wraps to the first entry: with 3 movies and mVideoPos 2, the increment gives 3,
            // which is not below the size, so it becomes 0. This needs a non-empty list.
            if ((++mVideoPos) >= mData.size()) {
                mVideoPos = 0;
            }
            mSwitcher.showNextView(mData.get(mVideoPos).poster_thumb, mData.get(mVideoPos).poster
                    , R.drawable.group_item_background);

        }
    }

    private void setLoadingGroupVisible(boolean visible){
        // Skips the work when already in the requested state, so the rotate animation is not
        // restarted.
        if((visible && mLoadingGroup.getVisibility() == View.VISIBLE)
                ||  (!visible && mLoadingGroup.getVisibility() != View.VISIBLE)){
            return;
        }
        mLoadingGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(visible) {
            mLoadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
        } else {
            mLoadingView.clearAnimation();
        }
    }

    public ProductInfo.Movie getCurData(){
        return mVideoPos >= 0 && mVideoPos < mData.size() ? mData.get(mVideoPos) : null;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter what this view
     * indexes.
     */
    public ArrayList<ProductInfo.Movie> getMoviesList(){
        return mData;
    }

    public int getMoviePos(){
        return mVideoPos;
    }

}
