/*
 * Shows a vertically scrolling shop home page: a banner, one title per group, and a grid of item
 * views whose positions are computed from the group, row and column that GroupLayer reports for
 * each item position. Only a window of item rows is kept as children. As focus moves to a new row,
 * loadContent adds rows ahead in that direction and moves rows at the far end into mRecycled for
 * reuse. While the Scroller is moving, arrow presses are queued in mPendingEvents, and
 * computeScroll replays them as focus moves near the end of the scroll. requestChildFocus ties
 * loading and scrolling together. init relies on the banner, tip and cursor views that
 * onFinishInflate looks up.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ShopHomeResponse;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Item views sit in one contiguous run of child indexes starting at mItemIndexStart, in ascending
 * position order, so an item's child index is its position minus the first loaded position plus
 * mItemIndexStart.
 */
public class ShopHomeScrollViewV2 extends SmoothScrollView {

    private static final String TAG =
        ShopHomeScrollViewV2.class.getCanonicalName();

    /**
     * Item views get id SItemID + position, so position 5 gets id 10005.
     */
    protected static final int SItemID = 10000;
    /**
     * Minimum gap in ms between accepted held left/right repeats. computeScroll also replays a
     * queued event once fewer than 200 / 10 = 20 ms of the scroll remain.
     */
    protected static final long EventProcessInterval = 200;
    /**
     * Scroll duration is |delta| / mSpeed ms, so at InitSpeed 2.0 a 300 px scroll lasts 150 ms.
     * Each queued key multiplies mSpeed by SpeedFactor while it is below MaxSpeed. On key up, a
     * scroll still running above SpeedWaterMark gets one more queued step. Key up also resets
     * mSpeed to InitSpeed.
     */
    protected static final float SpeedFactor = 1.0f;
    protected static final float InitSpeed = 2.0f;
    protected static final float MaxSpeed = 6.0f;
    protected static final float SpeedWaterMark = 3.0f;
    protected float mSpeed = InitSpeed;
    //屏幕顶端出要留出的高度
    protected int mTopReserved;
    //屏幕底部出要留出的高度
    protected int mBottomReserved;
    //这几个变量保存是从布局文件获得的值
    //组内非首行项目的底部预留高度
    protected int mBottomReserved1;
    //组内首行项目的底部预留高度
    protected int mBottomReserved2;
    //组内首行项目的顶部预留高度
    protected int mTopReserved1;
    //组内非首行项目及banner的顶部预留高度
    protected int mTopReserved2;
    /**
     * Read from XML attributes, defaulting to 0 when an attribute is absent.
     */
    protected int mBannerHeight;
    protected int mGroupTitleHeight;
    //保存逻辑显示项 左间距
    protected int mGroupItemLayerLeftPadding;
    //保存逻辑显示项  宽度，高度，列间距，行间距
    protected int mGroupItemWidth;
    protected int mGroupItemHeight;
    protected int mGroupItemSpaceH;
    protected int mGroupItemSpaceV;
    //列数
    protected int mColCnt;
    //显示最大的行数
    protected int mRowCnt;
    //以显示行的边缘为起点的，预加载的行数
    protected int mPreloadCnt;

    /**
     * Drives getScrollY through computeScroll; the linear interpolator keeps speed constant during
     * a scroll.
     */
    protected Scroller mScroller;

    /**
     * Maps item positions to group, global row, row within the group and column, and supplies the
     * title and item views.
     */
    protected GroupLayer mGroupLayer;
    //整个ScrollView的宽度
    protected int mScrollViewWidth;
    //初始滚动位置
    protected int mScrollViewStart;
    //标题layout显示的高度
    protected int mTitleLayoutHeight;
    //保存弹出式小广告显示的位置
    protected int mTipLayoutStart;
    //重用rect
    protected Rect mTempRect =  new Rect();
    /**
     * FOCUS_* direction values queued while a scroll runs. They all share one direction, because
     * convertPendingEv clears the queue when the direction changes.
     */
    protected LinkedList mPendingEvents = new LinkedList();
    /**
     * Event time of the last accepted key down, used to throttle held left/right keys. It is reset
     * to 0 on key up.
     */
    protected long mLastKeyEventTime = 0;
    /**
     * Global row of the last focused item. requestChildFocus compares the new row against it to
     * choose the preload direction.
     */
    protected Integer mPreFocusRow = 0;
    /**
     * Global row numbers that currently have item children, smallest first. Trimming in addRow and
     * loadContent keeps the count at most mRowCnt.
     */
    protected LinkedList mRows = new LinkedList();
    /**
     * Item views removed from the window, passed back to GroupLayer as views to reuse.
     */
    protected LinkedList mRecycled = new LinkedList();
    /**
     * Child index of the first loaded item. initFirstRow sets it to the child count at that
     * moment, so titles and inflated children all sit below it.
     */
    protected int mItemIndexStart = 0;
    //保存弹出式小广告的view
    protected FrameLayout mTipLayout;
    //保存弹出式小广告的内容
    protected View mTip;

    protected MyBannerView mBanner;
    protected ShopHomeCursor mCursor;
    protected OnClickListener mOnClickListener;
    protected View mTopMask;
    /**
     * Set by loadContent and cleared by setupGroupItemsTag.
     */
    protected boolean mNeedSetupTag = false;

    public ShopHomeScrollViewV2(final Context aContext, final AttributeSet aAttrs) {
        super(aContext, aAttrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The view takes focus itself only when no descendant accepts it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mScroller = new Scroller(aContext, new LinearInterpolator());
        mGroupLayer = new GroupLayer(aContext);

        mScrollViewWidth = aContext.getResources().getDimensionPixelSize(R.dimen.width_group_title);
        mTitleLayoutHeight = aContext.getResources().getDimensionPixelSize(R.dimen.height_title_layout);
        mBottomReserved1 = aContext.getResources().getDimensionPixelSize(R.dimen.reserved_bottom_row_item1);
        mBottomReserved2 = aContext.getResources().getDimensionPixelSize(R.dimen.reserved_bottom_row_item2);
        mTopReserved1 = aContext.getResources().getDimensionPixelSize(R.dimen.reserved_top_row_item1);
        mTopReserved2 = aContext.getResources().getDimensionPixelSize(R.dimen.reserved_top_row_item2);

        // Grid metrics come from the view's XML attributes, while the reserved margins above come
        // from dimension resources. mPreloadCnt is fixed at 2.
        TypedArray a = aContext.obtainStyledAttributes(aAttrs, R.styleable.ShopHomeScrollViewV2);
        mBannerHeight = a.getDimensionPixelSize(R.styleable.ShopHomeScrollViewV2_group_banner_height, 0);
        mGroupTitleHeight = a.getDimensionPixelSize(R.styleable.ShopHomeScrollViewV2_group_title_height, 0);
        mGroupItemLayerLeftPadding = a.getDimensionPixelSize(R.styleable.ShopHomeScrollViewV2_group_logic_item_layer_left_padding, 0);
        mGroupItemWidth = a.getDimensionPixelSize(R.styleable.ShopHomeScrollViewV2_group_logic_item_width, 0);
        mGroupItemHeight = a.getDimensionPixelSize(R.styleable.ShopHomeScrollViewV2_group_logic_item_height, 0);
        mGroupItemSpaceH = a.getDimensionPixelSize(R.styleable.ShopHomeScrollViewV2_group_item_space_h, 0);
        mGroupItemSpaceV = a.getDimensionPixelSize(R.styleable.ShopHomeScrollViewV2_group_item_space_v, 0);
        mColCnt = a.getInteger(R.styleable.ShopHomeScrollViewV2_group_logic_item_col_cnt, 0);
        mRowCnt = a.getInteger(R.styleable.ShopHomeScrollViewV2_group_logic_item_row_cnt, 0);
        mPreloadCnt = 2;
        a.recycle();

        // Initial scroll offset, for example 100 - 20 = 80 when the title layout is 100 px and
        // mTopReserved2 is 20 px.
        mScrollViewStart = mTitleLayoutHeight - mTopReserved2;

        mTipLayoutStart = aContext.getResources().getDimensionPixelSize(R.dimen.tip_layout_offset);
        // Start scrolled to mScrollViewStart. onLayout and mBannerRunnable treat any scroll at or
        // above it as the top of the page.
        scrollTo(0, mScrollViewStart);
    }

    /**
     * Chooses the margins that computeScrollDeltaToGetChildRectOnScreen adds. An item in its
     * group's first row gets mBottomReserved2 / mTopReserved1, and an item in a later row gets
     * mBottomReserved1 / mTopReserved2. The banner changes only the top margin and keeps the
     * previous bottom margin. Other children leave both margins unchanged.
     */
    private void computeBottomTopReserved(View child) {
        if(child instanceof GroupItemView) {
            Integer todayItemTag = (Integer)child.getTag();
            if(mGroupLayer.getItemGroupRow(todayItemTag) > 0) {
                mBottomReserved = mBottomReserved1;
                mTopReserved = mTopReserved2;
            } else {
                mBottomReserved = mBottomReserved2;
                mTopReserved = mTopReserved1;
            }
        }
        if(child == mBanner) {
            mTopReserved = mTopReserved2;
        }
    }

    //layout 逻辑显示项目view
    private void layoutGroupItem(View aChild) {
        Log.d(TAG, "layoutGroupItem");
        Integer tag = (Integer)aChild.getTag();
        // row is the global row. Each group up to and including this one adds a title height minus
        // one vertical gap. For example, with banner 300, title layout 100, group title 60, item
        // 200 and gap 20, an item in group 1, row 3 gets Y = 300 + 100 + 2 * 40 + 20 + 3 * 220 =
        // 1160.
        int row = mGroupLayer.getItemRow(tag);
        int group = mGroupLayer.getItemGroup(tag);
        //layout逻辑组Item的Y坐标
        int groupItemY = mBannerHeight + mTitleLayoutHeight + (group + 1) * (mGroupTitleHeight - mGroupItemSpaceV) + mGroupItemSpaceV + row * (mGroupItemHeight + mGroupItemSpaceV);
        // X example: padding 40, width 200, gap 20, column 2 gives 40 + 2 * 220 = 480.
        int col = mGroupLayer.getItemCol(tag);
        //layout逻辑组Item的X坐标
        int groupItemX = mGroupItemLayerLeftPadding + col * (mGroupItemWidth + mGroupItemSpaceH);
        aChild.layout(groupItemX, groupItemY, groupItemX + mGroupItemWidth, groupItemY + mGroupItemHeight);
    }

    //layout 逻辑组title
    private void layoutGroupTitle(View aChild) {
        Log.d(TAG, "layoutGroupTitle");
        Integer groupTag = (Integer)aChild.getTag();
        // The tag is the group index. Using the same numbers as for items, group 1 with first row
        // 2 gives Y = 300 + 100 + 40 + 440 = 880. Its bottom, 940, is exactly where that row's
        // items start, so a title always sits directly above its group's first row.
        Integer firstRow = mGroupLayer.getGroupFirstRow(groupTag);
        int groupTitleY = mBannerHeight + mTitleLayoutHeight + groupTag * (mGroupTitleHeight - mGroupItemSpaceV) + firstRow * (mGroupItemHeight + mGroupItemSpaceV);
        aChild.layout(0, groupTitleY, mScrollViewWidth, groupTitleY + mGroupTitleHeight);
    }

    /**
     * A downward scroll (delta > 0) shows the top mask. An upward scroll hides it when the target
     * is a non-item child, such as the banner, or an item in its group's first row, and shows it
     * otherwise. A zero delta leaves it unchanged. The 0.5 checks only flip the alpha when the
     * mask is in the opposite state.
     */
    private void setMaskAccordingToDelta(int delta, View aChild) {
        if(delta > 0) {
            if(mTopMask != null) {
                if(mTopMask.getAlpha() < 0.5f) {
                    mTopMask.setAlpha(1.0f);
                }
            }
        } else if(delta < 0){
            if(aChild instanceof GroupItemView) {
                Integer todayItemTag = (Integer) aChild.getTag();
                if(mGroupLayer.getItemGroupRow(todayItemTag) == 0) {
                    if(mTopMask != null) {
                        if(mTopMask.getAlpha() > 0.5f) {
                            mTopMask.setAlpha(0.0f);
                        }
                    }
                } else {
                    if(mTopMask != null) {
                        if(mTopMask.getAlpha() < 0.5f) {
                            mTopMask.setAlpha(1.0f);
                        }
                    }
                }
            } else {
                if(mTopMask != null) {
                    if(mTopMask.getAlpha() > 0.5f) {
                        mTopMask.setAlpha(0.0f);
                    }
                }
            }
        }
    }

    /**
     * Logs the child index and position tag of every item view.
     */
    private void testChild() {
        for(int i=0;i<this.getChildCount();i++) {
            View testChild = this.getChildAt(i);
            if(testChild instanceof GroupItemView) {
                Integer pos = (Integer)testChild.getTag();
                Log.d(TAG, "wxf testChild: " + i + " pos: " + pos);
            }
        }
    }

    @Override
    public void addFocusables(final ArrayList aViews, final int aDirection,
                              final int aFocusableMode) {
        Log.d(TAG, "addFocusables");
        // With no focused child, the only entry point offered is the banner once rows are loaded,
        // or this view while nothing is loaded. Focus entering from outside therefore lands on the
        // banner.
        if(getFocusedChild() != null) {
            super.addFocusables(aViews, aDirection, aFocusableMode);
        } else {
            if(mRows.size() > 0) {
                aViews.add(mBanner);
            } else {
                Log.d(TAG, "add self");
                aViews.add(this);
            }
        }
    }

    /**
     * Appends a row at the bottom of the window. If this makes more than mRowCnt rows, the first
     * row's views are removed and recycled. The method returns true so callers can recompute their
     * first loaded position.
     */
    protected boolean addRow(final Integer aItemRow) {
        boolean removed = false;
        Log.d(TAG, "addRow: " + aItemRow);
        mRows.add(aItemRow);
        if(mRows.size() > mRowCnt) {
            Log.d(TAG, "removing exceed child");
            Integer firstRow = (Integer)mRows.poll();
            ArrayList firstRowPositions = mGroupLayer.getPostionListInRow(firstRow);
            for(int i=0;i<firstRowPositions.size();i++) {
                // After each removeView the next item shifts down into mItemIndexStart, so reading
                // the same index removes the whole first row. The count removed is the number of
                // positions in that row.
                View firstRowChild = getChildAt(mItemIndexStart);
                removeView(firstRowChild);
                mRecycled.add(firstRowChild);
            }
            removed = true;
        }
        return removed;
    }

    //如果scroll没有完成，重新绘制view
    @Override
    public void computeScroll() {
        Log.d(TAG, "computeScroll");
        if (mScroller.computeScrollOffset()) {
            final int currY = mScroller.getCurrY();
            if (getScrollY() != currY) {
                scrollTo(0, currY);
            }
            // A queued direction is replayed only in the last 20 ms of a scroll. Moving focus then
            // triggers requestChildFocus and scrollToChild, which extends the running scroll.
            if(!mPendingEvents.isEmpty() && mScroller.getDuration() - mScroller.timePassed()
                    < EventProcessInterval/10
                    ) {
                View curFocusedChild = getFocusedChild();
                View nextFocus = null;
                if(curFocusedChild != null) {
                    nextFocus = curFocusedChild.focusSearch((Integer)mPendingEvents.poll());
                }
                if(nextFocus != null) {
                    Log.d(TAG, "ScrollFinish has pending event mLastKeyEventTime " + mLastKeyEventTime);
                    nextFocus.requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                } else {
                    Log.d(TAG, "ScrollFinish using pending event not find focus");
                    mPendingEvents.clear();
                }
            } else {
                // Requests another frame so computeScroll runs again until the Scroller finishes.
                postInvalidate();
            }
        }
    }

    /**
     * A positive result scrolls down until the rect's bottom sits mBottomReserved above the screen
     * bottom. A negative result scrolls up until its top sits mTopReserved below the screen top. A
     * rect already on screen gives 0.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(final Rect aView) {
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen");
        int delta = 0;
        final int height = getHeight();
        final int screenTop = getScrollY();
        final int screenBottom = screenTop + height;
        if (aView.bottom > screenBottom) {
            delta = (aView.bottom - screenBottom) + mBottomReserved;
        } else if (aView.top < screenTop) {
            delta = aView.top - screenTop - mTopReserved;
            // The upward delta is clamped so scrollY never goes below 0. For example, rect top
            // 100, scrollY 500 and reserve 200 give -600, which is clamped to -500.
            if(delta < -screenTop) {
                delta = -screenTop;
            }
        }
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen " + aView + " screenTop "
            + screenTop + " " + height + " screenBottom " + screenBottom + " delta " + delta);
        return delta;
    }

    protected boolean convertPendingEv(KeyEvent aEv) {
        Log.d(TAG, "convertPendingEv");
        // 7 stays as the marker meaning no arrow key matched. Such keys are not queued, and the
        // method returns false.
        int convertDirection = 7;
        switch (aEv.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
            convertDirection = View.FOCUS_UP;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            convertDirection = View.FOCUS_DOWN;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            convertDirection = View.FOCUS_LEFT;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            convertDirection = View.FOCUS_RIGHT;
            break;
        default:
            break;
        }
        boolean convertEv = false;
        if(convertDirection != 7) {
            // A change of direction discards earlier queued presses, so only consecutive presses
            // in one direction accumulate.
            if(!mPendingEvents.isEmpty() &&
                    ((Integer)mPendingEvents.peekLast()).intValue() !=
                    convertDirection) {
                Log.d(TAG, "direction change clear previous pending");
                mPendingEvents.clear();
            }
            mPendingEvents.add(Integer.valueOf(convertDirection));
            if(mSpeed < MaxSpeed) {
                mSpeed = mSpeed * SpeedFactor;
                mCursor.setSpeed(mSpeed);
            }
            convertEv = true;
        }
        return convertEv;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        Log.d(TAG, "dispatchKeyEvent mSpeed: " + mSpeed);

        boolean consumedEv = false;

        final int repeatCount = event.getRepeatCount();
        final int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final long currTime = event.getEventTime();
            // A first press while scrolling is queued and consumed. It always sets the baseline
            // time for repeat throttling.
            if (repeatCount == 0) {
                if(!mScroller.isFinished()) {
                    convertPendingEv(event);
                    consumedEv = true;
                }
                mLastKeyEventTime = currTime;
            } else if(KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                if(currTime - mLastKeyEventTime > EventProcessInterval) {
                    mLastKeyEventTime = currTime;
                } else {
                    consumedEv = true;
                }
            } else if(KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                if(!mScroller.isFinished()) {
                    if(mPendingEvents.isEmpty()) {
                        convertPendingEv(event);
                        mLastKeyEventTime = currTime;
                    }
                    consumedEv = true;
                }
            }
        } else if(KeyEvent.ACTION_UP == event.getAction()) {
            mLastKeyEventTime = 0;
            // The key-up event still carries the arrow keycode, so a fast scroll gets one more
            // step in that direction.
            if(!mScroller.isFinished() && mSpeed > SpeedWaterMark) {
                convertPendingEv(event);
            }
            mSpeed = InitSpeed;
            mCursor.setSpeed(mSpeed);
        }

        // Up/down presses pause banner auto-advance and tag setup. Release reschedules the banner
        // after 3 s and tag setup after 100 ms.
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                removeCallbacks(mBannerRunnable);
                removeCallbacks(mSetupTagRunnable);
            } else if(KeyEvent.ACTION_UP == event.getAction()) {
                removeCallbacks(mBannerRunnable);
                postDelayed(mBannerRunnable, 3000);
                removeCallbacks(mSetupTagRunnable);
                postDelayed(mSetupTagRunnable, 100);
            }
        }

        return consumedEv ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public View focusSearch(final View focused, final int aDirection) {
        Log.d(TAG, "focusSearch aDirection: " + aDirection);
        View nextToFocus = null;
        // From the tip, down goes to the banner and any other direction returns null.
        if (focused == mTip) {
            if (aDirection == View.FOCUS_DOWN) {
                nextToFocus = mBanner;
            } else if (aDirection == View.FOCUS_LEFT) {
                nextToFocus = null;
            }
        } else if (focused == mBanner) {
            // From the banner, down goes to the first loaded item. Up goes to the tip only if it
            // is visible, and also slides the tip layout to y 0. Left and right keep focus on the
            // banner.
            if (aDirection == View.FOCUS_DOWN) {
                nextToFocus = getChildAt(mItemIndexStart);
            } else if (aDirection == View.FOCUS_UP) {
                if(mTip.getVisibility() == View.VISIBLE) {
                    nextToFocus = mTip;
                    mTipLayout.animate().y(0);
                }
            } else {
                nextToFocus = mBanner;
            }
        } else if(focused instanceof GroupItemView) {
            Integer focusedItemTag = (Integer)focused.getTag();
            int focusedPosRow = mGroupLayer.getItemRow(focusedItemTag);
            int focusedPosCol = mGroupLayer.getItemCol(focusedItemTag);
            // Target child index = position - firstPosInFirstRow + mItemIndexStart. For example,
            // with mItemIndexStart 8, first loaded position 12 and focused position 15, moving
            // left targets position 14, which is child 14 - 12 + 8 = 10.
            int firstPosInFirstRow = mGroupLayer.getFirstPostionInRow((Integer)mRows.getFirst());
            switch(aDirection) {
            case View.FOCUS_LEFT:
                // Left and right step by position, so they wrap across row ends. Left from
                // position 0 goes to the banner, and right stops at the last item.
                if(focusedItemTag.intValue() - 1 >= 0) {
                    nextToFocus = getChildAt(focusedItemTag.intValue() - 1 - firstPosInFirstRow + mItemIndexStart);
                } else {
                    nextToFocus = mBanner;
                }
                break;
            case View.FOCUS_RIGHT:
                if(focusedItemTag.intValue() + 1 < mGroupLayer.getGroupItemCount()) {
                    nextToFocus = getChildAt(focusedItemTag.intValue() + 1 - firstPosInFirstRow + mItemIndexStart);
                }
                break;
            case View.FOCUS_UP:
                int focusUpRow = focusedPosRow - 1;
                // Up and down keep the column, clamped to the last position of a shorter row. They
                // only work if the adjacent row is loaded. Up from row 0 goes to the banner, and
                // an unloaded row yields null.
                if(mRows.contains(focusUpRow)) {
                    ArrayList upRowPositions = mGroupLayer.getPostionListInRow(focusUpRow);
                    nextToFocus = getChildAt(((Integer)upRowPositions.get(
                                                   Math.min(upRowPositions.size() - 1, focusedPosCol))).intValue() - firstPosInFirstRow + mItemIndexStart);
                } else if(focusUpRow < 0){
                    nextToFocus = mBanner;
                }
                break;
            case View.FOCUS_DOWN:
                int focusDownRow = focusedPosRow + 1;
                if(mRows.contains(focusDownRow)) {
                    ArrayList downRowPositions = mGroupLayer.getPostionListInRow(focusDownRow);
                    nextToFocus = getChildAt(((Integer)downRowPositions.get(
                                                   Math.min(downRowPositions.size() - 1, focusedPosCol))).intValue() - firstPosInFirstRow + mItemIndexStart);
                }
                break;
            }
        }
        // The cursor fades out when focus heads to the tip.
        if (nextToFocus == mTip) {
            mCursor.animate().alpha(0);
        }
        return nextToFocus;
    }

    public void init(final ShopHomeResponse response, OnClickListener onClickListener) {
        Log.d(TAG, "init");

        mOnClickListener = onClickListener;
        // Rows are rebuilt from row 0 for the new response; the GroupLayer lays items out in
        // mColCnt columns.
        mRows.clear();
        mBanner.init(response.banners);
        mBanner.setOnClickListener(onClickListener);

        mGroupLayer.init(response.recommends, response.categories, mColCnt);

        if(mGroupLayer.getGroupItemCount() > 0) {
            initTitleViews();
            initFirstRow();
            //先加载row为mRowCnt - mPreloadCnt - 1
            loadContent(mRowCnt - mPreloadCnt - 1, View.FOCUS_DOWN);
            //延迟开始banner自动翻页
            removeCallbacks(mBannerRunnable);
            postDelayed(mBannerRunnable, 3000);
            setupGroupItemsTag();
        } else {
            // With no items, no titles or item views are added.
            Log.d(TAG, "show empty tips");
        }
    }

    protected void initFirstRow() {
        // Items go after every existing child, including titles and inflated views, so this index
        // marks where item views begin.
        mItemIndexStart = getChildCount();
        Log.d(TAG, "initFirstRow mItemIndexStart: " + mItemIndexStart);
        mRows.add(0);
        ArrayList firstRowPositions = mGroupLayer.getPostionListInRow(0);
        for(int i=0;i<firstRowPositions.size();i++) {
            int position = ((Integer)firstRowPositions.get(i)).intValue();
            View newItem = mGroupLayer.getGroupItemView(position, null, this);
            if(newItem != null) {
                newItem.setTag(Integer.valueOf(position));
                newItem.setId(SItemID + position);
                newItem.setOnClickListener(mOnClickListener);
                Log.d(TAG, "initFirstRow add item view i: " + i + " position: " + position);
                addView(newItem, mItemIndexStart + i);
            }
        }
        mPreFocusRow = 0;
        // Posted so that focus moves to the first item only after the views are attached, and only
        // if this view itself holds focus.
        post(new Runnable() {
            public void run() {
                //先focus到first position上面
                if(isFocused()) {
                    getChildAt(mItemIndexStart).requestFocus();
                }
            }
        });
    }

    protected void initTitleViews() {
        Log.d(TAG, "initTitleViews");
        for(int i=0;i<mGroupLayer.getGroupTitleCount();i++) {
            View newTitle = mGroupLayer.getGroupTitleView(i, null, this);
            if(newTitle != null) {
                // The tag is the group index that layoutGroupTitle reads. Titles are added before
                // the first row, so they sit below mItemIndexStart.
                newTitle.setTag(Integer.valueOf(i));
                addView(newTitle);
            }
        }
    }

    protected void loadContent(final int aRow, final int aPreloadDirection) {
        Log.d(TAG, "loadContent");
        switch (aPreloadDirection) {
        // Walks backwards from the position before the first loaded one. Each view is inserted at
        // mItemIndexStart, so earlier positions end up at lower indexes. The walk stops once an
        // item's row is more than mPreloadCnt above aRow.
        case View.FOCUS_UP:
            int firstRow = (Integer)mRows.getFirst();
            int firstPosFirstRow = mGroupLayer.getFirstPostionInRow(firstRow);
            int currPos = firstPosFirstRow;
            while(currPos > 0) {
                int newItemRow = mGroupLayer.getItemRow(currPos - 1);
                if(aRow - newItemRow > mPreloadCnt) {
                    break;
                }
                View recycledView = (View)mRecycled.poll();
                View newView = mGroupLayer.getGroupItemView(currPos - 1, recycledView, this);
                newView.setTag(Integer.valueOf(currPos - 1));
                newView.setId(SItemID + currPos - 1);
                newView.setOnClickListener(mOnClickListener);
                addView(newView, mItemIndexStart);
                if(newItemRow != firstRow) {
                    // A new row goes to the front of mRows. Trimming then takes the last row's
                    // views from the end of the child list, which relies on item views being the
                    // trailing children.
                    mRows.push(newItemRow);
                    if(mRows.size() > mRowCnt) {
                        Log.d(TAG, "removing exceed child");
                        Integer lastRowToRemove = (Integer)mRows.pollLast();
                        ArrayList lastRowPositions = mGroupLayer.getPostionListInRow(lastRowToRemove);
                        for(int i=0;i<lastRowPositions.size();i++) {
                            View lastRowChild = getChildAt(getChildCount() - 1);
                            removeView(lastRowChild);
                            mRecycled.add(lastRowChild);
                        }
                    }
                    firstRow = newItemRow;
                }
                currPos--;
            }
            break;
        // Walks forward from the position after the last loaded one. It stops once an item's row
        // exceeds aRow + mPreloadCnt; for example, aRow 4 loads up to row 6.
        case View.FOCUS_DOWN:
            int lastRow = (Integer)mRows.getLast();
            int firstRowToRemove = (Integer)mRows.getFirst();
            int firstPosToRemove = mGroupLayer.getFirstPostionInRow(firstRowToRemove);
            int lastPosInLastRow = mGroupLayer.getLastPositionInRow(lastRow);
            currPos = lastPosInLastRow;
            while(currPos + 1 < mGroupLayer.getGroupItemCount()) {
                int newItemRow = mGroupLayer.getItemRow(currPos + 1);
                if(newItemRow - aRow > mPreloadCnt) {
                    break;
                }
                View recycledView = (View)mRecycled.poll();
                View newView = mGroupLayer.getGroupItemView(currPos + 1, recycledView, this);
                Log.d(TAG, "loadContent newView: " + newView + " lastPos: " + (currPos + 1) + " count: " + mGroupLayer.getGroupItemCount());
                newView.setTag(Integer.valueOf(currPos + 1));
                newView.setId(SItemID + currPos + 1);
                newView.setOnClickListener(mOnClickListener);
                // Inserts at mItemIndexStart + (position - first loaded position). For example,
                // with index start 8 and first loaded position 0, position 24 goes to child 32.
                addView(newView, mItemIndexStart + (currPos + 1 - firstPosToRemove));
                if(newItemRow != lastRow) {
                    boolean renew = addRow(newItemRow);
                    if(renew) {
                        // After addRow trims the first row, the first loaded position changes, so
                        // it is recomputed to keep later insert indexes aligned.
                        firstPosToRemove = mGroupLayer.getFirstPostionInRow((Integer)mRows.getFirst());
                    }
                    lastRow = newItemRow;
                }
                currPos++;
            }
            break;
        }
        // Marks that the item views need setUpTag again.
        mNeedSetupTag = true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looks up the tip container, tip, banner and cursor. The tip container starts at its
        // resting offset.
        mTipLayout = (FrameLayout)findViewById(R.id.gdd_container);
        mTipLayout.setY(mTipLayoutStart);
        mTip = findViewById(R.id.gdd);
        mBanner = ((MyBannerView)findViewById(R.id.banner));
        mCursor = ((ShopHomeCursor)findViewById(R.id.cursor));
        ViewGroup.LayoutParams lp = mCursor.getLayoutParams();
        // The cursor is measured once here, at its exact layout-param size, because onMeasure does
        // not measure it. It starts hidden with alpha 0.
        mCursor.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        mCursor.setSpeed(mSpeed);
        mCursor.setAlpha(0);
    }

    public void onFragmentDestroyed() {
        // Stops the banner auto-advance loop.
        removeCallbacks(mBannerRunnable);
    }

    @Override
    protected void onLayout(boolean aChanged, int left, int top, int right, int bottom) {
        Log.d(TAG, "onLayout " + " ");
        for(int i=0;i<getChildCount();i++) {
            View view = getChildAt(i);
            // TextView children are taken as group titles. Item views are placed by the grid
            // formulas.
            if(view instanceof TextView) {
                layoutGroupTitle(view);
            } else if(view instanceof com.xiaomi.mitv.shop2.widget.GroupItemView) {
                layoutGroupItem(view);
            }
        }
        ViewGroup.LayoutParams gddLayoutParams = mTipLayout.getLayoutParams();
        // The tip layout and cursor sit at the origin at their layout-param size. The banner sits
        // directly below the title layout.
        mTipLayout.layout(0, 0, gddLayoutParams.width, gddLayoutParams.height);
        ViewGroup.LayoutParams lp = mCursor.getLayoutParams();
        mCursor.layout(0, 0, lp.width, lp.height);
        ViewGroup.LayoutParams blp = mBanner.getLayoutParams();
        mBanner.layout(0, mTitleLayoutHeight, blp.width, mTitleLayoutHeight + blp.height);
        // At or above the start offset, the top mask is hidden.
        if(mTopMask != null && getScrollY() <= mScrollViewStart) {
            if(mTopMask.getAlpha() > 0.5f) {
                mTopMask.setAlpha(0.0f);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Titles, items and the banner get exact sizes from the grid metrics or their layout
        // params. Other children are left to the super call.
        for(int i=0;i<getChildCount();i++) {
            View child = getChildAt(i);
            if(child instanceof TextView) {
                child.measure(MeasureSpec.makeMeasureSpec(mScrollViewWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mGroupTitleHeight, MeasureSpec.EXACTLY));
            } else if(child instanceof GroupItemView) {
                child.measure(MeasureSpec.makeMeasureSpec(mGroupItemWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mGroupItemHeight, MeasureSpec.EXACTLY));
            } else if(child == mBanner) {
                ViewGroup.LayoutParams lp = mBanner.getLayoutParams();
                mBanner.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //设置焦点到第一个逻辑显示项
    @Override
    protected boolean onRequestFocusInDescendants(final int aDirection,
            final Rect aPreviouslyFocusedRect) {
        Log.d(TAG, "onRequestFocusInDescendants");
        // Direction and previous rect are ignored. The method returns false when the child at
        // mItemIndexStart is missing or not an item, for example before anything is loaded.
        final View firstChild = getChildAt(mItemIndexStart);
        if(firstChild != null && firstChild instanceof GroupItemView) {
            return firstChild.requestFocus();
        } else {
            return false;
        }
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        if(child != null && focused != null) {
            Log.d(TAG, "wxf requestChildFocus child: " + child.toString() + " focused: " + focused.toString());
        } else if(child != null) {
            Log.d(TAG, "wxf requestChildFocus child: " + child.toString());
        } else if(focused != null) {
            Log.d(TAG, "wxf requestChildFocus focused: " + focused.toString());
        }

        // Focus on the banner loads nothing.
        if(child == mBanner) {
            Log.d(TAG, "mBanner requestChildFocus");
        } else if(child instanceof GroupItemView) {
            Integer tag = (Integer)child.getTag();
            Integer row = mGroupLayer.getItemRow(tag);
            // Moving to a higher row preloads downward, and moving to a lower row preloads upward.
            // Loading happens before the scroll, so rows beyond the target are already in place.
            int compared = row.compareTo(mPreFocusRow);
            if(compared > 0) {
                loadContent(row, View.FOCUS_DOWN);
            } else if(compared < 0) {
                loadContent(row, View.FOCUS_UP);
            }
            mPreFocusRow = row;
        }

        super.requestChildFocus(child, focused);
        // Every focused direct child is brought on screen, including the tip layout when the tip
        // takes focus.
        scrollToChild(child);
    }

    //滚动到指定的子view
    protected void scrollToChild(final View aChild) {
        Log.d(TAG, "scrollToChild");
        // The rect is converted into this view's scrolled coordinates, so it can be compared with
        // getScrollY.
        aChild.getDrawingRect(mTempRect);
        /* Offset into coordinate space of this scroll view */
        offsetDescendantRectToMyCoords(aChild, mTempRect);
        computeBottomTopReserved(aChild);
        final int scrollDelta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
        setMaskAccordingToDelta(scrollDelta, aChild);
        if(scrollDelta < 0) {
            // Scrolling up puts the tip layout back at its resting offset, undoing the slide to y
            // 0 done in focusSearch.
            mTipLayout.setY(mTipLayoutStart);
        }
        Log.d(TAG, "scrollToChild: " + scrollDelta + " aChild: " + aChild.toString());
        if (scrollDelta != 0) {
            // During a running scroll, the extra distance is added to the current target, and the
            // duration grows by |delta| / mSpeed.
            if(!mScroller.isFinished()) {
                Log.d(TAG, "ScrollExtend");
                mScroller.extendDuration((int) (Math.abs(scrollDelta / mSpeed)));
                mScroller.setFinalY(mScroller.getCurrY() + scrollDelta);
            } else {
                Log.d(TAG, "ScrollStart");
                if(aChild == mTipLayout) {
                    // The tip layout always scrolls in a fixed 200 ms. Other children take |delta|
                    // / mSpeed ms; for example, 300 px at speed 2.0 takes 150 ms.
                    mScroller.startScroll(0, getScrollY(), 0, scrollDelta, 200);
                } else {
                    mScroller.startScroll(0, getScrollY(), 0, scrollDelta, (int)(Math.abs(scrollDelta / mSpeed)));
                }
            }
            postInvalidate();
        }
    }

    public void setTopMask(final View aView) {
        // The mask is optional; every mask update is skipped while it is null.
        mTopMask = aView;
    }

    protected void setupGroupItemsTag() {
        // Calls setUpTag on every item child. It runs after init and 100 ms after an up/down key
        // is released.
        for(int i=0;i<this.getChildCount();i++) {
            View child = this.getChildAt(i);
            if(child instanceof GroupItemView) {
                ((GroupItemView)child).setUpTag();
            }
        }
        mNeedSetupTag = false;
    }

    protected Runnable mSetupTagRunnable = new Runnable() {
        public void run() {
            setupGroupItemsTag();
        }
    };

    protected Runnable mBannerRunnable = new Runnable() {
        public void run() {
            // Advances the banner only while no scroll runs, the page is at or above the start
            // offset and the banner is unfocused, then repeats every 5 s. Otherwise the loop stops
            // until init or an up/down key release schedules it again.
            if(mScroller.isFinished() && getScrollY() <= mScrollViewStart && !mBanner.hasFocus()) {
                mBanner.right();
                postDelayed(this, 5000);
            }
        }
    };
}
