/*
 * A looping banner carousel built on MyLoopView whose items are BannerItemView instances produced
 * by an inner adapter over mBannerList. Each init overload appends entries, attaches a fresh
 * adapter, refreshes the UI and starts a background blur. Moving left or right, or the image of
 * the view at place 1 finishing loading, starts a FastBlurTask that copies that view's thumbnail
 * on the UI thread, blurs the copy on a pool thread and passes the result to the MyViewSwitcher.
 * On focus gain the cursor found through the parent is moved to a position derived from the loop's
 * margin and poster width.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopBanner;
import com.xiaomi.mitv.shop2.util.ImageDecoder;

import java.util.ArrayList;
import java.util.HashSet;

public class MyBannerView extends MyLoopView {
    private final String TAG = MyBannerView.class.getCanonicalName();
    protected LayoutInflater mLayoutInflater;
    private int mCursorWidth;
    private int mCursorHeight;
    private int mCursorLeft;
    private int mCursorTop;
    private ArrayList<ShopBanner> mBannerList = new ArrayList<ShopBanner>();
    protected MyViewSwitcher mSwitcher;

    /**
     * The listener is attached only to the view at place 1, so only its image load starts a new
     * blur.
     */
    protected MyBannerImageView.OnImageLoadListener mListener = new MyBannerImageView.OnImageLoadListener() {

        @Override
        public void onImageLoaded() {
            switcheBackGround();
        }
    };

    private HashSet<String> mO2OStatIds = new HashSet<String>();

    public MyBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myBannerViewInit(context);
    }

    public MyBannerView(Context context) {
        super(context);
        myBannerViewInit(context);
    }

    /**
     * Called from both constructors, so the inflater and cursor dimensions exist before any
     * adapter call.
     */
    public void myBannerViewInit(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        mCursorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.banner_focus_width);
        mCursorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.banner_focus_height);
        mCursorLeft = getContext().getResources().getDimensionPixelSize(R.dimen.banner_focus_focus_left);
        mCursorTop = getContext().getResources().getDimensionPixelSize(R.dimen.banner_focus_top);
    }

    public void setSwitcher(MyViewSwitcher switcher) {
        mSwitcher = switcher;
    }

    public class MyBannerViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBannerList.size();
        }

        @Override
        public Object getItem(int pos) {
            // Positions outside the list yield null, and getView then returns null instead of a
            // view.
            return (pos >= 0 && pos < mBannerList.size()) ? mBannerList.get(pos) : null;
        }

        @Override
        public long getItemId(int pos) {
            return (long) pos;
        }

        @Override
        public View getView(int pos, View convert, ViewGroup arg2) {

            Object data = getItem(pos);

            BannerItemView result = null;
            if (data == null) {
                result = null;
            } else {
                // A non-null convert view is reused and assumed to be a BannerItemView; otherwise
                // a new one is inflated.
                if (convert != null) {
                    result = (BannerItemView) convert;
                } else {
                    result = (BannerItemView) mLayoutInflater.inflate(R.layout.banner_item_view, null);
                }
                result.setUp((ShopBanner) data);

            }

            return result;
        }

    }

    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);
        if (aGainFocus) {
            if (mCursor == null) {
                mCursor = HomeCursor.getCursor(getParent());
            }
            if (mCursor != null) {
                // The horizontal position comes from the loop margin and poster width rather than
                // getLeft, while the vertical one comes from getTop.
                mCursor.mov2View(mMarginLeft + mPosterWidthWithInternal + mCursorLeft, getTop() + mCursorTop, mCursorWidth, mCursorHeight);
            }
        }
    }

    @Override
    public boolean left() {
        // The move happens first, so the blur task reads the view now at place 1.
        boolean re = super.left();
        switcheBackGround();
        return re;
    }

    @Override
    public boolean right() {
        boolean re = super.right();
        switcheBackGround();
        return re;
    }

    protected void switcheBackGround() {
        // Each call creates a new task on the shared pool, so several may overlap and each result
        // reaches showNextView in the order they finish.
        new FastBlurTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blurs the thumbnail of the middle banner and shows it in the switcher.
     */
    public class FastBlurTask extends AsyncTask<Void, Void, Bitmap> {
        private Bitmap mMiddleBitmap;

        @Override
        protected void onPreExecute() {
            // Without a switcher nothing is copied, doInBackground returns null and onPostExecute
            // does nothing.
            if (mSwitcher != null) {
                // The listener is removed from every recycled view first, so only the current
                // place-1 view can start the next blur.
                for (View v : mRecycleViews) {
                    if (v != null && v instanceof BannerItemView) {
                        ((BannerItemView) v).setListener(null);
                    }

                }
                BannerItemView middleView = (BannerItemView) getViewOnPlace(1);
                middleView.setListener(mListener);
                Bitmap middleBitmap = middleView.getThumbNailBitmap();
                if (middleBitmap != null) {
                    // The copy is made on the UI thread, giving the background step a bitmap of
                    // its own that later image changes on the view cannot recycle.
                    mMiddleBitmap = middleBitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
            }
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bitmap = null;
            Bitmap middleBitmap = mMiddleBitmap;
            if (middleBitmap != null) {
                // The whole bitmap is blurred with the value 6 as the blur argument.
                bitmap = ImageDecoder.fastblur(middleBitmap, 6, 0, 0, middleBitmap.getWidth(), middleBitmap.getHeight());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result, for example when no thumbnail has loaded yet, leaves the switcher
            // unchanged.
            if (result != null && mSwitcher != null) {
                mSwitcher.showNextView(result);
            }
        }

    }

    public void init(ShopBanner[] list) {
        // Entries are appended to the existing list; a null array only rebuilds the adapter and
        // refreshes with the current entries.
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                mBannerList.add(list[i]);
            }
        }
        Log.d(TAG, "init banner size: " + mBannerList.size());
        setAdapter(new MyBannerViewAdapter());
        refreshUI();
        switcheBackGround();
    }

    public void init(ArrayList<ProductInfo> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Each product is wrapped in a ShopBanner, with activity copied into character and
                // has_child, product, url and media_info copied as they are.
                ShopBanner temp = new ShopBanner();
                temp.character = list.get(i).activity;
                temp.has_child = list.get(i).has_child;
                temp.product = list.get(i).product;
                temp.url = list.get(i).url;
                temp.media_info = list.get(i).media_info;
                mBannerList.add(temp);
            }
        }
        setAdapter(new MyBannerViewAdapter());
        refreshUI();
        switcheBackGround();
    }
}
