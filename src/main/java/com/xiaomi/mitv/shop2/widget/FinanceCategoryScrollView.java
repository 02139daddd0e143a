/*
 * A category scroll view that remembers the last focused GroupItemView, so that focus leaving the
 * category header returns to that item rather than going wherever the default search would send
 * it.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FinanceCategoryScrollView extends CategoryScrollView {


    private View mLastFocusedItemView;

    public FinanceCategoryScrollView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);

    }

    @Override
    public View focusSearch(View aFocused, int aDirection) {
        if (aFocused instanceof GroupItemView){
            mLastFocusedItemView = aFocused;
        }
        // This branch ignores the direction: moving from the header goes to the remembered item,
        // or to the first child if no item has had focus yet.
        if (((ViewGroup)mCategoryHeader).getFocusedChild() == aFocused){
            if (mLastFocusedItemView == null){
                return getChildAt(0);
            } else {
                return mLastFocusedItemView;
            }
        }
        return super.focusSearch(aFocused, aDirection);
    }
}
