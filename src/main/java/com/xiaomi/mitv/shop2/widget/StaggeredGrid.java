/*
 * Tracks a contiguous window of placed item indices and the row each item went to, for a grid
 * whose rows grow in both directions. Subclasses choose rows with the min/max edge helpers and
 * call appendItemToRow or prependItemToRow, which record the location and then have the Provider
 * create the item. removeFirst, removeLast and clear shrink the window and reset the first index
 * to -1 once it is empty.
 */
package com.xiaomi.mitv.shop2.widget;

import android.support.v4.util.CircularArray;

/**
 * Bookkeeping for a grid of mNumRows rows filled in item order: it remembers which row each laid
 * out item went to (mLocations, a window of consecutive indices starting at getFirstIndex()) and
 * how far each row reaches (Row.low / Row.high). Subclasses decide the row of every new item;
 * the Provider creates the item and must update the row's low and high edges it occupies.
 */
abstract class StaggeredGrid {

    /**
     * Supplies the items. createItem lays out item index in row rowIndex, at the high end of the
     * row when append is true and at its low end otherwise, and updates that row's low/high.
     */
    public interface Provider {
        int getCount();

        void createItem(int index, int rowIndex, boolean append);
    }

    /**
     * Where one item was placed.
     */
    public static class Location {
        public int row;

        public Location(int row) {
            this.row = row;
        }
    }

    /**
     * Extent of one row along the scrolling direction.
     */
    public static class Row {
        public int low;
        public int high;
    }

    protected Provider mProvider;
    protected int mNumRows = 1;
    protected Row[] mRows;
    /**
     * The location of item getFirstIndex() + i sits at position i; 64 is only the starting
     * capacity.
     */
    protected CircularArray<Location> mLocations = new CircularArray<Location>(64);
    /** Index of the first item in mLocations, -1 while nothing is placed. */
    private int mFirstIndex = -1;
    /** Index and row the first item goes to when filling an empty grid, -1 for the defaults. */
    protected int mStartIndex = -1;
    protected int mStartRow = -1;

    public final void setProvider(Provider provider) {
        mProvider = provider;
    }

    public final void setRows(Row[] rows) {
        if (rows == null || rows.length == 0) {
            // At least one row is required, because every edge helper starts from row 0.
            throw new IllegalArgumentException();
        }
        mNumRows = rows.length;
        mRows = rows;
    }

    public final int getNumRows() {
        return mNumRows;
    }

    public final Row[] getRows() {
        return mRows;
    }

    public final void setStart(int startIndex, int startRow) {
        mStartIndex = startIndex;
        mStartRow = startRow;
    }

    public final int getFirstIndex() {
        return mFirstIndex;
    }

    /**
     * -1 when nothing is placed (getFirstIndex() is then -1 too, and size 0).
     */
    public final int getLastIndex() {
        // For example, first index 10 with 3 locations gives 12.
        return mFirstIndex + mLocations.size() - 1;
    }

    public final int getSize() {
        return mLocations.size();
    }

    public final Location getLocation(int index) {
        // Indices outside the window, and any index on an empty grid, return null rather than
        // reading the array.
        if (mLocations.size() == 0 || index < mFirstIndex || index > getLastIndex()) {
            return null;
        }
        return mLocations.get(index - mFirstIndex);
    }

    public final void removeFirst() {
        // The window now starts one index later; when the last location is removed, -1 marks the
        // grid empty again.
        mFirstIndex++;
        mLocations.popFirst();
        if (mLocations.size() == 0) {
            mFirstIndex = -1;
        }
    }

    public final void removeLast() {
        mLocations.popLast();
        // Removing from the end leaves the first index alone unless the window empties.
        if (mLocations.size() == 0) {
            mFirstIndex = -1;
        }
    }

    /**
     * Forgets every placed item; the rows' extents are left to the caller.
     */
    public final void clear() {
        mLocations.clear();
        mFirstIndex = -1;
    }

    /**
     * Ties go to the lowest row index, because only a strictly greater edge replaces the current
     * pick; for highs 5, 9, 9 this returns row 1.
     */
    protected final int getMaxHighRowIndex() {
        int maxRow = 0;
        for (int i = 1; i < mNumRows; i++) {
            if (mRows[i].high > mRows[maxRow].high) {
                maxRow = i;
            }
        }
        return maxRow;
    }

    protected final int getMinHighRowIndex() {
        int minRow = 0;
        for (int i = 1; i < mNumRows; i++) {
            if (mRows[i].high < mRows[minRow].high) {
                minRow = i;
            }
        }
        return minRow;
    }

    protected final int getMaxLowRowIndex() {
        int maxRow = 0;
        for (int i = 1; i < mNumRows; i++) {
            if (mRows[i].low > mRows[maxRow].low) {
                maxRow = i;
            }
        }
        return maxRow;
    }

    /**
     * Ties keep the lowest row index here too.
     */
    protected final int getMinLowRowIndex() {
        int minRow = 0;
        for (int i = 1; i < mNumRows; i++) {
            if (mRows[i].low < mRows[minRow].low) {
                minRow = i;
            }
        }
        return minRow;
    }

    /**
     * Places itemIndex, which must be getLastIndex() + 1 (or any index on an empty grid), at the
     * end of row rowIndex.
     */
    protected final Location appendItemToRow(int itemIndex, int rowIndex) {
        Location loc = new Location(rowIndex);
        if (mLocations.size() == 0) {
            // Only the first placed item sets the first index; later appends extend the window at
            // its end.
            mFirstIndex = itemIndex;
        }
        mLocations.addLast(loc);
        // The location is recorded before createItem, so the Provider can already look up this
        // index's row.
        mProvider.createItem(itemIndex, rowIndex, true);
        return loc;
    }

    /**
     * Places itemIndex, which must be getFirstIndex() - 1 (or any index on an empty grid), at the
     * start of row rowIndex.
     */
    protected final Location prependItemToRow(int itemIndex, int rowIndex) {
        Location loc = new Location(rowIndex);
        // Prepending always moves the window start, which also covers an empty grid.
        mFirstIndex = itemIndex;
        mLocations.addFirst(loc);
        mProvider.createItem(itemIndex, rowIndex, false);
        return loc;
    }

    /**
     * Appends items until every row's high edge reaches toLimit or the items run out.
     */
    public abstract void appendItems(int toLimit);

    /**
     * Prepends items until every row's low edge reaches toLimit or index 0 is placed.
     */
    public abstract void prependItems(int toLimit);

    /**
     * Keeps only the items around itemIndex and removes the rest.
     */
    public abstract void stripDownTo(int itemIndex);
}
