/*
 * Draws a border drawable under each visible order-list row and reserves one pixel below every
 * item. The drawable and the border width are read from the owning fragment's resources in the
 * constructor, so the decoration can only be built once the fragment is attached.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ItemDecoration;
import android.support.v7.widget.RecyclerView.LayoutParams;
import android.support.v7.widget.RecyclerView.State;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

public class MyItemDecoration extends ItemDecoration {

    private Drawable mDrawable;
    private int width;
    final OrderListFragment fragment;

    public MyItemDecoration(OrderListFragment f){
        fragment = f;
        mDrawable = fragment.getResources().getDrawable(R.drawable.order_item_border_bottom);
        // The border spans this fixed resource width, not the RecyclerView's own width.
        width = fragment.getResources().getDimensionPixelSize(R.dimen.order_list_width);
    }

    /**
     * 在每个Item下方绘制分隔线
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, State state) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final LayoutParams params = (LayoutParams) child.getLayoutParams();

            // Each border starts right below the child's bottom margin. For example, a bottom of
            // 100, a margin of 0 and a 2 px drawable give bounds from 100 to 102.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDrawable.getIntrinsicHeight();

            mDrawable.setBounds(0, top, width, bottom);
            mDrawable.draw(c);
        }
    }

    /**
     * 设置Item的偏移
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        // Only one pixel is reserved under each item. The drawn height comes from the drawable's
        // intrinsic height and does not depend on this offset.
        outRect.bottom = 1;
    }
}
