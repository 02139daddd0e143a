/*
 * Shows a bundle of products as a horizontally scrolling row with the bundle price, market price
 * and saving, and starts checkout for the chosen items. A caller hands over the suite with
 * setData, which may run before or after the view exists; whichever of setData and onCreateView
 * runs second fills the UI through refreshUI. The confirm button collects the commit ids reported
 * by the item views in the scroll view and passes them, joined by '|', to CheckoutActivity. An OK
 * result from checkout finishes the host activity too. SuiteAdapter reads the shared mSuite to
 * feed the scroll view.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.CheckoutActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.model.CartResponse;
import com.xiaomi.mitv.shop2.model.ProductInfoEx;
import com.xiaomi.mitv.shop2.model.Suite;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AddCartSuiteRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyHorizontalScrollView;
import com.xiaomi.mitv.shop2.widget.SuiteItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuiteFragment extends Fragment {
    private MyHorizontalScrollView mScrollView;
    private View mArrowLeft;
    private View mArrowRight;
    private Suite mSuite;
    private View mRoot;
    private TextView mTitle;
    /**
     * Created with the fragment so the scroll view can be bound to it once; it reads mSuite on
     * every call, so it always reflects the suite that setData last stored.
     */
    private SuiteAdapter mAdapter = new SuiteAdapter();
    private View mConfirm;
    private String mProductId;
    /**
     * JSON text of statistics data; gotoCheckoutPage parses it and adds goodId before passing it
     * on to checkout.
     */
    private String mStatStr;
    /**
     * When true, checkout is launched with flags that reuse an existing CheckoutActivity, and the
     * value is forwarded as FROM_SHOP_CART.
     */
    private boolean mFromShopCart;
    
    private TextView mConfirmDes1;
    private TextView mConfirmDes2;
    private TextView mConfirmDes3;
    private TextView mConfirmDes4;

    private static final String TAG = SuiteFragment.class.getCanonicalName();

    public void setData(Suite suite, String pid, String statStr, boolean fromShopCart) {
        mSuite = suite;
        // Before onCreateView has run, mRoot is null and the views do not exist yet; onCreateView
        // then calls refreshUI itself once mSuite is set.
        if (mRoot != null) {
            refreshUI();
        }
        mProductId = pid;
		mStatStr = statStr;
        mFromShopCart = fromShopCart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setUpView(inflater, container);
        if (mSuite != null) {
            refreshUI();
        }
        return mRoot;
    }

    private void setUpView(LayoutInflater inflater, ViewGroup container) {
        mRoot = inflater.inflate(R.layout.fragment_suite, container, false);
        mTitle = (TextView) mRoot.findViewById(R.id.title_text);
        mScrollView = (MyHorizontalScrollView) mRoot.findViewById(R.id.scroll_view);
        int cursorLeft = getResources().getDimensionPixelSize(R.dimen.suite_item_cursor_margin_left);
        int cursorTop = getResources().getDimensionPixelSize(R.dimen.suite_item_cursor_margin_top);
        mScrollView.setCursorId(R.id.suite_item_cursor, cursorLeft, cursorTop);
        mArrowLeft = mRoot.findViewById(R.id.arrow_left);
        mArrowRight = mRoot.findViewById(R.id.arrow_right);
        mScrollView.setLeftRightArrow(mArrowLeft, mArrowRight);
        mConfirm = mRoot.findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ids come from the item views currently in the scroll view, not from
                // mSuite.products, so they reflect what each item view reports at click time.
                gotoCheckoutPage(mSuite.commodity_id, getSuiteProductsCommitIds());
            }
        });
        
        mConfirmDes1 = (TextView)mRoot.findViewById(R.id.confirm_des_1);
        mConfirmDes2 = (TextView)mRoot.findViewById(R.id.confirm_des_2);
        mConfirmDes3 = (TextView)mRoot.findViewById(R.id.confirm_des_3);
        mConfirmDes4 = (TextView)mRoot.findViewById(R.id.confirm_des_4);
    }

    public void gotoCheckoutPage(String suiteId, List<String> suiteProductsIds) {
        // Statistics are recorded on every click, even when no checkout is started below.
        App.getInstance().STATISTIC.logEvent(1630, 23, 0, mStatStr);
        MyMiStatInterface.recordCountEvent("SUITE_STAT", "BUY_ONE_SUITE");
        // Ids are joined with '|', e.g. ["a", "b", "c"] becomes "a|b|c"; checkout starts only with
        // at least two ids, so zero or one id does nothing beyond the statistics.
        if (suiteProductsIds.size() > 0) {
            String productItem = suiteProductsIds.get(0);
            if(suiteProductsIds.size() > 1) {
                for (int i = 1; i < suiteProductsIds.size(); i++) {
                    productItem = productItem + "|" + suiteProductsIds.get(i);
                }
                Intent intent = new Intent();
                intent.putExtra("PID", mProductId);
                intent.putExtra("GID", mSuite.commodity_id);
                // 1 marks the goods as a suite
                intent.putExtra("GOOD_STATUS", 1);
                intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                intent.putExtra("ITEM_ID", productItem);
                // If mStatStr is not valid JSON, the exception is only logged and the intent goes
                // out without a STATICS extra.
                try {
                JSONObject jsonObject = new JSONObject(mStatStr);
                jsonObject.put("goodId", mSuite.commodity_id);
                String statStr = jsonObject.toString();
                intent.putExtra("STATICS", statStr);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
                intent.setClass(getActivity(), CheckoutActivity.class);
                // SINGLE_TOP plus CLEAR_TOP make Android reuse a CheckoutActivity already in the
                // task, removing the activities above it, instead of stacking a new one.
                if (mFromShopCart) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                // Request code 0; the result arrives in onActivityResult below.
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Needs mRoot and the child views from setUpView as well as a non-null mSuite; both callers
     * check for this before calling.
     */
    private void refreshUI() {
        mAdapter.notifyDataSetChanged();
        mTitle.setText(getResources().getString(R.string.suite_title, mSuite.title));
        // The adapter is attached only on the first refresh; later calls rely on
        // notifyDataSetChanged above to redraw the items.
        if (mScrollView.getAdapter() == null) {
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.suite_item_width);
            int itemHeight = getResources().getDimensionPixelSize(R.dimen.suite_item_height);
            int itemSpace = getResources().getDimensionPixelSize(R.dimen.suite_item_space);
            int cursorDelta = getResources().getDimensionPixelSize(R.dimen.suite_scroll_view_delta_top);
            mScrollView.init(mAdapter, itemWidth, itemHeight, itemSpace, cursorDelta, cursorDelta);
        }
        
        Log.d(TAG, "mSuite.mSuitePrice: " + mSuite.mSuitePrice);
        mConfirmDes3.setText(getResources().getString(R.string.confirm_des3, mSuite.mSuitePrice));
        mConfirmDes2.setText(getResources().getString(R.string.confirm_des2));
        mConfirmDes1.setText(getResources().getString(R.string.confirm_des1, mSuite.mMarketPrice));
        // setFlags replaces all paint flags with strike-through alone, so anti-aliasing has to be
        // switched back on in the next line.
        mConfirmDes1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mConfirmDes1.getPaint().setAntiAlias(true);
        
        // Both prices are strings; a value that is not a number makes parseFloat throw
        // NumberFormatException here.
        float marketPrice = Float.parseFloat(mSuite.mMarketPrice);
        float suitePrice = Float.parseFloat(mSuite.mSuitePrice);
        float savePrice = marketPrice - suitePrice;
        // The saving is shown only when above 1, rounded to two decimals: 199.0 minus 149.5 gives
        // 49.5, and Math.round(4950.0) / 100 gives 49.5. Otherwise all four price lines are
        // blanked, including the texts set just above.
        if (savePrice > 1) {
            float temp = ((float)Math.round(savePrice*100))/100;
            mConfirmDes4.setText(getResources().getString(R.string.confirm_des4, String.valueOf(temp)));
        } else {
            mConfirmDes1.setText(null);
            mConfirmDes2.setText(null);
            mConfirmDes3.setText(null);
            mConfirmDes4.setText(null);
        }
        
        // Focus is handed to the scroll view 100 ms later through the view's message queue rather
        // than at once.
        mRoot.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mScrollView.requestFocus();
            }
        }, 100);
    }
    
    /**
     * Sends the selected item ids as one AddCartSuiteRequest under the current account name;
     * failures are shown as a toast, while success produces no visible change.
     */
    private void doAddCart(String suiteId, List<String> suiteProductsIds) {
        Log.i(TAG, "doAddCart suiteId: " + suiteId + " suiteProductsIds: " + suiteProductsIds.toString());
        if (suiteProductsIds.size() > 0) {
            MiTVAccount mAccount = new MiTVAccount(getActivity());
            String productItem = suiteProductsIds.get(0);
            if(suiteProductsIds.size() > 1) {
                for (int i = 1; i < suiteProductsIds.size(); i++) {
                    productItem = productItem + "|" + suiteProductsIds.get(i);
                }
            }
            Log.d(TAG, "productItem: " + productItem);
            AddCartSuiteRequest req = new AddCartSuiteRequest(mAccount.getAccount().name, suiteId, productItem ,getActivity());
            req.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.d(TAG, "AddCartSuiteRequest onRequestCompleted: " + response.getResponse());
                    String failInfo = null;

                    // A failed response check yields the generic checkout failure text; a parsed
                    // response that reports failure yields the server's own description.
                    if (Util.checkResponse(response)) {
                        CartResponse res = CartResponse.parse(response.getResponse(),
                                null);
                        boolean isSuccess = res.isSuccess;
                        Log.d(TAG, "isSuccess : " + isSuccess);
                        if (!isSuccess) {
                            failInfo = res.header.desc;
                        } 
                    } else {
                        failInfo = getString(R.string.fail_to_checkout);
                    }

                    if (failInfo != null) {
                        submitFail(failInfo);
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

    private void submitFail(final String failInfo) {
        Log.i(TAG, "submitFail, failInfo: " + failInfo);
        // Posting through mRoot runs the toast on the UI thread that owns the view.
        mRoot.post(new Runnable() {

            @Override
            public void run() {
                Util.showToastError(getActivity(), failInfo);
            }
        });
    }

    /**
     * Feeds mSuite.products to the scroll view; it holds no data of its own and reports zero items
     * when the suite or its product list is null.
     */
    public class SuiteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSuite != null && mSuite.products != null ? mSuite.products.size()
                    : 0;
        }

        @Override
        public Object getItem(int pos) {
            return mSuite != null && mSuite.products != null ? mSuite.products.get(pos)
                    : null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            SuiteItemView result;
            // Recycled views are reused as they are; setUp then rebinds them to the product at
            // this position.
            if (convert != null) {
                result = (SuiteItemView) convert;
            } else {
                result = (SuiteItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.suite_item_view, null);
            }
            Object data = getItem(pos);
            if (data != null) {
                result.setUp((ProductInfoEx)data);
                result.setFocusable(true);
                result.setFocusableInTouchMode(true);
                result.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            } else {
                // Positions without a product are made non-focusable so that focus navigation
                // skips them.
                result.setFocusable(false);
                result.setFocusableInTouchMode(false);
            }
            return result;
        }

    }

    /**
     * Walks the scroll view's children in order, skipping the last child, and keeps each non-null
     * commit id, so the list can be shorter than the number of items.
     */
    public List<String> getSuiteProductsCommitIds() {
        List<String> productsCommitIds = new ArrayList<String>();
        Log.d(TAG, "childcount: " + mScrollView.getChildCount());
        for (int i = 0; i < mScrollView.getChildCount() - 1; i++) {
            SuiteItemView suiteItemView = (SuiteItemView)mScrollView.getChildAt(i);
            String id = suiteItemView.getProductsCommitedId();
            if (id != null) {
                productsCommitIds.add(id);
            }
        }
        return productsCommitIds;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful checkout also ends the host activity, passing RESULT_OK on to whatever
        // started it.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
