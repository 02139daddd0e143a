/*
 * Shows an anonymous shopping cart as one vertical grid. The grid starts with fixed header rows: a
 * free-delivery title, a horizontal strip of up to five recommended goods, and a product-list
 * title. Cart lines from the CheckoutResponse held by ProductManager follow, and a footer row
 * holds the submit and buy-more buttons. setShopCartListResponse must supply the recommendation
 * data before the view is created. Each click on a recommended good or on a row's count button
 * edits the shared CheckoutResponse, notifies the adapter and then redraws the total price.
 * FIX_LIST_ITEM_COUNT records how many header rows come before the cart lines, so every adapter
 * position is offset by it.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.ShopCartActivity;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AnonymousBuyHelper;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.model.ShopCartProductListItem;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousRecommendRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.util.ViewIdGenerator;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.GoodSelectWindow;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.MyDialog;
import com.xiaomi.mitv.shop2.widget.OnChildSelectedListener;
import com.xiaomi.mitv.shop2.widget.ShopCartListItem;
import com.xiaomi.mitv.shop2.widget.ShopcartGoodViewItem;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.ArrayList;
import java.util.List;

public class AnonymousShopCartFragment extends Fragment implements
        View.OnClickListener, View.OnFocusChangeListener, GoodSelectWindow.OnGoodSelectedListener,
        OnChildSelectedListener {
    private static final String TAG = "ShopCartFragment";

    /**
     * ProductListItemOnClickListener compares these codes with the Integer tag on each cart row's
     * clicked button.
     */
    public static final int BUTTON_TYPE_NONE = -1;// 默认
    public static final int BUTTON_TYPE_ADD_COUNT = 0;// 加数量
    public static final int BUTTON_TYPE_DELETE_COUNT = 1;// 减数量
    public static final int BUTTON_TYPE_DELETE_ITEM = 2;// 删除

    /**
     * Static, so every instance shares it. It holds the tag of the last clicked row button and
     * goes back to -1 in onDestroyView.
     */
    public static int CURRENT_FOCUS = -1;

    /**
     * Header rows before the first cart line: 3 when recommended goods exist, 1 when there are
     * none. With 3, position 3 is the first cart line and the footer sits at list.size() + 3.
     */
    public int FIX_LIST_ITEM_COUNT = 3;

    /**
     * These three header views are inflated once and returned as-is by the adapter, so each header
     * is a single shared view instance.
     */
    TextView postFree;
    TextView productListTitle;
    LinearLayout goodList;
    VerticalGridView productList;

    /**
     * Recommendation data. It must be set before onCreateView, and refreshList replaces it.
     */
    ShopCartListResponse mResponse;
    /**
     * Highlight image that slides over the focused recommended good. It is hidden when a cart row
     * gets selected.
     */
    ImageView mSelector;
    /**
     * The row bound at position FIX_LIST_ITEM_COUNT. Its focus-up target is kept pointing at a
     * good in the strip.
     */
    ShopCartListItem mFirstShopCartListItem;
    AnonymousShopCartFragment.MyAdapter productListAdapter;
    Button buyMoreButton;

    LayoutInflater inflater;

    /**
     * Option picker for goods that have selectInfos. Any earlier picker is dismissed before a new
     * one opens.
     */
    private GoodSelectWindow mWindow;
    /**
     * Subtracted from a good's window x so the selector sits slightly left of the good.
     */
    private int mSelectDiff;

    /**
     * The first focus on a good only marks its title, because the selector has no position to
     * animate from yet.
     */
    private boolean mFirstFocus = true;

    /**
     * The generated id of the first good view. It stays fixed once set because setupGoodList only
     * writes it while it is negative.
     */
    int mLastFocusId = -1;

    AnonymousShopCartFragment.ProductListItemOnClickListener mProductListItemOnClickListener = new AnonymousShopCartFragment.ProductListItemOnClickListener(this);

    /**
     * At most the first five of mResponse.goods.
     */
    private List goods = new ArrayList();
    private ShopCartListItem mLastSelectedListItem;

    private TextView price_1;

    /**
     * While true, both the goods-strip and row-button click handlers return at once.
     */
    boolean mInProcess = false;
    /**
     * Focus requests are posted here so they run after the current layout pass caused by adapter
     * notifications.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because setupGoodList and the adapter inflate views with it later.
        this.inflater = inflater;
        View mainView = inflater.inflate(R.layout.fragment_shopcart, container, false);

        // Returning null leaves the fragment without a view, and none of the view fields get
        // assigned.
        if (mResponse == null) {
            Log.i(TAG, "mResponse is null!!");
            mainView = null;
        } else {
            mSelectDiff = getResources().getDimensionPixelSize(R.dimen.shopcart_item_selector_diff);
            TextView shopCartTitle = (TextView) mainView.findViewById(R.id.shopCart_title);
            price_1 = (TextView) mainView.findViewById(R.id.Price_1);
            mSelector = (ImageView) mainView.findViewById(R.id.selector);

            // Inflated with no parent. The adapter gives them GridLayoutManager.LayoutParams when
            // it hands them out as rows.
            postFree = (TextView) inflater
                    .inflate(R.layout.shopcart_title_row, null, false);
            productListTitle = (TextView) inflater
                    .inflate(R.layout.shopcart_title_row, null, false);
            goodList = (LinearLayout) inflater
                    .inflate(R.layout.shopcart_good_list, null, false);
            productList = (VerticalGridView) mainView.findViewById(R.id.shopcart_list);

            shopCartTitle.setText(R.string.shopping_cart);
            productListTitle.setText(R.string.shopcart_product_list);
            postFree.setText(getString(R.string.shopcart_free_delivery));


            // setupGoodList must run first, because it sets FIX_LIST_ITEM_COUNT and mLastFocusId,
            // and the adapter reads both for positions and for focus-up. doRefreshPrice needs
            // price_1, which is found above.
            setupGoodList();
            setupProductList();

            doRefreshPrice();
        }

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared focus code so a later instance does not start with a stale button
        // type.
        CURRENT_FOCUS = -1;
    }

    final void setupProductList() {
        CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        // The adapter keeps a reference to the checkout's fakeCartList rather than a copy of it.
        productListAdapter = new AnonymousShopCartFragment.MyAdapter(this, checkoutResponse.body.fakeCartList);
        productList.setAdapter(productListAdapter);
        productList.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        productList.setOnChildSelectedListener(this);

        productList.setAnimateChildLayout(false);
        // A negative margin makes neighbouring rows overlap by 2 pixels.
        productList.setVerticalMargin(-2);

        productList.requestFocus();
        // With 3 headers, position 1 is the goods strip. With 1 header, it is the first cart line,
        // or the footer when the cart is empty (item count 2).
        productList.setSelectedPosition(1);
    }

    final void setupGoodList() {
        // Cleared so that refreshList can rebuild the strip in place.
        goodList.removeAllViews();
        if (mResponse.goods.size() ==0) {
            // Without recommendations, only the product-list title remains above the cart lines.
            FIX_LIST_ITEM_COUNT = 1;
        } else {
            // For example, 8 goods leave the first 5 in the strip.
            if (mResponse.goods.size() > 5) {
                goods = mResponse.goods.subList(0, 5);
            } else {
                goods = mResponse.goods;
            }

            Log.i(TAG, "goods size: " + goods.size());

            int picWidth = getResources().getDimensionPixelSize(R.dimen.shopcart_pic_size);
            // Each picture is 2 pixels narrower than it is tall.
            LinearLayout.LayoutParams picParam = new LinearLayout.LayoutParams(picWidth - 2,
                    picWidth);
            for (ShopCartListResponse.GatherorderInfoGood good : (List<ShopCartListResponse.GatherorderInfoGood>) goods) {
                final ShopcartGoodViewItem item = (ShopcartGoodViewItem) inflater.inflate(
                        R.layout.shopcart_good_view_item, null, false);
                // Flags goods that are already in the cart so their view can show the bought
                // state.
                markIfBuy(good);
                item.setOnFocusChangeListener(this);
                item.setOnClickListener(this);
                item.setGood(good);
                // Pressing down from a good moves focus to the view with id question.
                item.setNextFocusDownId(R.id.question);
                // A generated id lets the first cart row name this good as its focus-up target.
                int id = ViewIdGenerator.generateViewId();
                item.setId(id);
                if (mLastFocusId < 0) {
                    mLastFocusId = id;
                }
                goodList.addView(item, picParam);
            }
        }
    }

    /**
     * Plain holder. The adapter prepares each view itself before wrapping it.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Maps positions as follows: 0 to FIX_LIST_ITEM_COUNT - 1 are headers, then one row per cart
     * entry, then the footer. The view type is the position itself, except for the footer, so no
     * two positions share a type and a holder is never reused at another position.
     */
    static class MyAdapter extends RecyclerView.Adapter {
        /**
         * Pixel height of each title row.
         */
        private final int height;
        final AnonymousShopCartFragment fragment;
        public final List list;
        private final int productListItemHeight;

        public MyAdapter(AnonymousShopCartFragment fragment, List list) {
            this.fragment = fragment;
            this.list = list;
            height = fragment.getResources().getDimensionPixelSize(R.dimen.shopcart_title_height);
            productListItemHeight = fragment.getResources().getDimensionPixelSize(R.dimen.shopcart_product_item_height);
        }

        /**
         * Example with FIX_LIST_ITEM_COUNT of 3: position 4 gives list index 1. Position 2 (a
         * header) and the footer position both give null.
         */
        public CheckoutResponse.FakeCartListItem getItem(int pos) {
            pos -= fragment.FIX_LIST_ITEM_COUNT;
            return (pos < 0 || pos > list.size() - 1) ? null :
                    (CheckoutResponse.FakeCartListItem) list.get(pos);
        }

        @Override
        public int getItemCount() {
            // The +1 adds the footer. Two cart entries with 3 headers give 6 rows.
            return list.size() + fragment.FIX_LIST_ITEM_COUNT + 1;
        }

        /**
         * Integer.MIN_VALUE cannot collide with any position, because positions are never
         * negative.
         */
        private static final int TYPE_FOOTER = Integer.MIN_VALUE;

        @Override
        public int getItemViewType(int position) {
            Log.i(TAG, "onCreateViewHolder, getItemViewType: " + position);
            return position == list.size() + fragment.FIX_LIST_ITEM_COUNT ? TYPE_FOOTER : position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // Only cart rows need binding. Headers and the footer are fully prepared when created.
            if (holder.itemView instanceof ShopCartListItem) {
                ShopCartListItem item = (ShopCartListItem) holder.itemView;
                item.setItem((CheckoutResponse.FakeCartListItem) list.get(pos - fragment.FIX_LIST_ITEM_COUNT));
                // Pressing up from the first cart line returns to the last focused good in the
                // strip.
                if (pos == fragment.FIX_LIST_ITEM_COUNT) {
                    fragment.mFirstShopCartListItem = item;
                    fragment.mFirstShopCartListItem.setFocusUpId(fragment.mLastFocusId);
                }

                // Marks the final cart line. With 2 entries and 3 headers, that is position 4.
                item.setBottom(pos == list.size() + fragment.FIX_LIST_ITEM_COUNT - 1);

                // Pressing down from any cart line goes to the submit button in the footer.
                item.setNextFocusDownId(R.id.phone);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Type numbers differ by layout. With 3 headers, types 0, 1 and 2 are the
            // free-delivery title, the goods strip and the product-list title. With 1 header, type
            // 0 is the product-list title. Every other non-footer type falls through to a cart
            // row.
            if (fragment.FIX_LIST_ITEM_COUNT == 3) {
                if (viewType == 0) {
                    fragment.postFree.setLayoutParams(new GridLayoutManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height));
                    // Title rows are made non-focusable so that D-pad focus skips over them.
                    fragment.postFree.setFocusable(false);
                    fragment.postFree.setBackgroundResource(R.drawable.list_title_background);
                    return new AnonymousShopCartFragment.MyViewHolder(fragment.postFree);
                } else if (viewType == 1) {
                    fragment.goodList.setLayoutParams(new GridLayoutManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new AnonymousShopCartFragment.MyViewHolder(fragment.goodList);
                } else if (viewType == 2) {
                    fragment.productListTitle.setLayoutParams(new GridLayoutManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height));
                    fragment.productListTitle.setFocusable(false);
                    fragment.productListTitle
                            .setBackgroundResource(R.drawable.list_title_background_last_one);
                    return new AnonymousShopCartFragment.MyViewHolder(fragment.productListTitle);
                }
            } else {
                if (viewType == 0) {
                    fragment.productListTitle.setLayoutParams(new GridLayoutManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height));
                    fragment.productListTitle.setFocusable(false);
                    fragment.productListTitle
                            .setBackgroundResource(R.drawable.list_title_background_last_one);
                    return new AnonymousShopCartFragment.MyViewHolder(fragment.productListTitle);
                }
            }

            if (viewType == TYPE_FOOTER) {
                Button submitButton;

                View rootView = fragment.inflater.inflate(R.layout.shopcart_commit_button_layout, null, false);
                submitButton = (Button) rootView.findViewById(R.id.phone);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the footer's submit button runs doSubmit.
                        fragment.doSubmit();
                    }
                });

                fragment.buyMoreButton = (Button) rootView.findViewById(R.id.buy_more);
                fragment.buyMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records a statistic, then opens the shop home screen by action string,
                        // with a flag saying the request came from the cart.
                        MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "ANONYMOUS_BUY_BUY_MORE");

                        final Intent intent = new Intent();
                        intent.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
                        intent.putExtra("FROM_SHOP_CART", true);
                        fragment.startActivity(intent);
                    }
                });

                rootView.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        fragment.getResources().getDimensionPixelSize(R.dimen.shopcart_footer_height)));
                holder = new AnonymousShopCartFragment.MyViewHolder(rootView);
            } else {
                final ShopCartListItem item = (ShopCartListItem) fragment.inflater.inflate(
                        R.layout.shopcart_list_item, null, false);
                item.setLayoutParams(new GridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, productListItemHeight));

                // Each row's buttons share the fragment's single listener, which tells them apart
                // by their Integer tags.
                item.init(fragment.mProductListItemOnClickListener);

                holder = new AnonymousShopCartFragment.MyViewHolder(item);
            }
            return holder;
        }
    }

    @Override
    public void onChildSelected(ViewGroup parent, View view, int position, long id) {
        Log.i(TAG, "onChildSelected3!: " + position + " view:" + view.getClass().getCanonicalName() + " mLastSelectedListItem: " + mLastSelectedListItem) ;
        if (position != 0) {
            if (mLastSelectedListItem != null) {
                mLastSelectedListItem.select(false);
                mLastSelectedListItem = null;
            }

            if (view instanceof ShopCartListItem) {
                mSelector.setVisibility(View.GONE);
                mLastSelectedListItem = (ShopCartListItem) view;
                mLastSelectedListItem.select(true);
            }
        }
    }


    /**
     * Finds the cart entry from the grid's selected position, not from the clicked view, so it
     * relies on the clicked button belonging to the selected row.
     */
    static class ProductListItemOnClickListener implements View.OnClickListener {

        final AnonymousShopCartFragment fragment;

        ProductListItemOnClickListener(AnonymousShopCartFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            if (fragment.mInProcess) {
                Log.i(TAG, "in mHandle ignore");
                return;
            }

            int pos = fragment.productList.getSelectedPosition();
            Log.i(TAG, "ProductListItemOnClickListener, pos: " + pos);
            CheckoutResponse.FakeCartListItem item = fragment.productListAdapter.getItem(pos);
            if (item != null) {
                Log.i(TAG, "ShopCartProductListItem onclick: " + item.product_name + " TYPE: " + v.getTag());
                // The tag must be an Integer. The cast unboxes it into the shared static.
                AnonymousShopCartFragment.CURRENT_FOCUS = (Integer) v.getTag();
                Log.i(TAG, "ShopCartProductListItem onclick: " + item.product_name + " CURRENT_FOCUS: " + AnonymousShopCartFragment.CURRENT_FOCUS);
                int type = (Integer) v.getTag();
                if (type == BUTTON_TYPE_ADD_COUNT) {
                    fragment.doAddCount(item);
                } else if (BUTTON_TYPE_DELETE_COUNT == type) {
                    // Decreasing a quantity of 1 asks whether to delete the line instead of
                    // setting it to zero.
                    if (item.num == 1) {
                        fragment.notifyDeleteItem(pos, item);
                    } else {
                        fragment.doDeleteCount(item);
                    }
                } else if (BUTTON_TYPE_DELETE_ITEM == type) {
                    fragment.notifyDeleteItem(pos, item);
                }
            }
        }
    }

    /**
     * Without a consignee and phone number, this returns RESULT_OK with EMPTY_ADDRESS to the
     * caller and finishes. Otherwise it reads the tracking string, type key and presale flag from
     * the fragment arguments, which must be present.
     */
    final void doSubmit() {
        Log.i(TAG, "doSubmit");
        Address address = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address;
        // check 地址
        if (address == null
                || TextUtils.isEmpty(address.consignee)
                || TextUtils.isEmpty(address.tel)) {
            Intent intent = new Intent();
            intent.putExtra("EMPTY_ADDRESS", true);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            Bundle args = getArguments();
            String statics = args.getString("STATICS");

            final String adPos = Util.getAdPos(statics, "position");// 点击来源
            final String oAdPos = Util.getAdPos(statics, "original_position");// 点击来源
            String typeKey = args.getString("TYPE_KEY");
            boolean isPresales = args.getBoolean("IS_PRESALES");

            // The helper's callbacks may arrive off the UI thread. Errors go to showErrorMessage,
            // which switches threads itself. Success switches to the UI thread, dismisses the
            // loading dialog, returns RESULT_OK carrying DO_SUBMIT and finishes. Both callbacks
            // require a BaseActivity host.
            new AnonymousBuyHelper(ProductManager.INSTANCE.getCurrentCheckoutResponse(), typeKey, isPresales,
                    adPos, oAdPos, getActivity(), new AnonymousBuyHelper.AnonymousBuyHelperListener() {
                @Override
                public void onError(String message) {
                    showErrorMessage(message);
                }

                @Override
                public void onSucces() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) getActivity()).dismissLoadingDialog();
                            Intent intent = new Intent();
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            intent.putExtra("DO_SUBMIT", true);
                            getActivity().finish();
                        }
                    });
                }
            }).send();
        }
    }


    /**
     * Updates the quantity by goodsId in the checkout, then refreshes position 3 and the currently
     * selected row and redraws the total.
     */
    private void doEditItemNum(CheckoutResponse.FakeCartListItem item, int num) {
        ProductManager.INSTANCE.getCurrentCheckoutResponse().editProductListItemNum(item.goodsId, num);
        productListAdapter.notifyItemChanged(3);

        doRefreshPrice();

        // 如果焦点在这个位置，那么就刷新单个item
        int altPos = productList.getSelectedPosition();
        productListAdapter.notifyItemChanged(altPos);
    }

    /**
     * Only equality with buy_limit blocks the increase. For example, num 2 with buy_limit 2 shows
     * a toast and changes nothing.
     */
    final void doAddCount(CheckoutResponse.FakeCartListItem item) {
        MiStatInterface.recordCountEvent("CHECKOUT_STAT", "CHECKOUT_ADD_COUNT_IN_SHOPCART");
        // 是否达到限购
        if (item.num == item.buy_limit) {
            Util.showToastError(getActivity(), getString(R.string.buy_limit));
            return;
        }

        doEditItemNum(item, item.num + 1);
    }

    /**
     * Callers reach this only when num is above 1, since a quantity of 1 is sent to the delete
     * confirmation instead.
     */
    final void doDeleteCount(CheckoutResponse.FakeCartListItem item) {
        doEditItemNum(item, item.num - 1);
    }

    /**
     * Asks for confirmation, and only the positive button deletes. If building or showing the
     * dialog throws, the item is deleted without asking.
     */
    final void notifyDeleteItem(final int pos, final CheckoutResponse.FakeCartListItem item) {
        MyDialog.Builder builder = new MyDialog.Builder(getActivity());
        try {
            builder.setMainText(R.string.notify)
                    .setSubText(R.string.delete)
                    .setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            deleteItem(pos, item);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            deleteItem(pos, item);
        }
    }

    /**
     * Deleting the row at the first cart position empties the whole cart through doFlushCart. Any
     * other row removes only its own entry.
     */
    final void deleteItem(int pos, CheckoutResponse.FakeCartListItem item) {
        if (pos == FIX_LIST_ITEM_COUNT) {
            doFlushCart();
        } else {
            doDeleteItem(item, false);
        }
    }

    /**
     * Order: update the model, then the views, then the price. hasFocus says whether focus should
     * move back to the matching good in the strip.
     */
    private void doDeleteItem(CheckoutResponse.FakeCartListItem item, boolean hasFocus) {
        ProductManager.INSTANCE.getCurrentCheckoutResponse().removeFakeCartListItem(item.goodsId);

        deleteItemInUI(item, hasFocus);

        doRefreshPrice();
    }

    /**
     * Removes the entry from the adapter's list by equality and redraws every row. It then clears
     * the bought mark on each strip good whose find matches the goodsId.
     */
    private void deleteItemInUI(CheckoutResponse.FakeCartListItem item, boolean hasFocus) {
        productListAdapter.list.remove(item);
        productListAdapter.notifyDataSetChanged();


        int count = goodList.getChildCount();
        for (int i = 0; i < count; i+=1) {
            // The cast holds because setupGoodList adds only ShopcartGoodViewItem children.
            final ShopcartGoodViewItem childAt = (ShopcartGoodViewItem) goodList.getChildAt(i);
            if (childAt.getGood().find(item.goodsId)) {
                Log.i(TAG, "find good: " + childAt.getGood().item_name);
                childAt.getGood().setBuy(false);
                childAt.toggleBuyIcon();

                if (hasFocus) {
                    Log.i(TAG, "requestFocus: " + childAt.getGood().item_name);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            childAt.requestFocus();
                        }
                    });
                }
            }
        }
    }

    /**
     * 清空购物车
     */
    private void doFlushCart() {
        // Empties the fake cart. While the host is valid, it also shows the empty-cart state and
        // sets RESULT_CANCELED. The host must be a ShopCartActivity.
        CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        if (checkoutResponse != null) {
            checkoutResponse.flushFakeCart();
            ShopCartActivity activity = (ShopCartActivity)getActivity();
            if (Util.isActivityValid(activity)) {
                activity.showCartEmpty();
                activity.setResult(Activity.RESULT_CANCELED);
            }
        }
    }

    final void doRefreshPrice() {
        CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        if (checkoutResponse != null) {
            // Fills the total from the checkout's fake total price, using the rmb_sign_1 format
            // string.
            price_1.setText(getString(R.string.rmb_sign_1, checkoutResponse.getFakeTotalPrice()));
        }
    }


    @Override
    public void onClick(View v) {

        Log.i(TAG, "onClick: " + v + " mHandle: " + mInProcess);

        if (mInProcess) {
            Log.i(TAG, "in mHandle ignore");
            return;
        }

        final ShopcartGoodViewItem item = (ShopcartGoodViewItem) v;
        ShopCartListResponse.GatherorderInfoGood good = item.getGood();
        if (good.isBuy()) {
            int size = productListAdapter.list.size();
            for (int i=0; i < size; i+=1) {
                CheckoutResponse.FakeCartListItem cartListItem = (CheckoutResponse.FakeCartListItem) productListAdapter.list.get(i);
                if (good.find(cartListItem.goodsId)) {
                    // The entry at list index 0 empties the whole cart, matching deleteItem's rule
                    // for the first cart row.
                    if (i == 0) {
                        doFlushCart();
                    } else {
                        doDeleteItem(cartListItem, true);
                    }
                    break;
                }
            }
        } else {
            if (good.selectInfos.size() == 0) {
                // 无需选择直接加入购物车
                doAddProduct(good, item);
            } else {
                if (mWindow != null) {
                    mWindow.dismiss();
                }
                mWindow = new GoodSelectWindow(getActivity(), good, item, this);
                // Centered on the window, raised 30 pixels.
                mWindow.showAtLocation(getActivity().getWindow().getDecorView(),
                        Gravity.CENTER, 0, -30);
            }
        }
    }

    /**
     * Adds the good with quantity 1 and refreshes all rows. It then marks the good as bought and
     * posts a focus request back to it so the refresh does not take focus away.
     */
    public void doAddProduct(ShopCartListResponse.GatherorderInfoGood good, final ShopcartGoodViewItem item) {
        final CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        if (checkoutResponse != null) {

            MiStatInterface.recordCountEvent("CHECKOUT_STAT", "CHECKOUT_ADD_PRODUCT_IN_SHOPCART");

            checkoutResponse.addFakeCartListItem(good.pid, good.gid, null, good.item_name,
                    good.price, good.image_url, 1);
            productListAdapter.notifyDataSetChanged();

            good.setBuy(true);
            item.toggleBuyIcon();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    item.requestFocus();
                }
            });

            doRefreshPrice();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ShopcartGoodViewItem item = (ShopcartGoodViewItem) v;
        if (hasFocus) {
            if (mFirstShopCartListItem != null) {
                mFirstShopCartListItem.setFocusUpId(v.getId());
            }

            if (mFirstFocus) {
                mFirstFocus = false;
                item.setTitleSelected(true);
            } else {
                moveSelector(item);
            }
        } else {
            item.setTitleSelected(false);
        }
    }

    /**
     * The first time the selector appears, it jumps into place. Afterwards it slides over 150 ms,
     * and only when the slide ends is the new good's title marked and every other title cleared.
     */
    private void moveSelector(final ShopcartGoodViewItem item) {
        int[] xy = new int[2];
        item.getLocationInWindow(xy);

        if (mSelector.getVisibility() == View.GONE) {
            mSelector.setX(xy[0] - mSelectDiff);
            mSelector.setVisibility(View.VISIBLE);
        } else {
            float currentX = mSelector.getX();
            int targetX = xy[0] - mSelectDiff;

            mSelector.clearAnimation();
            ObjectAnimator animator = ObjectAnimator.ofFloat(mSelector,"x",currentX, targetX);
            animator.setDuration(150);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    int count = goodList.getChildCount();
                    for (int i = 0; i < count; i+=1) {
                        ShopcartGoodViewItem childAt = (ShopcartGoodViewItem) goodList.getChildAt(i);
                        childAt.setTitleSelected(false);
                    }

                    item.setTitleSelected(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    @Override
    public void onGoodSelected(ShopCartListResponse.GatherorderInfoGood good, ShopcartGoodViewItem item) {
        item.setupUI(good);
        doAddProduct(good, item);
    }

    /**
     * Sends the current fake goods to get new recommendations. After a valid response, and only
     * while the activity is valid, it rebuilds the strip, the adapter and the price on the UI
     * thread. It then hides the selector, selects the footer and posts focus to the buy-more
     * button so the footer is laid out first.
     */
    public void refreshList() {
        CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        AnonymousRecommendRequest request = new AnonymousRecommendRequest(checkoutResponse.getFakeGoodList());
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
                Log.i(TAG, "AnonymousRecommendRequest: " + response.getResponse());
                if (Util.isActivityValid(getActivity())) {
                    // A failed check leaves the current view unchanged.
                    if (!Util.checkResponse(response))
                        return;

                    final ShopCartListResponse shopCartListResponse = ShopCartListResponse.parse(
                            response.getResponse(), true);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mResponse = shopCartListResponse;
                            setupGoodList();
                            setupProductList();
                            doRefreshPrice();

                            mSelector.setVisibility(View.GONE);

                            productList.setSelectedPosition(productListAdapter.getItemCount() - 1);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    buyMoreButton.requestFocus();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    // 把已经加入到购物车中的商品标注下，方便显示特殊的“号”
    private void markIfBuy(ShopCartListResponse.GatherorderInfoGood good) {
        // Checks every gid already in mResponse.items against this good.
        for (ShopCartProductListItem productListInfo : mResponse.items) {
            good.markIfBuy(productListInfo.gid);
        }
    }

    /**
     * Safe to call from any thread because it switches to the UI thread. While the activity is
     * finishing, no dialog is shown and the loading dialog is left alone.
     */
    final void showErrorMessage(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 当activity正在finishing时，不操作UX弹窗
                if (!getActivity().isFinishing()) {
                    ((BaseActivity)getActivity()).dismissLoadingDialog();
                    MyDialog.Builder builder = new MyDialog.Builder(getActivity());
                    builder.setMainText(R.string.notify)
                            .setSubText(message)
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Must be called before the fragment's view is created, or onCreateView returns null.
     */
    public void setShopCartListResponse(ShopCartListResponse response) {
        mResponse = response;
    }
}
