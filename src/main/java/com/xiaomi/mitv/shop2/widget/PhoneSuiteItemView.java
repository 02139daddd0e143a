/*
 * Shows one product slot in a suite: a focusable product view with an image and a name, and under
 * it a horizontal strip of color swatches. setUp binds a product, sizes the strip to its color
 * count and feeds the swatches through the inner adapter. Picking a swatch swaps the name and
 * image to that color. Focus enters through the product view, moves down into the strip and back
 * up. A tag on the strip holds the scroll offset and color index to restore when focus leaves it.
 * Border lines chosen by setFlag are drawn over the children.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;

public class PhoneSuiteItemView extends FrameLayout {
    private static final String TAG = SuiteItemView.class.getCanonicalName();
    /**
     * Wait, in milliseconds, between the product view gaining focus and the name being marked
     * selected.
     */
    static final long SelectDelay = 500; /* ms */
    /**
     * Bit flags for setFlag, combined with OR; for example LINE_LEFT | LINE_TOP is 0x3 and draws
     * the left and top edges.
     */
    public static int LINE_LEFT = 0x1;
    public static int LINE_TOP = 0x1 << 1;
    public static int LINE_BOTTOM = 0x1 << 2;
    public static int LINE_RIGHT = 0x1 << 3;


    private int mLineFlag= 0;
    private int mSuiteItemWidth;
    private int mColorScrollViewMinLeft;
    private int mColorFocusWidth;
    private int mScrollViewMarginTop;
    private int mColorItemWidth;
    private int mColorItemSpace;
    private ImageView mProductImageView;
    private TextView mProductNameView;
    private PhoneFocusableView mProductView;
    private PhoneHorizontalScrollView mScrollView;
    private ColorCursorView mColorFocusView;
    private ProductInfoEx mData;

    /**
     * Runs after the delay, when focus may already have moved, so it selects the name only while
     * the parent still holds focus.
     */
    Runnable selector = new Runnable() {
        @Override
        public void run() {
            if (getParent() != null
                    && ((ViewGroup) getParent()).hasFocus()) {
                mProductNameView.setSelected(true);
            }
        }
    };

    /**
     * Makes the clicked swatch the only selected child of the strip, then snapshots the strip so
     * later restores return to this choice.
     */
    private View.OnClickListener mClickListener = new OnClickListener() {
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
            updateColorScrollViewTag();
        }
    };

    private ProductColorAdapter mAdapter = new ProductColorAdapter() ;

    /**
     * Keeps the name and image in step with the swatch the strip reports; aIdx indexes
     * mData.colors, which relies on the adapter building one swatch per color.
     */
    private PhoneHorizontalScrollView.SelectionChangeListener mSelListener = new PhoneHorizontalScrollView.SelectionChangeListener() {
        @Override
        public void onSelectionChange(int aIdx) {
            ProductInfoEx.Color selectColor = mData.colors[aIdx];
            mProductNameView.setText(selectColor.color_name);
            Util.loadImageUseGlide(selectColor.color_url, mProductImageView);
        }
    };

    /**
     * Snapshot stored as the strip's view tag and read back by scrollToOriginalTAG.
     */
    class ColorScrollViewTAG {
        private int mOriginalX;
        private int mOriginalY;
        private int mOriginalColorIdx;
    }

    private Paint mPaint = new Paint();

    public PhoneSuiteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        int color = context.getResources().getColor(R.color.white_10_transparent);
        mPaint.setColor(color);

        // The strip's width limit and the swatch layout are both worked out from these cached
        // sizes.
        mSuiteItemWidth = context.getResources().getDimensionPixelSize(R.dimen.suite_product_item_width);
        mColorScrollViewMinLeft = context.getResources().getDimensionPixelSize(R.dimen.color_scroll_view_min_padding_left);
        mColorFocusWidth = context.getResources().getDimensionPixelSize(R.dimen.suite_color_selector_width);
        mScrollViewMarginTop = context.getResources().getDimensionPixelSize(R.dimen.color_scroll_view_margin_top);
        mColorItemWidth = context.getResources().getDimensionPixelSize(R.dimen.suite_color_selector_width);
        mColorItemSpace = context.getResources().getDimensionPixelSize(R.dimen.suite_color_view_space);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProductImageView = (ImageView) findViewById(R.id.product_image_view);
        mProductNameView = (TextView) findViewById(R.id.product_name_view);
        mProductView = (PhoneFocusableView) findViewById(R.id.product_view);
        mProductView.setFocusable(true);
        mProductView.setFocusableInTouchMode(true);
        // Each focus gain posts the delayed selector again; focusSearch cancels it when focus
        // moves out of the item.
        mProductView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    postDelayed(selector, SelectDelay);
                }
            }
        });
        mScrollView = (PhoneHorizontalScrollView) findViewById(R.id.color_scroll_view);
        mColorFocusView = (ColorCursorView) findViewById(R.id.my_color_focus);
        mScrollView.setMyFocus(mColorFocusView);
        mScrollView.setSelChangeListener(mSelListener);
    }

    /**
     * A null product is ignored and the previous binding stays. mData is set before the adapter is
     * notified so the swatches see the new colors. The strip is reset before its saved index picks
     * the starting color image. With no colors the product's own image is shown.
     */
    public void setUp(ProductInfoEx productInfo) {
        if (productInfo != null) {
            mData = productInfo;
            mAdapter.notifyDataSetChanged();
            mScrollView.resetUI();
            if (productInfo.colors != null && productInfo.colors.length != 0) {
                ProductInfoEx.Color selectColor = productInfo.colors[mScrollView.getSaveFocusIdx()];
                Util.loadImageUseGlide(selectColor.color_url, mProductImageView);
            } else {
                Util.loadImageUseGlide(mData.image_url, mProductImageView);
            }
            mProductNameView.setText(mData.name);
            setWidthAccordingToColorCount();
            // The strip is wired to the adapter only on the first call; later calls refresh it
            // through the notify above.
            if (mScrollView.getAdapter() == null) {
                mScrollView.init(mAdapter
                        , mColorItemWidth
                        , mColorItemWidth
                        , mColorItemSpace);
            }
            // A product without colors leaves an empty strip, which must not take focus.
            if (mAdapter.getCount() == 0) {
                mScrollView.setFocusable(false);
                mScrollView.setFocusableInTouchMode(false);
            } else {
                mScrollView.setFocusable(true);
                mScrollView.setFocusableInTouchMode(true);
            }
            // Records the freshly bound state as the point to restore to.
            updateColorScrollViewTag();
        }
    }

    public void setMyCursor(PhoneCursor myCursor) {
        if (mProductView != null) {
            mProductView.setMyCursor(myCursor);
        }
    }

    /**
     * Narrows the strip to fit its swatches, capped so that the minimum padding is kept on both
     * sides. Products without colors keep the current layout.
     */
    private void setWidthAccordingToColorCount() {
        if (mData.colors != null && mData.colors.length > 0) {
            int colorScrollViewMaxwidth = mSuiteItemWidth - mColorScrollViewMinLeft * 2;
            // n swatches take n widths plus n-1 gaps. With width 40 and gap 20, 3 colors need 160.
            // With an item 400 wide and a minimum padding of 40, the cap is 320, so 6 colors (340)
            // are cut to 320.
            int colorScrollViewWidth = ((mColorItemSpace + mColorItemWidth) * mData.colors.length) - mColorItemSpace;
            int newWidth = Math.min(colorScrollViewMaxwidth, colorScrollViewWidth);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT);
            params.topMargin = mScrollViewMarginTop;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            mScrollView.setLayoutParams(params);
        }
    }

    /**
     * Draws after the children so the borders sit on top; the lines follow the product view's
     * size, not this view's.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if((mLineFlag & LINE_LEFT ) == LINE_LEFT) {
            canvas.drawLine(0, 0 , 0, mProductView.getHeight(), mPaint);
        }

        if((mLineFlag & LINE_TOP ) == LINE_TOP) {
            canvas.drawLine(0, 0, mProductView.getWidth(), 0, mPaint);
        }

        if((mLineFlag & LINE_RIGHT ) == LINE_RIGHT) {
            // Right and bottom lines sit one pixel in so they stay inside the product view's
            // bounds.
            canvas.drawLine(mProductView.getWidth() - 1, 0, mProductView.getWidth() - 1,
                    mProductView.getHeight(), mPaint);
        }

        if((mLineFlag & LINE_BOTTOM ) == LINE_BOTTOM) {
            canvas.drawLine(0, mProductView.getHeight() - 1, mProductView.getWidth(), mProductView.getHeight() - 1, mPaint);
        }
    }

    /**
     * Replaces the whole bit set and redraws.
     */
    public void setFlag(int flag) {
        mLineFlag = flag;
        invalidate();
    }


    /**
     * Focus entering this item from outside lands on the product view, whatever the direction.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        return mProductView.requestFocus();
    }
    /**
     * Down from the product view goes to the strip when it has swatches. Up from the strip returns
     * to the product view. Left or right inside the strip returns the current view, so the default
     * search is skipped. Other cases fall through to the default search.
     */
    @Override
    public View focusSearch(View aFocused, int aDirection) {
        if (aDirection == FOCUS_DOWN) {
            if (mProductView.hasFocus() && mScrollView.getChildCount() > 0) {
                if (mProductView.getMyCursor() != null) {
                    // The product cursor fades out while the color strip holds focus.
                    mProductView.getMyCursor().animate().alpha(0f);
                }
                return mScrollView;
            }
        } else if (aDirection == FOCUS_UP) {
            if (!mProductView.hasFocus()) {
                // Leaving the strip upward drops the browsed color and restores the last recorded
                // one.
                scrollToOriginalTAG();
                return mProductView;
            }
        } else if (aDirection == FOCUS_LEFT || aDirection == FOCUS_RIGHT) {
            if (!mProductView.hasFocus()) {
                return aFocused;
            }
        }
        View nextFocus = super.focusSearch(aFocused, aDirection);
        Log.d(TAG, "nextFocus: " + nextFocus);
        // When the next view lies outside this item, the item resets: the strip is restored, the
        // pending selector is dropped and the name is unselected.
        if (nextFocus != null
                && -1 == mScrollView.indexOfChild(nextFocus) && nextFocus != mProductView) { // next view is neither the product view nor a color scroll view child
            Log.d(TAG, "focusSearch goto next page hide cursor");
            scrollToOriginalTAG();
            removeCallbacks(selector);
            mProductNameView.setSelected(false);
        }
        return nextFocus;
    }

    /**
     * Only the product view is offered to outside focus searches, so the strip can be reached only
     * through the down move above.
     */
    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        aFocusables.add(mProductView);
    }

    /**
     * Serves one swatch per color of the bound product, reading mData at call time.
     */
    public class ProductColorAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mData == null || mData.colors == null ? 0 : mData.colors.length;
        }

        @Override
        public Object getItem(int pos) {
            return mData == null || mData.colors == null || pos < 0 || pos >= mData.colors.length ? null : mData.colors[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Returns null for an index without a color. Swatches are focusable but block their
         * children's focus. The swatch at the strip's saved index starts selected.
         */
        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            Object data = getItem(pos);
            ColorItemView result;
            if (data == null) {
                result = null;
            } else {
                if (convert != null) {
                    result = (ColorItemView) convert;
                } else {
                    result = new ColorItemView(getContext());
                }
                result.setup(((ProductInfoEx.Color) data).color_int);
                result.setMyCursor(mColorFocusView);

                if (pos == mScrollView.getSaveFocusIdx()) {
                    result.setSelected(true);
                } else {
                    result.setSelected(false);
                }

                result.setFocusable(true);
                result.setFocusableInTouchMode(true);
                result.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                result.setClickable(false);
                result.setOnClickListener(mClickListener);
            }
            return result;
        }
    }

    /**
     * Called from setUp and on swatch clicks; each call replaces the previous tag.
     */
    public void updateColorScrollViewTag() {
        ColorScrollViewTAG colorScrollViewTag = new ColorScrollViewTAG();
        colorScrollViewTag.mOriginalColorIdx = mScrollView.getSaveFocusIdx();
        colorScrollViewTag.mOriginalX = mScrollView.getScrollX();
        colorScrollViewTag.mOriginalY = mScrollView.getScrollY();
        mScrollView.setTag(colorScrollViewTag);
    }
    /**
     * Does nothing when the strip is empty. Otherwise it expects a tag from
     * updateColorScrollViewTag, so setUp must have run first. It restores scroll and index, then
     * reloads that color's name and image.
     */
    public void scrollToOriginalTAG() {

        if (mScrollView.getChildCount()>0) {
            ColorScrollViewTAG colorScrollViewTag = (ColorScrollViewTAG) mScrollView.getTag();
            mScrollView.resetUI(colorScrollViewTag.mOriginalX, colorScrollViewTag.mOriginalY, colorScrollViewTag.mOriginalColorIdx);
            ProductInfoEx.Color selectColor = mData.colors[mScrollView.getSaveFocusIdx()];
            mProductNameView.setText(selectColor.color_name);
            Util.loadImageUseGlide(selectColor.color_url, mProductImageView);
        }
    }

    /**
     * Returns null when nothing is bound. Otherwise it returns the selected color's commodity id
     * if there is one, or the product's own id.
     */
    public String getProductsCommitedId() {
        String commitedId;
        if (mData == null) {
            commitedId = null;
        } else {
            ProductInfoEx.Color selectColor = getSelectColor();
            if (selectColor != null) {
                commitedId = selectColor.commodity_id;
            } else {
                commitedId = mData.commodity_id;
            }
        }
        return commitedId;
    }
    /**
     * Returns null when the strip is empty or the saved index lies outside the color array.
     */
    private ProductInfoEx.Color getSelectColor() {
        ProductInfoEx.Color selectColor;
        if (mScrollView.getChildCount() == 0 || mScrollView.getSaveFocusIdx() < 0 || mScrollView.getSaveFocusIdx() >= mData.colors.length) {
            selectColor = null;
        } else {
            selectColor = mData.colors[mScrollView.getSaveFocusIdx()];
        }
        return selectColor;
    }

    /**
     * Clears the name selection and fades out the color cursor.
     */
    public void hideCursor() {
        mProductNameView.setSelected(false);
        mColorFocusView.animate().alpha(0f);
    }
}
