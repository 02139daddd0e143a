/*
 * Hosts a vertically scrolling home page of layered items that keeps only a sliding window of rows
 * as child views and moves focus with the D-pad. Item views come from LayerHelper by layer
 * position and sit after the inflated views and the title views. Each one is found at its position
 * minus the first loaded position plus mItemIndexStart, and rows that fall out of the window go to
 * LayerViewRecycled for reuse. A focus change reaches requestChildFocus, which loads rows ahead of
 * the new row and starts or extends a Scroller animation, while dispatchKeyEvent throttles repeats
 * and queues directions that computeScroll replays near a scroll's end. init must run after
 * inflation; delayed runnables then set the first focus, start media, rotate the top banner and
 * log product exposure, and the fragment lifecycle methods start and stop them.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.O2OData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopHomePageResponse;
import com.xiaomi.mitv.shop2.util.LayerParam;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.O2OStatistic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Child order is kept as: the inflated children except the last, then the title views, then the
 * item views in ascending layer position, then the last inflated child. Every addView here uses an
 * explicit index no higher than the item block's end, so that last child stays at the end.
 */
public class HomeScrollView extends ViewGroup {
    /**
     * Called from requestChildFocus with the direct child that gains focus, before the default
     * focus handling and the scroll toward it run.
     */
    public interface SelectionListener {
        void OnViewSelected(View aView);
    }
    private static final String TAG = HomeScrollView.class.getCanonicalName();
    /**
     * Repeated left/right key-downs that arrive within this many milliseconds of the last one let
     * through are swallowed.
     */
    protected static final long EventProcessInterval = 200;
    /**
     * Scroll speed in pixels per millisecond; a scroll lasts |delta / mSpeed| ms, so a 400 pixel
     * move at 2 takes 200 ms.
     */
    protected static final float InitSpeed = 2;
    /**
     * convertPendingEv multiplies mSpeed by this while it is below MaxSpeed; at 1 the product
     * equals the old speed.
     */
    protected static final float SpeedFactor = 1;
    protected static final float MaxSpeed = InitSpeed * 3;
    // if speed is bigger than SpeedWaterMark when the key is released while
    // scrolling, a pending event is added to avoid losing user input
    protected static final float SpeedWaterMark = InitSpeed * 1.5f;
    /**
     * Added to a layer position to form an item view's id, so position 7 gets id 10007.
     */
    protected static final int SItemID = 10000;
    /**
     * Extra space left beyond the top or bottom edge around the focused item when scrolling;
     * computeBottomTopReserved sets both from the focused view's layer type and group row.
     */
    protected int mTopReserved;
    protected int mBottomReserved;
    /**
     * Measured and hidden with alpha 0 in onFinishInflate; every change of mSpeed is passed on to
     * it.
     */
    protected HomeCursor mCursor;
    protected float mSpeed = InitSpeed;
    protected Scroller mScroller;
    protected Rect mTempRect = new Rect();
    /**
     * FOCUS_* directions pressed while a scroll runs; convertPendingEv keeps them all in one
     * direction and computeScroll replays them one at a time.
     */
    protected LinkedList<Integer> mPendingEvents = new LinkedList<>();

    /**
     * Event time of the last key-down that passed the repeat throttle; 0 after any key-up.
     */
    protected long mLastKeyEventTime = 0;
    /**
     * the row no of previous focused item, used to tell the direction of change
     */
    protected Integer mPreFocusRow = 0;
    /**
     * row numbers whose item views are currently loaded
     */
    protected LinkedList<Integer> mRows = new LinkedList<>();

    /**
     * Holds item views removed when their row leaves the window; loadContent asks it for one of
     * the needed layer type before creating a view.
     */
    protected LayerViewRecycled mRecycled;
    protected LayerHelper mLayerHelper;

    /**
     * At most this many rows keep views; loading one more drops the row at the opposite end.
     */
    protected int mRowCnt = 5;
    /**
     * How many rows past the focused row loadContent fills; with 1, focusing row 3 while moving
     * down loads through row 4.
     */
    protected int mPreloadCnt = 1;

    /**
     * Index of the first title view, equal to the number of inflated children before the last one;
     * set by init and used by reset to know what to remove.
     */
    protected int mViewIndexStart = 0;
    /**
     * Index of the first item view; the item at layer position p sits at child p - (first position
     * of mRows' first row) + this.
     */
    protected int mItemIndexStart = 0;
    /**
     * Scroll offset that reset and init put the view at.
     */
    protected int mInitDelta;

    public HomeScrollView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        // FOCUS_AFTER_DESCENDANTS together with onRequestFocusInDescendants returning false makes
        // a focus request land on this view itself; mFocusRunnable, posted by init, then hands
        // focus to an item.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A linear interpolator keeps the speed constant across a scroll, so the duration formula
        // gives the real pixels-per-millisecond rate.
        mScroller = new Scroller(aContext, new LinearInterpolator());
        mRecycled = new LayerViewRecycled();
        mLayerHelper = new LayerHelper(aContext);
        mInitDelta = getResources().getDimensionPixelSize(
                R.dimen.scroll_view_init_delta);
    }

    /**
     * Header views inside mTipLayout; focusSearch chains them left and right and sends down to the
     * first item.
     */
    protected RelativeLayout mTipLayout;
    protected View mTip;
    protected View mWelfareTip;
    protected View mUserCenterTip;
    protected View mSearchTip;
    protected View mCategoryTip;
    protected View mZhenXinTip;
    protected FrameLayout mVideoViewWrapper;
    protected HomeVideoController mVideoController;
    protected HomeImageController mImageShowController;
    protected HomeTimerController mTimerController;

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    protected SelectionListener mSelectionListener;

    public LayerHelper getLayerHelper() {
        return mLayerHelper;
    }

    /**
     * Measures the tip layout, video wrapper and cursor once at their exact LayoutParams sizes,
     * because onMeasure only measures layer item types. The controllers are created here, so init
     * and the lifecycle methods depend on inflation having finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTipLayout = (RelativeLayout) findViewById(R.id.shop_tip_layout);
        mTip = findViewById(R.id.shop_tip);
        mWelfareTip = findViewById(R.id.shop_welfare_tip);
        mUserCenterTip = findViewById(R.id.user_center_tip);
        mSearchTip = findViewById(R.id.search_tip);
        mCategoryTip = findViewById(R.id.category_tip);
        mZhenXinTip = findViewById(R.id.zhenxin_tip);

        mVideoViewWrapper = (FrameLayout) findViewById(R.id.video_view_wrapper);
        LayoutParams tempLP = mVideoViewWrapper.getLayoutParams();
        mVideoViewWrapper.measure(
                MeasureSpec.makeMeasureSpec(tempLP.width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tempLP.height,
                        MeasureSpec.EXACTLY));

        tempLP = mTipLayout.getLayoutParams();
        mTipLayout.measure(
                MeasureSpec.makeMeasureSpec(tempLP.width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tempLP.height,
                        MeasureSpec.EXACTLY));

        mVideoController = new HomeVideoController(getContext(), mVideoViewWrapper, this);
        mImageShowController = new HomeImageController(this);
        mTimerController = new HomeTimerController(this);
        // Receives the category list later in init.
        mTileModeController = new TileModeController(this);

        mCursor = (HomeCursor) findViewById(R.id.cursor);
        tempLP = mCursor.getLayoutParams();
        mCursor.measure(
                MeasureSpec.makeMeasureSpec(tempLP.width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tempLP.height,
                        MeasureSpec.EXACTLY));
        mCursor.setSpeed(mSpeed);
        mCursor.setAlpha(0);
    }

    /**
     * Takes its own size straight from its LayoutParams, ignoring the parent's specs; title views
     * are measured when added and the fixed views in onFinishInflate.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            measureLayerItem(view);
        }
        ViewGroup.LayoutParams tempLP = getLayoutParams();
        setMeasuredDimension(tempLP.width, tempLP.height);
    }

    /**
     * Sizes come from the LayerParam singleton by view type: full scroll width for banner, statics
     * and scroll-v2 rows, video width for video stubs and image shows, item width for group and
     * more items. Any other child is left as it was measured elsewhere.
     */
    private void measureLayerItem(View view) {
        if (view instanceof MyBannerView) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(LayerParam.getInstance(
                            getContext()).mScrollViewWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerParam.getInstance(
                            getContext()).mBannerHeight,
                            MeasureSpec.EXACTLY));
        } else if (view instanceof VideoStubView) {
            view.measure(MeasureSpec.makeMeasureSpec(
                    LayerParam.getInstance(getContext()).mVideoWidth,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerParam
                                    .getInstance(getContext()).mItemHeight,
                            MeasureSpec.EXACTLY));
        } else if (view instanceof GroupItemView) {
            view.measure(MeasureSpec.makeMeasureSpec(
                    LayerParam.getInstance(getContext()).mItemWidth,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerParam
                                    .getInstance(getContext()).mItemHeight,
                            MeasureSpec.EXACTLY));
        } else if (view instanceof MoreItemView) {
            view.measure(MeasureSpec.makeMeasureSpec(
                    LayerParam.getInstance(getContext()).mItemWidth,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerParam
                                    .getInstance(getContext()).mItemHeight,
                            MeasureSpec.EXACTLY));
        } else if (view instanceof StaticsView) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(LayerParam.getInstance(
                            getContext()).mScrollViewWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerParam
                                    .getInstance(getContext()).mStaticHeight,
                            MeasureSpec.EXACTLY));
        } else if (view instanceof ScrollV2ViewCountDown) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(LayerParam.getInstance(
                            getContext()).mScrollViewWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerParam
                                    .getInstance(getContext()).mScrollV2Height,
                            MeasureSpec.EXACTLY));
        }else if (view instanceof ImageShowView) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(LayerParam.getInstance(
                            getContext()).mVideoWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(LayerParam
                                    .getInstance(getContext()).mItemHeight,
                            MeasureSpec.EXACTLY));
        }
    }

    /**
     * Item and title children are placed from the LayerData in their tags, in content coordinates
     * that the scroll offset moves; the three fixed views are then put at the origin at their
     * LayoutParams size.
     */
    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int
            aRight, int aBottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            layoutLayerItem(view);
        }
        LayoutParams tempLP = mTipLayout.getLayoutParams();
        mTipLayout.layout(0,
                0,
                tempLP.width,
                tempLP.height);
        tempLP = mCursor.getLayoutParams();
        mCursor.layout(0,
                0,
                tempLP.width,
                tempLP.height);

        tempLP = mVideoViewWrapper.getLayoutParams();
        mVideoViewWrapper.layout(0,
                0,
                tempLP.width,
                tempLP.height);
    }

    private void layoutLayerItem(View aChild) {
        // A null tag casts without error, and tempData is read only in branches for layer view
        // types, whose tags loadContent, initFirstRow and the title methods set to LayerData.
        LayerData tempData = (LayerData) aChild.getTag();
        // Title views always start at x 0 and span the scroll width.
        if (aChild instanceof GroupTitleView) {
            aChild.layout(0,
                    tempData.mTop,
                    LayerParam.getInstance(getContext()).mScrollViewWidth,
                    tempData.mTop + LayerParam.getInstance(getContext()).mTitleHeight);
        } else if(aChild instanceof GroupTitleViewExt) {
            aChild.layout(0,
                    tempData.mTop,
                    LayerParam.getInstance(getContext()).mScrollViewWidth,
                    tempData.mTop + LayerParam.getInstance(getContext()).mTitleHeight);
        }else if (aChild instanceof MyBannerView) {
            aChild.layout(tempData.mLeft,
                    tempData.mTop,
                    tempData.mLeft + LayerParam.getInstance(getContext())
                            .mScrollViewWidth,
                    tempData.mTop + LayerParam.getInstance(getContext())
                            .mBannerHeight);
        } else if (aChild instanceof VideoStubView) {
            aChild.layout(tempData.mLeft,
                    tempData.mTop,
                    tempData.mLeft + LayerParam.getInstance(getContext())
                            .mVideoWidth,
                    tempData.mTop + LayerParam.getInstance(getContext())
                            .mItemHeight);
        } else if (aChild instanceof GroupItemView) {
            aChild.layout(
                    tempData.mLeft,
                    tempData.mTop,
                    tempData.mLeft
                            + LayerParam.getInstance(getContext()).mItemWidth,
                    tempData.mTop
                            + LayerParam.getInstance(getContext()).mItemHeight);
        } else if (aChild instanceof MoreItemView) {
            aChild.layout(
                    tempData.mLeft,
                    tempData.mTop,
                    tempData.mLeft
                            + LayerParam.getInstance(getContext()).mItemWidth,
                    tempData.mTop
                            + LayerParam.getInstance(getContext()).mItemHeight);
        } else if (aChild instanceof StaticsView) {
            aChild.layout(
                    tempData.mLeft,
                    tempData.mTop,
                    tempData.mLeft
                            + LayerParam.getInstance(getContext())
                            .mScrollViewWidth,
                    tempData.mTop
                            + LayerParam.getInstance(getContext()).mStaticHeight);
        } else if(aChild instanceof ScrollV2ViewCountDown) {
            aChild.layout(
                    tempData.mLeft,
                    tempData.mTop,
                    tempData.mLeft
                            + LayerParam.getInstance(getContext())
                            .mScrollViewWidth,
                    tempData.mTop
                            + LayerParam.getInstance(getContext()).mScrollV2Height);
        } else if(aChild instanceof ImageShowView) {
            aChild.layout(
                    tempData.mLeft,
                    tempData.mTop,
                    tempData.mLeft
                            + LayerParam.getInstance(getContext())
                            .mVideoWidth,
                    tempData.mTop
                            + LayerParam.getInstance(getContext()).mItemHeight);
        }
    }

    /**
     * Returning false makes requestFocus on this group keep focus on the group rather than passing
     * it to a descendant.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect
            previouslyFocusedRect) {
        Log.d(TAG, "onRequestFocusInDescendants");
        return false;
    }

    /**
     * convert to a pendingEv, return false if not considered as a pending data
     */
    protected boolean convertPendingEv(KeyEvent aEvent) {
        // 7 is no focus direction, it marks a key that is not converted
        int tempEv = 7;
        // Maps the four D-pad keys to View focus directions; any other key keeps the marker and is
        // not queued.
        switch (aEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                tempEv = ViewGroup.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                tempEv = FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                tempEv = FOCUS_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                tempEv = FOCUS_DOWN;
                break;
        }
        if (tempEv == 7) {
            return false;
        } else {
            // A new direction discards the queue, so only same-direction presses pile up: down,
            // down, up leaves just up.
            if (!mPendingEvents.isEmpty()) {
                if (mPendingEvents.peekLast() != tempEv) {
                    Log.d(TAG, "direction change clear previous pending");
                    mPendingEvents.clear();
                }
            }
            mPendingEvents.add(tempEv);
            // The cursor follows the speed change so its own movement matches the scroll.
            if (mSpeed < MaxSpeed) {
                mSpeed *= SpeedFactor;
                mCursor.setSpeed(mSpeed);
            }
            return true;
        }
    }

    /**
     * A consumed event returns true without reaching super, so the focus system only sees keys
     * that should move focus now.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        int tempRep = aEvent.getRepeatCount();
        int tempKeyCode = aEvent.getKeyCode();
        boolean isConsumed = false;
        if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Records a statistics event for the very first key-down this view receives, tagged
            // with its key code.
            if (mFirstKey) {
                HashMap<String, String> tempTags = new HashMap<String, String>();
                tempTags.put("keyEvent", String.valueOf(aEvent.getKeyCode()));
                MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_FIRST_KEY", tempTags);
                mFirstKey = false;
            }
            long tempEventTime = aEvent.getEventTime();
            // A fresh press while a scroll runs is consumed and its direction queued; any key is
            // held back then, including one convertPendingEv does not convert.
            if (tempRep == 0) {
                if (!mScroller.isFinished()) {
                    isConsumed = true;
                    convertPendingEv(aEvent);
                }
                mLastKeyEventTime = tempEventTime;
            } else {
                switch (tempKeyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // With a press at 1000 and repeats every 50 ms, repeats at 1050 to 1200
                        // are swallowed and the one at 1250 passes and becomes the new reference.
                        // A focused ScrollV2ViewCountDown gets every repeat.
                        if ((tempEventTime - mLastKeyEventTime) <=
                                EventProcessInterval && !(getFocusedChild() instanceof ScrollV2ViewCountDown)) {
                            isConsumed = true;
                        } else {
                            mLastKeyEventTime = tempEventTime;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Held up/down while scrolling queues at most one direction from repeats
                        // and swallows the rest; after the scroll ends, repeats go through to
                        // normal focus search.
                        if (!mScroller.isFinished()) {
                            if (mPendingEvents.isEmpty()) {
                                convertPendingEv(aEvent);
                                mLastKeyEventTime = tempEventTime;
                            }
                            isConsumed = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (KeyEvent.ACTION_UP == aEvent.getAction()) {
            // Zero lets the next repeat pass the interval test; the speed also returns to
            // InitSpeed below.
            mLastKeyEventTime = 0;
            // A release during a scroll faster than SpeedWaterMark queues its direction so the
            // scroll continues one more step.
            if (!mScroller.isFinished() && mSpeed > SpeedWaterMark) {
                convertPendingEv(aEvent);
            }
            mSpeed = InitSpeed;
            mCursor.setSpeed(mSpeed);
        }

        // Vertical movement stops banner rotation and media start while the key is down; the
        // release schedules them again, 1.5 s and 1 s later.
        if (tempKeyCode == KeyEvent.KEYCODE_DPAD_DOWN || tempKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
                removeCallbacks(mBannerRunnable);
                removeCallbacks(mVideoRunnable);
            } else if (KeyEvent.ACTION_UP == aEvent.getAction()) {
                removeCallbacks(mBannerRunnable);
                postDelayed(mBannerRunnable, 1500);
                removeCallbacks(mVideoRunnable);
                postDelayed(mVideoRunnable, 1000);
            }
        }
        return isConsumed ? true : super.dispatchKeyEvent(aEvent);
    }

    /**
     * Converts the child's bounds to this view's content coordinates, picks the reserves for its
     * layer type and animates the scroll needed to show it; a zero delta leaves the scroller and
     * the media untouched.
     */
    protected void scrollToChild(View aChild) {
        aChild.getDrawingRect(mTempRect);
        // A focused view that is not a direct child keeps its own left and right but takes the tip
        // layout's top and bottom.
        if (-1 == indexOfChild(aChild)) {
            mTempRect.top = mTipLayout.getTop();
            mTempRect.bottom = mTipLayout.getBottom();
        } else {
            offsetDescendantRectToMyCoords(aChild, mTempRect);
        }
        // the reserved space depends on the layer type of the item
        computeBottomTopReserved(aChild);
        int tempScrollDelta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
        if (tempScrollDelta != 0) {
            // Each real scroll restarts the exposure report timer, so statistics are gathered 1 s
            // after the last scroll step.
            removeCallbacks(mO2OStatisticReportRunnable);
            postDelayed(mO2OStatisticReportRunnable, 1000);
            // Decides on covering or pausing the video from the viewport as it will be after this
            // delta.
            pauseVideoBeforeScroll(tempScrollDelta);
            mTimerController.pauseTimer();
            // A running scroll is lengthened rather than restarted: its end moves to delta pixels
            // past the current position and its remaining time becomes |delta / mSpeed| ms.
            if (!mScroller.isFinished()) {
                Log.d(TAG, "ScrollExtend");
                mScroller.extendDuration((int) Math.abs(tempScrollDelta / mSpeed));
                mScroller.setFinalY(mScroller.getCurrY() + tempScrollDelta);
            } else {
                Log.d(TAG, "ScrollStart");
                // Starts from the current scroll offset, which computeScroll keeps equal to the
                // scroller's position.
                mScroller.startScroll(
                        0,
                        this.getScrollY(),
                        0,
                        tempScrollDelta,
                        (int) Math.abs(tempScrollDelta / mSpeed));
            }
            this.postInvalidate();
        }
    }

    /**
     * Only layer views change the reserves; for a tip the values from the last layer view remain.
     */
    private void computeBottomTopReserved(View aChild) {
        if (mLayerHelper.isLayerView(aChild)) {
            LayerData tempData = (LayerData) aChild.getTag();
            mBottomReserved = LayerParam.getInstance(getContext())
                    .getBottomReserve(tempData.mLayerType, tempData.mGroupRow);
            mTopReserved = LayerParam.getInstance(getContext())
                    .getTopReserve(tempData.mLayerType, tempData.mGroupRow);
        }
    }

    /**
     * Called by the framework while drawing; moves to the scroller's current y each frame and
     * keeps frames coming until the scroll ends.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // apply an unconsumed pending event when the scroll is about to finish
            int tempCurY = mScroller.getCurrY();
            if (getScrollY() != tempCurY) {
                scrollTo(0, tempCurY);
            }
            // In the last 20 ms of a scroll one queued direction is replayed by moving focus from
            // the focused child. The new focus goes through requestChildFocus, which extends the
            // scroll; if no target is found, the rest of the queue is dropped.
            if (!mPendingEvents.isEmpty() && mScroller.getDuration() -
                    mScroller.timePassed() < 20) {
                View tempFocusChild = getFocusedChild();
                View tempNextFocus = null;
                if (tempFocusChild != null) {
                    tempNextFocus = tempFocusChild
                            .focusSearch(mPendingEvents.poll());
                }
                if (tempNextFocus != null) {
                    Log.d(TAG, "ScrollFinish has pending event mLastKeyEventTime " + mLastKeyEventTime);
                    tempNextFocus.requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                } else {
                    Log.d(TAG, "ScrollFinish using pending event not find focus");
                    mPendingEvents.clear();
                }
            } else {
                // Requests the next frame while the scroll is still running.
                postInvalidate();
            }
        }
    }

    @Override
    public void requestChildFocus(View aChild, View aFocused) {
        Object tempObj = aChild.getTag();
        if (tempObj != null && tempObj instanceof LayerData) {
            LayerData tempData = (LayerData) tempObj;
            Integer tempRow = tempData.mRow;
            // A higher row loads rows below and a lower row loads rows above. Staying in the same
            // row clears the remembered per-row positions, so a vertical move after a horizontal
            // one picks its target by distance.
            int tempChange = tempRow.compareTo(mPreFocusRow);
            if (tempChange > 0) {
                loadContent(tempRow, View.FOCUS_DOWN);
            } else if (tempChange < 0) {
                loadContent(tempRow, View.FOCUS_UP);
            } else {
                mLayerHelper.clearPathMap();
            }
            mPreFocusRow = tempRow;
            Integer tempPos = tempData.mPos;
            // Remembers the position focused in this row so a later vertical move back into it
            // returns to the same item.
            mLayerHelper.putPostioninPathMap(tempRow, tempPos);
        } else {
            // With -1 stored, a later focus on any item row compares higher and counts as a
            // downward move.
            mPreFocusRow = -1;
        }

        if (mSelectionListener != null) {
            mSelectionListener.OnViewSelected(aChild);
        }
        super.requestChildFocus(aChild, aFocused);
        scrollToChild(aChild);
    }

    /**
     * Replaces the default geometric search: the header tips form a fixed chain, and items move by
     * layer position and row. A null result, as for up from a tip, offers no target.
     */
    @Override
    public View focusSearch(View aFocused, int aDirection) {
        Log.d(TAG, "focusSearch aDirection: " + aDirection);
        View tempView = null;
        // Leftward the chain runs mWelfareTip, mTip, mUserCenterTip, mZhenXinTip, mSearchTip,
        // mCategoryTip, and mCategoryTip stays put at its end. Rightward reverses it, with mTip
        // skipping a hidden mWelfareTip and mWelfareTip staying put; down from any tip goes to the
        // first item view once rows are loaded.
        if (aFocused == mWelfareTip) {
            if (aDirection == FOCUS_DOWN) {
                if (mRows.size() > 0) {
                    tempView = getChildAt(mItemIndexStart);
                }
            } else if (aDirection == FOCUS_LEFT) {
                tempView = mTip;
            } else if (aDirection == FOCUS_RIGHT) {
                tempView = mWelfareTip;
            }
        } else if (aFocused == mTip) {
            if (aDirection == FOCUS_DOWN) {
                if (mRows.size() > 0) {
                    tempView = getChildAt(mItemIndexStart);
                }
            } else if (aDirection == FOCUS_RIGHT) {
                if (mWelfareTip.getVisibility() == View.VISIBLE) {
                    tempView = mWelfareTip;
                } else {
                    tempView = mTip;
                }
            } else if (aDirection == FOCUS_LEFT) {
                tempView = mUserCenterTip;
            }
        } else if (aFocused == mUserCenterTip) {
            if (aDirection == FOCUS_DOWN) {
                if (mRows.size() > 0) {
                    tempView = getChildAt(mItemIndexStart);
                }
            } else if (aDirection == FOCUS_RIGHT) {
                tempView = mTip;
            } else if (aDirection == FOCUS_LEFT) {
                tempView = mZhenXinTip;
            }
        } else if (aFocused == mZhenXinTip) {
            if (aDirection == FOCUS_DOWN) {
                if (mRows.size() > 0) {
                    tempView = getChildAt(mItemIndexStart);
                }
            } else if (aDirection == FOCUS_RIGHT) {
                tempView = mUserCenterTip;
            } else if (aDirection == FOCUS_LEFT) {
                tempView = mSearchTip;
            }
        } else if (aFocused == mSearchTip) {
            if (aDirection == FOCUS_DOWN) {
                if (mRows.size() > 0) {
                    tempView = getChildAt(mItemIndexStart);
                }
            } else if (aDirection == FOCUS_RIGHT) {
                tempView = mZhenXinTip;
            } else if (aDirection == FOCUS_LEFT) {
                tempView = mCategoryTip;
            }
        } else if (aFocused == mCategoryTip) {
            if (aDirection == FOCUS_DOWN) {
                if (mRows.size() > 0) {
                    tempView = getChildAt(mItemIndexStart);
                }
            } else if (aDirection == FOCUS_RIGHT) {
                tempView = mSearchTip;
            } else if (aDirection == FOCUS_LEFT) {
                tempView = mCategoryTip;
            }
        } else if (aFocused.getTag() != null && aFocused.getTag() instanceof LayerData) {
            LayerData tempLayerData = (LayerData) aFocused.getTag();
            int tempRow = tempLayerData.mRow;
            // Child index arithmetic: with mItemIndexStart 9, first loaded position 4 and focus on
            // position 6, right gives child 6 + 1 - 4 + 9 = 12.
            int tempFirstPos = mLayerHelper.getFirstPostionInRow(mRows.getFirst());
            Log.d(TAG, "aDirection:\u3000" + aDirection);
            switch (aDirection) {
                // Moves by layer position, not row, so from the end of a row right goes to the
                // next position's view, if that index is within the child count.
                case FOCUS_RIGHT:
                    int tempChildOffset = tempLayerData.mPos + 1
                            - tempFirstPos + mItemIndexStart;
                    if (tempChildOffset < getChildCount()) {
                        tempView = getChildAt(tempChildOffset);
                    }
                    break;
                case FOCUS_LEFT:
                    // At position 0, left leaves the items for mWelfareTip, or mTip when the
                    // welfare tip is hidden, or nothing when both are hidden.
                    int tempPrePos = tempLayerData.mPos - 1;
                    if (tempPrePos >= 0) {
                        int tempPreOffset = tempPrePos
                                - tempFirstPos + mItemIndexStart;
                        tempView = getChildAt(tempPreOffset);
                    } else if (mWelfareTip.getVisibility() == View.VISIBLE) {
                        tempView = mWelfareTip;
                    } else if (mTip.getVisibility() == View.VISIBLE) {
                        tempView = mTip;
                    }
                    break;
                // Only rows already in mRows are candidates; more rows load in requestChildFocus
                // once focus lands.
                case FOCUS_DOWN:
                    int tempNextRow = tempRow + 1;
                    if (mRows.contains(tempNextRow)) {
                        tempView = findNearestViewinPositionList(aFocused, tempNextRow, tempFirstPos);
                    }
                    break;
                case FOCUS_UP:
                    int tempPreRow = tempRow - 1;
                    if (mRows.contains(tempPreRow)) {
                        tempView = findNearestViewinPositionList(aFocused, tempPreRow, tempFirstPos);
                    } else if (tempPreRow < 0) {
                        tempView = mCategoryTip;
                    }
                    break;
                default:
                    break;
            }
        }
        return tempView;
    }

    /**
     * Picks the target in nextRow: the remembered position from the path map when its child index
     * is below the child count, else the only item of a one-item row, else the view whose x is
     * closest to the current one.
     */
    private View findNearestViewinPositionList(View currentView, int nextRow, int firstPos) {
        View nearestView = null;
        ArrayList<Integer> tempList = mLayerHelper
                .getPostionListInRow(nextRow);
        if (currentView != null && tempList != null && tempList.size() != 0) {
            Integer tempPosition = mLayerHelper.getPositioninPathMap(nextRow);
            Log.d(TAG, "tempPosition: " + tempPosition + " firstPos: " + firstPos + " " + "mItemIndexStart: " + mItemIndexStart);
            if (tempPosition != null) {
                int tempChildIndex = tempPosition - firstPos + mItemIndexStart;
                if (tempChildIndex < getChildCount()) {
                    nearestView = getChildAt(tempChildIndex);
                    Log.d(TAG, "tempChildIndex: " + tempChildIndex + " nearestView: " + nearestView);
                    return nearestView;
                }
            }
            if (1 == tempList.size()) {
                Log.d(TAG, "findNearestViewinPositionList size == 1");
                nearestView = getChildAt(tempList.get(0) - firstPos + mItemIndexStart);
                // A single StaticsView target is told which view focus comes from.
                if (nearestView instanceof StaticsView) {
                    Log.d(TAG, "findNearestViewinPositionList is static view");
                    ((StaticsView) nearestView).setNearestPos(currentView);
                }
            } else {
                // deltaLoc starts at this view's width as an upper bound; each test uses the
                // signed x offset while the stored bound is its absolute value. For views at x 0,
                // 400 and 800 and a start of 500, the pick goes to 0 (bound 500), then 400 (bound
                // 100), and 800 fails with 300, giving 400.
                int deltaLoc = getWidth();
                float startPoint = currentView.getX();
                // A StaticsView reports the x of its own current part through getCurrentX instead
                // of its left edge.
                if (currentView instanceof StaticsView) {
                    startPoint = ((StaticsView) currentView).getCurrentX();
                }
                for (int i = 0; i < tempList.size(); ++i) {
                    View tempView = getChildAt(tempList
                            .get(i) - firstPos + mItemIndexStart);
                    if ((tempView.getX() - startPoint) < deltaLoc) {
                        deltaLoc = Math.abs((int) (tempView.getX() -
                                startPoint));
                        nearestView = tempView;
                    }
                }
            }
        } else {
            nearestView = null;
        }
        return nearestView;
    }

    /**
     * Until a child has focus only this view is offered, so focus coming from outside lands on the
     * group itself rather than on a child picked by the framework.
     */
    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        Log.d(TAG, "addFocusables");
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else {
            aFocusables.add(this);
        }
    }

    /**
     * add a row no to the LinkedList, removing the views of the oldest row
     * when there are more than mRowCnt rows
     *
     * @return true if a row was removed
     */
    protected boolean addRow(Integer aRowNo) {
        Log.d(TAG, "addRow: " + aRowNo);
        mRows.add(aRowNo);
        if (mRows.size() > mRowCnt) {
            Log.d(TAG, "removing exceed child");
            // The oldest row's views are the first item children, so removing at mItemIndexStart
            // as many times as that row has positions drops them all; each goes to mRecycled for
            // reuse.
            int tempRowRemove = mRows.poll();
            ArrayList<Integer> tempPosList = mLayerHelper
                    .getPostionListInRow(tempRowRemove);
            View tempView;
            for (int i = 0; i < tempPosList.size(); ++i) {
                tempView = getChildAt(mItemIndexStart);
                removeView(tempView);
                mRecycled.add(tempView);
            }
            return true;
        }
        return false;
    }

    /**
     * load more content up/down depending on previous aRow
     */
    protected void loadContent(int aRow, int aDirection) {
        Log.d(TAG, "loadContent aRow: " + aRow + " aDirection: " + aDirection);
        int tempLastPos = -1;
        int tempRow = -1;
        View tempView;
        LayerData tempData;
        // Down appends rows after the last loaded one and up prepends rows before the first; both
        // stop at the first row more than mPreloadCnt away from aRow and drop rows at the far end
        // to stay within mRowCnt.
        switch (aDirection) {
            case FOCUS_DOWN:
                int tempLastRow = mRows.getLast();
                tempLastPos = mLayerHelper.getLastPositionInRow(
                        tempLastRow);
                int tempFirstPos = mLayerHelper.getFirstPostionInRow(
                        mRows.getFirst());
                int tempNextPos = tempLastPos + 1;
                while (tempNextPos < mLayerHelper.getLayerItemCount()) {
                    tempData = mLayerHelper.getLayerData(tempNextPos);
                    tempRow = tempData.mRow;
                    Log.d(TAG, "loadContent curRow: " + tempRow
                            + "nextPos: " + tempNextPos + " aRow: " + aRow);
                    // With aRow 3 and mPreloadCnt 1, rows up to 4 load and the first item of row 5
                    // ends the loop.
                    if (tempRow - aRow > mPreloadCnt) {
                        // the row is out of preload scope, do not load
                        break;
                    }
                    // A recycled view of the same layer type is handed in when mRecycled has one.
                    tempView = mLayerHelper.getLayerView(tempNextPos,
                            mRecycled.poll(tempData.mLayerType), this);
                    Log.d(TAG, "loadContent newView: " + tempView + " lastPos: " + tempNextPos
                            + " count: " + mLayerHelper.getLayerItemCount());
                    // Tag, id, click listener and, for image shows, the focus listener are set
                    // again on every load, since a recycled view may carry another position's
                    // values.
                    tempView.setTag(tempData);
                    tempView.setId(tempNextPos + SItemID);
                    tempView.setOnClickListener(mOnClickListener);
                    if (tempView instanceof ImageShowView) {
                        tempView.setOnFocusChangeListener(mImageShowController);
                    }
                    // The index is the position's offset from the first loaded row, which puts the
                    // view at the end of the item block, just before the last child.
                    addView(tempView, mItemIndexStart + tempNextPos - tempFirstPos);
                    if (tempRow != tempLastRow) {
                        tempLastRow = tempRow;
                        // When addRow drops the top row, tempFirstPos must move to the new first
                        // row, or the next insert index would be too high by the dropped row's
                        // item count.
                        if (addRow(tempLastRow)) {
                            tempFirstPos = mLayerHelper.getFirstPostionInRow(
                                    mRows.getFirst());
                        }
                    }
                    tempNextPos = tempNextPos + 1;
                }
                break;
            case FOCUS_UP:
                tempRow = mRows.getFirst();
                tempLastPos = mLayerHelper.getFirstPostionInRow(
                        tempRow);
                // Walks positions backwards from the first loaded one, inserting each at
                // mItemIndexStart so the item block stays in ascending position order.
                while (tempLastPos > 0) {
                    tempData = mLayerHelper.getLayerData(tempLastPos - 1);
                    // With aRow 2 and mPreloadCnt 1, rows down to 1 load and the last item of row
                    // 0 ends the loop.
                    if (aRow - tempData.mRow > mPreloadCnt) {
                        break;
                    } else {
                        tempView = mLayerHelper.getLayerView(tempLastPos - 1,
                                mRecycled.poll(tempData.mLayerType), this);
                        tempView.setTag(tempData);
                        tempView.setId(tempLastPos - 1 + SItemID);
                        tempView.setOnClickListener(mOnClickListener);
                        if (tempView instanceof ImageShowView) {
                            tempView.setOnFocusChangeListener(mImageShowController);
                        }
                        addView(tempView, mItemIndexStart);
                        if (tempData.mRow != tempRow) {
                            tempRow = tempData.mRow;
                            mRows.push(tempRow);
                            int tempRowRemove;
                            // Over mRowCnt the bottom row is dropped; its views are the item
                            // children just before the last child, removed from the end one by one
                            // and recycled.
                            if (mRows.size() > mRowCnt) {
                                Log.d(TAG, "removing exceed child");
                                tempRowRemove = mRows.pollLast();
                                ArrayList<Integer> tempPosList = mLayerHelper
                                        .getPostionListInRow(tempRowRemove);
                                for (int i = 0; i < tempPosList.size(); ++i) {
                                    // the last child is the cursor, remove the one before it
                                    tempView = getChildAt(
                                            getChildCount() - 1 - 1);
                                    removeView(tempView);
                                    mRecycled.add(tempView);
                                }
                            }
                        }
                        tempLastPos--;
                    }
                }
                break;
        }
    }

    /**
     * Must follow initTitleViews: item views start right after the titles, before the last child,
     * and row 0 becomes the first entry of mRows.
     */
    protected void initFirstRow() {
        mItemIndexStart = getChildCount() - 1;
        Log.d(TAG, "initFirstRow mItemIndexStart: " + mItemIndexStart);
        int tempRow = 0;
        mRows.add(0);
        ArrayList<Integer> tempPosList = mLayerHelper
                .getPostionListInRow(tempRow);
        for (int i = 0; i < tempPosList.size(); ++i) {
            int tempPos = tempPosList.get(i);
            LayerData tempData = mLayerHelper.getLayerData(tempPos);
            // No recycled view is offered for row 0; a null view is skipped without being added.
            View tempView = mLayerHelper.getLayerView(tempPos, null,
                    this);
            if (tempView != null) {
                tempView.setTag(tempData);
                tempView.setId(tempPos + SItemID);
                tempView.setOnClickListener(mOnClickListener);
                if (tempView instanceof ImageShowView) {
                    tempView.setOnFocusChangeListener(mImageShowController);
                }
                Log.d(TAG, "initFirstRow add item view i: " + i + " position: "
                        + tempPos);
                addView(tempView, mItemIndexStart + i);
            }
        }
    }

    private void testChild() {
        for (int i = 0; i < getChildCount(); ++i) {
            View tempView = getChildAt(i);
            if (tempView instanceof GroupItemView) {
                Integer pos = (Integer) tempView.getTag();
                Log.d(TAG, "testChild: " + i + " pos: " + pos);
            }
        }
    }

    /**
     * Reset all the resource to the status as UnInit.
     */
    public void reset() {
        // Removes every title and item view, meaning the children from mViewIndexStart up to the
        // last one, and empties mRows; these views are not put in mRecycled. mViewIndexStart is 0
        // before the first init, so nothing is removed then.
        Log.d(TAG, "reset");
        setScrollY(mInitDelta);
        if (mViewIndexStart > 0) {
            // keep the last child, which is the cursor
            while (getChildCount() > mViewIndexStart + 1) {
                removeView(getChildAt(getChildCount() - 2));
            }
        }
        while (!mRows.isEmpty()) {
            mRows.poll();
        }
    }

    protected OnClickListener mOnClickListener;
    protected TileModeController mTileModeController;


    /**
     * @param isTemp when true, fewer rows are preloaded
     */

    public void init(final ShopHomePageResponse data, OnClickListener clickListener, boolean isTemp) {

        // Order matters: reset clears the old views, the helper is filled before views are
        // requested, titles go in before the first row so mItemIndexStart lands after them, and
        // preloading runs before mPreFocusRow is chosen.
        Log.d(TAG, "init");
        reset();
        mOnClickListener = clickListener;
        mLayerHelper.init(data.categories);
        mTileModeController.setCategoryList(data.categories);
        if (mLayerHelper.getLayerItemCount() > 0) {
            mViewIndexStart = getChildCount() - 1;
            initTitleViews();
            initFirstRow();
            if (isTemp) {
                // With mPreloadCnt 1, isTemp preloads through row 2 instead of row 4.
                loadContent(1, FOCUS_DOWN);
            } else {
                loadContent(3, FOCUS_DOWN);
            }
            // Matches the row mFocusRunnable will focus, so that focus does not count as a row
            // change.
            if (mRows.size() > 1) {
                mPreFocusRow = 1;
            } else if (mRows.size() == 1) {
                mPreFocusRow = 0;
            }
            setScrollY(mInitDelta);

            // After building, focus is set at 100 ms, exposure is logged at 1 s and media start at
            // 2 s.
            removeCallbacks(mFocusRunnable);
            postDelayed(mFocusRunnable, 100);
            removeCallbacks(mO2OStatisticReportRunnable);
            postDelayed(mO2OStatisticReportRunnable, 1000);
            removeCallbacks(mVideoRunnable);
            postDelayed(mVideoRunnable, 2000);
        } else {
            // No views are added and no runnables posted, leaving mRows empty.
            Log.d(TAG, "show empty tips");
        }
        Log.d(TAG, "init homescrollview getchildcount: " + getChildCount());
    }

    /**
     * Every title goes in at the same index just before the last child, so later titles end up
     * ahead of earlier ones in child order; placement comes from each title's LayerData, so order
     * does not change the layout. Titles are measured here because onMeasure skips them.
     */
    protected void initTitleViews() {
        Log.d(TAG, "initTitleViews");
        View tempView;
        int tempIndex = getChildCount() - 1;
        for (int i = 0; i < mLayerHelper.getTitleCount(); i++) {
            tempView = mLayerHelper.getTitleLayerView(i, this);
            if (tempView != null) {
                LayerData tempData = mLayerHelper.getTitleLayerData(i);
                tempView.setTag(tempData);
                addView(tempView, tempIndex);
                tempView.measure(
                        MeasureSpec.makeMeasureSpec(
                                LayerParam.getInstance(getContext())
                                        .mScrollViewWidth,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                LayerParam.getInstance(getContext()).mTitleHeight,
                                MeasureSpec.EXACTLY));
            }
        }
    }

    protected void addTitleViews() {
        Log.d(TAG, "mViewIndexStart: " + mViewIndexStart + " mItemIndexStart: " + mItemIndexStart +
                " mLayerHelper.getTitleCount(): " + mLayerHelper
                .getTitleCount());
        View tempView;
        // mItemIndexStart - mViewIndexStart counts the titles already in place; only the rest are
        // added, each at mViewIndexStart, and mItemIndexStart then moves past all titles.
        int tempOffset = mItemIndexStart - mViewIndexStart;
        for (int i = tempOffset; i < mLayerHelper.getTitleCount(); i++) {
            tempView = mLayerHelper.getTitleLayerView(i, this);
            if (tempView != null) {
                LayerData tempData = mLayerHelper.getTitleLayerData(i);
                tempView.setTag(tempData);
                addView(tempView, mViewIndexStart);
                tempView.measure(
                        MeasureSpec.makeMeasureSpec(
                                LayerParam.getInstance(getContext())
                                        .mScrollViewWidth,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                LayerParam.getInstance(getContext()).mTitleHeight,
                                MeasureSpec.EXACTLY));
            }
        }
        mItemIndexStart = mViewIndexStart + mLayerHelper.getTitleCount();
    }

    /**
     * A positive result scrolls down to show the rect's bottom plus mBottomReserved, a negative
     * one scrolls up to show its top minus mTopReserved; LayerParam's focus top only widens the
     * trigger zone. With scroll 500, height 1080, rect bottom 1700 and reserve 100, delta is 1700
     * - 1580 + 100 = 220.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        int tempDelta = 0;
        final int tempHeight = getHeight();
        int tempScreenTop = getScrollY();
        int tempScreenBottom = tempScreenTop + tempHeight;
        if (aRect.bottom + LayerParam.getInstance(getContext())
                .getFocusTop() > tempScreenBottom) {
            tempDelta = (aRect.bottom - tempScreenBottom) +
                    mBottomReserved;
        } else if (aRect.top - LayerParam.getInstance(getContext())
                .getFocusTop() < tempScreenTop) {
            tempDelta = (aRect.top - tempScreenTop) - mTopReserved;
            // Never scrolls above offset 0: at scroll 100 a wanted delta of -120 becomes -100.
            if (tempDelta < -tempScreenTop) {
                tempDelta = -tempScreenTop;
            }
        }
        Log.d(TAG, "aRect.bottom: " + aRect.bottom + " screenBottom: " + tempScreenBottom
                + " aRect.top: " + aRect.top + " screenTop: " + tempScreenTop + " delta " +
                tempDelta + " mTopReserved: " + mTopReserved);
        return tempDelta;
    }

    /**
     * Checks the video wrapper against the viewport as it will be after delta: fully inside calls
     * trytoCover, anything else tryPause.
     */
    protected void pauseVideoBeforeScroll(int delta) {
        final int tempHeight = getHeight();
        int tempScreenTop = getScrollY() + delta;
        int tempScreenBottom = tempScreenTop + tempHeight;
        if (mVideoViewWrapper.getY() > tempScreenTop &&
                (mVideoViewWrapper.getY() + mVideoViewWrapper.getHeight()) <
                        tempScreenBottom) {
            mVideoController.trytoCover();
        } else {
            mVideoController.tryPause();
        }

    }

    /**
     * Advances the first item when it is a banner or scroll-v2 row, the scroll is idle, that item
     * lacks focus and its middle is on screen. It re-posts itself every 5 s only while these hold;
     * vertical key releases and onFragmentResume post it again.
     */
    protected Runnable mBannerRunnable = new Runnable() {

        @Override
        public void run() {
            if (mScroller.isFinished() && getChildCount() > mItemIndexStart &&
                    !getChildAt(mItemIndexStart).hasFocus() &&
                    isFirstViewonScreen()) {
                if (getChildAt(mItemIndexStart) instanceof MyBannerView) {
                    ((MyBannerView) getChildAt(mItemIndexStart)).right();
                    postDelayed(this, 5000);
                } else if (getChildAt(mItemIndexStart) instanceof ScrollV2ViewCountDown) {
                    ((ScrollV2ViewCountDown) getChildAt(mItemIndexStart)).right();
                    postDelayed(this, 5000);
                }
            }
        }

    };

    /**
     * Asks the video, image show and timer controllers to start; posted after init, after vertical
     * key releases and on resume.
     */
    protected Runnable mVideoRunnable = new Runnable() {

        @Override
        public void run() {
            mVideoController.trytoStartVideo();
            mImageShowController.trytoStartImage();
            mTimerController.trytoStartTimer();
        }

    };

    /**
     * Acts only while this view itself holds focus, meaning no child took it yet. mPreFocusRow is
     * set before requestFocus so requestChildFocus sees no row change and loads nothing; with
     * several rows a first item that is not a GroupItemView is skipped for the next child, treated
     * as row 1.
     */
    protected Runnable mFocusRunnable = new Runnable() {

        @Override
        public void run() {
            if (isFocused()) {
                if (mRows.size() > 1) {
                    if (getChildAt(mItemIndexStart) instanceof GroupItemView) {
                        mPreFocusRow = 0;
                        getChildAt(mItemIndexStart).requestFocus();
                    } else {
                        mPreFocusRow = 1;
                        getChildAt(mItemIndexStart + 1).requestFocus();
                    }
                } else if (mRows.size() == 1) {
                    mPreFocusRow = 0;
                    getChildAt(mItemIndexStart).requestFocus();
                }
            }
        }

    };

    /**
     * Every exposure logged so far; reset and init leave it as is, so an item equal by
     * O2OData.equals is logged once for the life of this view.
     */
    private ArrayList<O2OData> mO2OStatIds = new ArrayList<O2OData>();

    protected Runnable mO2OStatisticReportRunnable = new Runnable() {

        @Override
        public void run() {
            // Only counts while no scroll runs; scrollToChild posts it again 1 s after each scroll
            // step.
            if (mScroller.isFinished()) {
                ArrayList<O2OData> pids = getProductListOnScreen();
                for (O2OData o2OData : pids) {
                    if (!mO2OStatIds.contains(o2OData)) {
                        O2OStatistic.INSTANCE.logHomeExpose(o2OData.mPid, o2OData.mCategoryName, o2OData.mCategoryPos);
                        mO2OStatIds.add(o2OData);
                    }
                }
            }
        }

    };
    /**
     * Cleared once the first key-down has been recorded.
     */
    private boolean mFirstKey = true;

    /**
     * Marks the controllers as in the foreground and schedules media start after 2 s and banner
     * rotation after 4 s.
     */
    public void onFragmentResume() {
        mImageShowController.setOnForeground(true);
        mVideoController.setOnForeground(true);
        mTimerController.setOnForeground(true);

        removeCallbacks(mVideoRunnable);
        postDelayed(mVideoRunnable, 2000);
        removeCallbacks(mBannerRunnable);
        postDelayed(mBannerRunnable, 4000);
        startScrollV2CountDown();
    }

    /**
     * Only the first item child is checked, since the countdown row is expected at the top.
     */
    private void startScrollV2CountDown() {
        //回到主页面时恢复scrollv2的countdown
        if (getChildAt(mItemIndexStart) instanceof ScrollV2ViewCountDown) {
            ((ScrollV2ViewCountDown) getChildAt(mItemIndexStart)).onActivityResume();
        }
    }

    /**
     * Releases the video and cancels pending media and banner runnables so nothing restarts in the
     * background; the focus and exposure runnables are not cancelled here.
     */
    public void onFragmentPause() {
        mImageShowController.setOnForeground(false);
        mVideoController.setOnForeground(false);
        mVideoController.trytoRelease();
        mTimerController.onActivityPause();

        removeCallbacks(mVideoRunnable);
        removeCallbacks(mBannerRunnable);

        pauseScrollV2CountDown();
    }

    /**
     * As on resume, only the first item child is checked.
     */
    private void pauseScrollV2CountDown() {
        //离开主页面需要停掉scrollv2的countdown
        if (getChildAt(mItemIndexStart) instanceof ScrollV2ViewCountDown) {
            ((ScrollV2ViewCountDown) getChildAt(mItemIndexStart)).onActivityPause();
        }
    }

    /**
     * Cancels the banner and media runnables and force-releases the video.
     */
    public void onFragmentDestroyed() {
        removeCallbacks(mBannerRunnable);
        removeCallbacks(mVideoRunnable);
        mVideoController.forceRelease();
    }

    /**
     * Collects the products of each fully visible item: its top must be strictly below the scroll
     * offset and its bottom strictly above the viewport bottom, so with scroll 500 and height 1080
     * a child from 600 to 900 counts and one starting at 500 does not. Group, video and image-show
     * items give one product, statics and scroll-v2 rows one per entry, and entries missing a
     * category name or product id are dropped.
     */
    public ArrayList<O2OData> getProductListOnScreen() {
        ArrayList<O2OData> result = new ArrayList<O2OData>();
        int tempHeight = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View tempChild = getChildAt(i);
            if (tempChild.getTop() > getScrollY() && tempChild.getBottom() < (getScrollY() + tempHeight)) {
                if (tempChild.getTag() != null && tempChild.getTag() instanceof LayerData) {
                    LayerData layerData = (LayerData) tempChild.getTag();
                    if (tempChild instanceof GroupItemView) {
                        GroupItemView groupView = (GroupItemView) tempChild;
                        O2OData o2OData = new O2OData();
                        o2OData.mCategoryName = layerData.mDataBody.mCategoryName;
                        o2OData.mCategoryPos = layerData.mDataBody.mPosInCategory;
                        o2OData.mPid = groupView.getData().product_id;
                        if (o2OData.mCategoryName != null && o2OData.mPid != null)
                            result.add(o2OData);
                    } else if (tempChild instanceof StaticsView) {
                        StaticsView staticView = (StaticsView) tempChild;
                        ArrayList<ProductInfo> infoList = staticView.getDataList();
                        for (int j = 0; j < infoList.size(); j++) {
                            O2OData o2OData = new O2OData();
                            o2OData.mCategoryName = layerData.mDataBody.mCategoryName;
                            o2OData.mCategoryPos = layerData.mDataBody.mPosInCategory;
                            o2OData.mPid = infoList.get(j).product;
                            if (o2OData.mCategoryName != null && o2OData.mPid != null)
                                result.add(o2OData);
                        }
                    } else if (tempChild instanceof VideoStubView) {
                        VideoStubView videoStubView = (VideoStubView) tempChild;
                        com.xiaomi.mitv.shop2.model.ProductInfo.Movie movie = videoStubView.getCurData();
                        O2OData o2OData = new O2OData();
                        o2OData.mCategoryName = layerData.mDataBody.mCategoryName;
                        o2OData.mCategoryPos = layerData.mDataBody.mPosInCategory;
                        o2OData.mPid = movie.product;
                        if (o2OData.mCategoryName != null && o2OData.mPid != null)
                            result.add(o2OData);
                    } else if (tempChild instanceof ScrollV2ViewCountDown) {
                        ScrollV2ViewCountDown scrollV2View = (ScrollV2ViewCountDown) tempChild;
                        ArrayList<ProductInfo> infoList = scrollV2View.getDataList();
                        for (int j = 0; j < infoList.size(); j++) {
                            O2OData o2OData = new O2OData();
                            o2OData.mCategoryName = layerData.mDataBody.mCategoryName;
                            o2OData.mCategoryPos = layerData.mDataBody.mPosInCategory;
                            o2OData.mPid = infoList.get(j).product;
                            if (o2OData.mCategoryName != null && o2OData.mPid != null)
                                result.add(o2OData);
                        }
                    } else if (tempChild instanceof ImageShowView) {
                        ImageShowView videoStubView = (ImageShowView) tempChild;
                        com.xiaomi.mitv.shop2.model.ProductInfo.Movie movie = videoStubView.getCurData();
                        O2OData o2OData = new O2OData();
                        o2OData.mCategoryName = layerData.mDataBody.mCategoryName;
                        o2OData.mCategoryPos = layerData.mDataBody.mPosInCategory;
                        o2OData.mPid = movie.product;
                        if (o2OData.mCategoryName != null && o2OData.mPid != null)
                            result.add(o2OData);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the vertical middle of the first item: at y 0 and height 400 it is 200, on screen while
     * the scroll offset is below 200.
     */
    private boolean isFirstViewonScreen() {
        float tempMidNum = getChildAt(mItemIndexStart).getY() + getChildAt(mItemIndexStart).getHeight() / 2;
        return tempMidNum > getScrollY() && tempMidNum < (getScrollY() + getHeight());
    }

    /**
     * Maps a LayerData to its loaded child with the position formula; returns null for a null
     * argument or an index outside the children, as a position above the first loaded row gives a
     * negative index.
     */
    public View getViewDependOnLayerData(LayerData layerData) {
        if (layerData != null) {
            int tempFirstPos = mLayerHelper.getFirstPostionInRow(
                    mRows.getFirst());
            int tempIndexOfChild = layerData.mPos - tempFirstPos + mItemIndexStart;
            if (tempIndexOfChild >= 0 && tempIndexOfChild < getChildCount()) {
                return getChildAt(layerData.mPos - tempFirstPos + mItemIndexStart);
            }
        }
        return null;
    }

    /**
     * Forgets every remembered per-row position, so the next vertical move picks its target by
     * distance.
     */
    public void clearPathMap() {
        mLayerHelper.clearPathMap();
    }
}
