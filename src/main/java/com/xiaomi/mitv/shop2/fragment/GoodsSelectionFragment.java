/*
 * Shows one product's picture, name, description and price with up to two rows of tag options, and
 * narrows which option values stay selectable as the user picks. Data can arrive through setData
 * before or after the view exists; refreshUI runs only once both are present, builds the rows
 * through the adapter and seeds the option state from the first row. Each pick in a row calls back
 * into mListener, which clears the choices of later rows, recomputes the compatible option-list
 * entries in mCurrentEnableResult and redraws each row's cursor state. A click in any row or on
 * confirm goes on to the caller only when every row is chosen, with a gid attached as the confirm
 * view's tag.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.TagOptionColor;
import com.xiaomi.mitv.shop2.widget.TagOptionCommon;

import java.util.ArrayList;

public class GoodsSelectionFragment extends Fragment {

    private static final String TAG = GoodsSelectionFragment.class.getCanonicalName();
    private View mRoot;
    private ProductDetail mData;
    private ImageView mImage;
    private TextView mTitle;
    private TextView mName;
    private TextView mDesc;
    private TextView mPrice;
    private LinearLayout mLayout;
    private View mConfirm;
    private OnClickListener mOnClickListener;
    /**
     * Mirrors every entry of tag_options, not only the two shown rows; refreshPropsUI reads index
     * i here for child i of mLayout.
     */
    private ArrayList<ProductDetail.TagOptions> mTabOptions = new ArrayList<ProductDetail.TagOptions>();
    /**
     * Option-list entries (tid/gid pairs) still compatible with the selections made so far;
     * refilled from tag_options_list on each refreshPropsData and then narrowed row by row.
     */
    private ArrayList<ProductDetail.TagOptionsListValue> mCurrentEnableResult = new ArrayList<ProductDetail.TagOptionsListValue>();
    private TabOptionsAdapter mAdapter = new TabOptionsAdapter();

    private String mPriceFormat;
    private String mPriceFormatExt;

    /**
     * The "1" margins apply when fewer than two rows are shown, the "2" margins when two are.
     */
    private int mPriceMarginTop1;
    private int mPriceMarginTop2;
    private int mPropsMarginTop1;
    private int mPropsMarginTop2;

    public interface OnOptionChangeListener {
        public void onOptionChange(int position, ProductDetail.TagOptions options);
    }

    // Cursor states: 0 unselected, 1 selected, 2 focused
    public interface TagOptionItem {
        public void setCursorState(int cursorState);

        public int getCusorState();

        public void refreshUI();
    }

    /**
     * Receives a selection from the row at position and shows the chosen value's big image, or its
     * small image if there is none. It then recomputes the enabled values, which clears later
     * rows, and redraws with that row focused. A call with no selection (selection below zero)
     * changes nothing.
     */
    private OnOptionChangeListener mListener = new OnOptionChangeListener() {

        @Override
        public void onOptionChange(int position, ProductDetail.TagOptions options) {
            if (options.selection >= 0) {
                ProductDetail.TagOptionsValue tagOptionsValue = options.value[options.selection];
                if (tagOptionsValue.big_image != null) {
                    Util.loadImageUseGlide(tagOptionsValue.big_image, mImage);
                } else if (tagOptionsValue.image != null) {
                    Util.loadImageUseGlide(tagOptionsValue.image, mImage);
                }
                refreshPropsData(position);
                refreshPropsUI(position);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_goods_selection, container, false);
        mImage = (ImageView) mRoot.findViewById(R.id.img);
        mTitle = (TextView) mRoot.findViewById(R.id.title_text);
        mName = (TextView) mRoot.findViewById(R.id.name);
        mDesc = (TextView) mRoot.findViewById(R.id.desc);
        mPrice = (TextView) mRoot.findViewById(R.id.price);
        mConfirm = mRoot.findViewById(R.id.confirm);
        mLayout = (LinearLayout) mRoot.findViewById(R.id.props);

        mPriceFormat = getResources().getString(R.string.product_item_price);
        mPriceFormatExt = getResources().getString(R.string.product_item_price_ext);
        mPriceMarginTop1 = getResources().getDimensionPixelSize(R.dimen.tab_option_price_margin_top1);
        mPriceMarginTop2 = getResources().getDimensionPixelSize(R.dimen.tab_option_price_margin_top2);
        mPropsMarginTop1 = getResources().getDimensionPixelSize(R.dimen.tab_option_props_margin_top1);
        mPropsMarginTop2 = getResources().getDimensionPixelSize(R.dimen.tab_option_props_margin_top2);
        refreshUI();

        return mRoot;
    }

    /**
     * Returns early until setData has supplied data and onCreateView has built the views, so
     * whichever of the two runs last does the work.
     */
    private void refreshUI() {
        if (mData == null || mRoot == null) {
            return;
        }

        mTitle.setText(R.string.detail_title);
        mName.setText(mData.name);
        mDesc.setText(mData.title);
        // Both price strings are parsed as floats only to compare them. With max "3999" and min
        // "2999" the range format is shown with "2999"; with both "2999" the plain format is used;
        // a minimum of zero or less clears the price.
        if (mData.price != null) {
            float maxPrice = Float.parseFloat(mData.price.max);
            float minPrice = Float.parseFloat(mData.price.min);
            if (maxPrice > minPrice) {
                String tmp = String.format(mPriceFormatExt, mData.price.min);
                mPrice.setText(tmp);
            } else {
                if (minPrice > 0) {
                    String tmp = String.format(mPriceFormat, mData.price.min);
                    mPrice.setText(tmp);
                } else {
                    mPrice.setText(null);
                }
            }
        } else {
            mPrice.setText(null);
        }

        // Each row is a fresh view from the adapter, added in adapter order; an option without
        // values yields no view and is skipped.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View tagOption = mAdapter.getView(i, null, mLayout);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (tagOption != null) {
                mLayout.addView(tagOption, params);
            }
        }

        if (mAdapter.getCount() < 2) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = mPriceMarginTop1;
            mPrice.setLayoutParams(params);

            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params1.topMargin = mPropsMarginTop1;
            mLayout.setLayoutParams(params1);
        } else {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = mPriceMarginTop2;
            mPrice.setLayoutParams(params);

            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params1.topMargin = mPropsMarginTop2;
            mLayout.setLayoutParams(params1);
        }

        // Position 0 clears the choices of every row after the first, recomputes the enabled
        // values and gives the first row the focused cursor state.
        refreshPropsData(0);
        refreshPropsUI(0);
        mConfirm.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Passing -1 matches no row, so when confirm gains focus each row shows just
                // selected (1) or unselected (0).
                if (hasFocus) {
                    refreshPropsUI(-1);
                }
            }
        });
        mConfirm.setOnClickListener(mMyOnClickListener);
        // Focus moves to the first row after a 200 ms delay, if any row was added.
        mConfirm.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mLayout.getChildCount() > 0) {
                    mLayout.getChildAt(0).requestFocus();
                }
            }
        }, 200);
    }

    /**
     * May be called before or after onCreateView; the listener receives the confirm view once
     * every row is chosen.
     */
    public void setData(ProductDetail detail, OnClickListener listener) {
        mData = detail;
        mOnClickListener = listener;
        refreshUI();
    }

    /**
     * Recomputes enabled values in row order. Row i's values are checked against the entries left
     * by the selections of rows 0 to i-1, and then row i's own selection narrows the entries
     * further. A missing or empty tag_options or tag_options_list leaves everything unchanged.
     */
    private void refreshPropsData(int position) {
        if (mData == null || mData.props == null || mData.props.tag_options == null || mData.props.tag_options.length == 0 || mData.props.tag_options_list == null || mData.props.tag_options_list.length == 0) {
            return;
        }

        refreshList(position);
        for (int i = 0; i < mTabOptions.size(); i++) {
            checkTagOptions(mTabOptions.get(i));
            getCurrentEnableResult(mTabOptions.get(i));
        }
    }

    private void checkTagOptions(ProductDetail.TagOptions tagOptions) {
        // Skipped when there are no values or no entries remain; the values then keep their
        // previous enabled flags.
        if (tagOptions.value != null && tagOptions.value.length > 0 && mCurrentEnableResult.size() > 0) {
            for (int i = 0; i < tagOptions.value.length; i++) {
                checkTagOptionsValue(tagOptions.value[i]);
            }
        }
    }

    /**
     * A value is enabled only if its id appears as the tid of some remaining entry.
     */
    private void checkTagOptionsValue(ProductDetail.TagOptionsValue tagOptionsValue) {
        if (mCurrentEnableResult.size() > 0) {
            tagOptionsValue.is_enable = false;
            for (int i = 0; i < mCurrentEnableResult.size(); i++) {
                if (TextUtils.equals(tagOptionsValue.id, mCurrentEnableResult.get(i).tid)) {
                    tagOptionsValue.is_enable = true;
                    break;
                }
            }
        }
    }

    private void getCurrentEnableResult(ProductDetail.TagOptions tagOptions) {
        // A row without a selection leaves the entries unchanged.
        if (tagOptions.selection >= 0) {
            ProductDetail.TagOptionsValue tagOptionsValue = tagOptions.value[tagOptions.selection];
            getCurrentEnableResult(tagOptionsValue.id, mCurrentEnableResult);
        }
    }

    /**
     * Keeps the entries with this tid, followed by the other entries that share a gid with them,
     * and replaces handleList's contents in place. Example: from
     * (t1,g1),(t2,g1),(t1,g2),(t3,g2),(t4,g3), tid t1 gives (t1,g1),(t1,g2),(t2,g1),(t3,g2);
     * narrowing that with t2 leaves (t2,g1),(t1,g1). Entries with the selected tid always come
     * first, and confirm sends the first entry's gid.
     */
    private void getCurrentEnableResult(String tid, ArrayList<ProductDetail.TagOptionsListValue> handleList) {
        ArrayList<ProductDetail.TagOptionsListValue> result = new ArrayList<ProductDetail.TagOptionsListValue>();
        ArrayList<String> gidList = new ArrayList<String>();
        for (int j = 0; j < handleList.size(); j++) {
            if (TextUtils.equals(tid, handleList.get(j).tid)) {
                result.add(handleList.get(j));
                gidList.add(handleList.get(j).gid);
            }
        }

        for (int j = 0; j < handleList.size(); j++) {
            if (gidList.contains(handleList.get(j).gid) && !TextUtils.equals(tid, handleList.get(j).tid)) {
                result.add(handleList.get(j));
            }
        }

        handleList.clear();
        handleList.addAll(result);
    }

    /**
     * Choices of rows after position are reset to -1 in the shared model, so a new pick in row 0
     * makes row 1 be picked again; the entry list restarts from the full tag_options_list.
     */
    private void refreshList(int position) {
        mTabOptions.clear();
        for (int i = 0; i < mData.props.tag_options.length; i++) {
            if (i > position) {
                mData.props.tag_options[i].selection = -1;
            }
            mTabOptions.add(mData.props.tag_options[i]);
        }

        mCurrentEnableResult.clear();
        for (int i = 0; i < mData.props.tag_options_list.length; i++) {
            mCurrentEnableResult.add(mData.props.tag_options_list[i]);
        }
    }


    /**
     * Each row first redraws itself from its model, then gets a cursor state.
     */
    private void refreshPropsUI(int position) {
        for (int i = 0; i < mLayout.getChildCount(); i++) {
            View child = mLayout.getChildAt(i);
            if (child instanceof TagOptionItem) {
                ((TagOptionItem) child).refreshUI();

                // The row at position gets 2; any other row gets 1 or 0 depending on whether it
                // has a selection.
                if (i == position) {
                    ((TagOptionItem) child).setCursorState(2);
                } else {
                    if (mTabOptions.get(i).selection >= 0) {
                        ((TagOptionItem) child).setCursorState(1);
                    } else {
                        ((TagOptionItem) child).setCursorState(0);
                    }
                }
            }
        }
    }

    /**
     * Supplies at most two rows, however many tag options the product has; getItem returns null
     * past that limit.
     */
    public class TabOptionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mData == null || mData.props == null || mData.props.tag_options == null) {
                return 0;
            } else {
                return Math.min(mData.props.tag_options.length, 2);
            }
        }

        @Override
        public Object getItem(int position) {
            if (mData == null || mData.props == null || mData.props.tag_options == null || position < 0 || position >= mData.props.tag_options.length || position >= 2) {
                return null;
            } else {
                return mData.props.tag_options[position];
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new view on each call and ignores convertView. A row becomes a color row when
         * its first value has an image, otherwise a common row; both get the shared selection and
         * click listeners.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Object data = getItem(position);
            if (data != null) {
                ProductDetail.TagOptions tagOptions = (ProductDetail.TagOptions) data;
                if (tagOptions.value != null && tagOptions.value.length > 0) {
                    ProductDetail.TagOptionsValue tagOptionsValue = tagOptions.value[0];
                    Log.d(TAG, "tagOptionsValue url: " + tagOptionsValue.image);
                    if (tagOptionsValue.image != null) {
                        view = (TagOptionColor) LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_option_color, null);
                        ((TagOptionColor) view).setData(position, tagOptions, mListener, mMyOnClickListener);
                    } else {
                        view = (TagOptionCommon) LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_option_common, null);
                        ((TagOptionCommon) view).setData(position, tagOptions, mListener, mMyOnClickListener);
                    }
                }
            }
            return view;
        }

    }

    /**
     * Shared by confirm and by every row, so a click on either can complete the selection step.
     */
    private OnClickListener mMyOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) {
                boolean readyToBuy = true;
                // A row counts as chosen with cursor state 1 or 2; any row still at 0 blocks the
                // click.
                for (int i = 0; i < mLayout.getChildCount(); i++) {
                    View child = mLayout.getChildAt(i);
                    if (child instanceof TagOptionItem) {
                        if (((TagOptionItem) child).getCusorState() < 1) {
                            readyToBuy = false;
                        }
                    }
                }
                if (readyToBuy) {
                    // The chosen gid goes out on the view tag. An empty enabled set sends no gid.
                    mConfirm.setTag(mCurrentEnableResult.isEmpty() ? null : mCurrentEnableResult.get(0).gid);
                    // The caller always receives mConfirm as the view, whichever view was clicked.
                    mOnClickListener.onClick(mConfirm);
                }
            }
        }
    };
}
