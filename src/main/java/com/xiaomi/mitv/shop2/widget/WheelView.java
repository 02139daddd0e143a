/*
 * Adapts MyWheelView to the WheelAdapter and listener types. setAdapter wraps a WheelAdapter in a
 * MyWheelAdapter, and the single selection listener registered with the parent fans every
 * selection change out to the added listeners. mLastItem remembers the previous index, so each
 * change can report both the old and the new value.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel over a WheelAdapter, drawn and driven like MyWheelView. Every step of the current item
 * made with the D-pad is reported to the scrolling listeners (started, then finished) and to the
 * changing listeners with the old and the new index.
 */
public class WheelView extends MyWheelView {
    private WheelAdapter mWheelAdapter;
    /**
     * Previous index passed as oldValue; kept in step with getCurrentItem after adapter and
     * current-item changes.
     */
    private int mLastItem = 0;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // For example, a move from item 2 to 3 calls every scrolling listener's started, then
        // every changed listener with (2, 3), then every scrolling listener's finished.
        super.setListener(new MyWheelViewChangeSelectedListener() {
            @Override
            public void onSelectedChanged(int newValue) {
                int oldValue = mLastItem;
                mLastItem = newValue;
                for (OnWheelScrollListener l : mScrollingListeners) {
                    l.onScrollingStarted(WheelView.this);
                }
                for (OnWheelChangedListener l : mChangingListeners) {
                    l.onChanged(WheelView.this, oldValue, newValue);
                }
                for (OnWheelScrollListener l : mScrollingListeners) {
                    l.onScrollingFinished(WheelView.this);
                }
            }
        });
    }

    public void setAdapter(final WheelAdapter adapter) {
        mWheelAdapter = adapter;
        // A null WheelAdapter is passed on as null; otherwise each call is forwarded to the given
        // adapter at the time of the call.
        setAdapter(adapter == null ? null : new MyWheelAdapter() {
            @Override
            public int getItemsCount() {
                return adapter.getItemsCount();
            }

            @Override
            public String getItem(int index) {
                return adapter.getItem(index);
            }
        });
    }

    public WheelAdapter getWheelAdapter() {
        return mWheelAdapter;
    }

    @Override
    public void setAdapter(MyWheelAdapter adapter) {
        super.setAdapter(adapter);
        // Resynced after the parent applies the adapter, so the next change reports from the
        // current item.
        mLastItem = getCurrentItem();
    }

    @Override
    public void setCurrentItem(int index) {
        super.setCurrentItem(index);
        // Reads back getCurrentItem rather than storing index, so whatever item the parent settled
        // on is the old value next time.
        mLastItem = getCurrentItem();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.remove(listener);
    }
}
