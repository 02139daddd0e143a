// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.util.PopupWindow: a view (a FrameLayout
// holding the content view) shown over the screen in its own window, closed by the back key (and
// by a touch outside unless setOutsideDismiss(false)), with show and dismiss callbacks.
package com.xiaomi.mitv.api.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PopupWindow extends FrameLayout {
    public interface OnWindowListener {
        void onShow(PopupWindow window);

        void onDismiss(PopupWindow window);
    }

    private final android.widget.PopupWindow mWindow;
    private OnWindowListener mListener;
    private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public PopupWindow(Context context) {
        super(context);
        mWindow = new android.widget.PopupWindow(this, mWidth, mHeight, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setOutsideTouchable(true);
        mWindow.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mListener != null) {
                    mListener.onDismiss(PopupWindow.this);
                }
            }
        });
    }

    public void setWidth(int width) {
        mWidth = width;
        mWindow.setWidth(width);
    }

    public void setHeight(int height) {
        mHeight = height;
        mWindow.setHeight(height);
    }

    public void setContentView(View view) {
        removeAllViews();
        if (view != null) {
            addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setOutsideDismiss(boolean dismiss) {
        mWindow.setOutsideTouchable(dismiss);
    }

    public void setOnWindowListener(OnWindowListener listener) {
        mListener = listener;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (mWindow.isShowing()) {
            return;
        }
        mWindow.showAtLocation(parent, gravity, x, y);
        if (mListener != null) {
            mListener.onShow(this);
        }
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void dismiss() {
        if (mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }

    public void cancel() {
        dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return false;
    }
}
