// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.util.KeyPressHelper: turns the key events a
// view dispatches into press, long-press start and long-press end callbacks.
package com.xiaomi.mitv.api.util;

import android.view.KeyEvent;

public class KeyPressHelper {
    public interface OnKeyPressListener {
        void onKeyPressed(int keyCode);

        void onKeyLongPressedStart(int keyCode);

        void onKeyLongPressedEnd(int keyCode);
    }

    private OnKeyPressListener mListener;
    private int mLongPressedKey = KeyEvent.KEYCODE_UNKNOWN;

    public void setOnKeyPressListener(OnKeyPressListener listener) {
        mListener = listener;
    }

    /**
     * A first ACTION_DOWN is a press; the first repeat of a held key starts a long press, which
     * ends with that key's ACTION_UP.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mListener == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                mListener.onKeyPressed(keyCode);
            } else if (mLongPressedKey != keyCode) {
                mLongPressedKey = keyCode;
                mListener.onKeyLongPressedStart(keyCode);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP && mLongPressedKey == keyCode) {
            mLongPressedKey = KeyEvent.KEYCODE_UNKNOWN;
            mListener.onKeyLongPressedEnd(keyCode);
        }
        return false;
    }
}
