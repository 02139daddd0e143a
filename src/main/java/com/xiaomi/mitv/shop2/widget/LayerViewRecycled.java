/*
 * Keeps pools of spare home-page views for reuse. add files a view under its class, and poll hands
 * one back for a layer type name.
 */
package com.xiaomi.mitv.shop2.widget;

import android.view.View;

import java.util.LinkedList;

/**
 * 类LayerViewRecycled用于对ShopHome的View复用。
 */
public class LayerViewRecycled {
    protected LinkedList<View> mStaticRecycled = new LinkedList<View>();
    protected LinkedList<View> mGroupItemRecycled = new LinkedList<View>();
    protected LinkedList<View> mMoreItemRecycled = new LinkedList<View>();

    public LayerViewRecycled () {
    }

    public void add (View view) {
        // Views of other classes are ignored, so banner, video, image-show and scroll views are
        // never pooled.
        if (view instanceof StaticsView) {
            this.mStaticRecycled.add(view);
        } else if (view instanceof MoreItemView) {
            this.mMoreItemRecycled.add(view);
        } else if (view instanceof GroupItemView) {
            this.mGroupItemRecycled.add(view);
        }
    }

    public View poll (String layerDataType) {
        // Removes and returns the oldest pooled view. Returns null when that pool is empty or the
        // type is not static, more or item.
        return "static".equalsIgnoreCase(layerDataType) ? mStaticRecycled.poll()
                : "more".equalsIgnoreCase(layerDataType) ? mMoreItemRecycled.poll()
                        : "item".equalsIgnoreCase(layerDataType) ? mGroupItemRecycled.poll()
                                : null;
    }

}
