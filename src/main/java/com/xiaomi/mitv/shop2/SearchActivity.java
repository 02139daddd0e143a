/*
 * Runs a product search driven by an on-screen keyboard: two keyboard pages in a ViewPager feed
 * characters into mEditText through handleInput, and every text change becomes a search key. Keys
 * pass through mPendingSearchKeys, whose head is the key being fetched and which holds at most one
 * waiting key behind it; startTask serves the head and nextTask drops it and starts the next. Each
 * SearchRequest reports to a SearchObserver, which posts the outcome to the UI through
 * mRefreshHandler and then calls nextTask, so only one search is in flight at a time. An empty key
 * shows the hot-search list, fetched with a null key once and then reused from mHotSearchResults.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.SearchResult;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.SearchRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.GroupItemView;
import com.xiaomi.mitv.shop2.widget.SearchScrollView;
import com.xiaomi.mitv.shop2.widget.ShopCategoryAdapter;
import com.xiaomi.mitv.shop2.widget.ViewPager;
import com.xiaomi.mitv.shop2.widget.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class SearchActivity extends HomeBaseActivity {
    /**
     * Not final because onCreate fills it with the localized clean-key label; handleInput compares
     * input against it, so it must be set before any key press is handled.
     */
    public static String KEYBOARD_CLEAN;
    public static final String KEYBOARD_123 = "123";
    public static final String KEYBOARD_ABC = "ABC";
    public static final String KEYBOARD_DELETE = "delete";
    private static final String TAG = SearchActivity.class.getCanonicalName();
    protected TextView mCountText;
    protected EditText mEditText;
    protected ViewPager mKeyboardViewPager;
    private Handler mRefreshHandler = new Handler();
    private ShopCategoryAdapter mAdapter = new ShopCategoryAdapter();
    private String mHotSearchResultTitle;
    private String mSearchResultTitle;
    /**
     * Intent values passed unchanged to Util.gotoNext when a search result is opened.
     */
    private String mOriginalPos;
    private boolean mFromShopCart;
    private SearchScrollView mSearchScrollView;
    /**
     * Products of the null-key (hot) search, stored by SearchObserver; once set, startTask shows
     * them for an empty key without sending a new request.
     */
    private ProductInfo[] mHotSearchResults;

    private void getInfoFromIntent() {
        mOriginalPos = getIntent().getStringExtra("intent.shop.originalposition");
        // 获取是否从购物车进入
        mFromShopCart = getIntent().getBooleanExtra("FROM_SHOP_CART", false);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleInput(v);
        }
    };

    /**
     * Records a click event with the product id, name and, when the view carries an Integer tag,
     * its row, then opens the product through Util.gotoNext. Clicks on views that are not
     * GroupItemView do nothing.
     */
    private View.OnClickListener mOnGroupItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof GroupItemView) {
                GroupItemView iView = (GroupItemView) v;
                ProductInfo p = iView.getData();
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("product", p.product_id);
                param.put("name", p.name);
                if (v.getTag() != null) {
                    param.put("row", String.valueOf((Integer)v.getTag()));
                }
                MyMiStatInterface.recordCountEvent("SEARCH_STAT", "SEARCH_RESULT_CLICK", param);
                Util.gotoNext(SearchActivity.this, p.product_id, p.activity, p.has_child, "1017",
                        mOriginalPos, mFromShopCart, p.media_info, null, null);
            }
        }
    };

    /**
     * Only afterTextChanged acts, so each edit, whether typed, deleted or cleared, leads to one
     * onTextChange call with the resulting text.
     */
    protected TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            onTextChange();
        }
    };

    // viewpager
    private ViewPagerAdapter mViewPagerAdapter = new ViewPagerAdapter();
    private final int KEYBOARD_COUNT = 2;
    /**
     * Index 0 holds the letter keyboard and index 1 the number keyboard; handleInput switches
     * pages by these indexes.
     */
    private View[] mPageViews = new View[KEYBOARD_COUNT];
    /**
     * Search queue: the first entry is the key whose request is running, and at most one key waits
     * behind it.
     */
    protected LinkedList<String> mPendingSearchKeys = new LinkedList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getInfoFromIntent();
        mSearchScrollView = (SearchScrollView) findViewById(R.id.search_scrollview);
        mEditText = (EditText) findViewById(R.id.edit_text);
        mEditText.addTextChangedListener(mTextWatcher);
        mKeyboardViewPager = (ViewPager) findViewById(R.id.keyboard_viewpager);
        mKeyboardViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mKeyboardViewPager.setVerticalScrollBarEnabled(false);
        mKeyboardViewPager.setHorizontalScrollBarEnabled(false);
        mCountText = (TextView) findViewById(R.id.count_text);
        mHotSearchResultTitle = getString(R.string.hot_search_result_title);
        mSearchResultTitle = getString(R.string.search_result_title);
        KEYBOARD_CLEAN = getResources().getString(R.string.search_clean);

        mPageViews[0] = View.inflate(getApplicationContext(), R.layout.keyboard_letter, null);
        mPageViews[0].setOnClickListener(mOnClickListener);
        mPageViews[1] = View.inflate(getApplicationContext(), R.layout.keyboard_number, null);
        mPageViews[1].setOnClickListener(mOnClickListener);
        mViewPagerAdapter.setPages(mPageViews);
        mKeyboardViewPager.setAdapter(mViewPagerAdapter);
        mKeyboardViewPager.setCurrentItem(0, false);
        mKeyboardViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mKeyboardViewPager.requestFocus();
            }
        }, 100);

        mAdapter.setClickListener(mOnGroupItemClickListener);
        // The empty key stands for the initial hot search started on the next line, so when its
        // response arrives nextTask removes it and any key typed meanwhile runs next.
        mPendingSearchKeys.add("");
        getData(null);
    }

    @Override
    public int getResouceLayout() {
        return R.layout.activity_search;
    }

    /**
     * A null key requests the hot searches; the observer keeps the key so its response can be told
     * apart from a keyed search. The statistics event is recorded with the key, null included.
     */
    private void getData(String key) {
        startLoadingRefresh();
        Log.d(TAG, "***********getData**************");
        SearchRequest request = new SearchRequest(key);
        request.setObserver(new SearchObserver(key));
        request.send();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("key", key);
        MyMiStatInterface.recordCountEvent("SEARCH_STAT", "SEARCH_KEY", param);
    }

    protected void startLoadingRefresh() {
        Runnable loading = new Runnable() {

            @Override
            public void run() {
                startLoading();
                resetUI();
            }
        };
        // On the main thread it runs at once, before the request is sent, so a quick reply posted
        // at the front of the queue cannot be overtaken and wiped by it. From a request callback
        // it is posted at the front of the handler queue so it runs before any UI update still
        // waiting in the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loading.run();
        } else {
            mRefreshHandler.postAtFrontOfQueue(loading);
        }
    }

    /**
     * The failure page replaces the list; like the other UI updates it is posted at the front of
     * the handler queue.
     */
    public void showFailure() {
        mRefreshHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                showFailurePage();
                resetUI();
            }
        });
    }

    /**
     * Called by the observer, or by startTask for cached hot results; the statistics event is
     * recorded at once, while hiding the loading state and filling the list are posted through
     * mRefreshHandler.
     */
    public void showResult(final String key, final ProductInfo[] productList,
                           final ProductInfo[] recommendList) {
        Log.d(TAG, "showResult");
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("key", key);
        MyMiStatInterface.recordCountEvent("SEARCH_STAT", "SEARCH_SHOW_RESULT", param);
        mRefreshHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                endLoading();
                refreshUI(key, productList, recommendList);
            }
        });
    }

    /**
     * A null key shows the hot-search title; otherwise the product count is formatted into the
     * result title, e.g. 12 products put 12 into it and a null array puts 0. The adapter is
     * attached on first use and only notified afterwards.
     */
    public void refreshUI(String key, ProductInfo[] infos, ProductInfo[] recommends) {
        Log.d(TAG, "refreshUI");
        boolean isRecommendList = false;
        if (isRecommendList) {
            mCountText.setText(Html.fromHtml(getString(R.string.search_recommend_title)));
        } else {
            if (key == null) {
                mCountText.setText(mHotSearchResultTitle);
            } else {
                if (infos != null) {
                    mCountText.setText(String.format(mSearchResultTitle, infos.length));
                } else {
                    mCountText.setText(String.format(mSearchResultTitle, 0));
                }
            }
        }

        if (!isRecommendList) {
            mAdapter.setData(infos);
        } else {
            mAdapter.setData(recommends);
        }
        if (mSearchScrollView.getAdapter() == null) {
            mSearchScrollView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the list while a new search loads, using the same attach-or-notify step as
     * refreshUI.
     */
    public void resetUI() {
        Log.d(TAG, "resetUI");
        mAdapter.setData(new ArrayList<ProductInfo>());
        if (mSearchScrollView.getAdapter() == null) {
            mSearchScrollView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The clicked view must implement KeyBoardInput; a null input is ignored. Editing the text
     * here fires mTextWatcher, so delete and clean start a new search just as typing does.
     */
    public void handleInput(View v) {
        KeyBoardInput keyBoardInput = (KeyBoardInput) v;
        CharSequence str = keyBoardInput.getInput();
        if (str == null) {
            return;
        }
        // Delete removes only the last character, e.g. "tv4" becomes "tv"; empty text stays
        // unchanged.
        if (KEYBOARD_DELETE.contentEquals(str)) {
            Editable cs = mEditText.getText();
            int len = cs.length();
            if (len > 0) {
                cs.delete(len - 1, len);
            }
        } else if (KEYBOARD_123.contentEquals(str)) {
            // "123" and "ABC" only flip the keyboard page and leave the text alone, so they start
            // no search.
            mKeyboardViewPager.setCurrentItem(1, false);
        } else if (KEYBOARD_ABC.contentEquals(str)) {
            mKeyboardViewPager.setCurrentItem(0, false);
        } else if (KEYBOARD_CLEAN.contentEquals(str)) {
            // Clearing produces an empty key, which startTask answers with the hot results.
            mEditText.setText("");
        } else {
            mEditText.append(str);
        }
    }

    /**
     * Drops any key still waiting, keeps the running head, and queues the new key. E.g. with ["",
     * "a"] queued and the text now "ab", "a" is removed giving ["", "ab"]; when the first request
     * finishes, "ab" runs. A request starts here only when the queue was empty, so the new key
     * became the head.
     */
    public void onTextChange() {
        String searchKey = mEditText.getText().toString();
        Log.d(TAG, "searchKey: " + searchKey);
        // 只保留正在执行的搜索词，替换掉等待中的搜索词
        while (mPendingSearchKeys.size() > 1) {
            mPendingSearchKeys.pollLast();
        }
        mPendingSearchKeys.add(searchKey);
        if (mPendingSearchKeys.size() == 1) {
            startTask();
        }
    }

    /**
     * Expects a non-empty queue. A non-empty key goes to the network; an empty one reuses
     * mHotSearchResults when cached and then advances the queue itself, since no observer will, or
     * else fetches the hot searches.
     */
    public void startTask() {
        String key = mPendingSearchKeys.peekFirst();
        if (!TextUtils.isEmpty(key)) {
            getData(key);
        } else {
            if (mHotSearchResults != null) {
                showResult(null, mHotSearchResults, null);
                nextTask();
            } else {
                getData(null);
            }
        }
    }

    /**
     * Removes the finished head and starts the next key if one waits; called after each completion
     * or abort of a SearchObserver and from the cached path in startTask.
     */
    public void nextTask() {
        mPendingSearchKeys.pollFirst();
        if (!mPendingSearchKeys.isEmpty()) {
            startTask();
        }
    }

    /**
     * Contract for views handed to handleInput; getInput gives the key's text, or null for input
     * to ignore.
     */
    public interface KeyBoardInput {
        public CharSequence getInput();
    }

    /**
     * Bound to one search key; a null mKey marks the hot search, whose products are cached in
     * mHotSearchResults before being shown.
     */
    public class SearchObserver implements MyBaseRequest.MyObserver {

        public String mKey = null;

        public SearchObserver(String key) {
            mKey = key;
        }

        @Override
        public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
            Log.d(TAG, "SearchRequest key: " + mKey + " response: " + response.getResponse());
            // On failure the queue is still advanced, so the waiting key runs next.
            if (!Util.checkResponse(response)) {
                showFailure();
                nextTask();
                return;
            }

            // A null deserialization result takes the same failure-and-advance path as a rejected
            // response.
            JsonSerializer serializer = JsonSerializer.getInstance();
            SearchResult sResult = serializer.deserialize(response.getResponse(), SearchResult.class);
            if (sResult != null) {
                if (mKey == null) {
                    mHotSearchResults = sResult.products;
                }
                showResult(mKey, sResult.products, sResult.recommends);
            } else {
                showFailure();
                nextTask();
                return;
            }
            nextTask();
        }

        @Override
        public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

        }

        @Override
        public void onAbort() {
            showFailure();
            nextTask();
        }
    }
}
