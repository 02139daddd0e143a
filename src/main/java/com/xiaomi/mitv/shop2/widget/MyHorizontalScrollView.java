/*
 * Lays out adapter-built item views in one horizontal row, keeps the focused item on screen with a
 * linear Scroller, and queues D-pad left and right presses that arrive while a scroll is running.
 * init stores the item geometry, and loadContent rebuilds the items ahead of the cursor, which
 * stays the last child. setCursorId needs the cursor already in the layout, and init must run
 * before the first measure because mItemSize is read there. Every focus change passes through
 * requestChildFocus, which reports the new index and calls scrollToChild. computeScroll advances
 * the scroll each frame and, near its end, turns one queued direction into a focus move that
 * extends the same scroll, while mSavedFocusIdx records where focus returns when the row is
 * entered again.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;

public class MyHorizontalScrollView extends ViewGroup {

    private final String TAG = MyHorizontalScrollView.class.getCanonicalName();

    /**
     * Receives the child index of the newly focused view, and only when it differs from the
     * previously focused index.
     */
    public interface SelectionChangeListener {
        public void onSelectionChange(int aNewSelected);
    }

    /**
     * Scroll speed in pixels per millisecond: scrollToChild sets the duration to |delta / mSpeed|,
     * so 300 px at 2.0 takes 150 ms.
     */
    static final float InitSpeed = 2.0f;
    static final float MaxSpeed = 6.0f;
    static final float SpeedFactor = 1.0f;
    /**
     * computeScroll takes a queued direction once less than EventProcessInterval / 10, that is 20
     * ms, of the running scroll remains.
     */
    static final long EventProcessInterval = 200;
    static final float SpeedWaterMark = 3.0f;

    float mSpeed = InitSpeed;
    Scroller mScroller;
    /**
     * Holds the directions (FOCUS_LEFT or FOCUS_RIGHT) pressed while a scroll runs;
     * convertPendingEv clears it when the direction changes, so it never mixes the two.
     */
    LinkedList<Integer> mPendingEvents = new LinkedList<Integer>();
    BaseAdapter mAdapter;
    SelectionChangeListener mSelChangeListener;
    View mRightArrow;
    View mLeftArrow;
    Point mItemSize;
    /**
     * Horizontal gap in pixels between neighbouring items.
     */
    int mItemSpace;
    int mCursorId;
    int mCursorTop;
    int mCursorLeft;
    MyCursor mCursor;
    
    
    /**
     * Scratch rect reused by scrollToChild for the target child's bounds.
     */
    final Rect mTempRect = new Rect();
    /**
     * Offsets added to every item's layout position; mDeltaLeft is also added to each scroll
     * distance, so a scrolled-to item stops that many pixels in from the edge.
     */
    int mDeltaTop = 0, mDeltaLeft = 0;
    /**
     * Child index of the last focused item, which decides which item takes focus when the row is
     * entered.
     */
    int mSavedFocusIdx = 0;

    public MyHorizontalScrollView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);

        initMyHorizontalScrollView(aContext);
    }
    
    public MyHorizontalScrollView(Context aContext) {
        super(aContext);

        initMyHorizontalScrollView(aContext);
    }

    private void initMyHorizontalScrollView(Context aContext) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Children get the first chance at focus; the row itself takes focus only when no child
        // accepts it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // A linear interpolator keeps the scroll at a constant rate, so the duration derived from
        // mSpeed matches the real speed.
        mScroller = new Scroller(aContext, new LinearInterpolator());
    }

    public void setCursorId(int cursorId, int cursorLeft, int cursorTop) {
        mCursorId = cursorId;
        mCursorLeft = cursorLeft;
        mCursorTop = cursorTop;
        // A non-positive id leaves any earlier cursor in place.
        if (mCursorId > 0) {
            // The cursor must already be a descendant, since findViewById only searches this view
            // and its children.
            mCursor = (MyCursor) findViewById(mCursorId);
            ViewGroup.LayoutParams lp = mCursor.getLayoutParams();
            // Measured once here at its layout-param size, because onMeasure only measures the
            // items.
            mCursor.measure(
                    MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            mCursor.setSpeed(mSpeed);
            mCursor.setParam(500);
            mCursor.hide(false);
        }
    }

    public void setSelChangeListener(SelectionChangeListener aListener) {
        mSelChangeListener = aListener;
    }

    public void setLeftRightArrow(View leftArrow, View rightArrow) {
        mLeftArrow = leftArrow;
        mRightArrow = rightArrow;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    };

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row's own size comes straight from its layout params, ignoring the specs passed in,
        // so those params should hold pixel sizes.
        ViewGroup.LayoutParams lp = getLayoutParams();

        // Every item is forced to exactly mItemSize; the cursor, as the last child, is skipped.
        for (int i = 0; i < getItemCount(); i++) {
            View itmView = getChildAt(i);
            itmView.measure(
                    MeasureSpec.makeMeasureSpec(mItemSize.x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mItemSize.y, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(lp.width, lp.height);
    }
    
    // The last child is the cursor, not an item.
    public int getItemCount() {
        return getChildCount() - 1;
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        for (int i = 0; i < getItemCount(); i++) {
            View itmView = getChildAt(i);
            
            // Items sit at fixed steps of width plus gap: with width 200, gap 20 and mDeltaLeft
            // 30, item 2 spans 470 to 670.
            int left = (mItemSize.x * i + mItemSpace * i) + mDeltaLeft;
            int top = mDeltaTop;
            int right = left + mItemSize.x;
            int bottom = top + mItemSize.y;
            itmView.layout(left, top, right, bottom);
        }
        
        if (mCursor != null) {
            ViewGroup.LayoutParams lp = mCursor.getLayoutParams();
            // The cursor is placed at the fixed position given to setCursorId, whichever item has
            // focus.
            mCursor.layout(mCursorLeft,  mCursorTop, mCursorLeft + lp.width, mCursorTop + lp.height);
        }

        // Arrows fade out at either end: left when the scroll is at 0, right when the last item's
        // right edge is within the visible width.
        if (getItemCount() > 0 && mLeftArrow != null && mRightArrow != null) {
            if (getScrollX() == 0) {
                mLeftArrow.animate().alpha(0.0f);
            } else {
                mLeftArrow.animate().alpha(1.0f);
            }
            if(getItemCount() > 0){
                if(getChildAt(getItemCount() - 1).getRight() <= getScrollX() + getWidth()) {
                    mRightArrow.animate().alpha(0.0f);
                } else {
                    mRightArrow.animate().alpha(1.0f);
                }
            }
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        boolean handled = false;
        if (getItemCount() > 0) {
            // getChildAt returns null for an index past the end, so a stale saved index falls back
            // to the first child.
            View lastFocus = getChildAt(mSavedFocusIdx);
            if (lastFocus != null) {
                handled =  lastFocus.requestFocus();
            } else {
                handled = getChildAt(0).requestFocus();
            }
        }
        // False when there are no items; the framework then lets the row itself take focus.
        return handled;
    }

    /**
     * Queues the direction of a left or right key and returns true; any other key is ignored and
     * returns false.
     */
    boolean convertPendingEv(KeyEvent aEvent) {
        // 7 means no horizontal direction
        int pendingEv = 7;
        switch (aEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                pendingEv = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pendingEv = View.FOCUS_RIGHT;
                break;
        }
        boolean handled = false;
        if (pendingEv != 7) {
            // A press in the opposite direction drops the queued presses, so reversing cancels the
            // steps not yet taken.
            if (!mPendingEvents.isEmpty() && mPendingEvents.peekLast() != pendingEv) {
                mPendingEvents.clear();
            }
            mPendingEvents.add(pendingEv);

            // While below MaxSpeed, the speed is scaled by SpeedFactor and handed to the cursor.
            if (mSpeed < MaxSpeed) {
                mSpeed *= SpeedFactor;
                if (mCursor != null) {
                    mCursor.setSpeed(mSpeed);
                }
            }
            handled = true;
        }
        return handled;
    }

    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        // Children see the key first, and executeKeyEvent runs only when none of them consumed it;
        // a true result there keeps the system's default arrow navigation from moving focus at
        // once.
        return super.dispatchKeyEvent(aEvent) || executeKeyEvent(aEvent);
    }

    private boolean executeKeyEvent(KeyEvent aEvent) {
        boolean processed = false;
        int repeatCnt = aEvent.getRepeatCount();
        int keyCode = aEvent.getKeyCode();
        if (KeyEvent.ACTION_DOWN == aEvent.getAction()) {
            if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                if (repeatCnt == 0) {
                    // With no scroll running the press is not consumed, so ordinary focus
                    // navigation moves to the next item and starts a scroll.
                    if (!mScroller.isFinished()) {
                        convertPendingEv(aEvent);
                        processed = true;
                    }
                } else {
                    if (!mScroller.isFinished()) {
                        // Auto-repeat is queued only when the queue is empty, so a held key keeps
                        // at most one step waiting.
                        if (mPendingEvents.isEmpty()) {
                            convertPendingEv(aEvent);
                        }
                        processed = true;
                    }
                }
            }
        } else if (KeyEvent.ACTION_UP == aEvent.getAction()) {

            if (!mScroller.isFinished() && mSpeed > SpeedWaterMark) {
                convertPendingEv(aEvent);
            }

            // Releasing the key always restores the starting speed, and key-up events are never
            // consumed here.
            mSpeed = InitSpeed;
            if (mCursor != null) {
                mCursor.setSpeed(mSpeed);
            }

        }
        return processed;
    }

    void scrollToChild(View aChild) {
        // The child's bounds are converted into this view's scrolled content coordinates before
        // they are compared with the visible window.
        aChild.getDrawingRect(mTempRect);
        offsetDescendantRectToMyCoords(aChild, mTempRect);
        int delta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
        if (delta != 0) {
        	// mDeltaLeft is added in the direction of travel: with mDeltaLeft 30, a 100 px move
        	// right becomes 130 and a 100 px move left becomes -130.
        	if(delta > 0)
        		delta += mDeltaLeft;
        	else
        		delta -= mDeltaLeft;
            // A running scroll is lengthened instead of restarted: the end point moves delta past
            // the current position, and the time grows by |delta / mSpeed|.
            if (!mScroller.isFinished()) {
        		Log.d(TAG, "ScrollExtend");
        		mScroller.extendDuration((int) Math.abs(delta / mSpeed));
        		mScroller.setFinalX(mScroller.getCurrX() + delta);
            } else {
        		Log.d(TAG, "ScrollStart");
            	mScroller.startScroll(getScrollX(), 0, delta, 0,
                        (int) Math.abs(delta / mSpeed));
            }
            // Requests a redraw so that computeScroll starts applying the scroller's positions.
            postInvalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Called on each draw; true while the scroller still has positions to report.
        if (mScroller.computeScrollOffset()) {
            int curScrollX = mScroller.getCurrX();
            if (getScrollX() != curScrollX) {
                scrollTo(curScrollX, 0);
            }
            // Near the end of the current scroll, one queued direction is taken; the resulting
            // focus move calls requestChildFocus, which extends this same scroll.
            if (!mPendingEvents.isEmpty()
                    && mScroller.getDuration() - mScroller.timePassed() < EventProcessInterval / 10) {
                View next = null;
                View focusedChild = getFocusedChild();
                if (focusedChild != null) {
                    // View.focusSearch asks its parent, so this call reaches the focusSearch
                    // override below.
                    next = focusedChild.focusSearch(mPendingEvents.poll());
                }
                if (next != null) {
                    next.requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                } else {
                    // With no view in that direction, the remaining queued presses are dropped.
                    mPendingEvents.clear();
                }
            } else {
                // Keeps frames coming until the scroll finishes.
                postInvalidate();
            }
        } else {
            // Once the scroll has finished, the arrows are updated the same way as in onLayout.
            if (mLeftArrow != null && mRightArrow != null) {
                if (getScrollX() == 0) {
                    mLeftArrow.animate().alpha(0.0f);
                } else {
                    mLeftArrow.animate().alpha(1.0f);
                }
                if(getItemCount() > 0){
                	if(getChildAt(getItemCount() - 1).getRight() <= getScrollX() + getWidth()) {
                        mRightArrow.animate().alpha(0.0f);
                    } else {
                        mRightArrow.animate().alpha(1.0f);
                    }
                }
            }
        }
    }

    @Override
    public void requestChildFocus(View aChild, View aFocused) {
        int newFocusIdx = indexOfChild(aChild);
        if (mSelChangeListener != null) {
            // Compared before mSavedFocusIdx is updated below, so the listener fires only when the
            // focused item actually changes.
            if (newFocusIdx != mSavedFocusIdx) {
                mSelChangeListener.onSelectionChange(newFocusIdx);
            }
        }
        super.requestChildFocus(aChild, aFocused);
        // The scroll starts after super has recorded focus, and the index is saved last so that
        // the comparison above sees the old value.
        scrollToChild(aChild);
        mSavedFocusIdx = newFocusIdx;

    }

    @Override
    public View focusSearch(View aFocused, int aDirection) {
        // indexOfChild gives -1 for views that are not direct children, which sends them to the
        // default search.
        int focusIdx = indexOfChild(aFocused);
        View next = aFocused;
        if (focusIdx >= 0 && (aDirection == View.FOCUS_LEFT || aDirection == View.FOCUS_RIGHT)) {
            int nextFocusIdx = -1;
            // Walks past non-focusable items to the nearest focusable one; the walk to the right
            // stops at getItemCount, so the cursor is never chosen.
            if (aDirection == View.FOCUS_LEFT) {
                nextFocusIdx = focusIdx - 1;
                while (nextFocusIdx >= 0 && !getChildAt(nextFocusIdx).isFocusable()) {
                    nextFocusIdx--;
                }
            } else if (aDirection == View.FOCUS_RIGHT) {
                nextFocusIdx = focusIdx + 1;
                while (nextFocusIdx < getItemCount() && !getChildAt(nextFocusIdx).isFocusable()) {
                    nextFocusIdx++;
                }
            }

            // At either end no index qualifies and aFocused itself is returned, so left or right
            // never moves focus out of the row.
            if (nextFocusIdx >= 0 && nextFocusIdx < getItemCount()) {
                Log.d(TAG, "focusSearch: " + getChildAt(nextFocusIdx).toString() + " focusIdx: "
                        + focusIdx);
                if (getChildAt(nextFocusIdx).isFocusable()) {
                    next = getChildAt(nextFocusIdx);
                }
            }
        } else {
            next = super.focusSearch(aFocused, aDirection);
            // When focus would leave for a view that is not one of the row's children, the cursor
            // is hidden.
            if (next != null && -1 == indexOfChild(next) && mCursor != null) {
                mCursor.hide(true);
            }
        }
        return next;
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        // While an item holds focus, the normal collection over all focusables applies.
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else {
            if (getItemCount() > 0) {
            	// Focus entering from outside is offered only the saved item, or the first item if
            	// that index is past the end; with no items nothing is offered, not even the row.
            	View savedFocus = getChildAt(mSavedFocusIdx);
            	if(savedFocus != null) {
            		aFocusables.add(savedFocus);
            	} else {
            		aFocusables.add(getChildAt(0));
            	}
            } else {
            	Log.d(TAG, "do not add self");
            }
        }
    }

    public void init(BaseAdapter adapter, int aItemWidth, int aItemHeight,
            int aSpaceH, int deltaLeft, int deltaTop) {
        // Moves the observer from the old adapter to the new one, so only the current adapter
        // triggers rebuilds.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mItemSize = new Point(aItemWidth, aItemHeight);
        mItemSpace = aSpaceH;
        mDeltaLeft = deltaLeft;
        mDeltaTop = deltaTop;
        
        loadContent();
    }

    protected void loadContent() {
        // Removes items from the last down so earlier indices stay valid, leaving the cursor that
        // follows them.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            removeViewAt(i);
        }

        if (mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Each view is created fresh with no view to reuse, and is inserted at i so that
                // it lands ahead of the cursor.
                View newView = mAdapter.getView(i, null, this);
                if (newView != null) {
                    addView(newView, i);
                }
            }
            // The view and the scroller both return to the start for the new content.
            setScrollX(0);
            mScroller.setFinalX(0);

            // Posted so that it runs after the new items are attached; if the row itself holds
            // focus, the first item takes it.
            post(new Runnable() {
                 @Override
                 public void run() {
                     if (isFocused()) {
                         getChildAt(0).requestFocus();
                     }
                 }
            });
        }
    }

    /**
     * Returns how far to scroll to make the rect visible: positive when it passes the right edge,
     * negative for the left edge, and 0 when it already fits. With scroll 500 and width 1000, a
     * rect from 400 to 600 gives -100.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        int delta = 0;
        int width = getWidth();
        int screenLeft = getScrollX();
        int screenRight = screenLeft + width;
        if (aRect.right > screenRight) {
            delta = aRect.right - screenRight;
        } else if (aRect.left < screenLeft) {
            delta = aRect.left - screenLeft;
        }
        return delta;
    }

    /**
     * Any data change rebuilds every item view and resets the scroll.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            loadContent();
        }
    };

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public int getSaveFocusIdx() {
    	return mSavedFocusIdx;
    }

	public void setSaveFocusIdx(int saveFocusIdx) {
		// Records the index and scrolls to that item, then moves the cursor onto it; mCursor must
		// be set, and the index must name an existing item.
		resetUI(0, 0, saveFocusIdx);
		mCursor.mov2View(getChildAt(saveFocusIdx));
	}
	
	public void resetUI() {
      	// Jumps to the start without animation and points the saved index at the first item.
      	scrollTo(0, 0);
    	mSavedFocusIdx = 0;
	}
	
    public void resetUI(int x, int y, int savedFocusIdx) {
    	mSavedFocusIdx = savedFocusIdx;
    	// getChildAt must return a view for this index, because scrollToChild reads its bounds.
    	scrollToChild(getChildAt(savedFocusIdx));
    }
	
	public View getCursor() {
		return mCursor;
	}

	public int getDeltaLeft() {
		return mDeltaLeft;
	}

	public int getDeltaTop() {
		return mDeltaTop;
	}

}
