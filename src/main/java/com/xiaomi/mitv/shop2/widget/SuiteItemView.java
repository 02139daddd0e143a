/*
 * Builds one product card of a suite: image, name, price and a horizontal color strip fed by the
 * inner ProductColorAdapter. setUp binds a ProductInfoEx, sizes the strip to the color count and
 * stores a snapshot of the strip in its tag. Focus enters the card only through mProductView. DOWN
 * moves into the strip, UP returns and restores the snapshot, and leaving the card restores it
 * too. The strip's saved focus index picks the shown image and name and the commodity id that
 * getProductsCommitedId reports.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductInfoEx;
import com.xiaomi.mitv.shop2.model.ProductInfoEx.Color;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;

public class SuiteItemView extends FrameLayout {
    /**
     * Delay in milliseconds between the product view gaining focus and selector running.
     */
    static final long SelectDelay = 500L;
    private final static String TAG = SuiteItemView.class.getCanonicalName();

    /**
     * Snapshot kept as the color strip's tag, so that scrollToOriginalTAG can restore the scroll
     * offset and the chosen color.
     */
    class ColorScrollViewTAG {
        private int mOriginalX;
        private int mOriginalY;
        private int mOriginalColorIdx;
    }

    private ImageView mProductImageView;
    private TextView mProductNameView;
    private TextView mPriceView;
    private SuiteProductFocusableView mProductView;
    private MyHorizontalScrollView mScrollView;
    private ProductInfoEx mData;
    private int mSuiteItemWidth;
    private int mColorScrollViewMinLeft; // 左右最小的间距
    private int mScrollViewMarginTop;
    private int mColorItemWidth;
    private int mColorItemSpace;
    private String mPriceFormat;
    private String mPriceFormatExt;

    /**
     * Dimensions are read once here. They feed the strip width in setWidthAccordingToColorCount
     * and the item sizes passed to init.
     */
    public SuiteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSuiteItemWidth = context.getResources().getDimensionPixelSize(R.dimen.suite_product_item_width);
        mColorScrollViewMinLeft = context.getResources().getDimensionPixelSize(
                R.dimen.color_scroll_view_min_padding_left);
        mScrollViewMarginTop = context.getResources().getDimensionPixelSize(R.dimen.suite_color_scroll_view_margin_top);
        mColorItemWidth = context.getResources().getDimensionPixelSize(R.dimen.suite_color_selector_width);
        mColorItemSpace = context.getResources().getDimensionPixelSize(R.dimen.suite_color_view_space);

        mPriceFormat = getContext().getResources().getString(R.string.product_item_price);
        mPriceFormatExt = getContext().getResources().getString(R.string.product_item_price_ext);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProductImageView = (ImageView) findViewById(R.id.product_image_view);
        mProductNameView = (TextView) findViewById(R.id.product_name_view);
        mPriceView = (TextView) findViewById(R.id.price_view);
        mProductView = (SuiteProductFocusableView) findViewById(R.id.product_view);

        mProductView.setFocusable(true);
        mProductView.setFocusableInTouchMode(true);

        // Nothing is removed here on focus loss; focusSearch cancels selector when focus leaves
        // the card.
        mProductView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (focus) {
                    // start the name marquee after a short delay
                    postDelayed(selector, SelectDelay);
                }
            }
        });

        mScrollView = (MyHorizontalScrollView) findViewById(R.id.color_scroll_view);
        int mLeft_Margin = getResources().getDimensionPixelSize(R.dimen.color_item_cursor_margin_left);
        int mTop_Margin = getResources().getDimensionPixelSize(R.dimen.color_item_cursor_margin_top);
        mScrollView.setCursorId(R.id.my_color_focus, mLeft_Margin, mTop_Margin);
        mScrollView.setSelChangeListener(mSelListener);
    }

    Runnable selector = new Runnable() {
        @Override
        public void run() {
            // Selects the name only if the card's parent still holds focus when the delay ends, so
            // passing over the card quickly leaves the name unselected. The parent must be a
            // ViewGroup for this cast.
            if (((ViewGroup) getParent()).hasFocus()) {
                mProductNameView.setSelected(true);
            }
        }
    };

    /**
     * A null data is ignored and the card keeps its previous content. mData is set before
     * notifyDataSetChanged so that the adapter counts the new colors.
     */
    public void setUp(ProductInfoEx data) {
        if (data != null) {
            mData = data;
            mAdapter.notifyDataSetChanged();

            mScrollView.resetUI();

            if (data.colors != null && data.colors.length != 0) {
                // The image follows the strip's saved focus index, which must be below
                // colors.length.
                Color color = data.colors[mScrollView.getSaveFocusIdx()];
                Util.loadImageUseGlide(color.color_url, mProductImageView);
            } else {
                Util.loadImageUseGlide(mData.image_url, mProductImageView);
            }

            mProductNameView.setText(mData.name);

            // price.max and price.min must both parse as floats. With max 99 and min 49, the
            // extended format gets the string 49. With both at 49, the plain format is used. With
            // both at 0, the price text is cleared.
            if (mData.price == null) {
                mPriceView.setText(null);
            } else {
                float max = Float.parseFloat(mData.price.max);
                float min = Float.parseFloat(mData.price.min);
                if (max > min) {
                    String tmp = String.format(mPriceFormatExt, mData.price.min);
                    mPriceView.setText(tmp);
                } else if (min > 0) {
                    String tmp = String.format(mPriceFormat, mData.price.min);
                    mPriceView.setText(tmp);
                } else {
                    mPriceView.setText(null);
                }
            }

            // This runs after the adapter refresh and before init, so the strip gets its width
            // before its first setup.
            setWidthAccordingToColorCount();

            // init runs only on the first setUp. Later calls reuse the same adapter instance and
            // rely on the notifyDataSetChanged call above.
            if (mScrollView.getAdapter() == null) {
                int mCursorWidthDelta = getResources().getDimensionPixelSize(R.dimen.suite_scroll_view_cusor_delta);
                mScrollView.init(mAdapter, mColorItemWidth, mColorItemWidth, mColorItemSpace, mCursorWidthDelta,
                        mCursorWidthDelta);
            }

            // A count of 0, meaning no colors or exactly one, makes the strip unable to take
            // focus.
            if (mAdapter.getCount() == 0) {
                mScrollView.setFocusable(false);
                mScrollView.setFocusableInTouchMode(false);
            } else {
                mScrollView.setFocusable(true);
                mScrollView.setFocusableInTouchMode(true);
            }

            // The snapshot taken here is the state that UP and leaving the card later restore.
            updateColorScrollViewTag();
        }
    }

    // counting the data color items and find out the width for the ColorScrollView
    private void setWidthAccordingToColorCount() {
        // With null or empty colors, the strip keeps its previous layout params, which may be
        // sized for the product shown before.
        if (mData.colors != null && mData.colors.length > 0) {
            int maxWidth = mSuiteItemWidth - mColorScrollViewMinLeft * 2;
            // Example with 3 colors, item width 40, space 10 and delta 5: 50*3 - 10 + 5*2 = 150.
            // That result is then capped at the card width minus both minimum side gaps.
            int width = (mColorItemSpace + mColorItemWidth) * mData.colors.length - mColorItemSpace
                    + mScrollView.getDeltaLeft() * 2;

            int newW = Math.min(maxWidth, width);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(newW, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin = mScrollViewMarginTop;
            param.gravity = Gravity.CENTER_HORIZONTAL;
            mScrollView.setLayoutParams(param);

        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        // Any focus request on the card goes to the product view, never straight into the strip.
        return mProductView.requestFocus();
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        // Outside focus searches are offered only the product view; the strip is reached through
        // the DOWN rule in focusSearch.
        aFocusables.add(mProductView);
    }

    public class ProductColorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // 只有一种颜色时不显示颜色选择
            if (mData == null || mData.colors == null || mData.colors.length == 1) {
                return 0;
            }
            return mData.colors.length;
        }

        @Override
        public Object getItem(int pos) {
            // Mirrors getCount and adds a bounds check, so an out-of-range position yields null.
            if (mData == null || mData.colors == null || mData.colors.length == 1 || pos < 0
                    || pos >= mData.colors.length) {
                return null;
            }
            return mData.colors[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            // Returns null whenever getItem does. When convert is given, it must be a
            // SuiteColorItemView.
            SuiteColorItemView result = null;
            Object data = getItem(pos);
            if (data == null) {
                result = null;
            } else {
                if (convert != null) {
                    result = (SuiteColorItemView) convert;
                } else {
                    result = new SuiteColorItemView(getContext());

                }
                result.setup(((Color) data).color_int);

                // Selection is set on every bind from the strip's saved focus index, so a recycled
                // view never keeps its old selected state.
                if (pos == mScrollView.getSaveFocusIdx()) {
                    result.setSelected(true);
                } else {
                    result.setSelected(false);
                }

                result.setFocusable(true);
                result.setFocusableInTouchMode(true);
                result.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                result.setClickable(false);
                // Attaching the listener makes the view clickable again, overriding the
                // setClickable call above.
                result.setOnClickListener(mClickListener);
            }
            return result;
        }
    }

    /**
     * Selects only the clicked child among the strip's current children and clears the rest, then
     * snapshots the strip so that this choice is the one restored later.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < mScrollView.getChildCount(); i++) {
                View tmpView = mScrollView.getChildAt(i);
                if (tmpView == view) {
                    tmpView.setSelected(true);
                } else {
                    tmpView.setSelected(false);
                }
            }

            // 记录当前的状态
            updateColorScrollViewTag();
        }
    };

    private ProductColorAdapter mAdapter = new ProductColorAdapter();
    /**
     * The strip calls this with an index into colors, which must be valid. The name switches to
     * that color's name and the image to its picture.
     */
    private MyHorizontalScrollView.SelectionChangeListener mSelListener = new MyHorizontalScrollView.SelectionChangeListener() {

        @Override
        public void onSelectionChange(int aIdx) {
            Color color = mData.colors[aIdx];
            mProductNameView.setText(color.color_name);
            Util.loadImageUseGlide(color.color_url, mProductImageView);
        }
    };

    /**
     * Replaces the strip's tag with a fresh snapshot of its saved focus index and scroll offsets.
     */
    public void updateColorScrollViewTag() {
        ColorScrollViewTAG tag = new ColorScrollViewTAG();
        tag.mOriginalColorIdx = mScrollView.getSaveFocusIdx();
        tag.mOriginalX = mScrollView.getScrollX();
        tag.mOriginalY = mScrollView.getScrollY();
        mScrollView.setTag(tag);
    }

    public void scrollToOriginalTAG() {

        // Skipped when the strip has no children. Otherwise the tag must already hold a snapshot;
        // setUp stores one every time it binds data.
        if (mScrollView.getChildCount() > 0) {
            ColorScrollViewTAG tag = (ColorScrollViewTAG) mScrollView.getTag();
            mScrollView.resetUI(tag.mOriginalX, tag.mOriginalY, tag.mOriginalColorIdx);
            
            // After the restore, the name shows the color's name rather than mData.name.
            final Color color = mData.colors[mScrollView.getSaveFocusIdx()];
            mProductNameView.setText(color.color_name);
            Util.loadImageUseGlide(color.color_url, mProductImageView);
        }
    }

    @Override
    public View focusSearch(View aFocused, int aDirection) {
        if (aDirection == View.FOCUS_DOWN) {
            // DOWN leaves the product view for the strip only when the strip has more than one
            // child. In that case the product view's cursor is faded out.
            if (mProductView.hasFocus() && mScrollView.getChildCount() > 1) {
                // Only control this UI where the cursor exists.
                if (mProductView.getCursor() != null)
                    mProductView.getCursor().animate().alpha(0.0f);
                return mScrollView;
            }
        } else if (aDirection == View.FOCUS_UP) {
            // UP from anywhere except the product view restores the strip snapshot and sends focus
            // back to the product view.
            if (!mProductView.hasFocus()) {
                scrollToOriginalTAG();// 恢复到原始位置
                return mProductView;
            }
        } else if (aDirection == View.FOCUS_LEFT || aDirection == View.FOCUS_RIGHT) {
            // LEFT and RIGHT inside the strip return the focused view itself, so focus cannot
            // leave the card sideways from there.
            if (!mProductView.hasFocus()) {
                // only mProductView responds to focus event
                return aFocused;
            }
        }
        // The remaining search starts from the whole card rather than from aFocused, so neighbors
        // are judged against the card's bounds.
        View nextFocus = super.focusSearch(this, aDirection);
        Log.d(TAG, "nextFocus: " + nextFocus);

        /*
         * If the current SuiteItem loses focus i.e. the user intends to go next
         * page, cancel the selection effects on the ProductNameView and exit
         * the current SuiteItem by resetting the cursor to original position
         */
        if (nextFocus != null && -1 == mScrollView.indexOfChild(nextFocus) && nextFocus != mProductView) {
            Log.d(TAG, "focusSearch goto next page hide cursor");
            scrollToOriginalTAG();
            removeCallbacks(selector);
            mProductNameView.setSelected(false);
        }
        return nextFocus;
    }

    /**
     * Returns null before any setUp. After that it returns the selected color's id, or the
     * product's own id when no color is selected.
     */
    public String getProductsCommitedId() {
        if (mData == null) {
            return null;
        }
        Color color = getSelectColor();
        if (color == null) {
            return mData.commodity_id;
        } else {
            return color.commodity_id;
        }
    }

    private Color getSelectColor() {
        // Yields null when the strip has no children or its saved index falls outside colors.
        if (mScrollView.getChildCount() != 0 && mScrollView.getSaveFocusIdx() >= 0
                && mScrollView.getSaveFocusIdx() < mData.colors.length) {
            return mData.colors[mScrollView.getSaveFocusIdx()];
        } else {
            return null;
        }
    }
}
