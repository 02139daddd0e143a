/*
 * Wraps the platform toast so callers can build a message with makeText and display it later with
 * show(); isShowing() always reports false.
 */
package com.xiaomi.mitv.api.widget;

import android.content.Context;

/**
 * 提示消息。
 *
 */
public class Toast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    private CharSequence text;
    private Context context;
    private int duration;

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast();
        toast.context = context;
        toast.text = text;
        toast.duration = duration;
        return toast;
    }

    public static boolean isShowing() {
        return false;
    }

    /**
     * The stored context, text and duration go unchanged to the platform toast, which is created
     * anew on each call.
     */
    public void show() {
        android.widget.Toast.makeText(context, text, duration).show();
    }

}
