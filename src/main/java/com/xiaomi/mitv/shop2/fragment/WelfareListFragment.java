/*
 * Shows a focusable vertical list of gifts under a fixed header row inside a fragment. Callers
 * push gift arrays through setData, which appends them to the shared mData list. The inner adapter
 * reads that list with every index shifted by one, so row 0 is the header and row n is gift n-1. A
 * child-selection listener keeps focus off the header and reports the selected row and the gift
 * count to the activity's listener, while an item decoration paints a divider under each row.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.WelfareListActivity;
import com.xiaomi.mitv.shop2.model.GiftListResponse;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.OnChildSelectedListener;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.ArrayList;

public class WelfareListFragment extends Fragment {
    private static final String TAG = WelfareListFragment.class.getCanonicalName();
    /**
     * Date pattern passed to Util.getTimeString for both the start and the end time shown on each
     * gift row.
     */
    public static String FORMAT_LONG = "yyyy-MM-dd HH:mm";
    private VerticalGridView mListView;
    private WelfareAdapter mAdapter;
    private WelfareListActivity.MyListItemSelectListener mListener;
    /**
     * Holds gifts in arrival order and is never cleared here, so each setData call adds to what is
     * already listed.
     */
    private ArrayList<GiftListResponse.Gift> mData = new ArrayList<>();
    /**
     * Last row position reported to the listener; -1 means nothing has been reported yet, so the
     * first real selection always fires.
     */
    private int mSelectPos = -1;
    /**
     * Localized label shown in place of the raw category value "coupon"; it is read in
     * onCreateView, before any row is bound.
     */
    private String mDefaultCouponStr;

    public WelfareListFragment() {
        // The adapter exists from construction rather than from onCreateView, so setData can fill
        // mData before the view is built and the rows appear once the adapter is attached.
        mAdapter = new WelfareAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mDefaultCouponStr = getString(R.string.coupon);
        View view = inflater.inflate(R.layout.fragment_welfare_list, container, false);
        mListView = (VerticalGridView) view.findViewById(R.id.welfare_list_view);
        mListView.setAdapter(mAdapter);
        // Starts on the first gift row, because position 0 is the header.
        mListView.setSelectedPosition(1);
        mListView.setHasFixedSize(true);
        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        mListView.addItemDecoration(new WelfareItemDecoration());
        mListView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                // Row 0 is the header, so focus landing there is pushed back to row 1; the report
                // below is still not skipped for position 0 when it differs from mSelectPos.
                if (position == 0) {
                    mListView.setSelectedPosition(1);
                }
                // Skips repeated selections of the same row. position counts the header, so with
                // three gifts the rows run 1 to 3 and the last one reports (3, 3).
                if (mListener != null && mSelectPos != position) {
                    mSelectPos = position;
                    mListener.onItemSelected(position, mData.size());
                }
            }
        });
        // Takes focus so key navigation starts inside the list.
        mListView.requestFocus();
        return view;
    }

    /**
     * Appends the gifts first, then replaces the listener that receives selection changes.
     */
    public void setData(GiftListResponse.Gift[] coupons, WelfareListActivity.MyListItemSelectListener listener) {
        setData(coupons);
        mListener = listener;
    }

    /**
     * Appends each gift and ignores a null array. The adapter is only notified once the view and
     * its adapter exist; before that, setAdapter in onCreateView picks up the stored list.
     */
    public void setData(GiftListResponse.Gift[] coupons) {
        if (coupons != null) {
            for (int i = 0; i < coupons.length; i++) {
                mData.add(coupons[i]);
            }
            if (mListView != null && mListView.getAdapter() != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Counts gifts only, not the header row.
     */
    public int getCurrentCount() {
        return mData.size();
    }

    /**
     * The same three text views serve both the header row and the gift rows.
     */
    public static class WelfareItemHolder extends RecyclerView.ViewHolder {
        public TextView mCategory;
        public TextView mName;
        public TextView mExpDate;

        public WelfareItemHolder(View itemView) {
            super(itemView);
            mCategory = (TextView) itemView.findViewById(R.id.category);
            mName     = (TextView) itemView.findViewById(R.id.name);
            mExpDate   = (TextView) itemView.findViewById(R.id.exp_date);
        }
    }

    public class WelfareAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        /**
         * Equals Integer.MIN_VALUE; getItemViewType returns it for row 0 and returns 0 for every
         * other row.
         */
        private static final int HEADER_TYPE = 0x80000000;

        @Override
        public int getItemCount() {
            // One extra row for the header, so an empty list still shows the header.
            return mData.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            if (pos < mData.size() + 1 && viewHolder instanceof WelfareItemHolder) {
                WelfareItemHolder holder = (WelfareItemHolder) viewHolder;
                if (pos == 0) {
                    holder.mCategory.setText(getString(R.string.welfare_category));
                    holder.mName.setText(getString(R.string.welfare_name));
                    holder.mExpDate.setText(getString(R.string.welfare_exp_date));
                } else {
                    // Row pos shows gift pos-1; for example, row 1 binds mData.get(0).
                    GiftListResponse.Gift item = mData.get(pos - 1);
                    // The exact category "coupon" is replaced by the localized label. Other
                    // categories and all names are parsed as HTML, so markup in them renders as
                    // styled text.
                    if (TextUtils.equals("coupon", item.category)) {
                        holder.mCategory.setText(mDefaultCouponStr);
                    } else {
                        holder.mCategory.setText(Html.fromHtml(item.category));
                    }
                    holder.mName.setText(Html.fromHtml(item.name));
                    String startTime = Util.getTimeString(item.beginTime, FORMAT_LONG);
                    String endTime = Util.getTimeString(item.endTime, FORMAT_LONG);
                    // The exp_time resource receives the start time and then the end time as its
                    // two format arguments.
                    holder.mExpDate.setText(getString(R.string.exp_time, startTime, endTime));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
            // The int parameter is the view type from getItemViewType, not a position.
            if (pos == HEADER_TYPE) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.welfare_list_header_item, viewGroup, false);
                return new WelfareItemHolder(view);
            } else {
                // Gift rows get dividers at the start, between children and at the end, a selector
                // background, a click listener and focusability; the header row gets none of
                // these.
                LinearLayout view = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.welfare_list_header_item, viewGroup, false);
                view.setDividerDrawable(getResources().getDrawable(R.drawable.line));
                view.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING |
                        LinearLayout.SHOW_DIVIDER_END |
                        LinearLayout.SHOW_DIVIDER_MIDDLE);
                view.setBackgroundResource(R.drawable.height_selector);
                view.setOnClickListener(this);
                view.setFocusable(true);
                return new WelfareItemHolder(view);
            }
        }

        @Override
        public int getItemViewType(int pos) {
            return pos == 0 ? HEADER_TYPE : 0;
        }

        @Override
        public void onClick(View view) {
        }
    }

    public class WelfareItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDrawable;
        private int mWidth;

        public WelfareItemDecoration() {
            mDrawable = getResources().getDrawable(R.drawable.checkout_divider);
            mWidth = getResources().getDimensionPixelSize(R.dimen.order_list_item_width);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves one pixel below every row, header included, where onDraw paints the
            // divider.
            outRect.bottom = 1;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // For each attached child, draws the divider from just below the child's bottom
            // margin, spanning x from 0 to mWidth and the drawable's intrinsic height. For
            // example, a child bottom of 120 with no margin and a 2-pixel drawable gives bounds
            // (0, 120, mWidth, 122).
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDrawable.getIntrinsicHeight();
                mDrawable.setBounds(0, top, mWidth, bottom);
                mDrawable.draw(c);
            }
        }
    }
}
