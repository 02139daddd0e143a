/*
 * Popup base for single-number input: subclasses take a current and a maximum value and return the
 * current number.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;

import com.xiaomi.mitv.api.util.PopupWindow;

public abstract class AbsMiOneInputDialog extends PopupWindow
{
    public AbsMiOneInputDialog(Context context)
    {
        super(context);
    }
    
    public abstract void setData(int aCur, int aMax);
    public abstract int getCurrentNum();
}
