/*
 * Listener given the wheel and its old and new values on a change.
 */
package com.xiaomi.mitv.shop2.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
