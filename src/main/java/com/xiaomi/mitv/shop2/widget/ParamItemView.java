/*
 * Lays out one parameter-list row whose height follows its image. setData clears the old picture
 * and starts loading the new one. onMeasure lets the frame measure normally, asks the image to
 * size itself from its bitmap, then grows the row to fit that image plus padding.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.PlainViewType;
import com.xiaomi.mitv.shop2.util.Util;

/**
 * One row of the product parameter list (root of R.layout.param_listview_item): an image
 * (ParamImageView, R.id.image_view) shown at the list width with the height its aspect ratio
 * gives.
 */
public class ParamItemView extends FrameLayout {
    private ParamImageView mImageView;

    public ParamItemView(Context context) {
        super(context);
    }

    public ParamItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParamItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = (ParamImageView) findViewById(R.id.image_view);
    }

    public void setData(PlainViewType data) {
        // Cleared first so a row given new data shows nothing, rather than the previous picture,
        // while loading or when plainView is null.
        mImageView.setImageDrawable(null);
        if (data.plainView != null) {
            Util.loadImageUseGlide(data.plainView.img, mImageView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mImageView.measureAccordingToBitmap();
        int height = mImageView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        // Only ever grows the row; a taller height from the normal measure is kept.
        if (height > getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
}
