/*
 * Stacks a full-size background image with a banner image across the top of a frame, both sized
 * from layer data. setData must come before setUpView. setUpView loads each image only when it has
 * no drawable yet, so repeated calls do not reload.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.model.SubjectBackGroundLayerData;
import com.xiaomi.mitv.shop2.util.SubjectLayerParam;
import com.xiaomi.mitv.shop2.util.Util;

public class SubjectBackGroundView extends FrameLayout {

    private ImageView mBannerView;
    private ImageView mBackGroundView;
    private SubjectBackGroundLayerData mBackGroundData;

    public SubjectBackGroundView(Context context) {
        super(context);
        mBackGroundView = new ImageView(context);
        mBackGroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams lpBackGroundView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mBackGroundView, lpBackGroundView);

        mBannerView = new ImageView(context);
        mBannerView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The banner's starting height is the title layer height from SubjectLayerParam; setData
        // replaces it only when the data gives a positive banner height.
        LayoutParams lpBannerView = new LayoutParams(LayoutParams.MATCH_PARENT, SubjectLayerParam.getInstance(context).mTitleLayerHeight);
        addView(mBannerView, lpBannerView);

    }

    public void setData(SubjectBackGroundLayerData data) {
        mBackGroundData = data;
        if (data.mBannerHeight > 0) {
            LayoutParams lpBannerView = new LayoutParams(LayoutParams.MATCH_PARENT, data.mBannerHeight);
            mBannerView.setLayoutParams(lpBannerView);
        }
    }

    public void setUpView() {
        // Before setData has been called, nothing is loaded.
        if (mBackGroundData != null) {
            if (mBackGroundView.getDrawable() == null) {
                Util.loadImageUseGlide(mBackGroundData.mBodyUrl, mBackGroundView);
            }
            if (mBannerView.getDrawable() == null) {
                Util.loadImageUseGlide(mBackGroundData.mTitleUrl, mBannerView);
            }
        }
    }
}
