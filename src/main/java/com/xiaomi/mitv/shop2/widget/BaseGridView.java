/*
 * A RecyclerView base that hands layout and scrolling to the GridLayoutManager made in the
 * constructor, and keeps selection, focus routing and spacing itself. Subclasses pass the
 * orientation and call initBaseGridViewAttributes to read the XML flags. mSelectedPosition is the
 * shared state: setSelectedPosition and requestChildFocus change it, and onLayoutCompleted
 * finishes focus moves and reports that had to wait for a child to exist. dispatchChildSelected
 * reports each change once, tracked through mDispatchedPosition. addFocusables,
 * onRequestFocusInDescendants and focusSearch route D-pad focus into and out of the grid.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;

/**
 * RecyclerView for D-pad screens with one selected position. Focus follows the selection: when
 * the grid takes focus the selected child gets it, and a child that takes focus becomes the
 * selection (reported to the OnChildSelectedListener) and is scrolled into view as the focus
 * scroll strategy says. Items are spaced by the vertical and horizontal margins.
 */
public abstract class BaseGridView extends RecyclerView {

    /** Focused child scrolled so its centre sits on the keyline. */
    public final static int FOCUS_SCROLL_ALIGNED = 0;
    /** Focused child scrolled only as far as needed to show it whole. */
    public final static int FOCUS_SCROLL_ITEM = 1;
    /** Taken as FOCUS_SCROLL_ITEM. */
    public final static int FOCUS_SCROLL_PAGE = 2;

    /**
     * Values for setWindowAlignment, handed straight to the layout manager.
     */
    public final static int WINDOW_ALIGN_NO_EDGE = 0;
    public final static int WINDOW_ALIGN_LOW_EDGE = 1;
    public final static int WINDOW_ALIGN_HIGH_EDGE = 2;
    public final static int WINDOW_ALIGN_BOTH_EDGE = 3;

    protected final GridLayoutManager mLayoutManager;
    /**
     * The position the grid treats as current; it may point past the laid-out children until a
     * layout brings it in.
     */
    private int mSelectedPosition = 0;
    /**
     * The last position reported to the listener, NO_POSITION before any report; comparing it with
     * mSelectedPosition keeps one change from being reported twice.
     */
    private int mDispatchedPosition = NO_POSITION;
    /** The selected child is to take focus once it is laid out. */
    private boolean mFocusPending = false;
    private OnChildSelectedListener mChildSelectedListener;
    /**
     * Set from XML in initBaseGridViewAttributes or by the setters below; zero margins mean items
     * touch.
     */
    private boolean mFocusSearchDisabled = false;
    private boolean mFocusOutFront = false;
    private boolean mFocusOutEnd = false;
    private int mVerticalMargin = 0;
    private int mHorizontalMargin = 0;

    private final ItemDecoration mMarginDecoration = new ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            if (lp instanceof android.support.v7.widget.GridLayoutManager.LayoutParams) {
                android.support.v7.widget.GridLayoutManager.LayoutParams glp =
                        (android.support.v7.widget.GridLayoutManager.LayoutParams) lp;
                int position = lp.getViewLayoutPosition();
                // Margins go between items only: before every item but those of the first line,
                // and before every item but the first of each line.
                boolean firstLine = position != NO_POSITION
                        && position < mLayoutManager.getSpanCount();
                // With span count 4 in a vertical grid, positions 0 to 3 get top 0 and position 4
                // gets mVerticalMargin; span index 0 gets left 0.
                boolean firstInLine = glp.getSpanIndex() == 0;
                // Horizontal grids swap the roles: lines are columns, so the gap between lines is
                // horizontal.
                if (mLayoutManager.getOrientation() == VERTICAL) {
                    outRect.top = firstLine ? 0 : mVerticalMargin;
                    outRect.left = firstInLine ? 0 : mHorizontalMargin;
                } else {
                    outRect.left = firstLine ? 0 : mHorizontalMargin;
                    outRect.top = firstInLine ? 0 : mVerticalMargin;
                }
            }
        }
    };

    public BaseGridView(Context context, AttributeSet attrs, int defStyle, int orientation) {
        super(context, attrs, defStyle);
        // Layout is delegated to the package's GridLayoutManager, which is given this view so it
        // can reach back into the grid.
        mLayoutManager = new GridLayoutManager(this, orientation);
        setLayoutManager(mLayoutManager);
        // Children are offered focus before the grid itself, so focus normally lands on an item.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setHasFixedSize(true);
        // Needed for getChildDrawingOrder below to be consulted when drawing.
        setChildrenDrawingOrderEnabled(true);
        addItemDecoration(mMarginDecoration);
    }

    protected void initBaseGridViewAttributes(Context context, AttributeSet attrs) {
        // Unset attributes leave both focus-out flags off and both margins at zero; the TypedArray
        // is recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lbBaseGridView);
        mFocusOutFront = a.getBoolean(R.styleable.lbBaseGridView_focusOutFront, false);
        mFocusOutEnd = a.getBoolean(R.styleable.lbBaseGridView_focusOutEnd, false);
        mVerticalMargin = a.getDimensionPixelSize(R.styleable.lbBaseGridView_verticalMargin, 0);
        mHorizontalMargin = a.getDimensionPixelSize(R.styleable.lbBaseGridView_horizontalMargin, 0);
        a.recycle();
    }

    public void setFocusScrollStrategy(int scrollStrategy) {
        mLayoutManager.setFocusScrollStrategy(scrollStrategy);
    }

    public int getFocusScrollStrategy() {
        return mLayoutManager.getFocusScrollStrategy();
    }

    public void setWindowAlignment(int windowAlignment) {
        // requestLayout makes the new alignment take effect on the next layout pass.
        mLayoutManager.setWindowAlignment(windowAlignment);
        requestLayout();
    }

    public int getWindowAlignment() {
        return mLayoutManager.getWindowAlignment();
    }

    public void setWindowAlignmentOffset(int offset) {
        mLayoutManager.setWindowAlignmentOffset(offset);
        requestLayout();
    }

    public int getWindowAlignmentOffset() {
        return mLayoutManager.getWindowAlignmentOffset();
    }

    /**
     * Space between two rows of items.
     */
    public void setVerticalMargin(int margin) {
        mVerticalMargin = margin;
        // Re-runs getItemOffsets for every child so the new gap is applied.
        invalidateItemDecorations();
    }

    public int getVerticalMargin() {
        return mVerticalMargin;
    }

    /**
     * Space between two columns of items.
     */
    public void setHorizontalMargin(int margin) {
        mHorizontalMargin = margin;
        invalidateItemDecorations();
    }

    public int getHorizontalMargin() {
        return mHorizontalMargin;
    }

    public void setItemMargin(int margin) {
        mVerticalMargin = margin;
        mHorizontalMargin = margin;
        invalidateItemDecorations();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mLayoutManager.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mLayoutManager.isScrollEnabled();
    }

    /**
     * With false, item changes are applied without the default add/remove/move animations.
     */
    public void setAnimateChildLayout(boolean animateChildLayout) {
        setItemAnimator(animateChildLayout ? new DefaultItemAnimator() : null);
    }

    public boolean isChildLayoutAnimated() {
        return getItemAnimator() != null;
    }

    /**
     * With true, the D-pad never moves focus away from the focused child.
     */
    public void setFocusSearchDisabled(boolean disabled) {
        mFocusSearchDisabled = disabled;
    }

    public boolean isFocusSearchDisabled() {
        return mFocusSearchDisabled;
    }

    public void setOnChildSelectedListener(OnChildSelectedListener listener) {
        mChildSelectedListener = listener;
    }

    /**
     * Selects position: the child there takes focus if the grid has it, and is scrolled to.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        View view = mLayoutManager.findViewByPosition(position);
        if (view == null) {
            // Not laid out yet: bring it in; onLayoutCompleted focuses it.
            mFocusPending = hasFocus();
            // scrollToPosition only brings the position into layout; the listener report waits for
            // onLayoutCompleted.
            mLayoutManager.scrollToPosition(position);
            return;
        }
        if (hasFocus()) {
            view.requestFocus();
        } else {
            // Without focus nothing else scrolls the child, so only the aligned strategy moves it,
            // by the layout manager's distance from the keyline; other strategies leave the view
            // where it is.
            int delta = mLayoutManager.getAlignDelta(view);
            if (getFocusScrollStrategy() == FOCUS_SCROLL_ALIGNED && delta != 0 && isScrollEnabled()) {
                if (mLayoutManager.getOrientation() == VERTICAL) {
                    smoothScrollBy(0, delta);
                } else {
                    smoothScrollBy(delta, 0);
                }
            }
        }
        // When the grid had focus, the requestFocus above may already have reported through
        // requestChildFocus; this check keeps that from happening twice.
        if (mDispatchedPosition != mSelectedPosition) {
            dispatchChildSelected();
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Called by the layout manager after each layout pass.
     */
    void onLayoutCompleted() {
        View view = mLayoutManager.findViewByPosition(mSelectedPosition);
        if (view == null) {
            return;
        }
        // The grid itself holds focus when it took it before any child existed; hand it on.
        if (isFocused() || mFocusPending) {
            mFocusPending = false;
            final View target = view;
            // Posted so focus changes after the layout pass ends; by then focus may have left the
            // grid or the view may have been recycled, which run checks.
            post(new Runnable() {
                @Override
                public void run() {
                    if (hasFocus() && target.getParent() == BaseGridView.this) {
                        target.requestFocus();
                    }
                }
            });
        }
        if (mDispatchedPosition != mSelectedPosition) {
            final View selected = view;
            post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked at run time, because another report or a new selection may have
                    // come first; the view must still be this grid's child at the selected
                    // position.
                    if (mDispatchedPosition != mSelectedPosition
                            && selected.getParent() == BaseGridView.this
                            && getChildAdapterPosition(selected) == mSelectedPosition) {
                        dispatchChildSelected();
                    }
                }
            });
        }
    }

    private void dispatchChildSelected() {
        // Without a listener nothing is marked as reported, so a listener set later still hears of
        // the current selection on the next layout or focus change.
        if (mChildSelectedListener == null) {
            return;
        }
        View view = mLayoutManager.findViewByPosition(mSelectedPosition);
        if (view == null) {
            return;
        }
        mDispatchedPosition = mSelectedPosition;
        // The id is NO_ID unless the adapter has stable ids.
        long id = getAdapter() != null && getAdapter().hasStableIds()
                ? getAdapter().getItemId(mSelectedPosition) : NO_ID;
        mChildSelectedListener.onChildSelected(this, view, mSelectedPosition, id);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = getChildAdapterPosition(child);
        // Reports a newly focused position, and re-reports the same position while it has not yet
        // been dispatched.
        if (position != NO_POSITION && (position != mSelectedPosition
                || mDispatchedPosition != position)) {
            mSelectedPosition = position;
            dispatchChildSelected();
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        View view = mLayoutManager.findViewByPosition(mSelectedPosition);
        // Focus entering the grid goes to the selected child first; if that child is absent or
        // refuses, the default search over all children runs.
        if (view != null && view.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * Focus coming from outside lands on the selected child.
     */
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // Once the grid holds focus, the normal list of all children is used so the D-pad can move
        // between items; blocked descendants also keep the default behaviour.
        if (hasFocus() || getDescendantFocusability() == FOCUS_BLOCK_DESCENDANTS) {
            super.addFocusables(views, direction, focusableMode);
            return;
        }
        View view = mLayoutManager.findViewByPosition(mSelectedPosition);
        int count = views.size();
        if (view != null && view.getVisibility() == VISIBLE) {
            view.addFocusables(views, direction, focusableMode);
        }
        // If nothing was added, the selected child is missing, hidden or unfocusable, and all
        // children are offered as usual.
        if (views.size() == count) {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    /**
     * Focus does not leave the grid past its first or last item (along the scrolling direction)
     * unless focusOutFront / focusOutEnd is set.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        if (mFocusSearchDisabled) {
            return focused;
        }
        View next = super.focusSearch(focused, direction);
        // Any target inside the grid is accepted; the edge rules below apply only when focus would
        // leave the grid or finds nothing.
        if (next != null && isDescendant(next)) {
            return next;
        }
        boolean vertical = mLayoutManager.getOrientation() == VERTICAL;
        boolean front = vertical ? direction == FOCUS_UP : direction == FOCUS_LEFT;
        boolean end = vertical ? direction == FOCUS_DOWN : direction == FOCUS_RIGHT;
        // In a vertical grid with focusOutFront false, FOCUS_UP from the first row returns
        // focused, so focus stays put. FOCUS_LEFT and FOCUS_RIGHT are neither front nor end, so
        // they may leave the grid.
        if ((front && !mFocusOutFront) || (end && !mFocusOutEnd)) {
            return focused;
        }
        return next;
    }

    private boolean isDescendant(View view) {
        // Walks up the parent chain and stops at the first parent that is not a View, such as the
        // view root.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The focused child is drawn last, so a child enlarged on focus is not covered by its
     * neighbours.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        View focusedChild = getFocusedChild();
        int focusIndex = focusedChild == null ? -1 : indexOfChild(focusedChild);
        if (focusIndex < 0) {
            return i;
        }
        // With 5 children and the focused one at index 1, the drawing order is 0, 2, 3, 4, 1.
        if (i < focusIndex) {
            return i;
        } else if (i < childCount - 1) {
            // Children after the focused one move up a slot, and the last slot goes to the focused
            // child.
            return i + 1;
        } else {
            return focusIndex;
        }
    }
}
