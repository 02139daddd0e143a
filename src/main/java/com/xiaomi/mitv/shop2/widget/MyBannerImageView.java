/*
 * An ImageView that keeps a copy of whatever bitmap it shows, scaled to one sixth of each side,
 * for getThumbNailBitmap, and calls an optional listener after each image change. setImageBitmap
 * and setImageDrawable both recycle the previous thumbnail before replacing it, and setting a null
 * image leaves the thumbnail null.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

public class MyBannerImageView extends ImageView {
    public static interface OnImageLoadListener {
        public void onImageLoaded();
    }

    private Bitmap mThumbNail = null;
    private static final String TAG = MyBannerImageView.class.getCanonicalName();
    private OnImageLoadListener mListener;

    public MyBannerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyBannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyBannerImageView(Context context) {
        super(context);
    }

    public void setListener(OnImageLoadListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (mThumbNail != null) {
            // A thumbnail obtained earlier from getThumbNailBitmap is recycled here, so callers
            // must copy it before the next image change if they need it afterwards.
            mThumbNail.recycle();
        }
        
        if(bm == null) {
            mThumbNail = null;
        } else {
            mThumbNail = createScaleBitmap(bm);
        }
        
        super.setImageBitmap(bm);
        // The listener runs after the image is applied, also when the new image is null.
        if (mListener != null) {
            mListener.onImageLoaded();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (mThumbNail != null) {
            mThumbNail.recycle();
        }
        
        if (drawable == null) {
            mThumbNail = null;
        } else {
            Bitmap bm = null;
            // Only BitmapDrawable and GlideBitmapDrawable yield a bitmap; any other drawable
            // leaves the thumbnail null.
            if (drawable instanceof BitmapDrawable) {
                bm = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof GlideBitmapDrawable) {
                bm = ((GlideBitmapDrawable) drawable).getBitmap();
            }
            mThumbNail = bm == null ? null : createScaleBitmap(bm);
        }

        super.setImageDrawable(drawable);
        if (mListener != null) {
            mListener.onImageLoaded();
        }
    }

    // thumbnail at 1/6 of the original size, used for the blurred background
    private Bitmap createScaleBitmap(Bitmap bm) {
        // Example: 1920x1080 becomes 320x180; integer division turns a side under 6 pixels into 0,
        // which createScaledBitmap rejects with an IllegalArgumentException.
        return Bitmap.createScaledBitmap(bm, bm.getWidth() / 6, bm.getHeight() / 6, true);
    }

    /**
     * Null until a bitmap-backed image has been set, and null again after a null image.
     */
    public Bitmap getThumbNailBitmap() {
        return mThumbNail;
    }
}
