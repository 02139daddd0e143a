/*
 * Lays out provider items across mNumRows staggered rows: appendItems grows the loaded range
 * forward, prependItems grows it backward, and stripDownTo trims it. Both fill methods place one
 * item per row in a pass. They then pad each later row until its edge reaches the extreme edge
 * taken at the start of that pass, and they repeat passes until the limit is met or items run out.
 * All steps work through the base grid's shared mLocations and mRows state, so the loaded items
 * stay a contiguous index range.
 */
package com.xiaomi.mitv.shop2.widget;

final class StaggeredGridDefault extends StaggeredGrid {

    /**
     * 按行依次向后追加元素, 直到最短一行的 high 达到 toLimit 或元素用完
     */
    @Override
    public void appendItems(int toLimit) {
        // Both exits below compare index to count, so an empty provider returns before anything is
        // placed.
        final int count = mProvider.getCount();

        int index;
        int row;
        if (mLocations.size() > 0) {
            // Continue after the last placed item, in the next row with wrap-around: with 3 rows
            // and the last item in row 2, the next item goes to row (2 + 1) % 3 = 0.
            index = getLastIndex() + 1;
            row = (mLocations.getLast().row + 1) % mNumRows;
        } else {
            // With nothing laid out, start at mStartIndex (or 0). Unless a start row is fixed, the
            // row is index % mNumRows, so index 7 with 3 rows starts in row 1.
            index = mStartIndex != -1 ? mStartIndex : 0;
            row = mStartRow != -1 ? mStartRow : index % mNumRows;
        }

        for (;;) {
            // The padding target is the highest row's high edge at the start of each pass. On the
            // very first item there is none yet, so it is read right after that item is placed.
            int maxIndex = mLocations.size() > 0 ? getMaxHighRowIndex() : -1;
            int maxPos = maxIndex != -1 ? mRows[maxIndex].high : Integer.MIN_VALUE;

            while (row < mNumRows) {
                if (index == count) {
                    return;
                }
                appendItemToRow(index, row);
                index ++;
                if (maxIndex == -1) {
                    maxIndex = getMaxHighRowIndex();
                    maxPos = mRows[maxIndex].high;
                } else if (row != maxIndex) {
                    // 把当前行补齐到最高一行的位置
                    for (;;) {
                        if (mRows[row].high < maxPos) {
                            if (index == count) {
                                return;
                            }
                            appendItemToRow(index, row);
                            index ++;
                        } else {
                            break;
                        }
                    }
                }

                row ++;
            }
            // After a full pass, another one starts from row 0 only while the shortest row is
            // still below toLimit, so every row reaches the limit unless items run out.
            if (mRows[getMinHighRowIndex()].high < toLimit) {
                row = 0;
            } else {
                break;
            }
        }
    }

    @Override
    public void prependItems(int toLimit) {
        // An empty provider places nothing. Otherwise index counts down, and filling stops once it
        // passes 0.
        if (mProvider.getCount() > 0) {
            int index; // 索引
            int row; // 行数
            if (mLocations.size() > 0) {
                index = getFirstIndex() - 1;
                row = mLocations.getFirst().row;
                // When the first item sits in row 0, filling wraps back to the last row, mirroring
                // the modulo step in appendItems.
                if (row == 0) {
                    row = mNumRows - 1;
                } else {
                    row --;
                }
            } else {
                index = mStartIndex != -1 ? mStartIndex : 0;
                row = mStartRow != -1 ? mStartRow : index % mNumRows;
            }
            while (true) {
                // Mirrors appendItems with low edges: each later row in a pass is padded until its
                // low edge is no greater than the lowest low edge found at the start of the pass.
                int maxIndex = mLocations.size() > 0 ? getMinLowRowIndex() : -1; // 最边沿一行, 行数
                int maxPos = maxIndex != -1 ? mRows[maxIndex].low : Integer.MAX_VALUE; // 最边沿行, 中的最上方一个 Location#low
                while (row >= 0) {
                    if (index < 0) {
                        return;
                    }
                    prependItemToRow(index, row);
                    index--;
                    if (maxIndex == -1) {
                        maxIndex = getMinLowRowIndex(); // 最边沿一行, 行数
                        maxPos = mRows[maxIndex].low; // 最边沿行, 中的最上方一个 Location#low
                    } else if (row != maxIndex) {
                        while (true) {
                            if (mRows[row].low > maxPos) {
                                if (index < 0) {
                                    return;
                                }
                                prependItemToRow(index, row);
                                index--;
                            } else {
                                break;
                            }
                        }
                    }
                    row--;
                }
                // Another pass, starting from the last row, runs only while the row with the
                // greatest low edge is still above toLimit.
                if (mRows[getMaxLowRowIndex()].low <= toLimit) {
                    return;
                } else {
                    row = mNumRows - 1;
                }
            }
        }
    }

    /**
     * 移出操作: 只保留给定位置所在的那一行, 移除其前后的元素
     */
    @Override
    public final void stripDownTo(int offset) {
        // An offset that is not currently laid out leaves the grid unchanged.
        Location loc = getLocation(offset);
        if (loc != null) { // 返回当前位置行
            int first = getFirstIndex();
            int last = getLastIndex();

            // 向下 eat
            int row = loc.row;
            // Walks forward until it meets an item in the last row or the last index, and backward
            // until row 0 or the first index. With 3 rows and offset in row 1, the kept span runs
            // from the nearest earlier row-0 item to the nearest later row-2 item.
            int endOffset = offset;
            int endRow = row;
            while (endRow < mNumRows - 1 && endOffset < last) {
                loc = getLocation(++endOffset);
                endRow = loc.row;
            }

            // 向上 eat
            int startOffset = offset;
            int startRow = row;
            while (startRow > 0 && startOffset > first) {
                loc = getLocation(--startOffset);
                startRow = loc.row;
            }

            // 移除起始行
            for (int i = first; i < startOffset; i ++) {
                removeFirst();
            }
            // 移除末尾行
            for (int i = endOffset; i < last; i ++) {
                removeLast();
            }
        }

    }

}
