/*
 * Banner tile that holds a ShopBanner and loads its url into the child image view found after
 * inflation. setUp, getThumbNailBitmap and setListener all go through that child, so they need
 * inflation to have finished; getData returns the last banner passed to setUp.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ShopBanner;
import com.xiaomi.mitv.shop2.util.Util;

public class BannerItemView extends FrameLayout {

	private MyBannerImageView mBannerImageView;

	private ShopBanner mData;

	public BannerItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BannerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BannerItemView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Looked up from the inflated layout; it stays null if the view is built without one.
		mBannerImageView = (MyBannerImageView) findViewById(R.id.banner_image_view);
	}

	public void setUp(ShopBanner bannerInfo) {
		mData = bannerInfo;
		Util.loadImage(mData.url, mBannerImageView);
	}

	public ShopBanner getData() {
		return mData;
	}

	public Bitmap getThumbNailBitmap() {
		return mBannerImageView.getThumbNailBitmap();
	}

	public void setListener(MyBannerImageView.OnImageLoadListener listener) {
		mBannerImageView.setListener(listener);
	}
}
