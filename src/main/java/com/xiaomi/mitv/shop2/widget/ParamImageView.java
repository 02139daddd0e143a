/*
 * Image view that remembers the pixel size of the last non-null bitmap or drawable set on it. On
 * request it measures itself to a fixed width, with a height that keeps that aspect ratio.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.R;

public class ParamImageView extends ImageView {
    private int mImageWidth;
    private int mBtWidth;
    private int mBtHeight;
    final private String TAG = ParamImageView.class.getCanonicalName();

    public ParamImageView(Context context) {
        super(context);
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.param_listview_width);
    }

    public ParamImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.param_listview_width);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            mBtWidth = bm.getWidth();
            mBtHeight = bm.getHeight();
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            mBtWidth = drawable.getIntrinsicWidth();
            mBtHeight = drawable.getIntrinsicHeight();
        }
        super.setImageDrawable(drawable);
    }

    /**
     * Measures only when both sizes are positive, so a drawable without an intrinsic size, which
     * reports -1, is skipped. For example, width 400 and a 200 x 300 image give 400 * 300 / 200 =
     * 600, with integer division dropping any fraction.
     */
    public void measureAccordingToBitmap() {
        if (mBtWidth > 0 && mBtHeight > 0) {
            int height = mImageWidth * mBtHeight / mBtWidth;
            Log.d(TAG, "mBtWidth: " + mBtWidth + " mBtHeight: " + mBtHeight + " height: " + height);
            measure(MeasureSpec.makeMeasureSpec(mImageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
