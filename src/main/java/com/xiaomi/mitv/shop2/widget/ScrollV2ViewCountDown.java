/*
 * Hosts the carousel and drives its once-a-second countdown. startCountDown posts a self-reposting
 * runnable only when the activity is resumed, the view is attached and no run is pending.
 * stopCountDown clears the flag and removes the pending post. Attach and resume both try to start
 * and detach and pause both stop, so the tick runs only while both conditions hold.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfo;

import java.util.ArrayList;

/**
 * Home page carousel tile (root of R.layout.scrollv2_view): a ScrollV2View (R.id.scroll_v2_view)
 * of ScrollV2View.ViewCnt cards (R.layout.scrollv2_item, added here when the layout has fewer),
 * whose price tags count down once a second while the tile is attached and the activity is in the
 * foreground. Left and right on the D-pad, and right() from the home page's timer, turn the
 * carousel; a click means the middle product.
 */
public class ScrollV2ViewCountDown extends HomeFocusableView {
    private static final int COUNT_DOWN_INTERVAL = 1000;

    private ScrollV2View mScrollV2View;
    /**
     * Starts true so that attaching before the first resume callback still starts the countdown.
     */
    private boolean mResumed = true;
    /**
     * Stops attach and resume from posting the runnable twice when both start it.
     */
    private boolean mCounting = false;

    private final Runnable mCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            mScrollV2View.updateCountDown();
            // Reposts itself; only stopCountDown's removeCallbacks ends the loop.
            postDelayed(this, COUNT_DOWN_INTERVAL);
        }
    };

    public ScrollV2ViewCountDown(Context context) {
        super(context);
    }

    public ScrollV2ViewCountDown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mScrollV2View = (ScrollV2View) findViewById(R.id.scroll_v2_view);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Tops the carousel up to ViewCnt cards, inflated with the carousel as parent for layout
        // params but attached here by addView; a layout that already has more children is left as
        // it is.
        for (int i = mScrollV2View.getChildCount(); i < ScrollV2View.ViewCnt; i++) {
            mScrollV2View.addView(inflater.inflate(R.layout.scrollv2_item, mScrollV2View, false));
        }
    }

    public void init(ArrayList<ProductInfo> data) {
        mScrollV2View.init(data);
    }

    /**
     * Turns the carousel one step forward: the next product comes to the middle.
     */
    public boolean right() {
        // The directions are mirrored: stepping forward moves the cards left.
        mScrollV2View.moveLeft();
        return true;
    }

    /**
     * Turns the carousel one step back.
     */
    public boolean left() {
        mScrollV2View.moveRight();
        return true;
    }

    public ProductInfo getCurData() {
        return mScrollV2View.getCurMidData();
    }

    public ArrayList<ProductInfo> getDataList() {
        return mScrollV2View.getDataList();
    }

    public void onActivityResume() {
        mResumed = true;
        startCountDown();
    }

    public void onActivityPause() {
        mResumed = false;
        stopCountDown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startCountDown();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before the super call so no tick is left pending once detached.
        stopCountDown();
        super.onDetachedFromWindow();
    }

    private void startCountDown() {
        if (mResumed && !mCounting && isAttachedToWindow()) {
            mCounting = true;
            post(mCountDownRunnable);
        }
    }

    private void stopCountDown() {
        mCounting = false;
        removeCallbacks(mCountDownRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return left();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return right();
        }
        return super.onKeyDown(keyCode, event);
    }
}
