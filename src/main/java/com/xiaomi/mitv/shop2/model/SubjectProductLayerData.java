/*
 * Holds one product cell of a subject layout: its box, poster, product and activity ids, its
 * position, row and column values, and the product data behind it.
 */
package com.xiaomi.mitv.shop2.model;

public class SubjectProductLayerData{
    public ProductInfo mGroupItemData;
    public int mLeft,mTop,mWidth,mHeight;
    public String mPosterUrl;
    public String mProductId;
    public String mActivity;
    public int mPos;
    public int mRow;
    public int mColInLayout;
    public int mColCnt;

    public int mHasChild = 0;

    /**
     * True only when product data is attached and its price field is non-null.
     */
    public boolean hasPrice(){
        return mGroupItemData!=null && mGroupItemData.price!=null;
    }
}
