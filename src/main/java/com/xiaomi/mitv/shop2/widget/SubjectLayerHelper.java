/*
 * Turns a SubjectResponse into positioned layout data for a subject page. It builds one background
 * layer for the title plus one per topic, a flat list of product layers with pixel positions, and
 * rows that group product indexes. init must run before any getter; it rebuilds all three lists
 * and scales response coordinates from a 1920-wide reference to the scroll view width. The getters
 * then serve positions, rows and views by index. getLayerView reuses a convert view of the
 * matching type, while getBackGroundLayerView creates a fresh view on each call.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.SubjectBackGroundLayerData;
import com.xiaomi.mitv.shop2.model.SubjectProductLayerData;
import com.xiaomi.mitv.shop2.model.SubjectResponse;
import com.xiaomi.mitv.shop2.util.SubjectLayerParam;

import java.util.ArrayList;

/**
 * 布局每一个元素，与产品ID的映射，通过该类完成
 */
public class SubjectLayerHelper {
    private static final String TAG = SubjectLayerHelper.class.getCanonicalName();
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;

    /**
     * mBackgroundList holds the title layer first, then topic body layers in response order.
     * mLayerDataList holds every product from all topics in order, and each mLayerRowList entry
     * lists indexes into mLayerDataList.
     */
    protected ArrayList<SubjectBackGroundLayerData> mBackgroundList = new ArrayList<>();
    protected ArrayList<SubjectProductLayerData> mLayerDataList = new ArrayList<>();
    protected ArrayList<LayerRow> mLayerRowList = new ArrayList<>();

    /**
     * Reference width for response coordinates; see correctpy.
     */
    private float FIXED_WIDTH = 1920.0f;

    public SubjectLayerHelper(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void init(SubjectResponse response) {
        //加载到数据，开始加载
        if (response != null) {
            mBackgroundList.clear();
            mLayerDataList.clear();
            // Row lists are emptied before being dropped, so a list returned earlier by
            // getPostionListInRow does not keep stale positions.
            for (int i = 0; i < mLayerRowList.size(); i++)   {
                mLayerRowList.get(i).mPosInLayerDataList.clear();
            }
            mLayerRowList.clear();

            SubjectBackGroundLayerData layerData = new SubjectBackGroundLayerData();
            layerData.mTitleThumbUrl = response.title_thumb;
            layerData.mTitleUrl = response.title;
            layerData.mLeft = 0;
            layerData.mTop = 0;
            layerData.mWidth = SubjectLayerParam.getInstance(mContext).mScrollViewWidth;
            layerData.mHeight = correctpy(response.title_height);
            layerData.mBannerHeight = correctpy(response.title_height);
            //title 图层添加到背景数据队列
            mBackgroundList.add(layerData);

            // entireHeight is the running y at which the next topic's body starts; a skipped topic
            // adds 0.
            int entireHeight = correctpy(response.title_height);
            for (int i = 0; i < response.topics.length; i++)
            {
                SubjectResponse.Topics aTopic = response.topics[i];
                entireHeight += adaptTopicToLayerData(aTopic, entireHeight);
            }
            if (mBackgroundList.size() > 0) {
                int lastPos = mBackgroundList.size() - 1;
                SubjectBackGroundLayerData oneLayer = mBackgroundList.get(lastPos);
                // Only the last background layer gets the bottom padding, which extends the end of
                // the page.
                oneLayer.mHeight += SubjectLayerParam.getInstance(mContext).mLayerBottomPadding;
            }
            //图层元素加载完毕，根据图层元素，建立行集合
            int curRow = -1;
            for (int m = 0; m < mLayerDataList.size(); m++) {
                SubjectProductLayerData layerdata = mLayerDataList.get(m);
                if (layerdata != null) {
                    layerdata.mPos = m;

                    //这一会是一个新的行
                    if (layerdata.mColInLayout == 0) {
                        curRow++;
                    }

                    // Guards against a product arriving before any row has started. Rows continue
                    // across topics, and each topic begins a new row because its first product has
                    // column 0.
                    if (curRow >= 0) {
                        //这是目前行数
                        layerdata.mRow = curRow;
                        // curRow grows by at most one per item, so it is either an existing row or
                        // exactly the next row to append.
                        if (curRow < mLayerRowList.size()) {
                            LayerRow oneRow = mLayerRowList.get(curRow);
                            oneRow.mPosInLayerDataList.add(m);
                        } else {
                            LayerRow oneRow = new LayerRow();
                            oneRow.mPosInLayerDataList.add(m);
                            mLayerRowList.add(oneRow);
                        }

                    }
                }
            }
        }
    }

    public int adaptTopicToLayerData(SubjectResponse.Topics aTopic, int aYpos) {
        int bodyHeight = 0;
        // A topic with no product array or zero columns adds no layers and returns 0, which also
        // avoids dividing by col below.
        if (aTopic.products != null && aTopic.col != 0) {
            SubjectBackGroundLayerData bodyData = new SubjectBackGroundLayerData();
            bodyData.mTitleThumbUrl = aTopic.title_thumb;
            bodyData.mTitleUrl = aTopic.title;
            bodyData.mBodyUrl = aTopic.body;
            bodyData.mLeft = 0;
            bodyData.mTop = aYpos;
            bodyData.mWidth = SubjectLayerParam.getInstance(mContext).mScrollViewWidth;
            //子布局的高度
            bodyData.mHeight = getBodyHeight(aTopic);
            //添加到背景数据队列
            mBackgroundList.add(bodyData);


            int cwidth = SubjectLayerParam.getInstance(mContext).getProductLayerWidth(aTopic.col);
            int cheight = SubjectLayerParam.getInstance(mContext).getProductLayerHeight(aTopic.col);
            //加载每一个子元素
            for (int j = 0; j < aTopic.products.length; j++){
                SubjectProductLayerData layer = new SubjectProductLayerData();
                layer.mPosterUrl = aTopic.products[j].url;
                layer.mProductId = aTopic.products[j].product_id;
                layer.mActivity = aTopic.products[j].activity;
                layer.mHasChild = aTopic.products[j].has_child;

                if (aTopic.products[j].price != null) {
                    layer.mGroupItemData = aTopic.products[j];
                }
                layer.mWidth = cwidth;
                layer.mHeight = cheight;
                // Products fill row by row: product j sits in row j / col and column j % col. With
                // col 3, j = 4 lands in row 1, column 1, one (cheight + mProductSpaceV) step below
                // the topic's scaled y offset.
                layer.mTop = aYpos + correctpy(aTopic.y) + (j/aTopic.col)*(cheight + SubjectLayerParam.getInstance(mContext).mProductSpaceV);
                // Two-column topics use their own horizontal spacing and left padding.
                if (aTopic.col == 2) {
                    layer.mLeft = (j%aTopic.col) *
                            (cwidth + SubjectLayerParam.getInstance(mContext).mProduct2SpaceH) + SubjectLayerParam.getInstance(mContext).mLayerLeftPadding2;
                }else {
                    layer.mLeft = (j%aTopic.col) *
                            (cwidth + SubjectLayerParam.getInstance(mContext).mProductSpaceH) + SubjectLayerParam.getInstance(mContext).mLayerLeftPadding;
                }

                layer.mColInLayout = j%aTopic.col;
                layer.mColCnt = aTopic.col;
                //添加到layer集合中来
                mLayerDataList.add(layer);
            }

            // The body height is returned so that init can advance the y of the next topic.
            bodyHeight = bodyData.mHeight;
        }

        return bodyHeight;
    }

    private int correctpy(int y) {
        // Scales a reference-width coordinate to the scroll view: with a 1280-pixel-wide scroll
        // view, y = 300 becomes 300 * 1280 / 1920 = 200, truncated toward zero.
        float rate = SubjectLayerParam.getInstance(mContext).mScrollViewWidth/FIXED_WIDTH;
        float corrected_y = y*rate;
        return (int)corrected_y;
    }

    private int getBodyHeight(SubjectResponse.Topics aTopic) {
        int bodyHeight = correctpy(aTopic.y);
        if (aTopic.products != null && aTopic.products.length != 0
                && aTopic.col != 0) {
            int pLen = aTopic.products.length;
            // The row count is rounded up, and the spacing after the last row is subtracted. For
            // example, 5 products in 2 columns give 3 rows and a height of y' + 3 * (cheight +
            // spaceV) - spaceV.
            int rowCnt = pLen/aTopic.col;
            if (pLen % aTopic.col > 0) {
                rowCnt += 1;
            }
            int cheight = SubjectLayerParam.getInstance(mContext).getProductLayerHeight(aTopic.col);
            bodyHeight += rowCnt * (cheight + SubjectLayerParam.getInstance(mContext).mProductSpaceV) -
                    SubjectLayerParam.getInstance(mContext).mProductSpaceV;
        }

        return bodyHeight;
    }

    /**
     * Returns the row's live list, or null for an out-of-range row.
     */
    public ArrayList<Integer> getPostionListInRow(int aRow) {
        ArrayList<Integer> posList = null;

        if (aRow >= 0 && aRow < mLayerRowList.size()) {
            LayerRow oneRow = mLayerRowList.get(aRow);
            posList = oneRow.mPosInLayerDataList;
        }
        return posList;
    }

    /**
     * Returns -1 when the row is out of range or empty.
     */
    public int getFirstPostionInRow(int aRow) {
        if (aRow >= 0 && aRow < mLayerRowList.size()) {
            LayerRow oneRow = mLayerRowList.get(aRow);
            if (oneRow != null && oneRow.mPosInLayerDataList != null
                    && oneRow.mPosInLayerDataList.size() > 0) {
                return oneRow.mPosInLayerDataList.get(0);
            }
        }
        return -1;
    }

    /**
     * Returns -1 when the row is out of range or empty.
     */
    public int getLastPositionInRow(int aRow) {
        if (aRow >= 0 && aRow < mLayerRowList.size()) {
            LayerRow oneRow = mLayerRowList.get(aRow);
            if (oneRow != null && oneRow.mPosInLayerDataList != null
                    && oneRow.mPosInLayerDataList.size() > 0) {
                return oneRow.mPosInLayerDataList.get(oneRow.mPosInLayerDataList.size()-1);
            }
        }
        return -1;
    }

    public int getLayerItemCount() {
        return mLayerDataList.size();
    }

    public SubjectProductLayerData getLayerData(int aPos) {
        SubjectProductLayerData layer = null;
        if (aPos >= 0 && aPos < mLayerDataList.size()) {
            layer = mLayerDataList.get(aPos);
        }
        return layer;
    }

    /**
     * Returns null for an out-of-range position. Layers whose hasPrice is true get a GroupItemView
     * and the others get a SubjectProductView; a convert view of the other type is replaced by a
     * fresh inflation.
     */
    public View getLayerView(int aPos, View convertView, ViewGroup parent) {
        SubjectProductLayerData layerData = getLayerData(aPos);
        HomeFocusableView itemView = null;

        if (layerData != null) {
            if (layerData.hasPrice()) {
                // 带价格的item view
                GroupItemView gView;
                if (convertView != null && convertView instanceof GroupItemView) {
                    gView = (GroupItemView) convertView;
                } else {
                    gView = (GroupItemView) mLayoutInflater.inflate(R.layout.group_item_view, null);
                }
                gView.setUp(layerData.mGroupItemData, null);
                gView.setFocusable(true);
                gView.setFocusableInTouchMode(true);

                itemView = gView;
            } else {
                // 不带价格的item view, 使用SubjectProductView
                SubjectProductView sView;
                if (convertView!= null && convertView instanceof SubjectProductView) {
                    sView = (SubjectProductView)convertView;
                } else {
                    sView = (SubjectProductView) mLayoutInflater.inflate(R.layout.subject_product_view, null);
                }

                sView.setUp(layerData);
                sView.setFocusable(true);
                sView.setFocusableInTouchMode(true);

                itemView = sView;
            }
        }

        return itemView;
    }

    public int getBackGroundCount() {
        return mBackgroundList.size();
    }

    public SubjectBackGroundLayerData getBackGroundLayerData(int aPos) {
        SubjectBackGroundLayerData layer = null;
        if (aPos >= 0 && aPos < mBackgroundList.size()) {
            layer = mBackgroundList.get(aPos);
        }
        return layer;
    }

    /**
     * Creates a new view on every call and returns null for an out-of-range index. No image is
     * loaded until the caller runs setUpView on the view.
     */
    public View getBackGroundLayerView(int aPos) {
        SubjectBackGroundView aView = null;
        SubjectBackGroundLayerData backGroundData = getBackGroundLayerData(aPos);
        if (backGroundData != null) {
            aView = new SubjectBackGroundView(mContext);
            aView.setData(backGroundData);
        }

        return aView;
    }

    /**
     * One layout row: the indexes of its products in mLayerDataList, in column order.
     */
    protected class LayerRow {
        ArrayList<Integer> mPosInLayerDataList = new ArrayList<Integer>();
    }
}
