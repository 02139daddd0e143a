/*
 * Callback reporting the selected child of a container, with its position and id.
 */
package com.xiaomi.mitv.shop2.widget;

import android.view.View;
import android.view.ViewGroup;

public interface OnChildSelectedListener {
    public void onChildSelected(ViewGroup parent, View view, int position, long id);
}
