/*
 * An ImageView that shrinks tall bitmaps on assignment: a BitmapDrawable whose bitmap is at least
 * twice suite_image_scale_height is replaced by a copy scaled to exactly that height with the same
 * aspect ratio, while other drawables and smaller bitmaps pass through unchanged.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.R;

public class MyScaleImageView extends ImageView {

    private final String TAG = MyScaleImageView.class.getCanonicalName();

    private int mMyScaleImageHeight = getResources().getDimensionPixelSize(R.dimen.suite_image_scale_height);

    public MyScaleImageView(Context context) {
        super(context);
    }

    public MyScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageBitmap(Bitmap bm){
        Log.d(TAG, "MyScaleImageView setImageBitmap");
        super.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable drawable) {
        Drawable resultDrawable = drawable;
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Log.d(TAG, "drawable instanceof BitmapDrawable");
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Guards the division below by re-reading the dimension if the field is still zero.
            if (mMyScaleImageHeight == 0) {
                mMyScaleImageHeight = getResources().getDimensionPixelSize(R.dimen.suite_image_scale_height);
            }
            // Integer division: with a 300 px limit, a 599 px bitmap gives 1 and is kept, a 600 px
            // one gives 2 and is scaled.
            if (bitmap != null && (bitmap.getHeight()/mMyScaleImageHeight > 1)){
                Log.d(TAG, "bitmap.getHeight() too big: " + bitmap.getHeight());
                // Keeps the aspect ratio: 800 x 900 with limit 300 gives 800 * 300 / 900 = 266 px
                // wide.
                int width = bitmap.getWidth() * mMyScaleImageHeight / bitmap.getHeight();
                Bitmap scalebitmap = Bitmap.createScaledBitmap(bitmap, width, mMyScaleImageHeight, false);
                resultDrawable = new BitmapDrawable(getContext().getResources(), scalebitmap);
                Log.d(TAG, "scalebitmap height: " + scalebitmap.getHeight());
            }
        }
        super.setImageDrawable(resultDrawable);
    }

}
