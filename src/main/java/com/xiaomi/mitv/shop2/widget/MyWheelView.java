/*
 * Draws a window of mItemCount rows around mCurrentItem, with row itemCount/2 as the current one,
 * reading strings from a MyWheelAdapter on every draw. Row size, text sizes, focus drawable, inset
 * and gravity come from attributes in the constructor, and onMeasure sizes the view to exactly
 * that many rows. Up and down keys move the index by one within the adapter's range and report it,
 * while setAdapter and setCurrentItem move it silently. Every change invalidates, so onDraw
 * recomputes the window.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

/**
 * Vertical picker drawing itemCount rows of its adapter's strings with the current item in the
 * middle row. Up and down change the current item and tell the listener; Enter clicks. The middle
 * row is drawn over focusButtonDrawable while the view has focus.
 */
public class MyWheelView extends View {
    /**
     * Rows shown when itemCount is not set.
     */
    private static final int DEFAULT_ITEM_COUNT = 5;

    private MyWheelAdapter mAdapter;
    private MyWheelViewChangeSelectedListener mListener;
    /**
     * Adapter index of the item in the middle row; stays 0 with no adapter.
     */
    private int mCurrentItem = 0;

    private int mItemHeight;
    private int mItemWidth;
    private int mItemCount;
    private int mSelectedTextSize;
    private int mTextSize;
    private Drawable mFocusDrawable;
    private int mItemPaddingLeft;
    private int mItemGravity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyWheelView(Context context) {
        this(context, null);
    }

    public MyWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyWheelView);
        // Defaults are given in dp and scaled by density: at density 1.5 the default row height is
        // 90 px, selected text 48 px and other text 39 px.
        float density = getResources().getDisplayMetrics().density;
        mItemHeight = a.getDimensionPixelSize(R.styleable.MyWheelView_itemHeight, (int) (60 * density));
        // A width of 0 makes onMeasure fall back to the suggested minimum width.
        mItemWidth = a.getDimensionPixelSize(R.styleable.MyWheelView_itemWidth, 0);
        mItemCount = a.getInt(R.styleable.MyWheelView_itemCount, DEFAULT_ITEM_COUNT);
        mSelectedTextSize = a.getDimensionPixelSize(R.styleable.MyWheelView_itemTextSize1, (int) (32 * density));
        mTextSize = a.getDimensionPixelSize(R.styleable.MyWheelView_itemTextSize2, (int) (26 * density));
        mFocusDrawable = a.getDrawable(R.styleable.MyWheelView_focusButtonDrawable);
        mItemPaddingLeft = a.getDimensionPixelSize(R.styleable.MyWheelView_itemPaddingLeft, 0);
        // Gravity flags, of which only the horizontal part is used when drawing.
        mItemGravity = a.getInt(R.styleable.MyWheelView_itemGravity, Gravity.CENTER_HORIZONTAL);
        a.recycle();
        // At least one row is kept, so a zero or negative itemCount still shows the current item.
        if (mItemCount < 1) {
            mItemCount = 1;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    /**
     * Shows adapter from its first item.
     */
    public void setAdapter(MyWheelAdapter adapter) {
        mAdapter = adapter;
        // The listener is not called for this reset.
        mCurrentItem = 0;
        invalidate();
    }

    public MyWheelAdapter getAdapter() {
        return mAdapter;
    }

    public void setListener(MyWheelViewChangeSelectedListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Moves to index, kept within the adapter's items; the listener is not told.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            mCurrentItem = 0;
        } else {
            // Clamped into range: with 10 items, index 12 gives 9 and -3 gives 0.
            mCurrentItem = Math.max(0, Math.min(index, count - 1));
        }
        invalidate();
    }

    private int getItemsCount() {
        // A null adapter counts as empty, so nothing is drawn and up and down are not consumed.
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int count = getItemsCount();
        // At the first or last item, or with no items, the key is passed to super and not
        // consumed, so focus search can take it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mCurrentItem > 0) {
            changeCurrentItem(mCurrentItem - 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mCurrentItem < count - 1) {
            changeCurrentItem(mCurrentItem + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void changeCurrentItem(int index) {
        mCurrentItem = index;
        invalidate();
        if (mListener != null) {
            mListener.onSelectedChanged(index);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Redraws because the focus background is shown only while the view has focus.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always rows times row height plus padding: 5 rows of 90 px with 10 px of
        // padding above and below gives 470, which resolveSize shrinks under a smaller AT_MOST
        // limit.
        int width = mItemWidth > 0 ? mItemWidth + getPaddingLeft() + getPaddingRight()
                : getSuggestedMinimumWidth();
        int height = mItemHeight * mItemCount + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        // With 5 rows the middle is row 2. With 4 rows it is also row 2, the third, so even counts
        // show one more row above the current item than below it.
        int middleRow = mItemCount / 2;
        int middleTop = getPaddingTop() + middleRow * mItemHeight;
        // Drawn before the text, so the text sits on top of the focus background.
        if (hasFocus() && mFocusDrawable != null) {
            mFocusDrawable.setBounds(left, middleTop, right, middleTop + mItemHeight);
            mFocusDrawable.draw(canvas);
        }
        int count = getItemsCount();
        for (int row = 0; row < mItemCount; row++) {
            // With current item 7 and middle row 2, rows 0 to 4 show items 5 to 9. Indexes outside
            // the adapter leave blank rows, as happens at either end of the list.
            int index = mCurrentItem - middleRow + row;
            if (index < 0 || index >= count) {
                continue;
            }
            String text = mAdapter.getItem(index);
            // A null string leaves its row blank.
            if (text == null) {
                continue;
            }
            boolean current = row == middleRow;
            mPaint.setTextSize(current ? mSelectedTextSize : mTextSize);
            // The current row is opaque white and the others white at 0x99 alpha, about 60
            // percent.
            mPaint.setColor(current ? Color.WHITE : 0x99FFFFFF);
            float x;
            // Under this mask START and END reduce to LEFT and RIGHT, so they align the same way.
            int horizontal = mItemGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.LEFT || horizontal == Gravity.START) {
                mPaint.setTextAlign(Paint.Align.LEFT);
                x = left + mItemPaddingLeft;
            } else if (horizontal == Gravity.RIGHT || horizontal == Gravity.END) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                // itemPaddingLeft is the inset from the right edge for right gravity and a shift
                // to the right for centred text.
                x = right - mItemPaddingLeft;
            } else {
                mPaint.setTextAlign(Paint.Align.CENTER);
                x = (left + right) / 2f + mItemPaddingLeft;
            }
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float rowTop = getPaddingTop() + row * mItemHeight;
            // Centres the font box in the row, where fm.top is negative: a 90 px row with top -40
            // and bottom 10 puts the baseline at rowTop + 60, so the box runs from 20 to 70.
            float baseline = rowTop + (mItemHeight - fm.bottom - fm.top) / 2f;
            canvas.drawText(text, x, baseline, mPaint);
        }
    }

    /**
     * Items shown by the wheel.
     */
    public interface MyWheelAdapter {
        int getItemsCount();

        String getItem(int index);
    }

    /**
     * Told the new index after an up or down key moves the wheel, never after setCurrentItem or
     * setAdapter.
     */
    public interface MyWheelViewChangeSelectedListener {
        void onSelectedChanged(int newValue);
    }
}
