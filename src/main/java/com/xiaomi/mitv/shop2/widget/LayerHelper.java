/*
 * Turns an array of home-page categories into a flat, positioned list of layer entries and
 * supplies a view for each one. init rebuilds everything, and addCategory appends one more
 * category. Both pass each category through adaptCategoryToLayerData. That method puts a title
 * entry into mTitleList and content entries into mLayerDataList, each with left, top, column and
 * group row computed from LayerParam. addLayerRowList then numbers the content entries and groups
 * their indexes into rows, where each entry with column 0 opens a new row. The host reads entries
 * by index through getLayerData and getLayerView, gets title views separately, and uses the row
 * lists and mPathMap to move focus between rows.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopHomePageResponse;
import com.xiaomi.mitv.shop2.util.LayerParam;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

//@formatter:off
/**
 * 类LayerHelper用于辅助ShopHome页面的渲染工作。
 * <br/>工作原理：
 * <br/>在ShopHome完成服务器数据获取后，调用init方法，将业务结构ShopHomePageResponse.Category（一个分组为一个Category）转为视图结构LayerData（一个LayerData对应一个View或者一个GroupTitle），
 * <br/>同时计算该LayerData在ShopHome中的位置，包括left，top以及行列信息。
 * <br/>在ShopHome数据滚动或者焦点改变时，会调用getLayerView方法获取一个对应LayerData的View。
 */
//@formatter:on
public class LayerHelper {

    private static final String TAG = LayerHelper.class.getCanonicalName();

    /**
     * 表示一个GroupTitle（标题）信息
     */
    protected ArrayList<LayerData> mTitleList = new ArrayList<LayerData>();

    /**
     * 保存所有的LayerData信息
     */
    protected ArrayList<LayerData> mLayerDataList = new ArrayList<LayerData>();
    /**
     * One LayerRow per row, built in order from row 0, so the list index equals the mRow stored in
     * each LayerData. Each row holds mLayerDataList indexes, and titles are never counted.
     */
    protected ArrayList<LayerRow> mLayerRowList = new ArrayList<LayerRow>();
    /**
     * Maps a row number to the content position last stored for that row. It is emptied by init
     * and clearPathMap, and as a ConcurrentHashMap it rejects null keys and values.
     */
    protected ConcurrentHashMap<Integer, Integer> mPathMap = new ConcurrentHashMap<Integer, Integer>();
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;

    public LayerHelper (Context context) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * A null array leaves all previous state untouched. Otherwise every list and the path map are
     * rebuilt from scratch, with each row's position list emptied before the row list itself is
     * cleared.
     */
    public void init (ShopHomePageResponse.Category[] categories) {
        if (categories != null) {
            this.mPathMap.clear();
            this.mTitleList.clear();
            this.mLayerDataList.clear();
            int i;
            for (i = 0; i < mLayerRowList.size(); i++) {
                this.mLayerRowList.get(i).mPosInLayerDataList.clear();
            }
            this.mLayerRowList.clear();
            int top = 0;
            String lastLayerDataType = null;

            // Layout starts below the title layer height. Each category then starts at the bottom
            // of the last entry it returned, that is, the entry's top plus the height LayerParam
            // gives for its type.
            top = LayerParam.getInstance(mContext).mTitleLayerHeight;
            for (i = 0; i < categories.length; i++) {
                ShopHomePageResponse.Category one = categories[i];

                ArrayList<LayerData> layDataList = adaptCategoryToLayerData(one, lastLayerDataType, top, mLayerDataList, mTitleList);
                // A category that yields nothing leaves top and lastLayerDataType unchanged, so
                // the next category is spaced against the one before it.
                if (layDataList.size() > 0) {
                    // The last returned entry is a title when a common or recommend category has
                    // an empty products array; spacing then continues from that title.
                    LayerData layData = layDataList.get(layDataList.size() - 1);
                    lastLayerDataType = layData.mLayerType;
                    top = layData.mTop;
                    top += LayerParam.getInstance(mContext).getLayerDataHeight(lastLayerDataType);
                }
            }
            Log.d(TAG, "init size: " + this.mLayerDataList.size());
            // Rows are numbered only after all categories are adapted. The base row is -1, so the
            // first column-0 entry becomes row 0, and positions start at 0.
            ArrayList<LayerRow> rowList = addLayerRowList(-1, 0, this.mLayerDataList);
            this.mLayerRowList.addAll(rowList);
        }

    }

    /**
     * 添加行信息，mCol为0的LayerData开始新的一行。
     * @param baseRow
     * @param basepos
     * @param layerDataList
     */
    private ArrayList<LayerRow> addLayerRowList (int baseRow, int basepos, ArrayList<LayerData> layerDataList) {
        // Returns only the new rows, which the caller appends. baseRow is the row before the first
        // new one, and basepos is the mLayerDataList index the list's first element will have.
        // Example with baseRow 5 and basepos 40: a first entry in column 0 gets mPos 40 and row 6.
        // Since 6 is not below 0 + 5 + 1, a new LayerRow is made at rowList index 0. A following
        // column-1 entry stays in row 6, and because 6 < 1 + 5 + 1 it joins index 6 - 5 - 1 = 0.
        ArrayList<LayerRow> rowList = new ArrayList<LayerRow>();

        int row = baseRow;
        for (int i = 0; i < layerDataList.size(); i++) {
            LayerData data = layerDataList.get(i);
            if (data == null) {
                layerDataList.remove(i);
            } else {
                // mPos is the entry's final index in mLayerDataList once the caller has appended
                // the list.
                data.mPos = i + basepos;

                if (data.mCol == 0) {
                    row++;
                }

                // With baseRow -1, entries before the first column-0 entry keep row -1, get no
                // mRow and join no row.
                if (row < 0) {
                    continue;
                }

                data.mRow = row;

                LayerRow layerRow = null;
                Log.d(TAG, "row: " + row + " rowList.size(): " + rowList.size());
                // A row number below rowList.size() + baseRow + 1 already has a LayerRow from this
                // call, at index row - baseRow - 1. Otherwise this entry opens the next row.
                if (row < rowList.size() + baseRow + 1) {
                    layerRow = rowList.get(row - baseRow - 1);
                    layerRow.mPosInLayerDataList.add(i + basepos);
                } else {
                    layerRow = new LayerRow();
                    layerRow.mPosInLayerDataList.add(i + basepos);
                    rowList.add(layerRow);
                }
            }

        }
        return rowList;
    }

    /**
     * 计算并返回一个Category的LayerDat集合，包括一个title信息（如果可见）和商品信息。
     * @param oneCategory
     * @param lastLayerDataType
     * @param top
     * @param layerDataList
     * @param titleList
     * @return
     */
    public ArrayList<LayerData> adaptCategoryToLayerData (ShopHomePageResponse.Category oneCategory, String lastLayerDataType, int top,
            ArrayList<LayerData> layerDataList, ArrayList<LayerData> titleList) {
        // Each entry is added both to result and to one caller list: titles go only to titleList
        // and content only to layerDataList, so result alone holds both in order. A type matching
        // no branch, including null, yields an empty result. The first entry is always placed at
        // top plus getLayerDataSpace from the previous type to the new one.
        ArrayList<LayerData> result = new ArrayList<LayerData>();

        // scrollv3 needs at least five products and scroll at least one. Each becomes a single
        // entry at left 0 and column 0 that holds every product.
        if ("scrollv3".equalsIgnoreCase(oneCategory.type)) {
            //滚动
            if (oneCategory.products != null && oneCategory.products.length >= 5) {
                LayerData data = new LayerData();
                data.mLayerType = "scrollv3";

                data.mDataBody.mScrollV2 = new ArrayList<ProductInfo>();
                for (int i = 0; i < oneCategory.products.length; i++) {
                    data.mDataBody.mScrollV2.add(oneCategory.products[i]);
                }

                data.mCol = 0;
                data.mLeft = 0;
                data.mTop = top + LayerParam.getInstance(mContext).getLayerDataSpace(lastLayerDataType, "scrollv3");
                data.mDataBody.mCategoryName = oneCategory.title;
                data.mDataBody.mPosInCategory = 0;
                result.add(data);
                layerDataList.add(data);
            }
        } else if ("scroll".equalsIgnoreCase(oneCategory.type)) {
            //滚动
            if (oneCategory.products != null && oneCategory.products.length > 0) {
                LayerData data = new LayerData();
                data.mLayerType = "scroll";

                data.mDataBody.mBanners = new ArrayList<ProductInfo>();
                for (int i = 0; i < oneCategory.products.length; i++) {
                    data.mDataBody.mBanners.add(oneCategory.products[i]);
                }

                data.mCol = 0;
                data.mLeft = 0;
                data.mTop = top + LayerParam.getInstance(mContext).getLayerDataSpace(lastLayerDataType, "scroll");
                data.mDataBody.mCategoryName = oneCategory.title;
                data.mDataBody.mPosInCategory = 0;
                result.add(data);
                layerDataList.add(data);
            }

        } else if ("common".equalsIgnoreCase(oneCategory.type)
                || "recommend".equalsIgnoreCase(oneCategory.type)) {
            //普通产品列表，先添加title，再添加商品
            if (oneCategory.products != null) {
                // Only a null products array is rejected. An empty one still produces a title,
                // just with no items.
                LayerData data = new LayerData();
                // begin is compared in seconds. A category whose begin lies in the future gets a
                // title_ext title, which also carries the begin time that getTitleLayerView passes
                // to GroupTitleViewExt.
                final long currentTime = System.currentTimeMillis() / 1000;
                if (oneCategory.begin > currentTime) {
                    data.mLayerType = "title_ext";
                    data.mDataBody.mCategoryBegin = oneCategory.begin;
                } else {
                    data.mLayerType = "title";
                }
                data.mDataBody.mTitle = oneCategory.title;
                data.mCol = 0;
                data.mLeft = LayerParam.getInstance(mContext).mLayerPadding;
                data.mTop = top + LayerParam.getInstance(mContext).getLayerDataSpace(lastLayerDataType, data.mLayerType);

                result.add(data);
                titleList.add(data);

                //添加商品到layerDataList里面
                int groupRow = 0;
                int col = 0;
                String myLastLayerType = data.mLayerType;
                // Items start under the title, at its top plus mTitleHeight plus the spacing from
                // the title type to item.
                int myTop = data.mTop + LayerParam.getInstance(mContext).mTitleHeight
                        + LayerParam.getInstance(mContext).getLayerDataSpace(myLastLayerType, "item");

                LayerData tempLayerData = null;
                // A product that adapts to null, because its activity is unknown or it is a media
                // product without movies, is skipped and takes no column.
                for (int i = 0; i < oneCategory.products.length; i++) {
                    ProductInfo tempProduct = oneCategory.products[i];
                    tempLayerData = adaptProductInfoToLayerData(tempProduct, col, groupRow, myTop);
                    if (tempLayerData != null) {
                        result.add(tempLayerData);
                        layerDataList.add(tempLayerData);
                    }

                    if (tempLayerData != null) {
                        tempLayerData.mDataBody.mCategoryName = oneCategory.title;
                        tempLayerData.mDataBody.mPosInCategory = i;

                        // media_show and image_show are two columns wide. The column counter
                        // wraps once it reaches or passes mItemColCnt, so a wide item that steps
                        // past the last column still starts a new group row.
                        if ("media_show".equalsIgnoreCase(tempLayerData.mLayerType)
                                || "image_show".equalsIgnoreCase(tempLayerData.mLayerType)) {
                            col += 2;
                        } else {
                            col++;
                        }

                        // A wrap moves down by one item height plus the item-to-item spacing.
                        // Example if mItemColCnt were 4, with only normal items: col runs 0 to 3,
                        // and the fourth item pushes it to 4. col then resets to 0, groupRow
                        // becomes 1, and myTop grows by mItemHeight plus that spacing.
                        if (col >= LayerParam.getInstance(mContext).mItemColCnt) {
                            col = 0;
                            groupRow++;
                            myLastLayerType = "item";
                            myTop = myTop + LayerParam.getInstance(mContext).mItemHeight
                                    + LayerParam.getInstance(mContext).getLayerDataSpace(myLastLayerType, "item");
                        }
                    }
                }

                // 判断有没有更多，注意 media_show 和 image_show 的影响
                if (tempLayerData != null && oneCategory.total > oneCategory.products.length
                        && !"media_show".equalsIgnoreCase(tempLayerData.mLayerType) && !"image_show".equalsIgnoreCase(tempLayerData.mLayerType)
                        && tempLayerData.mDataBody != null) {
                    // A more entry is added only when total exceeds the number of products sent,
                    // and the very last product adapted to a narrow entry. If that entry sits in
                    // the last column, it is itself relabelled as more, keeping its place and
                    // category fields. Otherwise col has not wrapped, so a new more entry fills
                    // the next free column of the same group row.
                    if (tempLayerData.mCol == LayerParam.getInstance(mContext).mItemColCnt - 1) {
                        tempLayerData.mLayerType = "more";
                        tempLayerData.mDataBody.mCategoryId = oneCategory.id;
                        tempLayerData.mDataBody.mCategoryNumber = oneCategory.total;
                        tempLayerData.mDataBody.mCategoryPoster = oneCategory.poster;
                    } else {
                        LayerData lastData = new LayerData();
                        lastData.mLayerType = "more";
                        lastData.mDataBody = new LayerData.LayerDataBody();
                        lastData.mDataBody.mCategoryId = oneCategory.id;
                        lastData.mDataBody.mCategoryName = oneCategory.title;
                        lastData.mDataBody.mCategoryNumber = oneCategory.total;
                        lastData.mDataBody.mCategoryPoster = oneCategory.poster;
                        // Counts as the slot after the last product.
                        lastData.mDataBody.mPosInCategory = oneCategory.products.length;
                        setLayerDataLocation(lastData, col, groupRow, myTop);
                        result.add(lastData);
                        layerDataList.add(lastData);
                    }

                }

            }
        } else if ("static".equalsIgnoreCase(oneCategory.type)
                || "set".equalsIgnoreCase(oneCategory.type)) {
            //静态多图类型，作为一个LayerData
            LayerData data = new LayerData();
            // Both static and set become a single entry of type static, which getLayerView renders
            // as a StaticsView.
            data.mLayerType = "static";

            data.mDataBody.mAdverts = new ArrayList<ProductInfo>();
            // A missing products array leaves the advert list empty.
            for (int i = 0; oneCategory.products != null && i < oneCategory.products.length; i++) {
                data.mDataBody.mAdverts.add(oneCategory.products[i]);
            }

            data.mCol = 0;
            data.mLeft = 0;
            data.mTop = top + LayerParam.getInstance(mContext).getLayerDataSpace(lastLayerDataType, "static");
            data.mDataBody.mCategoryName = oneCategory.title;
            data.mDataBody.mPosInCategory = 0;
            result.add(data);
            layerDataList.add(data);
        }

        return result;
    }

    /**
     * 将一个ProductInfo转为对应的LayerData对象
     * @param oneProduct
     * @param col
     * @param groupRow
     * @return
     */
    public LayerData adaptProductInfoToLayerData (ProductInfo oneProduct, int col, int groupRow, int top) {
        // Returns null when the activity is null or unrecognised, or when a media_show or
        // image_show product has no movies. Both wide types copy the movies into mVideos, while a
        // common product gets a fresh body that holds the product itself.
        LayerData data = null;
        if ("media_show".equalsIgnoreCase(oneProduct.activity)) {
            //视频
            if (oneProduct.movies != null) {
                data = new LayerData();
                data.mLayerType = "media_show";

                for (int i = 0; i < oneProduct.movies.length; i++) {
                    data.mDataBody.mVideos.add(oneProduct.movies[i]);
                }
            }
        } else if ("image_show".equalsIgnoreCase(oneProduct.activity)) {
            //图片
            if (oneProduct.movies != null) {
                data = new LayerData();
                data.mLayerType = "image_show";

                for (int i = 0; i < oneProduct.movies.length; i++) {
                    data.mDataBody.mVideos.add(oneProduct.movies[i]);
                }
            }
        } else if (isCommonProduct(oneProduct.activity)) {
            data = new LayerData();
            data.mLayerType = "item";

            data.mDataBody = new LayerData.LayerDataBody();
            data.mDataBody.mItem = oneProduct;
        }

        if (data != null) {
            // Location is set only on an entry that was created.
            setLayerDataLocation(data, col, groupRow, top);
        }
        return data;
    }

    /**
     * 设置LayerData的位置。
     * @param data
     * @param col
     * @param groupRow
     * @param top
     */
    public void setLayerDataLocation (LayerData data, int col, int groupRow, int top) {
        // col works as a slot index: left = padding + col × (mItemWidth + mItemSpaceH). Column 0
        // is just the padding, and column 2 is the padding plus two item widths plus two
        // horizontal spacings. A two-column item therefore starts at the left of its first column.
        if (data != null) {
            data.mCol = col;
            data.mGroupRow = groupRow;
            if (data.mCol == 0) {
                data.mLeft = LayerParam.getInstance(mContext).mLayerPadding;
            } else {
                data.mLeft =
                        LayerParam.getInstance(mContext).mLayerPadding
                                + LayerParam.getInstance(mContext).mItemWidth * data.mCol
                                + LayerParam.getInstance(mContext).mItemSpaceH * data.mCol;
            }
            data.mTop = top;
        }
    }

    /**
     * 判断是否是普通的产品
     * @param activity
     * @return
     */
    public boolean isCommonProduct (String activity) {
        // Matching ignores case. A null activity and any value not listed count as not common, so
        // such products are dropped.
        if (activity != null) {
            if ("physical".equalsIgnoreCase(activity)
                    || "show".equalsIgnoreCase(activity)
                    || "batch".equalsIgnoreCase(activity)
                    || "activity".equalsIgnoreCase(activity)
                    || "nodetail_physical".equalsIgnoreCase(activity)

                    || "media".equalsIgnoreCase(activity)
                    || "crowdfunding".equalsIgnoreCase(activity)
                    || "wealth".equalsIgnoreCase(activity)

                    || "multi_select".equalsIgnoreCase(activity)

                    || "topic".equalsIgnoreCase(activity)
                    || "subject".equalsIgnoreCase(activity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取一行的所有元素的位置信息，位置为除去title后的位置。
     * @param row
     * @return
     */
    public ArrayList<Integer> getPostionListInRow (int row) {
        // Returns the row's own list, not a copy, so changing it changes the row. Returns null for
        // an out-of-range row.
        ArrayList<Integer> mPosInLayerDataList = null;
        if (row >= 0 && row < mLayerRowList.size()) {
            LayerRow layRow = mLayerRowList.get(row);
            Log.d(TAG, "layRow.mPosInLayerDataList length: " + layRow.mPosInLayerDataList.size());
            mPosInLayerDataList = layRow.mPosInLayerDataList;
        }
        return mPosInLayerDataList;
    }

    public int getFirstPostionInRow (int row) {
        // -1 marks a row that is out of range or empty.
        if (row >= 0 && row < mLayerRowList.size()) {
            LayerRow layRow = mLayerRowList.get(row);
            if (layRow != null && layRow.mPosInLayerDataList != null && layRow.mPosInLayerDataList.size() > 0) {
                return layRow.mPosInLayerDataList.get(0);
            }
        }
        return -1;
    }

    public int getLastPositionInRow (int row) {
        // Positions are added in ascending order, so the last element is the highest index in the
        // row. -1 has the same meaning as in getFirstPostionInRow.
        if (row >= 0 && row < mLayerRowList.size()) {
            LayerRow layRow = mLayerRowList.get(row);
            if (layRow != null && layRow.mPosInLayerDataList != null && layRow.mPosInLayerDataList.size() > 0) {
                return layRow.mPosInLayerDataList.get(layRow.mPosInLayerDataList.size() - 1);
            }
        }
        return -1;
    }

    public int getLayerItemCount () {
        return mLayerDataList.size();
    }

    public LayerData getLayerData (int pos) {
        // Negative or too-large positions give null, which getLayerView turns into a null view.
        return pos >= 0 && pos < mLayerDataList.size() ? mLayerDataList.get(pos) : null;
    }

    public View getLayerView (int pos, View convert, ViewGroup parent) {
        // Picks the view class from the entry type and fills it. A non-null convert is reused as
        // is and cast to the class that type needs, so it must come from the same type, or the
        // cast throws ClassCastException. Returns null when the entry is missing, its type has no
        // branch, or its content list is null. New views are inflated without a parent.
        LayerData data = getLayerData(pos);
        View result = null;
        if (data != null) {
            if ("scroll".equalsIgnoreCase(data.mLayerType)) {
                //滚动
                if (data.mDataBody.mBanners != null) {
                    if (convert != null) {
                        result = convert;
                    } else {
                        result = new MyBannerView(mContext);
                    }
                    ((MyBannerView) result).init(data.mDataBody.mBanners);
                    result.setFocusable(true);
                    result.setFocusableInTouchMode(true);

                    return result;
                }
            } else if ("static".equalsIgnoreCase(data.mLayerType)) {
                //静态
                if (data.mDataBody.mAdverts != null) {
                    if (convert != null) {
                        result = convert;
                    } else {
                        result = (StaticsView) mLayoutInflater.inflate(R.layout.statics_view, null);
                    }

                    ((StaticsView) result).setUp(data.mDataBody.mAdverts);
                    result.setFocusable(true);
                    result.setFocusableInTouchMode(true);

                    return result;
                }
            } else if ("media_show".equalsIgnoreCase(data.mLayerType)) {
                //视频
                if (data.mDataBody.mVideos != null) {
                    if (convert != null) {
                        result = convert;
                    } else {
                        result = (VideoStubView) mLayoutInflater.inflate(R.layout.video_stub_view, null);
                    }
                    ((VideoStubView) result).setUp(data.mDataBody.mVideos, data.mDataBody.mVideoPos);
                    result.setFocusable(true);
                    result.setFocusableInTouchMode(true);

                    return result;
                }
            } else if ("image_show".equalsIgnoreCase(data.mLayerType)) {
                //图片
                if (data.mDataBody.mVideos != null) {
                    if (convert != null) {
                        result = convert;
                    } else {
                        result = (ImageShowView) mLayoutInflater.inflate(R.layout.image_show_view, null);
                    }
                    ((ImageShowView) result).setUp(data.mDataBody.mVideos, data.mDataBody.mVideoPos);
                    result.setFocusable(true);
                    result.setFocusableInTouchMode(true);

                    return result;
                }
            } else if ("more".equalsIgnoreCase(data.mLayerType)) {
                // more has no content check and always yields a view.
                if (convert != null) {
                    result = convert;
                } else {
                    result = (MoreItemView) mLayoutInflater.inflate(R.layout.more_item_view, null);
                }
                ((MoreItemView) result).setUp(data.mDataBody.mCategoryId, data.mDataBody.mCategoryNumber, data.mDataBody.mCategoryPoster, null);
                result.setFocusable(true);
                result.setFocusableInTouchMode(true);

                return result;
            } else if ("item".equalsIgnoreCase(data.mLayerType)) {
                if (data.mDataBody.mItem != null) {
                    if (convert != null) {
                        result = convert;
                    } else {
                        result = (GroupItemView) mLayoutInflater.inflate(R.layout.group_item_view, null);
                    }
                    ((GroupItemView) result).setUp(data.mDataBody.mItem, null);
                    result.setFocusable(true);
                    result.setFocusableInTouchMode(true);

                    return result;
                }
            }

            // scrollv3 matches none of the branches above, so it reaches this separate check.
            if ("scrollv3".equalsIgnoreCase(data.mLayerType)) {
                if (data.mDataBody.mScrollV2 != null) {
                    if (convert != null) {
                        result = convert;
                    } else {
                        result = (ScrollV2ViewCountDown) mLayoutInflater.inflate(R.layout.scrollv2_view, null);
                    }
                    ((ScrollV2ViewCountDown) result).init(data.mDataBody.mScrollV2);
                    result.setFocusable(true);
                    result.setFocusableInTouchMode(true);

                    return result;
                }
            }

        }

        return null;
    }

    public int getTitleCount () {
        return this.mTitleList.size();
    }

    public LayerData getTitleLayerData (int pos) {
        return pos >= 0 && pos < this.mTitleList.size() ? mTitleList.get(pos) : null;
    }

    public View getTitleLayerView (int pos, ViewGroup parent) {
        // Always inflates a new view, because title views are not reused and isLayerView rejects
        // them. Returns null for an out-of-range index or for a type other than title and
        // title_ext.
        View result = null;
        LayerData temp = getTitleLayerData(pos);
        if (temp != null) {
            if ("title".equalsIgnoreCase(temp.mLayerType)) {
                result = this.mLayoutInflater.inflate(R.layout.group_title, null);
                ((GroupTitleView) result).setUp(temp.mDataBody.mTitle);
            } else if ("title_ext".equalsIgnoreCase(temp.mLayerType)) {
                result = this.mLayoutInflater.inflate(R.layout.group_title_ext, null);
                ((GroupTitleViewExt) result).setUp(temp.mDataBody.mTitle, temp.mDataBody.mCategoryBegin);
            }
        }
        return result;
    }

    /**
     * 判断是否是自己需要复用的View
     * @param view
     * @return
     */
    public boolean isLayerView (View view) {
        // True exactly for the seven classes getLayerView can return.
        if (view instanceof MyBannerView
                || view instanceof StaticsView
                || view instanceof VideoStubView
                || view instanceof GroupItemView
                || view instanceof MoreItemView
                || view instanceof ScrollV2ViewCountDown
                || view instanceof ImageShowView) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 以行ID为Key来保存该行对应的焦点位置
     * @param rowId
     * @param pos
     */
    public void putPostioninPathMap (Integer rowId, Integer pos) {
        // Overwrites any earlier position for the row. A null rowId or pos throws
        // NullPointerException, because ConcurrentHashMap rejects nulls.
        mPathMap.put(rowId, pos);
    }

    /**
     * 获取行对应最新的焦点
     * @param rowId
     * @return
     */
    public Integer getPositioninPathMap (Integer rowId) {
        // Returns null when nothing was stored for the row. A null rowId throws
        // NullPointerException.
        return mPathMap.get(rowId);
    }

    /**
     * 清空路径记录
     */
    public void clearPathMap () {
        Log.d(TAG, "clearPathMap");
        mPathMap.clear();
    }

    public int getMaxRow () {
        // Rows are numbered from 0 without gaps, so this is the highest row number plus one.
        return this.mLayerRowList.size();
    }

    /**
     * 增加一个分类
     * @param homeCategory
     */
    public void addCategory (ShopHomePageResponse.Category homeCategory) {
        // Appends one category without redoing earlier entries: spacing and top continue from the
        // last content entry, and rows continue after its row. A null category does nothing.
        if (homeCategory != null) {
            ArrayList<LayerData> tempTitleList = new ArrayList<LayerData>();
            ArrayList<LayerData> tempLayerDataList = new ArrayList<LayerData>();

            adaptCategoryToLayerData(homeCategory, getLastLayerDataType(), getLastTop(), tempLayerDataList, tempTitleList);

            // Rows must be built before the temporary entries are appended. basepos has to be the
            // list size before the append so that each mPos matches its final index.
            ArrayList<LayerRow> rowList = addLayerRowList(getLastRow(), this.mLayerDataList.size(), tempLayerDataList);

            Log.d(TAG, "begin mTitleList size: " + mTitleList.size() + " mLayerDataList size: " + mLayerDataList.size()
                    + " tempTitleList size: " + tempTitleList.size() + " tempLayerDataList size: " + tempLayerDataList.size()
                    + " mLayerRowList size: " + mLayerRowList.size() + " rowList size: " + rowList.size());
            this.mTitleList.addAll(tempTitleList);
            this.mLayerDataList.addAll(tempLayerDataList);
            this.mLayerRowList.addAll(rowList);
            Log.d(TAG, "end mTitleList size: " + mTitleList.size() + " mLayerDataList size: " + mLayerDataList.size()
                    + " mLayerRowList size: " + mLayerRowList.size());

        }
    }

    public int getLastTop () {
        if (mLayerDataList.size() > 0) {
            LayerData layData = mLayerDataList.get(mLayerDataList.size() - 1);
            // Returns the bottom of the last content entry, its top plus its type's height; titles
            // are not considered. With no content, it returns the same start that init uses.
            return layData.mTop + LayerParam.getInstance(mContext).getLayerDataHeight(layData.mLayerType);
        } else {
            return LayerParam.getInstance(mContext).mTitleLayerHeight;
        }
    }

    public String getLastLayerDataType () {
        if (mLayerDataList.size() > 0) {
            LayerData layData = mLayerDataList.get(mLayerDataList.size() - 1);
            return layData.mLayerType;
        } else {
            return null;
        }
    }

    public int getLastRow () {
        if (mLayerDataList.size() > 0) {
            LayerData layData = mLayerDataList.get(mLayerDataList.size() - 1);
            return layData.mRow;
        } else {
            // Returning -1 makes the next first entry row 0, as in init.
            return -1;
        }
    }

    /**
     * 行信息
     */
    protected class LayerRow {
        /**
         * Ascending mLayerDataList indexes of the row's entries.
         */
        ArrayList<Integer> mPosInLayerDataList = new ArrayList<Integer>();
    }

}
