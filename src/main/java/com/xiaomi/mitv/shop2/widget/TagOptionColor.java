/*
 * Shows one product option as a horizontal row of round image swatches and reports which value the
 * user picks. After inflation, onFinishInflate wires the scroll view to the inner adapter and to a
 * selection listener. setData then stores the option, its row position and the listeners, and
 * refreshes the row. The adapter, the selection listener and refreshUI all read the same mOption,
 * so the index the listener writes is what the next refresh puts in the label. setCursorState
 * switches the scroll view's cursor between its focused, unfocused and hidden looks.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.fragment.GoodsSelectionFragment;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.util.Util;

public class TagOptionColor extends LinearLayout implements GoodsSelectionFragment.TagOptionItem {

    private TextView mName;
    private MyHorizontalScrollView mScrollView;
    private TagOptionColorAdapter mAdapter = new TagOptionColorAdapter();
    private ProductDetail.TagOptions mOption;
    private GoodsSelectionFragment.OnOptionChangeListener mlistener;
    private OnClickListener mOnClickListener;
    /**
     * Index of this option row, handed back to the listener so it can tell which row changed.
     */
    private int mPos;
    /**
     * Last value given to setCursorState and returned by getCusorState; it starts at 0, which
     * setCursorState treats as hidden.
     */
    private int mCusorState = 0;

    @Override
    public int getCusorState() {
        return mCusorState;
    }

    public TagOptionColor(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus lands on the row itself, because FOCUS_BLOCK_DESCENDANTS keeps the swatch children
        // from taking focus while this flag is set.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mName = (TextView) findViewById(R.id.name);
        mScrollView = (MyHorizontalScrollView) findViewById(R.id.scroll_view);

        // TagOptionColorCursor reads the same cursor-delta dimension and shifts itself by it when
        // it moves.
        int delta = getResources().getDimensionPixelSize(R.dimen.tab_option_color_cursor_delta);

        mScrollView.setCursorId(R.id.color_cursor, 0, 0);
        int width = getResources().getDimensionPixelSize(R.dimen.tab_option_color_item_width);
        int space = getResources().getDimensionPixelSize(R.dimen.tab_option_color_item_space);
        mScrollView.init(mAdapter, width, width, space, delta, delta);
        mScrollView.setSelChangeListener(new MyHorizontalScrollView.SelectionChangeListener() {
            @Override
            public void onSelectionChange(int aIdx) {
                // The index is written straight into the shared option, so the listener and later
                // refreshes see the same selection; nothing is reported while no option is set.
                if (mOption != null) {
                    mOption.selection = aIdx;
                    mlistener.onOptionChange(mPos, mOption);
                }

            }
        });
    }

    /**
     * Only takes visible effect after inflation: before onFinishInflate has run, mName is null, so
     * setUpUI skips the refresh and the fields wait for a later one.
     */
    public void setData(int pos, ProductDetail.TagOptions option, GoodsSelectionFragment.OnOptionChangeListener listener, OnClickListener myClickListener) {
        mOption = option;
        mlistener = listener;
        mPos = pos;
        mOnClickListener = myClickListener;
        setUpUI();
    }

    /**
     * Notifies the adapter of the new option before refreshUI walks the scroll view's children.
     */
    private void setUpUI() {
        if (mName != null && mOption != null) {
            mAdapter.notifyDataSetChanged();
            refreshUI();
        }
    }

    @Override
    public void refreshUI() {
        if (mName != null && mOption != null) {
            // Re-applies each child's enabled look from its TagOptionsValue tag, so a change to
            // is_enable shows without new views. Enabled children get the click listener and full
            // opacity; disabled ones lose focus and clickability and fade to 0.2 alpha. Children
            // without such a tag are left as they are.
            for (int i = 0; i < mScrollView.getChildCount(); i++) {
                View child = mScrollView.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && tag instanceof ProductDetail.TagOptionsValue) {
                    if (((ProductDetail.TagOptionsValue) tag).is_enable) {
                        child.setFocusable(true);
                        child.setFocusableInTouchMode(true);
                        child.setClickable(true);

                        child.setOnClickListener(mOnClickListener);
                        child.setAlpha(1.0f);
                    } else {
                        child.setFocusable(false);
                        child.setFocusableInTouchMode(false);
                        child.setClickable(false);
                        child.setAlpha(0.2f);
                    }

                }
            }


            // The focus index and label are set 200 ms later and read mOption as it is then. A
            // negative selection falls back to index 0, so with selection -1 the label is
            // formatted from the option name and value[0].name.
            postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mOption.selection >= 0) {
                        mScrollView.setSaveFocusIdx(mOption.selection);
                    } else {
                        mScrollView.setSaveFocusIdx(0);
                    }

                    // The plain option name is used only if the scroll view reports a negative
                    // saved index despite the value just set.
                    if (mScrollView.getSaveFocusIdx() >= 0) {
                        mName.setText(getContext().getString(R.string.tag_option_name, mOption.name, mOption.value[mScrollView.getSaveFocusIdx()].name));
                    } else {
                        mName.setText(mOption.name);
                    }
                }
            }, 200);
        }
    }

    @Override
    public void setCursorState(int state) {
        mCusorState = state;
        // 2: focused, 1: unfocused, otherwise hidden
        if (state == 2) {
            mScrollView.getCursor().setBackgroundResource(R.drawable.tag_option_color_cursor_focus);
            mScrollView.getCursor().setAlpha(1f);
        } else if (state == 1) {
            mScrollView.getCursor().setBackgroundResource(R.drawable.tag_option_color_cursor_unfocus);
            mScrollView.getCursor().setAlpha(1f);
        } else {
            mScrollView.getCursor().setBackgroundResource(R.drawable.tag_option_color_cursor_unfocus);
            mScrollView.getCursor().setAlpha(0f);
        }
    }

    /**
     * Supplies one swatch view per option value. getCount is 0 while no option or value array is
     * set, and getItem returns null for any out-of-range position.
     */
    public class TagOptionColorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOption != null && mOption.value != null ? mOption.value.length : 0;
        }

        @Override
        public Object getItem(int pos) {
            return mOption != null && mOption.value != null && pos >= 0 && pos < mOption.value.length ? mOption.value[pos] : null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int aPos, View aConvert, ViewGroup aParent) {
            // A new view is built on every call and aConvert is ignored; a null item yields an
            // empty SuiteFocusableView.
            SuiteFocusableView result = new SuiteFocusableView(getContext());

            Object data = getItem(aPos);
            if (data != null) {
                ProductDetail.TagOptionsValue tabOptionsValue = (ProductDetail.TagOptionsValue) data;

                CircleImageView image = new CircleImageView(getContext());
                image.setCutCircle(true);
                image.setCenterCut(true);
                // The thumbnail is loaded into a circle-cropped image that fills the whole cell.
                Util.loadImage(tabOptionsValue.big_image_thumb, image);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                result.addView(image, params);

                // refreshUI uses this tag to find the value behind each child; the enable branch
                // below matches refreshUI, so both paths give a cell the same look.
                result.setTag(data);
                if (tabOptionsValue.is_enable) {
                    result.setFocusable(true);
                    result.setFocusableInTouchMode(true);
                    result.setClickable(true);

                    result.setOnClickListener(mOnClickListener);
                    result.setAlpha(1.0f);
                } else {
                    result.setFocusable(false);
                    result.setFocusableInTouchMode(false);
                    result.setClickable(false);
                    result.setAlpha(0.2f);
                }

            }
            return result;
        }
    }
}
