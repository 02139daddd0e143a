/*
 * Cycles images in ImageShowView children of a HomeScrollView one view at a time, advancing the
 * current view every PLAY_DELAY milliseconds through a Handler. The current view is chosen by a
 * focus change or by scanning children for one visible in the viewport. The runnable keeps
 * advancing that view until its position returns to 0, then hands over to the next visible view.
 * Playback holds while in the background and stops once the current view's middle leaves the
 * viewport or the view is detached.
 */
package com.xiaomi.mitv.shop2.widget;

import android.os.Handler;
import android.util.Log;
import android.view.View;

public class HomeImageController implements View.OnFocusChangeListener {
    private static final String TAG = HomeImageController.class.getCanonicalName();
    /**
     * Bound to the looper of the thread that constructs the controller, so the runnable runs
     * there.
     */
    protected Handler mPlayHandler = new Handler();
    protected static final int PLAY_DELAY = 5 * 1000;

    private HomeScrollView mHomeScrollView;
    private ImageShowView mCurrentPlayView;
    private boolean mForeground;

    protected Runnable mPlayRunnable = new Runnable() {

        @Override
        public void run() {
            // In the background a still-visible view only re-posts, keeping its turn without
            // advancing; once it leaves the viewport playback stops until trytoStartImage or a
            // focus change restarts it.
            if (canPlaying()) {
                if (mForeground) {
                    // Position 0 marks the end of a cycle, so the turn passes to another visible
                    // view instead of advancing this one.
                    if (mCurrentPlayView.getMoviePos() == 0) {
                        findNextPlayView(mCurrentPlayView);
                    } else {
                        mCurrentPlayView.nextImage();
                        mPlayHandler.postDelayed(mPlayRunnable, PLAY_DELAY);
                    }
                } else {
                    mPlayHandler.postDelayed(mPlayRunnable, PLAY_DELAY);
                }
            } else {
                mCurrentPlayView = null;
            }
        }
    };

    public HomeImageController(HomeScrollView homeScrollView) {
        mHomeScrollView = homeScrollView;
    }

    /**
     * Does nothing while a current view is still playable, so repeated calls do not restart the
     * cycle.
     */
    public void trytoStartImage() {
        Log.d(TAG, "trytoStartImage");
        if (!canPlaying()) {
            findNextPlayView(null);
        }
    }

    /**
     * Choice order: a fully visible child already mid-cycle, then the first fully visible child,
     * then the first child whose middle is visible, then lastPlayView itself; apart from the
     * mid-cycle case, lastPlayView is skipped when picking. Removing callbacks first leaves at
     * most one pending tick.
     */
    private void findNextPlayView(ImageShowView lastPlayView) {
        mCurrentPlayView = null;
        mPlayHandler.removeCallbacks(mPlayRunnable);
        ImageShowView firstFullVisible = null;
        ImageShowView firstPartiallyVisible = null;
        for (int i = 0; i < mHomeScrollView.getChildCount(); i++) {
            View child = mHomeScrollView.getChildAt(i);
            if (child instanceof ImageShowView) {
                ImageShowView temp = (ImageShowView) child;
                // Comparisons are strict, so a child whose top equals scrollY is judged by its
                // middle instead.
                if (temp.getTop() > mHomeScrollView.getScrollY() && temp.getBottom() < (mHomeScrollView.getScrollY() + mHomeScrollView.getHeight())) {
                    if (firstFullVisible == null && temp != lastPlayView) {
                        firstFullVisible = temp;
                    }
                    if (temp.getMoviePos() != 0) {
                        mCurrentPlayView = temp;
                        break;
                    }
                } else {
                    // Example: top 900 and height 400 give middle 1100, which counts with scrollY
                    // 800 and height 720, a range of 800 to 1520.
                    int middle = temp.getTop() + (temp.getHeight() / 2);
                    if (middle > mHomeScrollView.getScrollY() && middle < (mHomeScrollView.getScrollY() + mHomeScrollView.getHeight()) &&
                            firstPartiallyVisible == null && temp != lastPlayView) {
                        firstPartiallyVisible = temp;
                    }
                }
            }
        }
        if (mCurrentPlayView == null) {
            if (firstFullVisible != null) {
                mCurrentPlayView = firstFullVisible;
            } else if (firstPartiallyVisible != null) {
                mCurrentPlayView = firstPartiallyVisible;
            } else if (lastPlayView != null) {
                mCurrentPlayView = lastPlayView;
            }
        }
        if (mCurrentPlayView != null) {
            mCurrentPlayView.nextImage();
            mPlayHandler.postDelayed(mPlayRunnable, PLAY_DELAY);
        }
    }

    private boolean canPlaying() {
        if (mCurrentPlayView != null && mCurrentPlayView.getParent() != null) {
            int middle = mCurrentPlayView.getTop() + (mCurrentPlayView.getHeight() / 2);
            if (middle > mHomeScrollView.getScrollY() && middle < (mHomeScrollView.getScrollY() + mHomeScrollView.getHeight())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing a different ImageShowView switches playback to it at once; losing focus or
        // refocusing the current view changes nothing.
        if (mCurrentPlayView != v) {
            if ((v instanceof ImageShowView) && hasFocus) {
                mCurrentPlayView = (ImageShowView) v;
                mPlayHandler.removeCallbacks(mPlayRunnable);
                mCurrentPlayView.nextImage();
                mPlayHandler.postDelayed(mPlayRunnable, PLAY_DELAY);
            }
        }
    }

    /**
     * Clearing the pending tick first avoids duplicates; only a return to the foreground with a
     * current view re-posts it.
     */
    public void setOnForeground(boolean aOnForeGround) {
        mForeground = aOnForeGround;
        mPlayHandler.removeCallbacks(mPlayRunnable);
        if (aOnForeGround && mCurrentPlayView != null) {
            mPlayHandler.postDelayed(mPlayRunnable, PLAY_DELAY);
        }
    }
}
