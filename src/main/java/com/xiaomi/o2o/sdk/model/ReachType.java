package com.xiaomi.o2o.sdk.model;

/**
 * Description: 搜索统计类型
 * 
 */
public enum ReachType {

    /** 商品曝光 */
    EXPOSE(1),
    /** 商品点击 */
    CLICK(2),
    /** 商品点进详情页 */
    VIEW(3),
    /** 赞上报 */
    LIKE(4),
    /** 取消赞上报 */
    UNLIKE(5),
    /** 购买上报 */
    BUY(6),
    /** 刷新搜索结果*/
    REFRESH(7),
    /** 加入收藏 */
    COLLECTION(8),
    /** 分享商品 */
    SHARE(9),
    /** 取消收藏 */
    UNCOLLECTION(10),
    /** 加入购物车 */
    CART(11);

    /**
     * Numeric code reported for each event, from 1 to 11 in declaration order; the constructor
     * always overwrites the default 0.
     */
    int value = 0;

    ReachType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
