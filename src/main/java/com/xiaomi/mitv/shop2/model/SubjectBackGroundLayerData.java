/*
 * Position, size, image URLs and banner height for a subject page's background layer.
 */
package com.xiaomi.mitv.shop2.model;

public class SubjectBackGroundLayerData {
    public int mLeft, mTop, mWidth, mHeight;
    public String mTitleUrl;
    public String mBodyUrl;
    public String mTitleThumbUrl;
    public int mBannerHeight = 0;
}
