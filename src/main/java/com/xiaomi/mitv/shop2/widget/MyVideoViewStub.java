/*
 * A MyVideoView placeholder that measures to the fixed video_item_view_width by group_item_height
 * pixel size whatever the parent's measure specs, skipping the superclass measurement.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;

import com.xiaomi.mitv.shop2.R;

public class MyVideoViewStub extends MyVideoView {
    private int mWidth = getResources().getDimensionPixelSize(R.dimen.video_item_view_width);
    private int mHeight = getResources().getDimensionPixelSize(R.dimen.group_item_height);

    public MyVideoViewStub(Context context) {
        super(context, null, 0);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }
}
