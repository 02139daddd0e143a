/*
 * Layout manager that logs each step of its smooth scrolls and adds a second smooth scroll that
 * ends a given number of pixels away from where the target item would normally stop. Both scroll
 * methods build a LinearSmoothScroller. Its direction comes from this class's
 * computeScrollVectorForPosition, and its snap preference and fit distance come from the
 * superclass, logged along the way. The offset variant adds its offset to that fit distance.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class MyLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "MyLinearLayoutManager";

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
        final int position) {
        Log.i(TAG, "smoothScrollToPosition: " + position);
        // The scroller asks this manager for the direction toward the target, and logs each value
        // it gets back.
        LinearSmoothScroller linearSmoothScroller =
            new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    PointF pointF = MyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    Log.i(TAG, "computeScrollVectorForPosition: " + pointF);
                    // The vector can be null, so its components are logged only when it exists.
                    if (pointF != null) {
                        Log.i(TAG, "computeScrollVectorForPosition: " +pointF.x+" "+pointF.y);
                    }
                    return pointF;
                }

                // Delegates to LinearSmoothScroller, whose preference follows the vertical scroll
                // vector; only logging is added.
                protected int getVerticalSnapPreference() {
                    int ret = super.getVerticalSnapPreference();
                    Log.i(TAG, "getVerticalSnapPreference: "+ret);
                    return  ret;
                }

                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                    int snapPreference) {
                    // The base result is how far the item must move for its edges to fit the box
                    // under the snap preference.
                    int val = super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                    Log.i(TAG, "calculateDtToFit: " + val);
                    return val;
                }
            };

        // The target position tells the scroller which item to seek, and startSmoothScroll
        // replaces any smooth scroll already running.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Called directly by users of this class; it scrolls like smoothScrollToPosition except for
     * the offset added to the final fit.
     */
    public void smoothScrollToPositionWithOffset(RecyclerView recyclerView,
        RecyclerView.State state, final int position, final int offset) {
        Log.i(TAG, "smoothScrollToPositionWithOffset: " + position);
        final int temp = offset;
        LinearSmoothScroller linearSmoothScroller =
            new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    PointF pointF = MyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    Log.i(TAG, "smoothScrollToPositionWithOffset computeScrollVectorForPosition: " + pointF);
                    if (pointF != null) {
                        Log.i(TAG, "smoothScrollToPositionWithOffset computeScrollVectorForPosition: " +pointF.x+" "+pointF.y);
                    }
                    return pointF;
                }

                protected int getVerticalSnapPreference() {
                    int ret = super.getVerticalSnapPreference();
                    Log.i(TAG, "smoothScrollToPositionWithOffset getVerticalSnapPreference: "+ret);
                    return  ret;
                }

                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                    int snapPreference) {
                    int val = super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                    Log.i(TAG, "smoothScrollToPositionWithOffset calculateDtToFit: " + val);
                    // The offset shifts every fit distance: a base of -300 with offset 50 gives
                    // -250, so the item ends 50 px further along the positive axis than its snap
                    // position.
                    return temp + val;
                }
            };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        Log.i(TAG, "computeScrollVectorForPosition, targetPosition: " + targetPosition);
        // The base returns null when there are no children, which the check below allows for.
        PointF f = super.computeScrollVectorForPosition(targetPosition);
        if (f != null) {
            Log.i(TAG, "computeScrollVectorForPosition: " + f);
        }
        return f;
    }
}
