/*
 * Plain holder for one layout element: its position, grid cell and index, plus a body with
 * category details, product lists, videos and one item. The body and its video list are created
 * eagerly, so both start non-null, and mVideoPos and mGroupRow start at 0.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;

public class LayerData {
	public static class LayerDataBody {
		public String mTitle;
		public String mCategoryName;
		public String mCategoryPoster;
		public int mCategoryNumber;
		public long mCategoryBegin;
		public String mCategoryId;
		public ArrayList<ProductInfo> mAdverts;
		public ArrayList<ProductInfo> mBanners;
		public ArrayList<ProductInfo> mScrollV2;
		/** 多视频 */
		public ArrayList<ProductInfo.Movie> mVideos = new ArrayList<ProductInfo.Movie>();
		/** 视频索引位置 */		
		public int mVideoPos = 0;
		public ProductInfo mItem;
		/** 商品在所属分类内位置 */
		public int mPosInCategory;
	}
	public String mLayerType;
	/** 横向位置 */
	public int mLeft;
	/** 纵向位置 */
	public int mTop;
	/** 第几行第几列 */
	public int mRow;
	public int mCol;
	/** 第几个元素 */
	public int mPos;
	public LayerDataBody mDataBody = new LayerDataBody();	
	
	/** 楼层组内相对行数 */
	public int mGroupRow = 0;
}
