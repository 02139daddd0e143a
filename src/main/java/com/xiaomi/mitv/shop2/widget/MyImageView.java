/*
 * Reports every image change to one listener, choosing the callback by how the image was set. A
 * flag held true for the length of setImageBitmap stops the inner setImageDrawable call from
 * reporting the same image a second time.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener each time an image is set: a bitmap through
 * onImageLoad(Bitmap), any other drawable through onImageLoad(Drawable).
 */
public class MyImageView extends ImageView {
    private OnImageLoadListener mImageLoadListener;
    /**
     * True only while super.setImageBitmap is running.
     */
    private boolean mSettingBitmap = false;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageLoadListener(OnImageLoadListener listener) {
        mImageLoadListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // ImageView hands the bitmap on to setImageDrawable; that inner call is not reported.
        mSettingBitmap = true;
        super.setImageBitmap(bm);
        mSettingBitmap = false;
        // Reported after super returns, so the view already shows the bitmap; a null bitmap is
        // reported too.
        if (mImageLoadListener != null) {
            mImageLoadListener.onImageLoad(bm);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null drawables are reported as well.
        if (!mSettingBitmap && mImageLoadListener != null) {
            mImageLoadListener.onImageLoad(drawable);
        }
    }

    public interface OnImageLoadListener {
        void onImageLoad(Bitmap bitmap);

        void onImageLoad(Drawable drawable);
    }
}
