/*
 * Shows a full-screen popup where the user picks one of a good's alternatives from its selectInfos
 * list in a horizontal grid, then reports the pick and closes. The constructor builds the grid and
 * sizes the window to the display. It also focuses the first entry and, when there are more than
 * three entries, keeps the left and right arrow icons in step with the selected position. Each
 * item view made by the inner adapter sends clicks back to this window. onClick looks up the
 * selected entry and hands it, with the cart item view it was opened for, to the listener before
 * dismissing.
 */
package com.xiaomi.mitv.shop2.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.api.util.PopupWindow;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.List;

public class NewGoodSelectWindow extends PopupWindow implements View.OnClickListener, View.OnFocusChangeListener {
    private final HorizontalGridView listView;
    private MyAdapter myAdapter;
    private final ShopCartListResponse.GatherorderInfoGood good;
    private final NewShopCartGoodsItem viewItem;
    private final OnGoodSelectedListener listener;
    private final View leftIcon;
    private final View rightIcon;

    /**
     * Create a new popup window.
     *
     * @param context 上下文
     */
    public NewGoodSelectWindow(Context context, ShopCartListResponse.GatherorderInfoGood good,
                            NewShopCartGoodsItem viewItem,OnGoodSelectedListener listener) {
        super(context);
        this.good = good;
        this.viewItem = viewItem;
        this.listener = listener;
        final ViewGroup mRootView = (ViewGroup) View.inflate(context, R.layout.good_selection_window, null);

        listView = (HorizontalGridView) mRootView.findViewById(R.id.good_list);
        // With exactly two entries the grid is narrowed to a dedicated width; any other count
        // keeps the width from the layout.
        if (good.selectInfos.size() == 2) {
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.good_select_window_list_width_2);
        }

        setContentView(mRootView);
        leftIcon = mRootView.findViewById(R.id.good_select_left);
        rightIcon = mRootView.findViewById(R.id.good_select_right);
        // The window is sized to the full display, read through the context's window manager, so
        // the context passed in must be an Activity or the cast below throws ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setHeight(metrics.heightPixels);
        setWidth(metrics.widthPixels);
        myAdapter = new MyAdapter(good.selectInfos);
        listView.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM);
        listView.setAdapter(myAdapter);
        // The grid takes focus and its first entry is preselected, so a selected position exists
        // before the user moves.
        listView.requestFocus();
        listView.setSelectedPosition(0);
        // Arrows are kept in step only when there are more than three entries; with one to three
        // both stay hidden. With five entries, position 0 hides the left arrow, positions 1 to 3
        // show both, and position 4 hides the right arrow.
        if (good.selectInfos.size() > 3) {
            listView.setOnChildSelectedListener(new OnChildSelectedListener() {
                @Override
                public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                    Log.i("GoodSelectWindow", "onChildSelected: " + view.getClass().getCanonicalName() + " " + position);
                    if (position == 0) {
                        leftIcon.setVisibility(View.INVISIBLE);
                    } else {
                        leftIcon.setVisibility(View.VISIBLE);
                    }
                    if (position == good.selectInfos.size() - 1) {
                        rightIcon.setVisibility(View.INVISIBLE);
                    } else {
                        rightIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            leftIcon.setVisibility(View.INVISIBLE);
            rightIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void moveSelector(View focusView) {

    }


    @Override
    public void onClick(View view) {
        // The entry comes from the grid's selected position, not from the clicked view. The
        // adapter holds the same selectInfos list the grid shows, so the position indexes it
        // directly.
        int pos = listView.getSelectedPosition();
        ShopCartListResponse.GatherorderInfoGood gatherorderInfoGood = myAdapter.goods.get(pos);
        Log.i("GoodSelectWindow", "click: " + gatherorderInfoGood.item_name);
        if (listener != null) {
            listener.onGoodSelected(gatherorderInfoGood, viewItem);
        }
        // The popup closes after every click, whether or not a listener was given.
        dismiss();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    public interface OnGoodSelectedListener {
        public void onGoodSelected(ShopCartListResponse.GatherorderInfoGood good, NewShopCartGoodsItem viewItem);
    }


    /**
     * Adapter over the list it is given. It binds each entry's formatted name and image, and gives
     * every item view this window as its click and focus listener.
     */
    public class MyAdapter extends RecyclerView.Adapter {
        private final List<ShopCartListResponse.GatherorderInfoGood> goods;

        public MyAdapter(List<ShopCartListResponse.GatherorderInfoGood> goods) {
            this.goods = goods;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(R.layout.shop_cart_good_select_item, null);
            // Each item is a fixed square of the configured dimension, set as grid layout params
            // before the holder is created.
            int dimen = getResources().getDimensionPixelSize(R.dimen.shop_cart_good_select_window_dimen);
            GridLayoutManager.LayoutParams para = new GridLayoutManager.LayoutParams(dimen, dimen);
            itemView.setLayoutParams(para);
            itemView.setOnClickListener(NewGoodSelectWindow.this);
            itemView.setOnFocusChangeListener(NewGoodSelectWindow.this);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ShopCartListResponse.GatherorderInfoGood gatherorderInfoGood = goods.get(position);
            MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
            myViewHolder.title.setText(Util.formatTitle(gatherorderInfoGood.item_name));
            Util.loadImage(gatherorderInfoGood.image_url, myViewHolder.icon);
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.good_item_icon);
            title = (TextView) itemView.findViewById(R.id.good_item_title);
        }
    }

}
