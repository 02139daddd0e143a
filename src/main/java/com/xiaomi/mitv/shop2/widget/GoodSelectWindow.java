/*
 * A full-screen popup that lets the user pick one good from a GatherorderInfoGood's selectInfos,
 * shown in a horizontal grid. The constructor inflates the layout, sizes the window to the display
 * of the Activity passed as context, fills the grid through MyAdapter and selects the first item.
 * Each item view reports clicks to the window itself. onClick then takes the grid's selected
 * position, passes that good and the originating ShopcartGoodViewItem to the listener, and
 * dismisses the popup. Left and right arrow icons follow the selection only when there are more
 * than three goods.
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

public class GoodSelectWindow extends PopupWindow implements View.OnClickListener, View.OnFocusChangeListener {

    private final ShopCartListResponse.GatherorderInfoGood good;

    private final HorizontalGridView listView;

    private MyAdapter myAdapter;

    /**
     * May be null, in which case a click only dismisses the popup.
     */
    private final OnGoodSelectedListener listener;

    public interface OnGoodSelectedListener {
        public void onGoodSelected(ShopCartListResponse.GatherorderInfoGood good, ShopcartGoodViewItem viewItem);
    }

    private final View leftIcon;
    private final View rightIcon;

    private final ShopcartGoodViewItem viewItem;

    /**
     * context must be an Activity, because it is cast to read the display size. good.selectInfos
     * must not be null, because its size is read immediately.
     */
    public GoodSelectWindow(Context context, ShopCartListResponse.GatherorderInfoGood good, final ShopcartGoodViewItem viewItem, OnGoodSelectedListener listener) {

        super(context);

        this.good = good;
        this.viewItem = viewItem;
        this.listener = listener;

        ViewGroup mRootView = (ViewGroup) View.inflate(context, R.layout.good_selection_window, null);

        listView = (HorizontalGridView) mRootView.findViewById(R.id.good_list);

        // With exactly two goods, the list width is replaced by a dedicated dimension. Any other
        // count keeps the width from the layout.
        if (good.selectInfos.size() == 2) {
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.good_select_window_list_width_2);
        }

        setContentView(mRootView);

        leftIcon = mRootView.findViewById(R.id.good_select_left);
        rightIcon = mRootView.findViewById(R.id.good_select_right);

        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height and width come from the display metrics, so the popup covers the whole display.
        setHeight(metrics.heightPixels);
        setWidth(metrics.widthPixels);

        myAdapter = new MyAdapter(good.selectInfos);
        listView.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM);

        listView.setAdapter(myAdapter);

        listView.requestFocus();
        listView.setSelectedPosition(0);

        // The arrows track the selection only for more than three goods; with three or fewer, both
        // arrows stay hidden. For example, with five goods, position 0 hides the left arrow,
        // position 4 hides the right arrow, and positions 1 to 3 show both.
        if (good.selectInfos.size() > 3) {
            listView.setOnChildSelectedListener(
                    new OnChildSelectedListener() {
                        @Override
                        public void onChildSelected(ViewGroup parent, View view, int position,
                                                    long id) {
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

        // The good is taken from the grid's selected position, not from the clicked view, so the
        // result is whichever item the grid has selected at click time.
        int pos = listView.getSelectedPosition();

        ShopCartListResponse.GatherorderInfoGood gatherorderInfoGood = myAdapter.goods.get(pos);

        Log.i("GoodSelectWindow", "click: " + gatherorderInfoGood.item_name);
        if (listener != null) {
            listener.onGoodSelected(gatherorderInfoGood, viewItem);
        }
        dismiss();
    }

    @Override
    public void onFocusChange(View view, boolean b) {

    }

    /**
     * Holds the icon and title views of one shop_cart_good_select_item row.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.good_item_icon);
            title = (TextView) itemView.findViewById(R.id.good_item_title);
        }
    }

    /**
     * An inner, non-static class, so it can reach the window's resources and register the window
     * as click and focus listener on each item. It reads the same list object the window was built
     * with.
     */
    public class MyAdapter extends RecyclerView.Adapter {
        private final List<ShopCartListResponse.GatherorderInfoGood> goods;

        public MyAdapter(List<ShopCartListResponse.GatherorderInfoGood> goods) {
            this.goods = goods;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each item is inflated with the application context and no parent. It then gets
            // square layout params with shop_cart_good_select_window_dimen on each side.
            View itemView = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(R.layout.shop_cart_good_select_item, null);

            int dimen = GoodSelectWindow.this.getResources().getDimensionPixelSize(R.dimen.shop_cart_good_select_window_dimen);

            GridLayoutManager.LayoutParams para = new GridLayoutManager.LayoutParams(dimen, dimen);

            itemView.setLayoutParams(para);
            itemView.setOnClickListener(GoodSelectWindow.this);
            itemView.setOnFocusChangeListener(GoodSelectWindow.this);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ShopCartListResponse.GatherorderInfoGood gatherorderInfoGood = goods.get(i);

            MyViewHolder myViewHolder = (MyViewHolder) viewHolder;

            myViewHolder.title.setText(Util.formatTitle(gatherorderInfoGood.item_name));

            Util.loadImage(gatherorderInfoGood.image_url, myViewHolder.icon);
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }
    }
}
