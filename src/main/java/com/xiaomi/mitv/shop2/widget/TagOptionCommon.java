/*
 * Shows one product option as a horizontal row of text cells and reports which value the user
 * picks. onFinishInflate wires the scroll view to the inner adapter and to a selection listener,
 * reusing the colour row's dimensions, cursor id and cursor drawables. setData stores the option,
 * row position and listeners, then setUpUI and refreshUI rebind the adapter, re-apply each cell's
 * enabled look and, after a delay, update the label. All of these read the shared mOption, so a
 * selection written by the listener shows up in the next refresh.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.text.Html;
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

public class TagOptionCommon extends LinearLayout implements GoodsSelectionFragment.TagOptionItem {

    private TextView mName;
    private MyHorizontalScrollView mScrollView;
    private TagOptionCommonAdapter mAdapter = new TagOptionCommonAdapter();
    private ProductDetail.TagOptions mOption;
    private GoodsSelectionFragment.OnOptionChangeListener mlistener;
    private OnClickListener mOnClickListener;
    /**
     * Index of this option row, handed back to the listener so it can tell which row changed.
     */
    private int mPos;
    /**
     * Last value given to setCursorState and returned by getCusorState; it starts at 0, the hidden
     * case.
     */
    private int mCusorState = 0;

    @Override
    public int getCusorState() {
        return mCusorState;
    }

    /**
     * Unlike the colour row, focus settings stay at their defaults here, so child cells are not
     * blocked from taking focus.
     */
    public TagOptionCommon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mName = (TextView) findViewById(R.id.name);
        mScrollView = (MyHorizontalScrollView) findViewById(R.id.scroll_view);

        int delta = getResources().getDimensionPixelSize(R.dimen.tab_option_color_cursor_delta);

        mScrollView.setCursorId(R.id.color_cursor, 0, 0);
        int width = getResources().getDimensionPixelSize(R.dimen.tab_option_color_item_width);
        int space = getResources().getDimensionPixelSize(R.dimen.tab_option_color_item_space);
        mScrollView.init(mAdapter, width, width, space, delta, delta);
        mScrollView.setSelChangeListener(new MyHorizontalScrollView.SelectionChangeListener() {
            @Override
            public void onSelectionChange(int aIdx) {
                // The chosen index is stored in the shared option itself, so the listener and
                // later refreshes read the same value; with no option set the event is dropped.
                if (mOption != null) {
                    mOption.selection = aIdx;
                    mlistener.onOptionChange(mPos, mOption);
                }

            }
        });
    }

    /**
     * Only takes visible effect after inflation; earlier, mName is null and setUpUI skips the
     * refresh.
     */
    public void setData(int pos, ProductDetail.TagOptions option, GoodsSelectionFragment.OnOptionChangeListener listener, OnClickListener myClickListener) {
        mOption = option;
        mlistener = listener;
        mPos = pos;
        mOnClickListener = myClickListener;
        setUpUI();
    }

    /**
     * Notifies the adapter before refreshUI walks the children, and does nothing until both the
     * views and an option exist.
     */
    public void setUpUI() {
        if (mName != null && mOption != null) {
            mAdapter.notifyDataSetChanged();
            refreshUI();
        }
    }

    @Override
    public void refreshUI() {
        if (mName != null && mOption != null) {
            // Re-applies each child's enabled look from its TagOptionsValue tag, so is_enable
            // changes show without new views. Enabled cells get the click listener and full
            // opacity; disabled ones lose focus and clickability and fade to 0.2 alpha.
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


            // Runs 200 ms later and reads mOption at that time. A negative selection becomes index
            // 0, so selection -1 labels the row with the option name and value[0].name.
            postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mOption.selection >= 0) {
                        mScrollView.setSaveFocusIdx(mOption.selection);
                    } else {
                        mScrollView.setSaveFocusIdx(0);
                    }

                    // The plain name is used only if the scroll view reports a negative saved
                    // index after the value just set.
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
     * Supplies one text cell per option value. getCount is 0 with no option or value array, and
     * getItem returns null outside 0 to length - 1.
     */
    public class TagOptionCommonAdapter extends BaseAdapter {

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
            // Every call builds a new cell and ignores aConvert; a null item gives an empty
            // SuiteFocusableView.
            SuiteFocusableView result = new SuiteFocusableView(getContext());

            Object data = getItem(aPos);
            if (data != null) {
                ProductDetail.TagOptionsValue tabOptionsValue = (ProductDetail.TagOptionsValue) data;

                // The TextView is inflated without a parent, so the LayoutParams below decide how
                // it fills the cell.
                TextView textView = (TextView) View.inflate(getContext(), R.layout.tag_option_common_text_view, null);

                // longer names are shown in a smaller font
                if (tabOptionsValue.name.length() > 2) {
                    // Example: a three-character name is wrapped as <small>name</small>, while a
                    // two-character name takes the else branch.
                    textView.setText(Html.fromHtml("<small>" + tabOptionsValue.name + "</small>"));
                } else {
                    // Both branches pass the name through Html.fromHtml, so any markup inside it
                    // is rendered rather than shown as text.
                    textView.setText(Html.fromHtml(tabOptionsValue.name));
                }


                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                result.addView(textView, params);

                // refreshUI relies on this tag to find each cell's value; the enable branch below
                // mirrors refreshUI so both give the same look.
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
