/*
 * Shows one product card (image, name, description, and a progress bar with a percentage label)
 * filled from a MiOneHomeProduct. When focused, the card enlarges by 5% and moves a shared
 * HomeCursor over itself. setUp stores the product, loads its image and resets the bar to its
 * start state at zero scale. The progress is parsed from the product's progress string in both
 * setUp and updateProgress, so updateProgress reflects later changes to that string on the same
 * object. setState and setPercent pass straight through to the bar, letting a caller animate its
 * reveal.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiOneHomeResponse;
import com.xiaomi.mitv.shop2.util.Util;

public class MiOneHomeItemView extends HomeFocusableView{
    /**
     * Cursor geometry in pixels, read from dimensions in onFinishInflate; left and top are offsets
     * added to this view's own position.
     */
    protected int mCursorWidth ;
    protected int mCusorHeight ;
    protected int mCursorLeft ;
    protected int mCursorTop ;
    private ImageView mImageView;
    private TextView mNameView;
    private TextView mDescView;
    private MiOneHomeProgressViewV2 mProgressView;
    private TextView mProgressText;
    private MiOneHomeResponse.MiOneHomeProduct mData;

    public MiOneHomeItemView(Context context, AttributeSet atts){
        super(context, atts);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ImageView)findViewById(R.id.image_view);
        mNameView = (TextView)findViewById(R.id.name_view);
        mNameView.getPaint().setFakeBoldText(true);
        mDescView = (TextView)findViewById(R.id.desc_view);
        mProgressView = (MiOneHomeProgressViewV2) findViewById(R.id.item_progress);
        mProgressText = (TextView)findViewById(R.id.item_progress_text);
        mCursorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.mione_scroll_view_item_focus_width);
        mCusorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.mione_scroll_view_item_focus_height);

        mCursorLeft = getContext().getResources().getDimensionPixelSize(R.dimen.mione_scroll_view_item_focus_left);
        mCursorTop = getContext().getResources().getDimensionPixelSize(R.dimen.mione_scroll_view_item_focus_top);

    }

    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);
        if(aGainFocus){
            animate().scaleX(1.05f).scaleY(1.05f);
            // The cursor is found lazily through the parent on first focus and then kept; if none
            // is found the view only scales.
            if(mCursor == null){
                mCursor = HomeCursor.getCursor(getParent()) ;
            }
            if(mCursor != null){
                // getLeft and getTop are relative to the parent, so the cursor is placed in the
                // parent's coordinates, e.g. left 300 plus an offset of 20 gives 320.
                int top = getTop() ;
                int left = getLeft() ;
                mCursor.mov2View(mCursorLeft+left, mCursorTop+top, mCursorWidth, mCusorHeight,1.0f , 1.0f , 1.05f , 1.05f);
            }
        }else{
            animate().scaleX(1.0f).scaleY(1f);
        }
    }

    /**
     * A null product is ignored and leaves the previous content in place.
     */
    public void setUp(MiOneHomeResponse.MiOneHomeProduct data) {
        if(data == null)
            return;
        mData = data;
        Util.loadImageUseGlide(mData.product_img, mImageView);
        mNameView.setText(mData.product_name);
        mDescView.setText(mData.product_desc);
        mProgressView.setState(MiOneHomeProgressView.STATE_START);
        mProgressView.setPercent(0);
        try {
            // The progress string is read as a fraction: "0.37" becomes 37, and the bar clamps the
            // result to 0 to 100. A missing or unparsable value throws; the exception is caught
            // here and the label is left unchanged.
            int progress = (int) (Float.valueOf(mData.progress)*100);
            mProgressView.setProgress(progress);
            String string = getContext().getString(R.string.progress_text, progress);
            mProgressText.setText(Html.fromHtml(string));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public MiOneHomeResponse.MiOneHomeProduct getData(){
        return mData;
    }

    public void updateProgress(){
        try{
            // Without a prior setUp, mData is null, and the resulting exception is caught and
            // printed.
            int progress = (int) (Float.valueOf(mData.progress)*100);
            mProgressView.setProgress(progress);
            String string = getContext().getString(R.string.progress_text, progress);
            mProgressText.setText(Html.fromHtml(string));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setState(int state){
        mProgressView.setState(state);
    }

    public int getState(){
        return mProgressView.getState();
    }

    public void setPercent(float percent){
        mProgressView.setPercent(percent);
    }
}
