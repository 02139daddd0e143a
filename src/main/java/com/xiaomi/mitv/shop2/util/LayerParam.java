/*
 * Turns shop home page layer types into pixel sizes for laying them out vertically. The
 * constructor reads every size once from dimension resources, and the lookup methods then only
 * compare type strings against those cached values. For each layer, a caller can add the gap from
 * getLayerDataSpace, which depends on the type of the layer above, to the layer's own height from
 * getLayerDataHeight. Separate methods give the top and bottom space to keep clear around a layer.
 * All type matching ignores case, and an unrecognised type gets 0 or a default reserve.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mitv.shop2.R;

public class LayerParam {
    private static final String TAG = LayerParam.class.getCanonicalName();

    /**
     * Layer type strings compared against the types passed to the lookup methods; several share
     * their text with the CATEGORY_TYPE constants below.
     */
    public static final String LAYER_TYPE_BANNER = "scroll";
    public static final String LAYER_TYPE_STATIC = "static";
    public static final String LAYER_TYPE_TITLE = "title";
    public static final String LAYER_TYPE_TITLE_EXT = "title_ext";
    public static final String LAYER_TYPE_ITEM = "item";
    public static final String LAYER_TYPE_MORE = "more";
    public static final String LAYER_TYPE_VIDEO = "media_show";
    public static final String LAYER_TYPE_SCROLLV2 = "scrollv3";
    public static final String LAYER_TYPE_IMAGE = "image_show";

    public static final String CATEGORY_TYPE_BANNER = "scroll";
    public static final String CATEGORY_TYPE_STATIC = "static";
    public static final String CATEGORY_TYPE_RECOMMEND = "recommend";
    public static final String CATEGORY_TYPE_SCROLLV2 = "scrollv3";
    public static final String CATEGORY_TYPE_COMMON = "common";
    public static final String CATEGORY_TYPE_SET = "set";
    public static final String CHARACTER_TYPE_VIDEO = "media_show";
    public static final String CHARACTER_TYPE_IMAGE = "image_show";

    /**
     * Pixel sizes cached by the constructor and read by the lookup methods; all are public and
     * mutable, so any change made through one shared instance is seen by every caller.
     */
    public int mTitleLayerHeight = 0;
    public int mLayerPadding = 0;
    public int mScrollViewWidth = 0;
    public int mBannerHeight = 0;
    public int mStaticHeight = 0;
    public int mScrollV2Height = 0;
    public int mTitleHeight = 0;
    public int mVideoWidth = 0;
    public int mItemWidth = 0;
    public int mItemHeight = 0;
    public int mItemSpaceH = 0;
    public int mItemSpaceV = 0;
    public int mItemColCnt = 0;
    public int mStaticsSpace = 0;
    public int mTitleSpace60 = 0;
    public int mTitleSpace40 = 0;
    public int mTitleSpace20 = 0;

    public int mBottomReserved90 = 0;
    public int mBottomReserved110 = 0;
    public int mBottomReserved160 = 0;
    public int mTopReserved100 = 0;
    public int mTopReserved60 = 0;
    public int mTopReserved80 = 0;
    public int mFocusTop = 0;

    private Context mContext = null;

    /**
     * Shared instance created on the first getInstance call.
     */
    private static LayerParam mInstance = null;

    /**
     * Only the context of the first call is used to build the instance; the context passed to any
     * later call is ignored.
     */
    public static LayerParam getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new LayerParam(aContext);
        }
        return mInstance;
    }

    /**
     * getDimensionPixelSize turns each dimension into whole pixels for the current screen density,
     * so every later value is already in pixels.
     */
    public LayerParam(Context aContext) {
        mContext = aContext;
        mTitleLayerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.shopv2_title_layout_height);
        mLayerPadding = mContext.getResources().getDimensionPixelSize(R.dimen.group_title_padding_left);
        mScrollViewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.shop_home_scrollview_width);
        mBannerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.shop_home_banner_height);
        mStaticHeight = mContext.getResources().getDimensionPixelSize(R.dimen.statics_view_height);
        mScrollV2Height = mContext.getResources().getDimensionPixelSize(R.dimen.scrollv2_view_height);
        mTitleHeight = mContext.getResources().getDimensionPixelSize(R.dimen.group_title_height);
        mVideoWidth = mContext.getResources().getDimensionPixelSize(R.dimen.video_item_view_width);
        mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.group_item_width);
        mItemHeight = mContext.getResources().getDimensionPixelSize(R.dimen.group_item_height);
        mItemSpaceH = mContext.getResources().getDimensionPixelSize(R.dimen.group_item_space_h);
        mItemSpaceV = mContext.getResources().getDimensionPixelSize(R.dimen.group_item_space_h);
        // Column count is fixed at 5 rather than read from resources.
        mItemColCnt = 5;
        mStaticsSpace = mContext.getResources().getDimensionPixelSize(R.dimen.statics_view_space);
        mTitleSpace60 = mContext.getResources().getDimensionPixelSize(R.dimen.title_view_space60);
        mTitleSpace40 = mContext.getResources().getDimensionPixelSize(R.dimen.title_view_space40);
        mTitleSpace20 = mContext.getResources().getDimensionPixelSize(R.dimen.title_view_space20);

        mBottomReserved90 = aContext.getResources()
                .getDimensionPixelSize(R.dimen.shop_home_scrollview_bottom_reserved90);
        mBottomReserved110 = aContext.getResources()
                .getDimensionPixelSize(R.dimen.shop_home_scrollview_bottom_reserved110);
        mBottomReserved160 = aContext.getResources()
                .getDimensionPixelSize(R.dimen.shop_home_scrollview_bottom_reserved160);
        mTopReserved100 = aContext.getResources().getDimensionPixelSize(R.dimen.shop_home_scrollview_top_reserved100);
        mTopReserved60 = aContext.getResources().getDimensionPixelSize(R.dimen.shop_home_scrollview_top_reserved60);
        mTopReserved80 = aContext.getResources().getDimensionPixelSize(R.dimen.shop_home_scrollview_top_reserved80);
        mFocusTop = 0;
    }

    /**
     * Gap in pixels to place before a layer of curLayerDataType when the layer above is
     * lastLayerDataType; null for lastLayerDataType means there is no layer above. For example, an
     * "item" following an "item" gets mItemSpaceV, while an "item" following "title" gets 0 so
     * items sit directly under their heading.
     */
    public int getLayerDataSpace(final String lastLayerDataType, final String curLayerDataType) {
        int height = 0;

        Log.d(TAG, "lastLayerDataType: " + lastLayerDataType + " curLayerDataType: " + curLayerDataType);

        // A static layer gets mStaticsSpace even when lastLayerDataType is null, because
        // equalsIgnoreCase(null) is false; scroll and scrollv3 layers instead get 0 when there is
        // no layer above.
        if (LAYER_TYPE_STATIC.equalsIgnoreCase(curLayerDataType)) {
            if (!LAYER_TYPE_SCROLLV2.equalsIgnoreCase(lastLayerDataType)) {
                height = mStaticsSpace;
            }
        } else if (LAYER_TYPE_BANNER.equalsIgnoreCase(curLayerDataType)) {
            if (lastLayerDataType != null && !LAYER_TYPE_SCROLLV2.equalsIgnoreCase(lastLayerDataType)) {
                height = mStaticsSpace;
            }
        } else if (LAYER_TYPE_SCROLLV2.equalsIgnoreCase(curLayerDataType)) {
            if (lastLayerDataType != null && !LAYER_TYPE_SCROLLV2.equalsIgnoreCase(lastLayerDataType)) {
                height = mStaticsSpace;
            }
        } else if (LAYER_TYPE_ITEM.equalsIgnoreCase(curLayerDataType)) {
            // Item, media, image and more layers get a gap only after something other than a
            // title, title_ext or scrollv3 layer, and never as the first layer.
            if (lastLayerDataType != null && !LAYER_TYPE_TITLE.equalsIgnoreCase(lastLayerDataType)
                    && !LAYER_TYPE_SCROLLV2.equalsIgnoreCase(lastLayerDataType)
                    && !LAYER_TYPE_TITLE_EXT.equalsIgnoreCase(lastLayerDataType)) {
                height = mItemSpaceV;
            }
        } else if (LAYER_TYPE_VIDEO.equalsIgnoreCase(curLayerDataType)
                || LAYER_TYPE_IMAGE.equalsIgnoreCase(curLayerDataType)) {
            if (lastLayerDataType != null && !LAYER_TYPE_TITLE.equalsIgnoreCase(lastLayerDataType)
                    && !LAYER_TYPE_SCROLLV2.equalsIgnoreCase(lastLayerDataType)
                    && !LAYER_TYPE_TITLE_EXT.equalsIgnoreCase(lastLayerDataType)) {
                height = mItemSpaceV;
            }
        } else if (LAYER_TYPE_MORE.equalsIgnoreCase(curLayerDataType)) {
            if (lastLayerDataType != null && !LAYER_TYPE_TITLE.equalsIgnoreCase(lastLayerDataType)
                    && !LAYER_TYPE_SCROLLV2.equalsIgnoreCase(lastLayerDataType)
                    && !LAYER_TYPE_TITLE_EXT.equalsIgnoreCase(lastLayerDataType)) {
                height = mItemSpaceV;
            }
        } else if (LAYER_TYPE_TITLE.equalsIgnoreCase(curLayerDataType)
                || LAYER_TYPE_TITLE_EXT.equalsIgnoreCase(curLayerDataType)) {
            // Titles always get a gap, sized by what is above: 40 with nothing above or after a
            // banner, 20 after scrollv3, and 60 after anything else, such as an item.
            if (lastLayerDataType == null) {
                height = mTitleSpace40;
            } else {
                if (LAYER_TYPE_BANNER.equalsIgnoreCase(lastLayerDataType)) {
                    height = mTitleSpace40;
                } else if (LAYER_TYPE_SCROLLV2.equalsIgnoreCase(lastLayerDataType)) {
                    height = mTitleSpace20;
                } else {
                    height = mTitleSpace60;
                }
            }
        }

        // Any type not handled above, including null, gives 0.
        return height;
    }

    /**
     * Own height of a layer of the given type, as cached by the constructor; item, more,
     * media_show and image_show all use mItemHeight. An unknown or null type gives 0.
     */
    public int getLayerDataHeight(final String curLayerDataType) {
        int height = 0;

        if (LAYER_TYPE_BANNER.equalsIgnoreCase(curLayerDataType)) {
            height = mBannerHeight;
        } else if (LAYER_TYPE_ITEM.equalsIgnoreCase(curLayerDataType)) {
            height = mItemHeight;
        } else if (LAYER_TYPE_MORE.equalsIgnoreCase(curLayerDataType)) {
            height = mItemHeight;
        } else if (LAYER_TYPE_STATIC.equalsIgnoreCase(curLayerDataType)) {
            height = mStaticHeight;
        } else if (LAYER_TYPE_TITLE.equalsIgnoreCase(curLayerDataType)) {
            height = mTitleHeight;
        } else if (LAYER_TYPE_TITLE_EXT.equalsIgnoreCase(curLayerDataType)) {
            height = mTitleHeight;
        } else if (LAYER_TYPE_VIDEO.equalsIgnoreCase(curLayerDataType)) {
            height = mItemHeight;
        } else if (LAYER_TYPE_SCROLLV2.equalsIgnoreCase(curLayerDataType)) {
            height = mScrollV2Height;
        } else if (LAYER_TYPE_IMAGE.equalsIgnoreCase(curLayerDataType)) {
            height = mItemHeight;
        }

        return height;
    }

    /**
     * Space to keep clear above a layer. Banner, static and scrollv3 layers reserve the full title
     * layout height. Item, image and media layers reserve mTopReserved100 when groupRow is 0 and
     * mTopReserved60 otherwise. Every other type, including null, gets mTopReserved60 whatever the
     * row.
     */
    public int getTopReserve(String layerType, int groupRow) {
        Log.d(TAG, "getTopReserve layerType: " + layerType + " groupRow: " + groupRow);
        if (LAYER_TYPE_BANNER.equalsIgnoreCase(layerType) || LAYER_TYPE_STATIC.equalsIgnoreCase(layerType)
                || LAYER_TYPE_SCROLLV2.equalsIgnoreCase(layerType)) {
            return mTitleLayerHeight;
        } else {
            if (LAYER_TYPE_ITEM.equalsIgnoreCase(layerType)
                    || LAYER_TYPE_IMAGE.equalsIgnoreCase(layerType)
                    || LAYER_TYPE_VIDEO.equalsIgnoreCase(layerType)) {
                if (groupRow == 0) {
                    return mTopReserved100;
                } else {
                    return mTopReserved60;
                }
            } else {
                return mTopReserved60;
            }
        }
    }

    /**
     * Space to keep clear below a layer; groupRow only matters for item, image and media layers.
     * Row 0 of those gets the smaller mBottomReserved90, and every other case gets
     * mBottomReserved110.
     */
    public int getBottomReserve(String layerType, int groupRow) {
        if (LAYER_TYPE_BANNER.equalsIgnoreCase(layerType)) {
            return mBottomReserved110;
        } else if (LAYER_TYPE_ITEM.equalsIgnoreCase(layerType)
                || LAYER_TYPE_IMAGE.equalsIgnoreCase(layerType)
                || LAYER_TYPE_VIDEO.equalsIgnoreCase(layerType)) {
            if (groupRow == 0) {
                return mBottomReserved90;
            } else {
                return mBottomReserved110;
            }
        } else {
            return mBottomReserved110;
        }
    }

    /**
     * The constructor sets this to 0, but because the field is public a caller can change it
     * before this is read.
     */
    public int getFocusTop() {
        return mFocusTop;
    }

}
