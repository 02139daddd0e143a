/*
 * Hosts a horizontal strip of suite slots and a next-step button with price labels. setData binds
 * the suite to the inner adapter, which inflates a PhoneSuiteItemView per slot and pads short
 * suites with blank slots. The strip is initialised once, and it is focusable only while at least
 * one slot exists. Callers read the chosen commodity ids back from the slot views and can hide
 * every cursor at once.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.PhoneSuite;
import com.xiaomi.mitv.shop2.model.ProductInfoEx;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PhoneSuitePage extends FrameLayout {
    private static final String TAG = PhoneSuitePage.class.getCanonicalName();
    private PhoneHorizontalScrollView mScrollView;
    private PhoneSuiteProductCursor mCursor;
    private TextView mNextStepPrice;
    private String mNextStepPriceString;
    private TextView mNextStepDetailPrice;
    private String mNextStepDetailPriceString;
    private TextView mNextStep;
    private SuiteContentAdapter mAdapter = new SuiteContentAdapter();
    private View mArrowLeft;
    private View mArrowRight;

    public PhoneSuitePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up child views after inflation, hands the product cursor and the arrows to the strip,
     * and loads the price strings.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mScrollView = (PhoneHorizontalScrollView) findViewById(R.id.suite_scroll_view);
        mCursor = (PhoneSuiteProductCursor) findViewById(R.id.my_cursor);
        mScrollView.setMyFocus(mCursor);
        mArrowLeft = findViewById(R.id.arrow_left);
        mArrowRight = findViewById(R.id.arrow_right);
        mScrollView.setLeftRightArrow(mArrowLeft, mArrowRight);
        mNextStep = (TextView) findViewById(R.id.next_step);
        mNextStepPrice = (TextView) findViewById(R.id.next_step_price);
        mNextStepDetailPrice = (TextView) findViewById(R.id.next_step_detail_price);
        mNextStepPriceString = getResources().getString(R.string.suite_next_step_price);
        mNextStepDetailPriceString = getResources().getString(R.string.suite_next_step_detail_price);
    }

    /**
     * The click listener is set even for a null suite. A null suite only turns off strip focus and
     * leaves the labels and the adapter as they were. Each price label changes only when its price
     * is non-null.
     */
    public void setData(PhoneSuite suite, OnClickListener clickListener) {
        mNextStep.setOnClickListener(clickListener);
        if (suite == null) {
            mScrollView.setFocusable(false);
            mScrollView.setFocusableInTouchMode(false);
        } else {
            if (suite.mProductPrice != null) {
                mNextStepPrice.setText(suite.mProductPrice);
            }
            if (suite.mSuitePrice != null) {
                mNextStepDetailPrice.setText(suite.mSuitePrice);
            }
            mAdapter.setData(suite);
            // Item size is read and the strip wired only on the first call; later calls refresh
            // through the adapter's notify.
            if (mScrollView.getAdapter() == null) {
                int aItemWidth = getResources().getDimensionPixelSize(R.dimen.suite_product_item_width);
                int aItemHeight = getResources().getDimensionPixelSize(R.dimen.suite_product_item_height_ex);
                mScrollView.init(mAdapter, aItemWidth, aItemHeight, 0);
            }
            if (mAdapter.getCount() > 0) {
                mScrollView.setFocusable(true);
                mScrollView.setFocusableInTouchMode(true);
            } else {
                mScrollView.setFocusable(false);
                mScrollView.setFocusableInTouchMode(false);
            }
        }
    }

    public void resetPageUI() {
        mScrollView.resetUI();
    }

    /**
     * Fades out the page cursor and each slot's name selection and color cursor. The cast relies
     * on the adapter returning PhoneSuiteItemView for every slot.
     */
    public void hideCursor() {
        mCursor.animate().alpha(0f);
        for (int i = 0; i < mScrollView.getChildCount(); i++) {
            View child = mScrollView.getChildAt(i);
            PhoneSuiteItemView itemView = (PhoneSuiteItemView) child;
            itemView.hideCursor();
        }
    }
    /**
     * Gives at most one id per slot, in strip order; blank padding slots return null and are
     * skipped. For example, 2 products in 5 slots yield 2 ids.
     */
    public List<String> getSuiteProductsCommitIds() {
        List<String> productsCommitIds = new ArrayList<>();
        for (int i = 0; i < mScrollView.getChildCount(); i++) {
            PhoneSuiteItemView suiteItemView = (PhoneSuiteItemView) mScrollView.getChildAt(i);
            String id = suiteItemView.getProductsCommitedId();
            if (id != null) {
                productsCommitIds.add(id);
            }
        }
        return productsCommitIds;
    }

    /**
     * Left, right or down from the next-step button plays the error sound, yet the default search
     * still runs and decides the result.
     */
    @Override
    public View focusSearch(View aFocused, int aDirection) {
        if ((aDirection == FOCUS_LEFT || aDirection == FOCUS_RIGHT) && mNextStep.hasFocus()) {
            Util.playKeySound(mNextStep, Util.SOUND_ERROR_KEY);
        }
        if (aDirection == FOCUS_DOWN && mNextStep.hasFocus()) {
            Util.playKeySound(mNextStep, Util.SOUND_ERROR_KEY);
        }
        return super.focusSearch(aFocused, aDirection);
    }
    /**
     * Adapter over the suite's product list; a null suite or list counts as empty.
     */
    public class SuiteContentAdapter extends BaseAdapter {
        private PhoneSuite mData;

        public void setData(PhoneSuite suite) {
            mData = suite;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // at least five slots are shown once there is any product
            return mData == null || mData.products == null || mData.products.size() == 0 ? 0 : (mData.products.size() < 5 ? 5 : mData.products.size());
        }

        @Override
        public Object getItem(int pos) {
            return mData == null || mData.products == null || pos < 0 || pos >= mData.products.size()
                    ? null : mData.products.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reuses convert when one is given. Slots with a product are bound, made focusable and let
         * children take focus first. Blank slots get borders but no focus.
         */
        @Override
        public View getView(int pos, View convert, ViewGroup aParent) {
            PhoneSuiteItemView result;
            if (convert != null) {
                result = (PhoneSuiteItemView) convert;
            } else {
                result = (PhoneSuiteItemView) LayoutInflater.from(aParent.getContext()).inflate(R.layout.phone_suite_item_view, null);
            }
            result.setFlag(constructFlag(pos, getCount()));
            Object data = getItem(pos);
            if (data != null) {
                result.setUp((ProductInfoEx) data);
                result.setFocusable(true);
                result.setFocusableInTouchMode(true);
                result.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                result.setMyCursor(mCursor);
            } else {
                result.setFocusable(false);
                result.setFocusableInTouchMode(false);
            }
            return result;
        }

        /**
         * Every slot gets the top, bottom and right edges, and only slot 0 adds the left one, so
         * neighbouring slots share a single divider.
         */
        private int constructFlag(int pos, int count) {
            int flag = ProductItemView.LINE_TOP | ProductItemView.LINE_BOTTOM|ProductItemView.LINE_RIGHT;
            if(pos == 0) {
                flag |= ProductItemView.LINE_LEFT;
            }
            return flag;
        }
    }
}
