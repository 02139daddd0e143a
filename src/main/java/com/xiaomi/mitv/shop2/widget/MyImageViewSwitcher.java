/*
 * Cross-fades between two stacked image layers: each call loads an image into the hidden layer,
 * then fades the upper layer in or out to reveal it. Two full-size FrameLayouts are stacked, and
 * each holds a thumbnail ImageView under a main ImageView. mAlpha, toggled by every call, is the
 * upper layer's target alpha and so marks which layer is hidden. The overloads differ only in
 * their source: a Bitmap, one URL, or a thumbnail URL plus a full-size URL, with URLs loaded
 * through the shared Util helper.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.xiaomi.mitv.shop2.util.Util;

public class MyImageViewSwitcher extends FrameLayout {

    private DrawableRequestBuilder<String> mThumbBuilder;
    private DrawableRequestBuilder<String> mBigBuilder;
    private DrawableRequestBuilder<String> mNextBuilder;
    private Context mAppllicationContext;
    private int mAlpha;


    /**
     * Child 0 of each container is the thumbnail and child 1 is the main image; container 1, added
     * second, draws on top of container 0.
     */
    public MyImageViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout container1 = new FrameLayout(context);
        LayoutParams containerParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(container1, containerParams1);
        ImageView thumbImg1 = new ImageView(context);
        thumbImg1.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams thumbParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container1.addView(thumbImg1, thumbParams1);
        ImageView showImg1 = new ImageView(context);
        showImg1.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams showParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container1.addView(showImg1, showParams1);

        FrameLayout container2 = new FrameLayout(context);
        LayoutParams containerParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(container2, containerParams2);
        ImageView thumbImg2 = new ImageView(context);
        thumbImg2.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams thumbParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container2.addView(thumbImg2, thumbParams2);
        ImageView showImg2 = new ImageView(context);
        showImg2.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams showParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container2.addView(showImg2, showParams2);
        // Container 1 starts fully opaque, so container 0 is the hidden layer for the first call.
        mAlpha = 1;
    }

    public void showNextView(Bitmap bm) {
        FrameLayout showView = null;
        // If the top layer is showing, the bottom layer gets the image and the top fades to 0;
        // otherwise the top layer gets it and fades back to 1.
        if (1 == mAlpha) {
            showView = (FrameLayout) this.getChildAt(0);
            mAlpha = 0;
        } else if (0 == mAlpha) {
            showView = (FrameLayout) this.getChildAt(1);
            mAlpha = 1;
        }

        ImageView showImg = (ImageView) showView.getChildAt(1);
        // Only the main image changes; the thumbnail beneath keeps whatever it showed before.
        showImg.setImageDrawable(new BitmapDrawable(bm));
        // No duration is set here, unlike the three-argument overload.
        this.getChildAt(1).animate().alpha(mAlpha);
    }

    public void showNextView(String url, int hold_resource_id) {
        FrameLayout showView = null;
        if (1 == mAlpha) {
            showView = (FrameLayout) this.getChildAt(0);
            mAlpha = 0;
        } else if (0 == mAlpha) {
            showView = (FrameLayout) this.getChildAt(1);
            mAlpha = 1;
        }

        ImageView showImg = (ImageView) showView.getChildAt(1);
        Util.loadImageUseGlide(url, showImg, hold_resource_id);
        this.getChildAt(1).animate().alpha(mAlpha);
    }

    public void showNextView(String url_thumb, String url_big, int hold_resource_id) {
        FrameLayout showView = null;
        mAppllicationContext = this.getContext().getApplicationContext();

        if (1 == mAlpha) {
            showView = (FrameLayout) this.getChildAt(0);
            mAlpha = 0;
        } else if (0 == mAlpha) {
            showView = (FrameLayout) this.getChildAt(1);
            mAlpha = 1;
        }

        // Both images of the hidden container are loaded: the thumbnail underneath and the full
        // image above it.
        ImageView thumbImg = (ImageView) showView.getChildAt(0);
        Util.loadImageUseGlide(url_thumb, thumbImg, hold_resource_id);

        ImageView showImg = (ImageView) showView.getChildAt(1);
        Util.loadImageUseGlide(url_big, showImg, hold_resource_id);

        // The 1000 ms set on the top layer's ViewPropertyAnimator stays in effect for later fades,
        // including those started by the other overloads.
        this.getChildAt(1).animate().setDuration(1000).alpha(mAlpha);
    }

}
