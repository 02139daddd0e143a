/*
 * A focusable home-screen tile that shows a category count and a background image fetched with
 * Glide from a URL. onFinishInflate caches cursor dimensions, the two child views, the count
 * format string and the application context, so setUp only works after inflation because it writes
 * into those child views. setUp stores the category, fills the count text and builds the image
 * request on a pool thread before attaching it on the UI thread. On focus gain the tile scales to
 * 1.1 and moves the cursor held in the inherited mCursor field over itself; on focus loss it
 * scales back.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.util.LayerParam;

public class MoreItemView extends HomeFocusableView {
    private String mCategoryId;
    private int mCategoryTotal;
    private String mCategoryUrl;

    private ImageView mBackgroundView;
    private TextView mNumberView;
    protected int mCursorLeft;
    protected int mCursorTop;
    protected int mCursorWidth;
    protected int mCusorHeight;
    private String mNumberFmt;
    private Context mAppllicationContext;
    private DrawableRequestBuilder mBuilder;

    public MoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cursor frame size and offsets are read once here; onFocusChanged adds the offsets to
        // the tile position and uses the size unchanged.
        mCursorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.home_group_item_focus_width);
        mCusorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.home_group_item_focus_height);
        mCursorLeft = getContext().getResources().getDimensionPixelSize(R.dimen.group_item_focus_left);
        mCursorTop = getContext().getResources().getDimensionPixelSize(R.dimen.group_item_focus_top);
        mNumberView = (TextView) findViewById(R.id.number_view);
        mNumberFmt = getContext().getString(R.string.category_number_fmt);
        mBackgroundView = (ImageView) findViewById(R.id.background_view);
        // With the application context, the Glide request built in setUp follows the application
        // lifetime rather than the lifetime of this view's activity.
        mAppllicationContext = getContext().getApplicationContext();
    }

    public void setUp(String key, int total, String url, OnClickListener clickListener) {
        mCategoryId = key;
        mCategoryTotal = total;
        mCategoryUrl = url;
        // A total of 0 or less clears the label; a total of 12 is passed as the argument of the
        // category_number_fmt format string.
        if (mCategoryTotal > 0) {
            mNumberView.setText(String.format(mNumberFmt, mCategoryTotal));
        } else {
            mNumberView.setText(null);
        }
        // The old image is cleared first, so a tile set up again shows nothing while the new image
        // loads, and with an empty URL it stays empty.
        mBackgroundView.setImageDrawable(null);
        if (!TextUtils.isEmpty(mCategoryUrl)) {
            // The task reads the fields mCategoryUrl and mBuilder rather than copies, so it uses
            // whatever values they hold when it runs; only into() touches the ImageView, and that
            // happens on the UI thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... arg0) {
                    mBuilder = Glide.with(mAppllicationContext).load(mCategoryUrl);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // only load the image while the view is still attached
                    if(getParent() != null){
                        mBuilder.into(mBackgroundView);
                    }
                    
                }
                
            }.executeOnExecutor(App.getInstance().getmExecutorService());
            
           
        }
    }

    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);
        if (aGainFocus) {
            animate().scaleX(1.1f).scaleY(1.1f);
            if (mCursor == null) {
                // The cursor is looked up from the parent only while mCursor is still null; if
                // none is found, the tile scales but no cursor moves.
                mCursor = HomeCursor.getCursor(getParent());
            }
            if (mCursor != null) {
                int top = getTop();
                int left = getLeft();
                // Example: a tile whose layout top is 40 with a title layer height of 100 and a
                // LayerData tag takes its top and left from data.mTop and data.mLeft instead of
                // its layout position.
                if (top < LayerParam.getInstance(getContext()).mTitleLayerHeight &&
                        getTag() != null && getTag() instanceof LayerData) {
                    LayerData data = (LayerData)getTag();
                    top = data.mTop;
                    left = data.mLeft;
                }
                // The cursor goes to the chosen position plus mCursorLeft and mCursorTop, with the
                // fixed frame size read in onFinishInflate.
                mCursor.mov2View(left + mCursorLeft, top + mCursorTop, mCursorWidth, mCusorHeight, 1, 1, 1.1f, 1.1f);
            }
        } else {
            animate().scaleX(1.0f).scaleY(1.0f);
        }
    }

    /**
     * Returns the key given to the last setUp call, or null before any setUp.
     */
    public String getCurData() {
        return mCategoryId;
    }
}
