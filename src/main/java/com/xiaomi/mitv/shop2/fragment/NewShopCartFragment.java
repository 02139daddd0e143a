/*
 * Shows a shopping cart as one vertical RecyclerView whose rows are the cart's products, then a
 * single checkout button row, then up to two rows of suggested goods, and keeps a floating
 * selector view over whichever of these has focus. The row list is rebuilt from a
 * ShopCartListResponse that must be handed in through setShopCartListResponse before the view is
 * created; in anonymous-buy mode the products come instead from the CheckoutResponse cached by
 * ProductManager. Quantity changes, adds and removals either edit that cached response locally
 * (anonymous mode) or send cart requests on a lazily created single-thread executor, and their
 * results are applied on the UI thread. Checkout first makes sure an address with consignee and
 * phone exists, then submits the order, possibly again with a verification code, and opens a
 * payment activity before finishing.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.AddAddressActivity;
import com.xiaomi.mitv.shop2.AlipayFastPayActivity;
import com.xiaomi.mitv.shop2.AnonymousAlipayPayActivity;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.BaseLoadingActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.ShopCartActivity;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AnonymousSubmitResponse;
import com.xiaomi.mitv.shop2.model.CartResponse;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.Order;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ShopCartListResponse;
import com.xiaomi.mitv.shop2.model.ShopCartProductListItem;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AddCartRequest;
import com.xiaomi.mitv.shop2.request.AnonymousBuyRequest;
import com.xiaomi.mitv.shop2.request.AnonymousRecommendRequest;
import com.xiaomi.mitv.shop2.request.CartListRequest;
import com.xiaomi.mitv.shop2.request.CheckoutV2Request;
import com.xiaomi.mitv.shop2.request.DeleteCartRequest;
import com.xiaomi.mitv.shop2.request.EditCartRequest;
import com.xiaomi.mitv.shop2.request.FlushCartRequest;
import com.xiaomi.mitv.shop2.request.SubmitRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.O2OStatistic;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.GridLayoutManager;
import com.xiaomi.mitv.shop2.widget.MyLinearLayout;
import com.xiaomi.mitv.shop2.widget.MyLinearLayoutManager;
import com.xiaomi.mitv.shop2.widget.NewGoodSelectWindow;
import com.xiaomi.mitv.shop2.widget.NewShopCartGoodsItem;
import com.xiaomi.mitv.shop2.widget.ShopCartProductItem;
import com.xiaomi.mitv.shop2.widget.VerifyCodeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the product quantity listener, click and focus listeners and the goods option window
 * callback, so every row view the adapter creates reports back to this one fragment, which tells
 * the row kinds apart by the tag string set on the view.
 */
public class NewShopCartFragment extends Fragment
        implements ShopCartProductItem.ProductItemChangeListener, View.OnClickListener,
        NewGoodSelectWindow.OnGoodSelectedListener, View.OnFocusChangeListener {
    /**
     * Kept so a new verification dialog can replace an open one and so onDestroyView can dismiss
     * it.
     */
    private VerifyCodeDialog mVerifyCodeDialog;
    private static final int REQUEST_CODE_ADD_ADDRESS = 0;
    /**
     * Tag constants set on focusable row views; onClick, onFocusChange and the selector runnable
     * compare them with getTag() to tell goods tiles, product rows and the checkout buttons apart.
     */
    private static final String GOOD_ITEM_TAG = "GOOD_ITEM_TAG";
    private static final String PRODUCT_ITEM_TAG = "PRODUCT_ITEM_TAG";
    private static final String BUTTON_LAYOUT_TAG = "BUTTON_LAYOUT_TAG";
    private static final String TAG = "NewShopCartFragment";
    private RecyclerView mProductList;
    private MyAdapter mAdapter;
    private NewGoodSelectWindow mWindow;
    private ShopCartListResponse mResponse;
    private String mUid;
    private View mSelector;
    private View mMask;
    private View mFocusView;

    /**
     * Adapter data in display order: ShopCartProductListItem entries, then the sDummyButtonLayout
     * marker, then one List of goods per goods row of at most five. The button row's position is
     * always found again with indexOf on the marker, because products are inserted and removed in
     * front of it.
     */
    private List<Object> mList = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Set when a focus change started a smooth scroll; the scroll listener then moves the selector
     * once scrolling goes idle, since view positions are not final before that.
     */
    private boolean mShowSelector = false;
    /**
     * True until the button row is first bound; that first bind gives the submit button initial
     * focus and places the selector.
     */
    private boolean mFirstInit = true;
    /**
     * Adapter position of the product row last focused. Integer.MAX_VALUE means focus last came
     * from the button row (handleButtonLayoutFocus resets it to this), which also makes any
     * product position count as a move up.
     */
    private int mLastProductIndex = Integer.MAX_VALUE;
    private boolean mAnonymousBuy = false;
    /**
     * Main-thread handler used to post selector moves and refocus actions so they run after the
     * RecyclerView has laid out.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Price and tips views of the button row, captured by ButtonLayoutItemViewHolder; they stay
     * null until that row is created, and updateDisplayPrice does nothing while they are null.
     */
    private TextView mTips;
    private TextView mPrice;
    /**
     * Ids of the goods at index 4 and 5 of the goods list, the end of the first goods row and the
     * start of the second; bindGoodsLayout uses them to link left/right focus between the two
     * rows. Both stay -1 when updateData never reaches those indices.
     */
    private int mLastId = -1;
    private int mFirstId = -1;
    /**
     * Pixel sizes read once in init(): the scroll offset used when focus moves from a product row
     * to the button row, and for each row kind how far the selector sits outside the focused view
     * and how large it is.
     */
    private int mGoodLayoutOffset = 0;
    private int mGoodItemFocusDiff = 0;
    private int mProductItemFocusWidth = 0;
    private int mProductItemFocusHeight = 0;
    private int mButtonFocusDiffX = 0;
    private int mButtonFocusDiffY = 0;
    private int mButtonFocusWidth = 0;
    private int mButtonFocusHeight = 0;
    /**
     * Created on demand by getExecutorService and shut down in onDestroyView.
     */
    private ExecutorService mExecutorService = null;
    /**
     * Ids of goods already reported as exposed to O2OStatistic, so rebinding a goods row does not
     * log the same good twice.
     */
    private HashSet<Integer> mO2oStatIDs = new HashSet<>();
    /**
     * Each flag flips only once, so the first focus on a product row and the first focus on a
     * goods tile each record a single SHOPCART_FOCUS stat for this fragment instance.
     */
    private boolean mFocusProductItem = false;
    private boolean mFocusGoodItem = false;

    /**
     * Tag of the previously focused row kind, or null after the button row took focus; the focus
     * handlers compare it to decide whether a move crosses between row kinds and needs a scroll.
     */
    private String mLastFocusTag;

    /**
     * Marker object placed once in mList; it has no fields and is located by identity through
     * indexOf, which lets the adapter give its position the button row view type.
     */
    private static final DummyButtonLayout sDummyButtonLayout = new DummyButtonLayout();

    /**
     * Returns no view at all when setShopCartListResponse was never called. Otherwise reads the
     * UID and ANONYMOUS_BUY arguments, loads the selector dimensions, builds mList, attaches the
     * adapter and scrolls so the last product row, the one right above the button row, is in view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.new_shop_cart_fragment, container, false);
        if (mResponse == null) {
            root = null;
        } else {
            mInflater = inflater;
            mProductList = (RecyclerView) root.findViewById(R.id.list_view);
            mProductList.setLayoutManager(new MyLinearLayoutManager(getActivity()));
            mSelector = root.findViewById(R.id.shop_cart_selector);
            mSelector.setVisibility(View.VISIBLE);
            mMask = root.findViewById(R.id.shop_cart_mask);
            // mUid and mAnonymousBuy have to be set before updateData, which branches on
            // mAnonymousBuy.
            mUid = getArguments().getString("UID");
            mAnonymousBuy = getArguments().getBoolean("ANONYMOUS_BUY");
            init();
            updateData();
            mAdapter = new MyAdapter();
            mProductList.setAdapter(mAdapter);
            // Example: with three products the marker sits at index 3, so the list scrolls to
            // index 2, the last product.
            int pos = mList.indexOf(sDummyButtonLayout);
            mProductList.getLayoutManager().scrollToPosition(pos - 1);
            mProductList.requestFocus();
            mProductList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Runs a selector move that a focus handler deferred; it waits for the idle
                    // state so getLocationInWindow reports the settled place of the focused view.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (mShowSelector) {
                            moveSelector();
                            mShowSelector = false;
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
        return root;
    }

    /**
     * Base stat parameters shared by every stat event: the anonymous flag and, when the cart has
     * items, the name of the first item as MainItem. Each call returns a new map, so callers can
     * add their own keys without affecting others.
     */
    private Map<String, String> getStatMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
        if (mResponse.items.size() > 0) {
            map.put("MainItem", mResponse.items.get(0).product_name);
        }
        return map;
    }

    /**
     * Reads the selector geometry; this has to run before any focus handler calls moveSelector,
     * whose runnable uses these values.
     */
    private void init() {
        mGoodLayoutOffset = getResources().getDimensionPixelSize(R.dimen.new_show_cart_good_layout_offset);
        mGoodItemFocusDiff = getResources().getDimensionPixelSize(R.dimen.new_shop_cart_good_item_focus_diff);
        mProductItemFocusWidth = getResources().getDimensionPixelSize(R.dimen.new_shop_cart_product_item_focus_width);
        mProductItemFocusHeight = getResources().getDimensionPixelSize(R.dimen.new_shop_cart_product_item_focus_height);
        mButtonFocusDiffX = getResources().getDimensionPixelSize(R.dimen.new_shop_cart_button_focus_diff_x);
        mButtonFocusDiffY = getResources().getDimensionPixelSize(R.dimen.new_shop_cart_button_focus_diff_y);
        mButtonFocusWidth = getResources().getDimensionPixelSize(R.dimen.new_shop_cart_button_focus_width);
        mButtonFocusHeight = getResources().getDimensionPixelSize(R.dimen.new_shop_cart_button_focus_height);
    }

    /**
     * Replaces mResponse.items with items built from the fake cart list of the cached
     * CheckoutResponse, then copies its totals. Subtotal is unit price times count passed through
     * Util.getSimplePrice; for example a price of 49.9 with num 2 gives 99.8 before formatting.
     * itemId takes the gid, so lookups by itemId match on gid in this mode.
     */
    private void initDataForAnonymous() {
        CheckoutResponse response = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        mResponse.items.clear();
        List<CheckoutResponse.FakeCartListItem> fakeCartList = response.body.fakeCartList;
        for (CheckoutResponse.FakeCartListItem fakeItem : fakeCartList) {
            ShopCartProductListItem item = new ShopCartProductListItem();
            item.product_name = fakeItem.product_name;
            item.gid = fakeItem.gid;
            item.pid = fakeItem.pid;
            item.num = fakeItem.num;
            item.subtotal = Util.getSimplePrice(Double.valueOf(fakeItem.price) * fakeItem.num);
            item.buy_limit = fakeItem.buy_limit;
            item.image_url = fakeItem.image_url;
            item.itemId = fakeItem.gid;
            mResponse.items.add(item);
        }
        initPriceAndCount(response);
    }

    /**
     * Takes total price and count from the checkout response's fake totals; postFreeBalance is
     * forced to "0", so updateDisplayPrice picks the tips text that has no free-shipping balance
     * value.
     */
    private void initPriceAndCount(CheckoutResponse response) {
        mResponse.totalprice = response.getFakeTotalPrice();
        mResponse.total = response.getFakeTotal();
        mResponse.postFreeBalance = "0";
    }

    /**
     * Lazily creates a fixed pool with one thread, so tasks submitted to it run one at a time.
     * After onDestroyView clears the field, the next call builds a fresh pool.
     */
    private ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(1);
        }
        return mExecutorService;
    }

    /**
     * Stops pending executor work with shutdownNow and dismisses any verification dialog; both
     * fields are cleared so a recreated view starts with a new executor and no stale dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        if (mVerifyCodeDialog != null) {
            mVerifyCodeDialog.dismiss();
            mVerifyCodeDialog = null;
        }
    }

    /**
     * Rebuilds mList from mResponse: products, the button marker, then goods. The goods list is
     * cut to its first 9 when it has 10 or more, a FakeGatherorderInfoGood (the tile that leads to
     * continueToBuy) is appended, and at most 10 entries are taken in rows of 5. Example with 12
     * goods: subList(0, 9) is a view, so the fake is inserted at index 9 of mResponse.goods
     * itself, allList has 10 entries, and the rows hold goods 0–4 and 5–9, the last being the
     * fake. With 3 goods the fake becomes the fourth and one row of four is added.
     */
    private void updateData() {
        // In anonymous mode the products are rebuilt from the cached checkout response first, so
        // mResponse.items is current before it is copied into mList.
        if (mAnonymousBuy) {
            initDataForAnonymous();
        }
        mList.clear();
        List<ShopCartProductListItem> items = mResponse.items;
        for (ShopCartProductListItem item : items) {
            mList.add(item);
        }
        mList.add(sDummyButtonLayout);
        List<ShopCartListResponse.GatherorderInfoGood> allList;
        if (mResponse.goods.size() >= 10) {
            allList = mResponse.goods.subList(0, 9);
        } else {
            allList = mResponse.goods;
        }
        allList.add(new ShopCartListResponse.FakeGatherorderInfoGood());
        int goodsSize = allList.size();
        List<ShopCartListResponse.GatherorderInfoGood> goods = new ArrayList<>();
        for (int i = 0; i < Math.min(goodsSize, 10); i++) {
            // Reads mResponse.goods rather than allList; in both branches the fake entry sits at
            // index allList.size() - 1 of mResponse.goods, so the same entries are visited.
            ShopCartListResponse.GatherorderInfoGood good = mResponse.goods.get(i);
            good.setId(i);
            // Index 4 closes the first row and index 5 opens the second; their ids drive the
            // cross-row left/right focus links in bindGoodsLayout.
            if (i == 4) {
                mLastId = good.id;
            }
            if (i == 5) {
                mFirstId = good.id;
            }
            // Marks goods already in the cart by gid, so their tiles show the bought state and a
            // click removes them instead of adding.
            good.setBuy(isBuy(good.gid));
            goods.add(good);
            if (goods.size() == 5) {
                mList.add(goods);
                goods = new ArrayList<>();
            }
        }
        // Adds the last partial row, for example four tiles when only three goods plus the fake
        // exist.
        if (goods.size() > 0) {
            mList.add(goods);
        }
    }

    /**
     * True when any cart item has the same gid, compared ignoring case; false for an empty cart.
     */
    private boolean isBuy(String gid) {
        List<ShopCartProductListItem> items = mResponse.items;
        for (ShopCartProductListItem item : items) {
            if (item.gid.equalsIgnoreCase(gid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback from a product row's plus/minus control. Minus at a count of 1 asks to delete the
     * item instead of going to zero; every other case changes the count by one through
     * doEditItemNum.
     */
    @Override
    public void onChange(final ShopCartProductListItem item, boolean plus, final View view) {
        if (plus) {
            doAddCount(item, view);
        } else {
            if (item.num == 1) {
                notifyDeleteItem(item, view);
            } else {
                doDeleteCount(item, view);
            }
        }
    }

    /**
     * Shows a confirm dialog. On confirm, the item at list index 0 empties the whole cart, while
     * any other item is deleted with refreshAll set, which reloads the whole list afterwards. The
     * view is passed on so focus can be moved to the neighbouring row once this one is removed.
     */
    private void notifyDeleteItem(final ShopCartProductListItem item, final View view) {
        Util.showDialog(getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mList.indexOf(item) == 0) {
                    doFlushCart();
                } else {
                    doDeleteItem(item, true, view);
                }
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, getActivity());
    }

    /**
     * Goods tiles add or remove a good; the BUTTON_LAYOUT_TAG branch starts checkout, and only the
     * submit button is given this listener in bindButtonLayoutItemView.
     */
    @Override
    public void onClick(View view) {
        if (GOOD_ITEM_TAG.equals(view.getTag())) {
            handleGoodsItemClicked((NewShopCartGoodsItem) view);
        } else if (BUTTON_LAYOUT_TAG.equals(view.getTag())) {
            doCheckout();
        }
    }

    /**
     * The fake tile leads to continueToBuy. A good not yet bought is added directly when it has no
     * select options; otherwise a NewGoodSelectWindow is shown and onGoodSelected adds the chosen
     * variant. A bought good is removed: the first cart row whose gid the good matches is found,
     * and index 0 empties the whole cart while any other index removes just that row.
     */
    private void handleGoodsItemClicked(NewShopCartGoodsItem view) {
        final NewShopCartGoodsItem item = view;
        final ShopCartListResponse.GatherorderInfoGood good = item.getGood();
        if (good instanceof ShopCartListResponse.FakeGatherorderInfoGood) {
            continueToBuy();
        } else {
            if (!good.isBuy()) {
                if (good.selectInfos.size() == 0) {
                    doAddProduct(good, item);
                } else {
                    // Keeps one selection window open at a time; an earlier one is dismissed
                    // before the new one is shown.
                    if (mWindow != null) {
                        mWindow.dismiss();
                    }
                    mWindow = new NewGoodSelectWindow(getActivity(), good, item, this);
                    mWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, -30);
                }
            } else {
                int count = mList.size();
                for (int i = 0; i < count; i++) {
                    Object o = mList.get(i);
                    if (o instanceof ShopCartProductListItem) {
                        ShopCartProductListItem listItem = (ShopCartProductListItem) o;
                        if (good.find(listItem.gid)) {
                            // Index 0 is the first cart item, the one getStatMap reports as
                            // MainItem; removing it empties the cart through doFlushCart.
                            if (i ==  0) {
                                doFlushCart();
                            } else {
                                // The tile's bought state and icon switch before the delete
                                // request returns. The null view means no refocus is attempted
                                // after the row disappears, so focus stays on this tile.
                                good.setBuy(false);
                                item.toggleBuyIcon();
                                doDeleteItem(listItem, false, null);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands off to the hosting ShopCartActivity's buy-more flow; the fragment must be attached to
     * that activity class for the cast to hold.
     */
    private void continueToBuy() {
        ((ShopCartActivity) getActivity()).buyMore(null);
    }

    /**
     * The tile is redrawn with the chosen variant before the add goes out, so it shows what was
     * picked.
     */
    @Override
    public void onGoodSelected(ShopCartListResponse.GatherorderInfoGood good, NewShopCartGoodsItem viewItem) {
        viewItem.setupUI(good);
        doAddProduct(good, viewItem);
    }

    /**
     * Gaining focus stores mFocusView for the selector runnable and dispatches by tag; losing
     * focus clears mFocusView and undoes that row kind's highlight or background. The product tag
     * sits on an inner layout, which is why its parent is cast to ShopCartProductItem.
     */
    @Override
    public void onFocusChange(View view, boolean focus) {
        Object viewTag = view.getTag();
        if (focus) {
            mFocusView = view;
            final MyLinearLayoutManager layoutManager = (MyLinearLayoutManager) mProductList.getLayoutManager();
            if (BUTTON_LAYOUT_TAG.equals(viewTag)) {
                handleButtonLayoutFocus(layoutManager);
            } else if (GOOD_ITEM_TAG.equals(viewTag)) {
                handleGoodItemFocus(view, layoutManager);
            } else if (PRODUCT_ITEM_TAG.equals(viewTag)) {
                handleProductItemFocus(view, layoutManager);
            }
        } else {
            mFocusView = null;
            if (GOOD_ITEM_TAG.equals(viewTag)) {
                ((NewShopCartGoodsItem) view).setItemSelected(false);
            }
            if (BUTTON_LAYOUT_TAG.equals(viewTag)) {
                view.setBackgroundResource(R.drawable.hover_white);
            }
            if (PRODUCT_ITEM_TAG.equals(viewTag)) {
                ((ShopCartProductItem) view.getParent()).hideHightLight();
            }
        }
    }

    /**
     * Tracks the direction of vertical moves among product rows against mLastProductIndex and
     * scrolls one extra row ahead so the neighbour stays visible. Example: moving from position 3
     * to 2 while 2 is the first completely visible row gives 1 < 2, so the list smooth-scrolls to
     * 1; moving down to 4 while 4 is the last completely visible row scrolls to 5. When a scroll
     * starts, the selector waits for the idle state; otherwise it moves at once.
     */
    private void handleProductItemFocus(View view, MyLinearLayoutManager layoutManager) {
        // The stat and the highlight here are done only on the first product focus of this
        // fragment.
        if (!mFocusProductItem) {
            mFocusProductItem = true;
            Map<String, String> statMap = getStatMap();
            statMap.put("Focus", "Product");
            MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_FOCUS", statMap);
            ((ShopCartProductItem) view.getParent()).showHighlight();
        }
        boolean needScroll = false;
        int pos = mProductList.getChildAdapterPosition((ViewGroup) view.getParent());
        boolean moveFromButton = mLastProductIndex == Integer.MAX_VALUE;
        boolean moveUp = pos < mLastProductIndex;
        boolean moveDown = pos > mLastProductIndex;
        // At position 0 neither the index nor the scroll changes, since there is no row above to
        // reveal.
        if (moveUp && pos > 0) {
            mLastProductIndex = pos;
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos - 1 < firstVisibleItemPosition) {
                mProductList.getLayoutManager().smoothScrollToPosition(mProductList, null, pos - 1);
                needScroll = true;
            }
        } else if (moveDown) {
            mLastProductIndex = pos;
            int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            if (pos + 1 > lastVisibleItemPosition) {
                mProductList.getLayoutManager().smoothScrollToPosition(mProductList, null, pos + 1);
                needScroll = true;
            }
        }
        // Coming from the button row the selector is hidden, so the runnable places it directly at
        // the product row instead of sliding it from the button.
        if (moveFromButton) {
            mSelector.setVisibility(View.GONE);
        }
        if (needScroll) {
            // Moving down onto the last product row, just above the button row, also hides the
            // selector while the scroll runs.
            if (pos == mList.indexOf(sDummyButtonLayout) - 1 && moveDown) {
                mSelector.setVisibility(View.GONE);
            }
            mShowSelector = true;
        } else {
            moveSelector();
        }
        mLastFocusTag = PRODUCT_ITEM_TAG;
    }

    /**
     * Entering the goods row that directly follows the button row, from anything other than
     * another goods tile, scrolls to the end of the list so all goods rows show. Example: with the
     * button at index 3, focusing a tile at 4 coming from the button scrolls to the last index.
     * The selector and mask are hidden during that scroll and the selector comes back when it goes
     * idle.
     */
    private void handleGoodItemFocus(View view, MyLinearLayoutManager layoutManager) {
        if (!mFocusGoodItem) {
            mFocusGoodItem = true;
            Map<String, String> statMap = getStatMap();
            statMap.put("Focus", "Good");
            MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_FOCUS", statMap);
        }
        boolean needScroll = false;
        int pos = mProductList.getChildAdapterPosition((ViewGroup) view.getParent());
        int buttonPos = mList.indexOf(sDummyButtonLayout);
        if (pos == buttonPos + 1 && !GOOD_ITEM_TAG.equals(mLastFocusTag)) {
            layoutManager.smoothScrollToPosition(mProductList, null, mList.size() - 1);
            needScroll = true;
        }
        mLastFocusTag = GOOD_ITEM_TAG;
        if (needScroll) {
            mShowSelector = true;
            mSelector.setVisibility(View.GONE);
            mMask.setVisibility(View.INVISIBLE);
        } else {
            moveSelector();
        }
    }

    /**
     * From a goods tile it scrolls back so the last product row (buttonPos - 1) is visible. From a
     * product row, and only when there are at least two products (buttonPos > 1), it scrolls
     * toward the first goods row with mGoodLayoutOffset. It then clears mLastFocusTag and resets
     * mLastProductIndex, so the next product focus counts as arriving from the button row. The
     * mask is shown whenever the button row has focus.
     */
    private void handleButtonLayoutFocus(MyLinearLayoutManager layoutManager) {
        int buttonPos = mList.indexOf(sDummyButtonLayout);
        boolean needScroll = false;
        boolean moveFromProductItem = PRODUCT_ITEM_TAG.equals(mLastFocusTag);
        if (GOOD_ITEM_TAG.equals(mLastFocusTag)) {
            layoutManager.smoothScrollToPosition(mProductList, null, buttonPos - 1);
            needScroll = true;
        } else if (PRODUCT_ITEM_TAG.equals(mLastFocusTag)) {
            if (buttonPos > 1) {
                needScroll = true;
                layoutManager.smoothScrollToPositionWithOffset(mProductList, null,
                        buttonPos + 1, mGoodLayoutOffset);
            }
        }
        mLastFocusTag = null;
        mLastProductIndex = Integer.MAX_VALUE;
        // Leaving a product row hides the selector even without a scroll, so it reappears on the
        // button instead of animating across.
        if (moveFromProductItem) {
            mSelector.setVisibility(View.GONE);
        }
        if (needScroll) {
            mSelector.setVisibility(View.GONE);
            mShowSelector = true;
        } else {
            moveSelector();
        }
        mMask.setVisibility(View.VISIBLE);
    }

    /**
     * Removing any pending run before posting means rapid focus changes lead to a single selector
     * move on the next main loop pass, using whatever mFocusView is by then.
     */
    private void moveSelector() {
        mHandler.removeCallbacks(mMoveSelectorRunnable);
        mHandler.post(mMoveSelectorRunnable);
    }

    /**
     * Places mSelector over mFocusView using its window location minus a per-kind offset and a
     * per-kind size; goods tiles use the group item focus dimensions. Example: a tile at window
     * (400, 300) with an offset of 20 puts the selector at (380, 280). Nothing happens when no
     * view has focus or when position and size already match.
     */
    private Runnable mMoveSelectorRunnable = new Runnable() {
        @Override
        public void run() {
            final View focusView = mFocusView;
            if (focusView != null) {
                int[] pos = new int[2];
                focusView.getLocationInWindow(pos);
                int oldWidth = mSelector.getLayoutParams().width;
                int oldHeight = mSelector.getLayoutParams().height;
                int selectDiffX = 0;
                int selectDiffY = 0;
                int newWidth = 0;
                int newHeight = 0;
                // The last branch covers the checkout buttons and any other view that is neither a
                // goods tile nor a product row.
                if (GOOD_ITEM_TAG.equals(focusView.getTag())) {
                    selectDiffX = mGoodItemFocusDiff;
                    selectDiffY = mGoodItemFocusDiff;
                    newWidth = getResources().getDimensionPixelSize(R.dimen.group_item_focus_width);
                    newHeight = getResources().getDimensionPixelSize(R.dimen.group_item_focus_height);
                } else if (PRODUCT_ITEM_TAG.equals(focusView.getTag())) {
                    selectDiffX = mGoodItemFocusDiff;
                    selectDiffY = mGoodItemFocusDiff;
                    newWidth = mProductItemFocusWidth;
                    newHeight = mProductItemFocusHeight;
                } else {
                    selectDiffX = mButtonFocusDiffX;
                    selectDiffY = mButtonFocusDiffY;
                    newWidth = mButtonFocusWidth;
                    newHeight = mButtonFocusHeight;
                }
                int oldX = (int) mSelector.getX();
                int oldY = (int) mSelector.getY();
                int newX = pos[0] - selectDiffX;
                int newY = pos[1] - selectDiffY;
                if (oldX != newX || oldY != newY || oldWidth != newWidth || oldHeight != newHeight) {
                    // A hidden selector is resized and jumped into place without animation, the
                    // focused checkout button gets its coloured background right away, and then
                    // the selector is shown.
                    if (mSelector.getVisibility() == View.GONE) {
                        mSelector.getLayoutParams().width = newWidth;
                        mSelector.getLayoutParams().height = newHeight;
                        mSelector.requestLayout();
                        mSelector.setX(newX);
                        mSelector.setY(newY);
                        if (R.id.btn_shop_cart_button_layout_submit == focusView.getId()) {
                            if (focusView.hasFocus()) {
                                focusView.setBackgroundResource(R.drawable.hover_red3);
                            } else {
                                focusView.setBackgroundResource(R.drawable.hover_white);
                            }
                        }
                        if (R.id.btn_shop_cart_button_layout_buy_more == focusView.getId()) {
                            if (focusView.hasFocus()) {
                                focusView.setBackgroundResource(R.drawable.hover_blue3);
                            } else {
                                focusView.setBackgroundResource(R.drawable.hover_white);
                            }
                        }
                        if (mSelector.getVisibility() == View.GONE) {
                            mSelector.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mSelector.getVisibility() == View.GONE) {
                            mSelector.setVisibility(View.VISIBLE);
                        }
                        mSelector.clearAnimation();
                        PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("x", oldX, newX);
                        PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat("y", oldY, newY);
                        ObjectAnimator XAnimator = ObjectAnimator.ofPropertyValuesHolder(mSelector, xHolder, yHolder);
                        XAnimator.setDuration(150L);
                        XAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                //nothing
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // hasFocus() is read when the animation ends, so a tile that lost
                                // focus during the slide is left unselected.
                                if (GOOD_ITEM_TAG.equals(focusView.getTag())) {
                                    ((NewShopCartGoodsItem) focusView).setItemSelected(focusView.hasFocus());
                                }
                                if (R.id.btn_shop_cart_button_layout_submit == focusView.getId()) {
                                    if (focusView.hasFocus()) {
                                        focusView.setBackgroundResource(R.drawable.hover_red3);
                                    } else {
                                        focusView.setBackgroundResource(R.drawable.hover_white);
                                    }
                                }
                                if (R.id.btn_shop_cart_button_layout_buy_more == focusView.getId()) {
                                    if (focusView.hasFocus()) {
                                        focusView.setBackgroundResource(R.drawable.hover_blue3);
                                    } else {
                                        focusView.setBackgroundResource(R.drawable.hover_white);
                                    }
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                //nothing
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                                //nothing
                            }
                        });
                        XAnimator.start();
                    }
                }
            }
        }
    };

    /**
     * Has to be called before the fragment's view is created; onCreateView returns no view when
     * mResponse is still null.
     */
    public void setShopCartListResponse(ShopCartListResponse response) {
        mResponse = response;
    }

    /**
     * Maps mList to row kinds by element class: products, the single button row, and goods rows
     * built as horizontal MyLinearLayouts. Its dimension fields are read when it is constructed,
     * which happens in onCreateView while the fragment is attached.
     */
    class MyAdapter extends RecyclerView.Adapter {

        private static final int TYPE_PRODUCT_ITEM = 0;
        private static final int TYPE_PRODUCT_BUTTON = 1;
        private static final int TYPE_PRODUCT_GOODS = 2;

        private final int productListItemHeight = getResources().getDimensionPixelSize(R.dimen.shop_cart_product_list_item_height);
        private final int buttonItemHeight = getResources().getDimensionPixelSize(R.dimen.shop_cart_button_layout_height);
        private final int goodsLayoutHeight = getResources().getDimensionPixelSize(R.dimen.shop_cart_goods_layout_height);
        private final int goodsItemHeight = getResources().getDimensionPixelSize(R.dimen.group_item_height);
        private final int goodsItemWeight = getResources().getDimensionPixelSize(R.dimen.group_item_width);
        private final int goodsItemPadding = getResources().getDimensionPixelSize(R.dimen.shop_cart_goods_padding);

        public MyAdapter() {
        }

        /**
         * Product and button rows are inflated with a null parent, so their layout params are set
         * explicitly to full width and a fixed height. The button row container is made
         * non-focusable; its buttons take focus instead.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RecyclerView.ViewHolder holder = null;
            if (i == TYPE_PRODUCT_ITEM) {
                ViewGroup item = (ViewGroup) mInflater.inflate(R.layout.shop_cart_product_item, null,
                        false);
                item.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, productListItemHeight));
                holder = new ProductItemViewHolder(item);
            } else if (i == TYPE_PRODUCT_BUTTON) {
                ViewGroup item = (ViewGroup) mInflater.inflate(R.layout.shop_cart_button_layout, null,
                        false);
                item.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonItemHeight));
                item.setFocusable(false);
                holder = new ButtonLayoutItemViewHolder(item);
            } else if (i == TYPE_PRODUCT_GOODS) {
                MyLinearLayout layout = new MyLinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, goodsLayoutHeight));
                holder = new GoodsLayoutViewHolder(layout);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ProductItemViewHolder) {
                bindProductItemView((ProductItemViewHolder) viewHolder, i);
            } else if (viewHolder instanceof ButtonLayoutItemViewHolder) {
                bindButtonLayoutItemView((ButtonLayoutItemViewHolder) viewHolder);
            } else if (viewHolder instanceof GoodsLayoutViewHolder) {
                bindGoodsLayout(viewHolder, i);
            } else if (viewHolder instanceof TipsViewHolder) {
                viewHolder.itemView.setFocusable(false);
            }
        }

        /**
         * Clears and rebuilds the tiles on every bind, because a recycled holder may have shown
         * the other goods row. The first tile has no left margin and the rest get
         * goodsItemPadding. Tiles in the row right after the button row send up-focus to the
         * submit button. The layout's tag holds the tile count as a string.
         */
        private void bindGoodsLayout(RecyclerView.ViewHolder viewHolder, int i) {
            LinearLayout layout = (LinearLayout) viewHolder.itemView;
            layout.removeAllViews();
            List<ShopCartListResponse.GatherorderInfoGood> goods = (List<ShopCartListResponse.GatherorderInfoGood>) mList.get(i);
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(goodsItemWeight, goodsItemHeight);
            para.gravity = Gravity.CENTER_VERTICAL;
            LinearLayout.LayoutParams para2 = new LinearLayout.LayoutParams(goodsItemWeight, goodsItemHeight);
            para2.gravity = Gravity.CENTER_VERTICAL;
            para2.leftMargin = goodsItemPadding;
            int size = goods.size();
            int dummyPos = mList.indexOf(sDummyButtonLayout);
            for (int index = 0; index < size; index++) {
                NewShopCartGoodsItem item = (NewShopCartGoodsItem) mInflater.inflate(R.layout.new_shop_cart_goods_item, null);
                ShopCartListResponse.GatherorderInfoGood good = goods.get(index);
                item.setGood(good);
                item.setFocusable(true);
                item.setOnClickListener(NewShopCartFragment.this);
                item.setOnFocusChangeListener(NewShopCartFragment.this);
                item.setTag(GOOD_ITEM_TAG);
                item.setOnClickListener(NewShopCartFragment.this);
                if (i == dummyPos + 1) {
                    item.setNextFocusUpId(R.id.btn_shop_cart_button_layout_submit);
                }
                if (index == 0) {
                    layout.addView(item, para);
                } else {
                    layout.addView(item, para2);
                }
                // Links the two goods rows for left/right moves through the ids recorded in
                // updateData.
                if (good.id == mLastId) {
                    item.setNextFocusRightId(mFirstId);
                }
                if (good.id == mFirstId) {
                    item.setNextFocusLeftId(mLastId);
                }
                String pid = good.pid;
                int pos = good.id;
                // Exposure is logged only for goods with a pid, and only once per good id for this
                // fragment, because mO2oStatIDs remembers every logged id.
                if (!TextUtils.isEmpty(pid) && !mO2oStatIDs.contains(pos)) {
                    mO2oStatIDs.add(pos);
                    O2OStatistic.INSTANCE.logShopCartExpose(pid, pos);
                }
            }
            layout.setTag(String.valueOf(size));
        }

        /**
         * Refreshes the price and tips text on every bind. On the first bind only, the submit
         * button takes focus with its focused background, and mFocusView is set in a posted
         * runnable so the selector is placed after layout.
         */
        private void bindButtonLayoutItemView(final ButtonLayoutItemViewHolder viewHolder) {
            updateDisplayPrice(viewHolder.tips, viewHolder.price);
            if (mFirstInit) {
                viewHolder.button1.requestFocus();
                viewHolder.button1.setBackgroundResource(R.drawable.hover_red3);
                mFirstInit = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFocusView = viewHolder.button1;
                        moveSelector();
                    }
                });
            }
            // Both buttons report focus changes and carry BUTTON_LAYOUT_TAG; only the submit
            // button gets the click listener that starts checkout.
            viewHolder.button1.setOnFocusChangeListener(NewShopCartFragment.this);
            viewHolder.button2.setOnFocusChangeListener(NewShopCartFragment.this);
            viewHolder.button1.setTag(BUTTON_LAYOUT_TAG);
            viewHolder.button2.setTag(BUTTON_LAYOUT_TAG);
            viewHolder.button1.setOnClickListener(NewShopCartFragment.this);
        }

        /**
         * Binds the product item and hangs the focus listener and PRODUCT_ITEM_TAG on its inner
         * mLayout, the view findNextFocus also requests focus on.
         */
        private void bindProductItemView(ProductItemViewHolder viewHolder, final int i) {
            ShopCartProductListItem item = (ShopCartProductListItem) mList.get(i);
            ((ShopCartProductItem) viewHolder.itemView).setListener(NewShopCartFragment.this);
            ((ShopCartProductItem) viewHolder.itemView).setItem(item);
            ((ShopCartProductItem) viewHolder.itemView).mLayout.setOnFocusChangeListener(NewShopCartFragment.this);
            ((ShopCartProductItem) viewHolder.itemView).mLayout.setTag(PRODUCT_ITEM_TAG);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Any element that is neither a product nor the marker is taken as a goods row list.
         */
        @Override
        public int getItemViewType(int position) {
            Object o = mList.get(position);
            return o instanceof ShopCartProductListItem ? TYPE_PRODUCT_ITEM :
                    (o instanceof DummyButtonLayout ? TYPE_PRODUCT_BUTTON : TYPE_PRODUCT_GOODS);
        }
    }

    /**
     * add product
     */
    private boolean hasAdded(String itemId) {
        // True when a product row with this itemId exists, compared ignoring case; doAddProduct
        // uses it to skip inserting a row when the returned itemId is already listed.
        for (Object obj : mList) {
            if (!(obj instanceof ShopCartProductListItem)) {
                continue;
            }
            ShopCartProductListItem item = (ShopCartProductListItem) obj;
            if (item.itemId.equalsIgnoreCase(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works only on the cached checkout response: the good is added to its fake cart with count 1
     * and a product row is inserted just before the button row, with salePrice as subtotal and the
     * gid as itemId. Totals are then recomputed and the price text redrawn. Nothing happens when
     * no checkout response is cached.
     */
    private void doAddProductAnonymous(ShopCartListResponse.GatherorderInfoGood good, NewShopCartGoodsItem item) {
        CheckoutResponse response = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        if (response != null) {
            response.addFakeCartListItem(good.pid, good.gid, null, good.item_name, good.price, good.image_url, 1);
            ShopCartProductListItem newItem = new ShopCartProductListItem();
            newItem.product_name = good.item_name;
            newItem.gid = good.gid;
            newItem.image_url = good.image_url;
            newItem.subtotal = good.salePrice;
            newItem.num = 1;
            newItem.buy_limit = good.buy_limit;
            newItem.itemId = good.gid;
            int pos = mList.indexOf(sDummyButtonLayout);
            mList.add(pos, newItem);
            good.setBuy(true);
            item.toggleBuyIcon();
            initPriceAndCount(response);
            mAdapter.notifyItemRangeInserted(pos, 1);
            updateDisplayPrice(mTips, mPrice);
        }
    }

    /**
     * Records add stats, then either adds locally in anonymous mode or sends AddCartRequest for
     * one unit. On success the returned itemId is checked with hasAdded, a row is inserted before
     * the button row, the tile is marked bought, and doRefreshCartList(false) fetches new totals
     * for the price text. A failed or rejected response shows a toast, using the server's
     * description when it has one.
     */
    public void doAddProduct(final ShopCartListResponse.GatherorderInfoGood good, final NewShopCartGoodsItem item) {
        Map<String, String> statMap = getStatMap();
        statMap.put("Item", good.item_name);
        statMap.put("Pos", String.valueOf(item.getId()));
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_ADD_PRODUCT", statMap);

        O2OStatistic.INSTANCE.logShopCartAddCart(good.pid, good.id);

        if (mAnonymousBuy) {
            doAddProductAnonymous(good, item);
        } else {
            AddCartRequest req = new AddCartRequest(mUid, good.gid, good.actId, 1, getActivity());
            req.setExecutor(getExecutorService());
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    // Results arriving after the activity stopped being valid are dropped.
                    if (Util.isActivityValid(getActivity())) {
                        String errorMessage = getString(R.string.fail_to_add_shop_cart);
                        boolean isSuccess = false;
                        if (Util.checkResponse(response)) {
                            CartResponse res = CartResponse.parse(response.getResponse(), good.actId);
                            isSuccess = res.isSuccess;
                            if (isSuccess) {
                                final String itemId = res.itemId;
                                // List and adapter changes are posted with runOnUiThread, since
                                // RecyclerView has to be changed on the main thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!hasAdded(itemId)) {
                                            ShopCartProductListItem newItem = new ShopCartProductListItem();
                                            newItem.product_name = good.item_name;
                                            newItem.itemId = itemId;
                                            newItem.gid = good.gid;
                                            newItem.image_url = good.image_url;
                                            newItem.subtotal = good.salePrice;
                                            newItem.num = 1;
                                            newItem.buy_limit = good.buy_limit;
                                            int pos = mList.indexOf(sDummyButtonLayout);
                                            mList.add(pos, newItem);
                                            good.setBuy(true);
                                            item.toggleBuyIcon();
                                            mAdapter.notifyItemRangeInserted(pos, 1);
                                            doRefreshCartList(false, null);
                                        } else {
                                            Log.i(TAG, "has add: " + good.item_name);
                                        }
                                    }
                                });
                            } else {
                                if (!TextUtils.isEmpty(res.header.desc)) {
                                    errorMessage = res.header.desc;
                                }
                            }
                        }
                        if (!isSuccess) {
                            Util.showToastError(getActivity(), errorMessage);
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                    //nothing
                }

                @Override
                public void onAbort() {
                    //nothing
                }
            });
            req.send();
        }
    }

    /**
     * Increments the count unless it already equals buy_limit. Example: num 2 with limit 3
     * requests 3; num 3 with limit 3 shows the buy limit toast and sends nothing.
     */
    private void doAddCount(final ShopCartProductListItem item, final View view) {
        Map<String, String> statMap = getStatMap();
        statMap.put("Item", item.product_name);
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_ADD_COUNT", statMap);

        if (item.num == item.buy_limit) {
            Util.showToastError(getActivity(), getString(R.string.buy_limit_error));
        } else {
            doEditItemNum(item, item.num + 1, view);
        }
    }

    /**
     * Decrements by one; onChange only comes here when num is above 1, so the count does not reach
     * 0 this way.
     */
    private void doDeleteCount(final ShopCartProductListItem item, final View view) {
        Map<String, String> statMap = getStatMap();
        statMap.put("Item", item.product_name);
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_DELETE_COUNT", statMap);
        doEditItemNum(item, item.num - 1, view);
    }

    /**
     * Anonymous mode edits the cached checkout response; otherwise EditCartRequest sends the new
     * count and, when the header code is 0, the parsed cart replaces mResponse and the listed
     * product rows are refreshed in place by updateProductList.
     */
    private void doEditItemNum(final ShopCartProductListItem item, final int newNum, final View view) {
        if (mAnonymousBuy) {
            doEditItemNumAnonymous(item, newNum, view);
        } else {
            EditCartRequest req = new EditCartRequest(mUid, item.itemId, newNum, getActivity());
            req.setExecutor(getExecutorService());
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (Util.isActivityValid(getActivity())) {
                        String errorMessage = App.getInstance().getResources().getString(R.string.fail_to_edit_cart);
                        boolean isSuccess = false;
                        if (Util.checkResponse(response)) {
                            final ShopCartListResponse res = ShopCartListResponse.parse(response.getResponse(), false);
                            if (res.header.code == 0) {
                                isSuccess = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mResponse = res;
                                        updateProductList(view);
                                        updateDisplayPrice(mTips, mPrice);
                                    }
                                });
                            } else {
                                if (!TextUtils.isEmpty(res.header.desc)) {
                                    errorMessage = res.header.desc;
                                }
                            }
                        }
                        if (!isSuccess) {
                            Util.showToastError(getActivity(), errorMessage);
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                    //nothing
                }

                @Override
                public void onAbort() {
                    //nothing
                }
            });
            req.send();
        }
    }

    /**
     * Sets the new count on the cached checkout response, rebuilds mResponse.items from it, then
     * copies the counts onto the existing rows and redraws the price text.
     */
    private void doEditItemNumAnonymous(ShopCartProductListItem item, int newNum, View view) {
        CheckoutResponse response = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        response.editProductListItemNum(item.gid, newNum);
        initDataForAnonymous();
        updateProductList(view);
        updateDisplayPrice(mTips, mPrice);
    }

    /**
     * Does nothing until the button row has been bound and mTips and mPrice captured. A
     * postFreeBalance of "0", which anonymous mode always sets, shows the text with only the
     * count; any other value shows the count together with postFreeBalance.
     */
    private void updateDisplayPrice(TextView tips, TextView price) {
        if (tips == null || price == null) {
            return ;
        }
        price.setText(getString(R.string.total_price, mResponse.totalprice));
        if (!"0".equalsIgnoreCase(mResponse.postFreeBalance)) {
            tips.setText(Html.fromHtml(getString(R.string.new_shop_cart_tips_1, mResponse.total,
                    mResponse.postFreeBalance)));
        } else {
            tips.setText(Html.fromHtml(getString(R.string.new_shop_cart_tips_2, mResponse.total)));
        }
    }

    /**
     * Copies num, subtotal and buy_limit from mResponse.items onto the existing row objects
     * matched by gid, so row identity and positions stay unchanged. Only rows in the visible range
     * are reset to redraw; rows off screen pick up the new values when next bound. pos counts
     * every mList entry, so it matches the adapter position.
     */
    public void updateProductList(View view) {
        List<ShopCartProductListItem> newItems = mResponse.items;
        int pos = 0;
        int firstVisibleItemPosition = ((MyLinearLayoutManager)mProductList.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisibleItemPosition = ((MyLinearLayoutManager)mProductList.getLayoutManager()).findLastVisibleItemPosition();
        for (Object o : mList) {
            if (o instanceof ShopCartProductListItem) {
                ShopCartProductListItem oldItem = (ShopCartProductListItem) o;
                for (ShopCartProductListItem newItem : newItems) {
                    if (newItem.gid.equalsIgnoreCase(oldItem.gid)) {
                        oldItem.num = newItem.num;
                        oldItem.subtotal = newItem.subtotal;
                        oldItem.buy_limit = newItem.buy_limit;
                        if (pos >= firstVisibleItemPosition && pos <= lastVisibleItemPosition) {
                            View itemView = mProductList.getLayoutManager().findViewByPosition(pos);
                            RecyclerView.ViewHolder childViewHolder = mProductList.getChildViewHolder(itemView);
                            if (childViewHolder != null && childViewHolder instanceof ProductItemViewHolder) {
                                ((ShopCartProductItem) (((ProductItemViewHolder) childViewHolder).itemView)).reset();
                            }
                        }
                    }
                }
            }
            pos++;
        }
    }

    /**
     * remove product
     */

    private void doDeleteItemAnonymous(ShopCartProductListItem item, boolean refreshAll, View view) {
        // Removes the item from the cached fake cart first. With refreshAll it asks
        // AnonymousRecommendRequest for suggestions based on the remaining fake goods, then
        // rebuilds the whole list and refocuses whatever row now holds the old position; without
        // it the row is simply dropped and totals recomputed.
        CheckoutResponse response = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        response.removeFakeCartListItem(item.gid);
        // The position is taken before any removal, so it still points at this row and, after a
        // rebuild, at the row that followed it.
        final int pos = mList.indexOf(item);
        Log.i(TAG, "doDeleteItemAnonymous pos: " + pos);
        if (refreshAll) {
            AnonymousRecommendRequest request = new AnonymousRecommendRequest(response.getFakeGoodList());
            request.setExecutor(getExecutorService());
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.i(TAG, "AnonymousRecommendRequest: " + response.getResponse());
                    if (Util.isActivityValid(getActivity())) {
                        if (Util.checkResponse(response)) {
                            final ShopCartListResponse res = ShopCartListResponse.parse(response.getResponse(), true);
                            Log.i(TAG, "AnonymousRecommendRequest: " + res.goods.size());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mResponse = res;
                                    updateData();
                                    mAdapter.notifyDataSetChanged();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            findNextFocus(pos);
                                        }
                                    });
                                }
                            });
                        } else {
                            Util.showToastError(getActivity(), getString(R.string.fail_get_shop_cart_info));
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                }

                @Override
                public void onAbort() {
                }
            });
            request.send();
        } else {
            mList.remove(pos);
            mAdapter.notifyItemRangeRemoved(pos, 1);
            initPriceAndCount(response);
            updateDisplayPrice(mTips, mPrice);
        }
    }

    /**
     * Records the remove stat, then removes locally in anonymous mode or sends DeleteCartRequest.
     * On success the row is removed at once and doRefreshCartList reloads either everything or
     * only the price, depending on refreshAll. A refocus runnable is passed only when a view was
     * given, which is the product row minus path.
     */
    private void doDeleteItem(final ShopCartProductListItem item, final boolean refreshAll, final View view) {
        Log.i(TAG, "doDeleteItem: " + refreshAll);
        Map<String, String> statMap = getStatMap();
        statMap.put("Item", item.product_name);
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_REMOVE_PRODUCT", statMap);
        if (mAnonymousBuy) {
            doDeleteItemAnonymous(item, refreshAll, view);
        } else {
            DeleteCartRequest req = new DeleteCartRequest(mUid, item.itemId, getActivity());
            req.setExecutor(getExecutorService());
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (Util.isActivityValid(getActivity())) {
                        String errorMessage = App.getInstance().getResources().getString(R.string.remove_item_error);
                        boolean isSuccess = false;
                        if (Util.checkResponse(response)) {
                            CartResponse res = CartResponse.parse(response.getResponse(), null);
                            if (res.isSuccess) {
                                isSuccess = res.isSuccess;
                            } else {
                                if (!TextUtils.isEmpty(res.header.desc)) {
                                    errorMessage = res.header.desc;
                                }
                            }
                        }
                        if (isSuccess) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The index is looked up again on the UI thread, as other
                                    // inserts or removals may have shifted positions since the
                                    // request was sent.
                                    final int pos = mList.indexOf(item);
                                    mList.remove(pos);
                                    mAdapter.notifyItemRangeRemoved(pos, 1);
                                    Runnable runnable = null;
                                    if (view != null) {
                                        final int tempPos = pos;
                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                findNextFocus(tempPos);
                                            }
                                        };
                                    }
                                    doRefreshCartList(refreshAll, runnable);
                                }
                            });
                        } else {
                            Util.showToastError(getActivity(), errorMessage);
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                }

                @Override
                public void onAbort() {
                }
            });
            req.send();
        }
    }

    /**
     * After a row is removed, its old position holds the next row, either another product or the
     * button row, and focus goes to that row's focusable part. Nothing happens when no holder is
     * laid out at that position.
     */
    private void findNextFocus(int tempPos) {
        RecyclerView.ViewHolder viewHolder = mProductList.findViewHolderForAdapterPosition(tempPos);
        if (viewHolder != null) {
            // focus button layout
            if (viewHolder instanceof ButtonLayoutItemViewHolder) {
                Log.i(TAG, "doDeleteItem, focus button");
                ((ButtonLayoutItemViewHolder) viewHolder).button1.requestFocus();
            } else if (viewHolder instanceof ProductItemViewHolder) {
                Log.i(TAG, "doDeleteItem, focus product");
                (((ShopCartProductItem) ((ProductItemViewHolder) viewHolder).itemView).mLayout).requestFocus();
            }
        }
    }

    /**
     * Fetches the full cart and replaces mResponse. With refreshAll, mList is rebuilt and every
     * row redrawn; otherwise mList is left as is and only the price text is redrawn. The runnable
     * is posted after the adapter update so it sees the new layout. A failed response changes
     * nothing.
     */
    private void doRefreshCartList(final boolean refreshAll, final Runnable runnable) {
        Log.i(TAG, "doRefreshCartList: " + refreshAll);
        CartListRequest req = new CartListRequest(mUid, getActivity());
        req.setExecutor(getExecutorService());
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (Util.isActivityValid(getActivity())) {
                    if (Util.checkResponse(response)) {
                        final ShopCartListResponse res = ShopCartListResponse.parse(response.getResponse(), true);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mResponse = res;
                                if (refreshAll) {
                                    updateData();
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    updateDisplayPrice(mTips, mPrice);
                                }
                                if (runnable != null) {
                                    mHandler.post(runnable);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                //nothing
            }

            @Override
            public void onAbort() {
                //nothing
            }
        });
        req.send();
    }

    /**
     * flush cart
     */
    private void doFlushCart() {
        // Empties the cart: anonymous mode clears the cached fake cart locally, otherwise
        // FlushCartRequest is sent. On success the hosting activity switches to its empty state
        // and sets result code 0.
        if (mAnonymousBuy) {
            CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
            if (checkoutResponse != null) {
                checkoutResponse.flushFakeCart();
                ShopCartActivity activity = (ShopCartActivity) getActivity();
                if (Util.isActivityValid(activity)) {
                    activity.showCartEmpty();
                    activity.setResult(0);
                }
            }
        } else {
            FlushCartRequest request = new FlushCartRequest(mUid, getActivity());
            request.setExecutor(getExecutorService());
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    if (Util.isActivityValid(getActivity())) {
                        String errorMessage = getString(R.string.remove_item_error);
                        boolean isSuccess = false;
                        if (Util.checkResponse(response)) {
                            CartResponse res = CartResponse.parse(response.getResponse(), null);
                            if (res.isSuccess) {
                                isSuccess = true;
                                ShopCartActivity activity = (ShopCartActivity) getActivity();
                                if (Util.isActivityValid(activity)) {
                                    activity.showCartEmpty();
                                    activity.setResult(0);
                                }
                            } else {
                                if (!TextUtils.isEmpty(res.header.desc)) {
                                    errorMessage = res.header.desc;
                                }
                            }
                        }

                        if (!isSuccess) {
                            Util.showToastError(getActivity(), errorMessage);
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                    //nothing
                }

                @Override
                public void onAbort() {
                    //nothing
                }
            });
            request.send();
        }
    }

    /**
     * submit order
     */

    private void gotoAddAddressActivity(CheckoutResponse response) {
        // Opens AddAddressActivity for a result, passing account, type, stats and the anonymous
        // flag, plus the current address as a string when there is one; onActivityResult resumes
        // checkout when the address screen returns RESULT_OK.
        Intent in = new Intent();
        in.putExtra("UID", ProductManager.INSTANCE.getCurrentAccountId());
        in.putExtra("TYPE_KEY", getArguments().getString("TYPE_KEY"));
        in.putExtra("STATICS", getArguments().getString("STATICS"));
        in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
        if (response.body.address != null) {
            in.putExtra("ADDRESS", response.body.address.toString());
        }
        in.putExtra("ADD_ADDRESS_POS", "SUBMIT");
        in.setClass(getActivity(), AddAddressActivity.class);
        startActivityForResult(in, REQUEST_CODE_ADD_ADDRESS);
    }

    /**
     * Only REQUEST_CODE_ADD_ADDRESS with RESULT_OK reruns doCheckout; any other outcome leaves the
     * cart screen as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD_ADDRESS) {
            if (resultCode == Activity.RESULT_OK) {
                doCheckout();
            }
        }
    }


    /**
     * Logs the buy, then requires an address with both consignee and tel; when either is missing
     * the address screen opens instead. Anonymous mode submits straight away. Otherwise
     * CheckoutV2Request refreshes totals, which are copied into the cached checkout response
     * before doSubmit, because doSubmit reads the amount from there. A loading dialog covers the
     * request and showErrorMessage dismisses it on failure.
     */
    private void doCheckout() {
        Log.i(TAG, "do doCheckout!");

        if (mAnonymousBuy) {
            O2OStatistic.INSTANCE.logAnonymousBuy(ProductManager.INSTANCE.getCurrentCheckoutResponse().body.fakeCartList);
        } else {
            O2OStatistic.INSTANCE.logBuy(mResponse.items);
        }

        if (mAnonymousBuy) {
            Map<String, String> statMap = getStatMap();
            CheckoutResponse currentCheckoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
            statMap.put("item_count", String.valueOf(currentCheckoutResponse.body.fakeCartList.size()));
            statMap.put("total_count", String.valueOf(currentCheckoutResponse.getFakeTotal()));
            MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_CHECKOUT", statMap);
        }

        // The address comes from the cached checkout response in both modes.
        Address address = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address;
        if (address == null
                || TextUtils.isEmpty(address.consignee)
                || TextUtils.isEmpty(address.tel)) {
            gotoAddAddressActivity(ProductManager.INSTANCE.getCurrentCheckoutResponse());
        } else {
            if (mAnonymousBuy) {
                doSubmitAnonymous(null);
            } else {
                ((BaseActivity) getActivity()).showLoadingDialog();
                CheckoutV2Request request = new CheckoutV2Request(ProductManager.INSTANCE.getCurrentAccountId(), getActivity());
                request.setExecutor(getExecutorService());
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                        if (Util.isActivityValid(getActivity())) {
                            boolean success = false;
                            if (Util.checkResponse(response)) {
                                final CheckoutResponse res = CheckoutResponse.parse(response.getResponse());
                                if (res.header.code == 0) {
                                    CheckoutResponse currentCheckoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
                                    if (currentCheckoutResponse != null) {
                                        success = true;
                                        currentCheckoutResponse.body.total = res.body.total;
                                        currentCheckoutResponse.body.amount = res.body.amount;
                                        currentCheckoutResponse.body.shipment = res.body.shipment;
                                        currentCheckoutResponse.body.productMoney = res.body.productMoney;
                                        Map<String, String> statMap = getStatMap();
                                        statMap.put("item_count", String.valueOf(res.body.cartList.size()));
                                        statMap.put("total_count", String.valueOf(res.body.total));
                                        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_CHECKOUT", statMap);
                                        doSubmit(null);
                                    }
                                }
                            }
                            if (!success) {
                                showErrorMessage(getString(R.string.fail_to_checkout));
                            }
                        }
                    }

                    @Override
                    public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                        //nothing
                    }

                    @Override
                    public void onAbort() {
                        //nothing
                    }
                });
                request.send();
            }
        }
    }

    /**
     * Submits an anonymous order with the device id, cached address, fake cart list, delivery,
     * invoice and coupon choices, plus ad position values from the STATICS argument. Code 0 stores
     * the order locally, caches the checkout response under the order id, opens
     * AnonymousAlipayPayActivity and finishes with RESULT_OK; code -3 asks for a verification code
     * and resubmits with it; other codes show the server description.
     */
    private void doSubmitAnonymous(String code) {
        ((BaseLoadingActivity) getActivity()).showLoadingDialog();

        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_SUBMIT_2", getStatMap());

        // Each ad value is read from the STATICS string by key through Util.getAdPos.
        String statStr = getArguments().getString("STATICS");
        String adPos = Util.getAdPos(statStr, "position");
        String adOrigPos = Util.getAdPos(statStr, "original_position");
        String homeRow = Util.getAdPos(statStr, "home_row");
        String homePosInRow = Util.getAdPos(statStr, "home_pos_in_row");

        String type = getArguments().getString("TYPE_KEY");
        boolean isPresale = getArguments().getBoolean("IS_PRESALES");
        final CheckoutResponse response = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        // The verification code is null on the first submit and holds the user's input when
        // resubmitted from showVerifyDialog.
        AnonymousBuyRequest request = new AnonymousBuyRequest(mitv.os.System.getDeviceID(),
                                      response.body.address,
                                      type,
                                      "1",
                                      response.getSelectedDeliverTimeValue(),
                                      response.getSelectedInvoiceValue(),
                                      response.body.invoice_title,
                                      response.body.fakeCartList,
                                      isPresale,
                                      response.body.coupon,
                                      code, adPos, adOrigPos, homeRow, homePosInRow);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse dkResponse) {
                if (Util.isActivityValid(getActivity())) {
                    String errorMsg = App.getInstance().getResources().getString(R.string.fail_to_submit);
                    if (Util.checkResponse(dkResponse)) {
                        Log.i(TAG, "CheckoutRequest res: " + dkResponse.getResponse());
                        final AnonymousSubmitResponse res = AnonymousSubmitResponse.parse(dkResponse.getResponse());
                        Log.i(TAG, "CheckoutRequest orderId: " + res.orderId);
                        Log.i(TAG, "CheckoutRequest match: " + res.matching);
                        if (res.header.code == 0) {
                            errorMsg = null;
                            ShopDBManager.INSTANCE.addOrder(res.orderId, response.getFakeOrderName(), res.amount, 0);
                            // A non-empty matching value updates the stored type of the address
                            // used for this order.
                            if (!TextUtils.isEmpty(res.matching)) {
                                ShopDBManager.INSTANCE.updateAddressType(response.body.address.address_id, res.matching);
                            }
                            ProductManager.INSTANCE.putCheckoutResponse(res.orderId, response);
                            final Bundle bundle = new Bundle();
                            bundle.putString("ORDER_ID", res.orderId);
                            bundle.putString("AMOUNT_KEY", res.amount);
                            bundle.putString("PRODUCT_MONEY_KEY", res.productMoney);
                            bundle.putString("SHIPMENT_ID", res.shipment);
                            bundle.putString("QR_CODE_KEY", res.qr);
                            bundle.putString("WEIXIN_QR_CODE_KEY", res.weixinQr);
                            bundle.putBoolean("IS_JD", res.jd_payment_enable);
                            Intent in = new Intent();
                            in.setClass(getActivity(), AnonymousAlipayPayActivity.class);
                            in.putExtra("PAY_PARAS_KEY", bundle);
                            startActivity(in);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity)getActivity()).dismissLoadingDialog();
                                    Intent resultIntent = new Intent();
                                    getActivity().setResult(Activity.RESULT_OK ,resultIntent);
                                    resultIntent.putExtra("DO_SUBMIT", true);
                                    getActivity().finish();
                                }
                            });
                            if (response.body.address.fromBindingAccount) {
                                MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT",
                                        "BINDING_ACCOUNT_ADDRESS_SUBMIT");
                            }
                        } else if (res.header.code == -3) {
                            errorMsg = null;
                            showVerifyDialog(res.header.desc);
                        } else {
                            errorMsg = res.header.desc;
                        }
                    } else {
                        // When the response fails checkResponse, its raw response text becomes the
                        // error message.
                        errorMsg = dkResponse.getResponse();
                    }
                    if (errorMsg != null) {
                        showErrorMessage(errorMsg);
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }
        });
        request.send();

        // These stats are recorded right after sending, before any result arrives.
        HashMap<String, String> map = new HashMap<>();
        map.put("item_count", String.valueOf(response.body.fakeCartList.size()));
        map.put("total_count", String.valueOf(response.getFakeTotal()));
        MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_SUBMIT2",
                map);
    }

    /**
     * Replaces any open verification dialog and hides the loading dialog; the entered code
     * resubmits through the path matching the current mode, and a SHOW_VERIFY_CODE error stat is
     * recorded.
     */
    private void showVerifyDialog(String message) {
        if (mVerifyCodeDialog != null) {
            mVerifyCodeDialog.dismiss();
        }
        ((BaseLoadingActivity) getActivity()).dismissLoadingDialog();
        mVerifyCodeDialog = new VerifyCodeDialog(getActivity(), message, new VerifyCodeDialog.VerifyCodeDialogListener() {
            @Override
            public void onInput(String code) {
                if (mAnonymousBuy) {
                    doSubmitAnonymous(code);
                } else {
                    doSubmit(code);
                }
            }
        });
        mVerifyCodeDialog.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        HashMap<String, String> map = new HashMap<>();
        map.put("type", "submit");
        MyMiStatInterface.recordCountEvent("ERROR_STAT", "SHOW_VERIFY_CODE", map);
    }

    /**
     * Submits the regular order with account id, address id, pay id, delivery and invoice choices,
     * type, optional verification code and ad positions. Code 0 opens AlipayFastPayActivity with
     * order id, amount, pay info, address text with the hidden phone, and stats, then finishes; -3
     * shows the verification dialog on the UI thread; other codes or a bad response show an error,
     * and an aborted request shows the add cart failure text.
     */
    private void doSubmit(final String code) {
        Log.i(TAG, "doSubmit");
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_SUBMIT_2", getStatMap());

        final String statStr = getArguments().getString("STATICS");
        Log.i(TAG, "statStr: " + statStr);
        String adPos = Util.getAdPos(statStr, "position");
        String adOrigPos = Util.getAdPos(statStr, "original_position");
        String homeRow = Util.getAdPos(statStr, "home_row");
        String homePosInRow = Util.getAdPos(statStr, "home_pos_in_row");

        String type = getArguments().getString("TYPE_KEY");
        Log.i(TAG, "do submit: " + statStr + " type: " + type);
        final CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        SubmitRequest req = new SubmitRequest(ProductManager.INSTANCE.getCurrentAccountId(),
                checkoutResponse.body.address.address_id,
                checkoutResponse.getCurrentPayId(),
                checkoutResponse.getSelectedDeliverTimeValue(),
                checkoutResponse.getSelectedInvoiceValue(),
                checkoutResponse.body.invoice_title,
                type,
                code, adPos, adOrigPos, homeRow, homePosInRow, getActivity());
        req.setExecutor(getExecutorService());
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (Util.isActivityValid(getActivity())) {
                    String errorMsg = null;
                    if (Util.checkResponse(response)) {
                        Log.i(TAG, "CheckoutRequest res: "+response.getResponse());
                        final Order order = Order.parse(response.getResponse());
                        if (order.header.code == 0) {
                            Log.i(TAG, "order: " + order.header.code);
                            Log.i(TAG, "order id: " + order.id);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity)getActivity()).dismissLoadingDialog();
                                }
                            });
                            // The result is set before finish, so the calling screen receives
                            // RESULT_OK with DO_SUBMIT.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("DO_SUBMIT", true);
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                            Intent in = new Intent();
                            in.setClass(getActivity(), AlipayFastPayActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("UID", ProductManager.INSTANCE.getCurrentAccountId());
                            bundle.putString("ORDER_ID", order.id);
                            bundle.putString("AMOUNT_KEY", checkoutResponse.body.amount);
                            bundle.putString("PAY_INFO_KEY", checkoutResponse.getDisplayName());
                            bundle.putBoolean("IS_REAL", true);
                            if (checkoutResponse != null) {
                                Address addr = checkoutResponse.body.address;
                                if (addr != null) {
                                    bundle.putString("ADDRESS_INFO_KEY", getString(R.string.address_info, addr.consignee, addr.getHiddenTel(), addr.province_name, addr.city_name, addr.district_name, addr.address));
                                }
                            }
                            bundle.putString("STATICS", statStr);
                            in.putExtra("PAY_PARAS_KEY", bundle);
                            startActivity(in);
                            getActivity().finish();
                        } else if (order.header.code == -3) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showVerifyDialog(order.header.desc);
                                }
                            });
                        } else {
                            errorMsg = order.header.desc;
                        }
                    } else {
                        errorMsg = getString(R.string.fail_to_checkout);
                    }
                    if (errorMsg != null) {
                        showErrorMessage(errorMsg);
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                showErrorMessage(getResources().getString(R.string.add_cart_failure));
            }
        });
        req.send();
    }

    /**
     * Records a SHOPCART_SUBMIT_FAIL stat with the message, then on the UI thread dismisses the
     * loading dialog and shows the message in a dialog, skipped when the activity is finishing.
     * Request callbacks can call it because the UI work is posted with runOnUiThread.
     */
    private void showErrorMessage(final String msg) {
        Map<String, String> statMap = getStatMap();
        statMap.put("error", msg);
        MyMiStatInterface.recordCountEvent("SHOPCART_STAT", "SHOPCART_SUBMIT_FAIL", statMap);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    ((BaseActivity)getActivity()).dismissLoadingDialog();
                    Util.showDialog(msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, getActivity());
                }
            }
        });
    }
    /* view Holder classes */

    static class ProductItemViewHolder extends RecyclerView.ViewHolder {

        public ProductItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class TipsViewHolder extends RecyclerView.ViewHolder {
        public TipsViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Non-static so its constructor can store the tips and price views into mTips and mPrice for
     * updateDisplayPrice. It is marked not recyclable, so RecyclerView does not reuse the bound
     * button row for another position.
     */
    class ButtonLayoutItemViewHolder extends RecyclerView.ViewHolder {
        public TextView tips;
        public TextView price;
        public Button button1;
        public Button button2;

        public ButtonLayoutItemViewHolder(View itemView) {
            super(itemView);
            tips = (TextView) itemView.findViewById(R.id.tv_shop_cart_button_layout_tips);
            price = (TextView) itemView.findViewById(R.id.tv_shop_cart_button_layout_price);
            button1 = (Button) itemView.findViewById(R.id.btn_shop_cart_button_layout_submit);
            button2 = (Button) itemView.findViewById(R.id.btn_shop_cart_button_layout_buy_more);
            mTips = tips;
            mPrice = price;
            button1.setNextFocusDownId(0);
            button2.setNextFocusDownId(0);
            setIsRecyclable(false);
        }
    }

    static class GoodsLayoutViewHolder extends RecyclerView.ViewHolder {
        public GoodsLayoutViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Has no state; only the identity of sDummyButtonLayout matters, since indexOf compares with
     * the default equals.
     */
    static class DummyButtonLayout {

    }
}
