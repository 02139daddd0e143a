/*
 * Shows the goods of a product in a two-column focusable grid, one text button per good showing
 * its name and price, and passes the clicked good to the host activity. initData must run before
 * the view is created, or no view is returned. The top margin and window alignment depend on how
 * many goods there are. Each item's view id is set to its adapter position, and setupfocus links
 * left, right and down focus through those ids. mAvailableSize, the number of leading buyable
 * goods, decides the down link.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.List;

public class GoodListFragment extends Fragment implements View.OnClickListener {
    private String mTitle;
    private List<ProductDetail.GoodStatus> mGoodStatus;
    private VerticalGridView mListView;
    /**
     * The number of goods before the first one that cannot be bought, computed in initData.
     */
    private int mAvailableSize = 0;

    /**
     * The host activity must implement this, because onClick casts the activity to it without
     * checking.
     */
    public static interface OnGoodClickedListener {
        public abstract void onGoodClicked(ProductDetail.GoodStatus goodStatus);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.good_selection_activity, container, false);
        // Without a title and a goods list there is no view and mListView stays null.
        if (mTitle == null || mGoodStatus == null) {
            return null;
        }
            MyTitleView titleView = (MyTitleView) v.findViewById(R.id.title_view);
            titleView.setTitle(getString(R.string.select_goods, mTitle));

            mListView = (VerticalGridView) v.findViewById(R.id.list_view);
            mListView.setNumColumns(2);
            mListView.setVerticalMargin(getResources().getDimensionPixelSize(R.dimen.good_selection_list_view_vertical_margin));
            mListView.setHorizontalMargin(getResources().getDimensionPixelSize(R.dimen.good_selection_list_view_horizontal_margin));
            mListView.setSelectedPosition(0);
            mListView.setHasFixedSize(true);
            mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
            mListView.setWindowAlignmentOffset(100);
            mListView.setFocusSearchDisabled(false);

            GoodsListAdapter adapter = new GoodsListAdapter(mGoodStatus);
            mListView.setAdapter(adapter);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mListView.getLayoutParams();
            // The margin follows the row count of the two-column grid: up to 2 goods is one row,
            // up to 4 is two rows, and up to 6 is three rows, which also aligns both window edges.
            // More goods use the three-row margin with low-edge alignment.
            if (adapter.getItemCount() <= 2) {
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.good_selection_activity_marginTop_1);
            } else if (adapter.getItemCount() <= 4) {
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.good_selection_activity_marginTop_2);
            } else if (adapter.getItemCount() <= 6) {
                mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.good_selection_activity_marginTop_3);
            } else {
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.good_selection_activity_marginTop_3);
            }
            mListView.requestFocus();
        return v;
    }

    public void initData(String title, List<ProductDetail.GoodStatus> goodStatus){
        this.mTitle = title;
        this.mGoodStatus = goodStatus;
        mAvailableSize = 0;
        // The count stops at the first good that cannot be bought: [buyable, buyable, not,
        // buyable] gives 2.
        for (ProductDetail.GoodStatus status : mGoodStatus){
            if (!status.canBuy()){
                break;
            }
            ++mAvailableSize;
        }
    }

    /**
     * With an odd count, for example 5, the positions form rows (0,1), (2,3), (4). Position 3 has
     * nothing below it, so its down focus is sent to id 4, the single item in the last row.
     */
    private void setupfocus(GoodsViewHolder viewHolder, int position) {
        if (mAvailableSize % 2 != 0) {
            if (position == mAvailableSize - 2) {
                viewHolder.itemView.setNextFocusDownId(mAvailableSize - 1);
            }
        }
        // Left and right go to the neighbouring position, so focus wraps across rows. At position
        // 0 the left id is -1, which equals View.NO_ID and sets no override.
        viewHolder.itemView.setNextFocusRightId(position + 1);
        viewHolder.itemView.setNextFocusLeftId(position - 1);
    }

    class GoodsListAdapter extends RecyclerView.Adapter<GoodsViewHolder> {
        private List<ProductDetail.GoodStatus> status;

        public GoodsListAdapter(List<ProductDetail.GoodStatus> status) {
            this.status = status;
        }

        @Override
        public GoodsViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // Items are TextViews built in code. Their clicks go to the fragment's onClick rather
            // than to the holder.
            TextView item = new TextView(getActivity());
            item.setFocusable(true);
            item.setClickable(true);
            item.setBackgroundResource(R.drawable.btn_normal);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_42));

                GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(getResources().getDimensionPixelSize(R.dimen.good_selection_list_view_item_width),
                        getResources().getDimensionPixelSize(R.dimen.good_selection_list_view_item_height));
            item.setGravity(Gravity.CENTER);
            item.setLayoutParams(layoutParams);
            item.setOnClickListener(GoodListFragment.this);
            GoodsViewHolder goodsViewHolder = new GoodsViewHolder(item);
            return goodsViewHolder;
        }

        @Override
        public void onBindViewHolder(GoodsViewHolder goodsViewHolder, int i) {
            ProductDetail.GoodStatus goodStatus = status.get(i);
            goodsViewHolder.itemView.setText(getString(R.string.good_item_text, Util.formatTitle(goodStatus.display), goodStatus.getDisplayPrice()));
            // The view id equals the position, which is what setupfocus's focus ids refer to.
            goodsViewHolder.itemView.setId(i);
            setupfocus(goodsViewHolder, i);
        }

        @Override
        public int getItemCount() {
            return status.size();
        }
    }

    static class GoodsViewHolder extends RecyclerView.ViewHolder {
        private TextView itemView;
        public GoodsViewHolder(TextView itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    @Override
    public void onClick(View view) {
        // The adapter position indexes mGoodStatus, the same list the adapter was given.
        int position = mListView.getChildAdapterPosition(view);
        ProductDetail.GoodStatus selectedItem = mGoodStatus.get(position);
        // Logs a statistic event carrying the selected good's id.
        App.getInstance().STATISTIC.logEvent(1606, 4, 0, selectedItem.id);
        OnGoodClickedListener listener = (OnGoodClickedListener)getActivity();
        listener.onGoodClicked(selectedItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When an activity returns RESULT_OK, the host activity is finished as well.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }
}
