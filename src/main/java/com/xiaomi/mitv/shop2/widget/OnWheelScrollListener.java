/*
 * Listener with hooks for the start and end of a wheel's scrolling.
 */
package com.xiaomi.mitv.shop2.widget;

public interface OnWheelScrollListener {
    void onScrollingFinished(WheelView wheel);

    void onScrollingStarted(WheelView wheel);
}
