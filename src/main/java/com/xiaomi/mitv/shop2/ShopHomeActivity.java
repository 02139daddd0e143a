/*
 * Builds the shop home screen for a remote-driven UI: a row of top tip views opens search, the
 * menu, a fixed topic, the user centre, the welfare list and the order list, and a grid of tiles
 * inside HomeScrollView shares one click listener. The listener reads the clicked tile's data by
 * its widget type and its LayerData tag, records statistics, then hands off to Util.gotoNext. Home
 * data cached in App is used once in onCreate. mData, mOriginalPos, mFromShopCart and
 * mGiftResponse are inherited state. A video tile opens the movie list for a result, and
 * onActivityResult writes the returned video position back into the matching tile; music volume is
 * muted while the screen is resumed and restored on pause.
 */
package com.xiaomi.mitv.shop2;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopBanner;
import com.xiaomi.mitv.shop2.provider.MiShopProvider;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.O2OStatistic;
import com.xiaomi.mitv.shop2.util.TaskManager;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.BannerItemView;
import com.xiaomi.mitv.shop2.widget.GroupItemView;
import com.xiaomi.mitv.shop2.widget.HomeScrollView;
import com.xiaomi.mitv.shop2.widget.ImageShowView;
import com.xiaomi.mitv.shop2.widget.MoreItemView;
import com.xiaomi.mitv.shop2.widget.MyBannerView;
import com.xiaomi.mitv.shop2.widget.ScrollV2ViewCountDown;
import com.xiaomi.mitv.shop2.widget.StaticsView;
import com.xiaomi.mitv.shop2.widget.VideoStubView;

import java.util.HashMap;

public class ShopHomeActivity extends ShopHomeBaseActivity {
    private final String TAG = ShopHomeActivity.class.getCanonicalName();
    
    /**
     * Request code for MovieListActivity; onActivityResult acts only on results carrying this
     * code.
     */
    public static final int START_MOVIE_LIST_REQUEST_CODE = 0;
    private HomeScrollView mHomeScrollView;
    /**
     * Stays true until the first setData call swaps in the home background, so the background is
     * set once per creation even when setData runs again.
     */
    protected boolean mIsFirstCreate;
    
    private View mTip;
    private View mSearchTip;
    private View mWelfareTip;
    private View mCategoryTip;
    private AudioManager mAudioManager;
    private View mZhenXinTip;
    private View mUserCenterTip;
    
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so setWelfareCount can be called from any thread and still touch views there.
     */
    protected Handler mRefreshHandler = new Handler();
    
    /**
     * Built in onCreate and passed to mHomeScrollView.init by setData, so every home tile reports
     * clicks through this one instance.
     */
    private View.OnClickListener mOnClickListener = null;
    
    /**
     * Holds the music volume captured in onResume, which onPause writes back; -1 only until the
     * first resume.
     */
    private int mAudioVolume = -1;

    protected View mTipLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "create");
        mIsFirstCreate = true;
        getWindow().setFormat(PixelFormat.TRANSLUCENT); 
        
        mTipLayout = (View) findViewById(R.id.shop_tip_layout);
        
        mSearchTip = findViewById(R.id.search_tip);
        // Key handling acts only on ACTION_DOWN: DPAD_UP gets an error sound and returns false,
        // and centre or enter opens search with the original position and cart flag, consuming the
        // key.
        mSearchTip.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key left with false here continues to the default focus handling, so left,
                // right and down still move between tips.
                boolean retValue = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        Util.playKeySound(mSearchTip, Util.SOUND_ERROR_KEY);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        
                        Intent intent = new Intent();
                        intent.setClass(ShopHomeActivity.this, SearchActivity.class);
                        intent.putExtra("intent.shop.originalposition", mOriginalPos);
                        intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                        startActivity(intent);
                        Util.playKeySound(mSearchTip, Util.SOUND_KEYSTONE_KEY);
                        retValue = true;
                    }
                }
                return retValue;
                
            }
        });
        
        mCategoryTip = findViewById(R.id.category_tip);
        mCategoryTip.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retValue = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        Util.playKeySound(mSearchTip, Util.SOUND_ERROR_KEY);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        Intent intent = new Intent();
                        intent.setClass(ShopHomeActivity.this, MenuActivity.class);
                        intent.putExtra("intent.shop.originalposition", mOriginalPos);
                        intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                        startActivity(intent);
                        // Same enter animation that dispatchKeyEvent uses when MENU opens
                        // MenuActivity, so both ways in look alike.
                        overridePendingTransition(R.anim.menu_enter, R.anim.no_move);
                        Util.playKeySound(mSearchTip, Util.SOUND_KEYSTONE_KEY);
                        retValue = true;
                    }
                }
                return retValue;
            }
        });
        mZhenXinTip = findViewById(R.id.zhenxin_tip);
        mZhenXinTip.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retValue = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        Util.playKeySound(mSearchTip, Util.SOUND_ERROR_KEY);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Opens a fixed topic through the same gotoNext path as tiles, with
                        // has_child 0 and null media info, row and column.
                        final String productId = "455";
                        String character = "topic";
                        String pos = "1002";
                        Util.gotoNext(ShopHomeActivity.this, productId, character, 0, pos, mOriginalPos, mFromShopCart, null, null, null);
                        MyMiStatInterface.recordCountEvent("AUTO_MIAOSHA_STAT", "AUTO_MIAOSHA_HOME_BUTTON_ENTER");
                        Util.playKeySound(mUserCenterTip, Util.SOUND_KEYSTONE_KEY);
                        retValue = true;
                    }
                }
                return retValue;
            }
        });
        mUserCenterTip = findViewById(R.id.user_center_tip);
        mUserCenterTip.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retValue = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        Util.playKeySound(mSearchTip, Util.SOUND_ERROR_KEY);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        Intent intent = new Intent();
                        // Starts the user centre by action string rather than by class, so
                        // whichever activity declares that action handles it.
                        String actionStr = "com.xiaomi.mitv.action.USER_CENTER_ACTIVITY";
                        intent.setAction(actionStr);
                        ShopHomeActivity.this.startActivity(intent);
                        MyMiStatInterface.recordCountEvent("USER_CENTER", "USER_CENTER_ENTER");
                        Util.playKeySound(mUserCenterTip, Util.SOUND_KEYSTONE_KEY);
                        retValue = true;
                    }
                }
                return retValue;
            }
        });
        
        mTip = findViewById(R.id.shop_tip);
        mWelfareTip = findViewById(R.id.shop_welfare_tip);
        mWelfareTip.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retValue = false;
                
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        Util.playKeySound(mWelfareTip, Util.SOUND_ERROR_KEY);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        Intent welfareIntent = new Intent();
                        welfareIntent.setClass(ShopHomeActivity.this, WelfareListActivity.class);
                        startActivity(welfareIntent);
                        Util.playKeySound(mWelfareTip, Util.SOUND_KEYSTONE_KEY);
                        retValue = true;
                    }   
                }
                
                return retValue;
            }
        });
        
        // Unlike the other tips, this one also answers DPAD_RIGHT with the error sound; both
        // blocked directions return false.
        mTip.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retValue = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                            || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        Util.playKeySound(mTip, Util.SOUND_ERROR_KEY);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        Intent intent = new Intent();
                        intent.setClass(ShopHomeActivity.this, OrderListWithAccountActivity.class);
                        ShopHomeActivity.this.startActivity(intent);
                        Util.playKeySound(mTip, Util.SOUND_KEYSTONE_KEY);
                        retValue = true;
                    }
                }
                return retValue;
            }
        });
        
        // Shared tile click handler. Each branch fills productId, character, has_child and
        // media_info from its widget's current data and logs a HOME_STAT event. Video tiles and
        // More tiles with a category start their own activity and return, and every other case
        // falls through to the O2O log and gotoNext below.
        mOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                String productId = null;
                String character = null;
                // The same position string is sent for every home click, whatever the tile.
                String pos = "1002";
                String media_info = null;
                // The tag holds the tile's row, pos and col; when it is null the stats maps carry
                // no row or pos, the O2O log is skipped and gotoNext gets null row and column.
                LayerData staticData = (LayerData) v.getTag();
                int has_child = 0;
                
                if (v instanceof GroupItemView) {
                    GroupItemView clickView = (GroupItemView) v;
                    ProductInfo productInfo = clickView.getData();
                    productId = productInfo.product_id;
                    character = productInfo.activity;
                    has_child = productInfo.has_child;
                    media_info = productInfo.media_info;
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", productId);
                    map.put("name", productInfo.name);
                    if (staticData != null) {
                        map.put("row", String.valueOf(staticData.mRow));
                        map.put("pos", String.valueOf(staticData.mPos));
                    }
                    MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_PRODUCT_CLICK", map);
                } else if (v instanceof MyBannerView) {
                    // For a banner the item at place 1 of the carousel supplies the target, not
                    // necessarily the view under focus.
                    BannerItemView middleView = (BannerItemView) ((MyBannerView) v)
                            .getViewOnPlace(1);
                    ShopBanner banner = middleView.getData();
                    productId = banner.product;
                    character = banner.activity;
                    has_child = banner.has_child;
                    media_info = banner.media_info;
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", productId);
                    if (staticData != null) {
                      map.put("row", String.valueOf(staticData.mRow));
                      map.put("pos", String.valueOf(staticData.mPos));
                    }
                    MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_BANNER_CLICK", map);
                } else if (v instanceof VideoStubView) {
                    VideoStubView videoStubView = (VideoStubView) v;
                    ProductInfo.Movie data = videoStubView.getCurData();
                    if (data != null) {
                        productId = data.product;
                        String activity = data.activity;
                        String videoMediaInfo = data.media_info;
                        int videoHasChild = data.has_child;
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", productId);
                    if (staticData != null) {
                      map.put("row", String.valueOf(staticData.mRow));
                      map.put("pos", String.valueOf(staticData.mPos));
                    }
                    MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_VIDEO_CLICK", map);
                    
                    // MovieListActivity reads this LayerData back from App, and onActivityResult
                    // later reads the movie data from App to find this tile again.
                    App.getInstance().setMoviesList(((LayerData)v.getTag()));
                    Intent intent = new Intent();
                    intent.setClass(ShopHomeActivity.this, MovieListActivity.class);
                    intent.putExtra("intent.shop.originalposition", mOriginalPos);
                    intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                    startActivityForResult(intent, START_MOVIE_LIST_REQUEST_CODE);
                    return;
                } else if (v instanceof ImageShowView) {
                    ImageShowView videoStubView = (ImageShowView) v;
                    ProductInfo.Movie data = videoStubView.getCurData();
                    if (data != null) {
                        productId = data.product;
                        character = data.activity;
                        media_info = data.media_info;
                        has_child = data.has_child;
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", productId);
                    if (staticData != null) {
                      map.put("row", String.valueOf(staticData.mRow));
                      map.put("pos", String.valueOf(staticData.mPos));
                    }
                    MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_IMAGE_SHOW_CLICK", map);
                } else if (v instanceof StaticsView) {
                    StaticsView staticsView = (StaticsView) v;
                    ProductInfo data = staticsView.getCurData();
                    if (data != null) {
                        // A tile whose activity is "category", compared case-insensitively, passes
                        // its category id as productId; any other activity passes its product id.
                        if ("category".equalsIgnoreCase(data.activity)) {
                            productId = data.category;
                        } else {
                            productId = data.product;
                        }
                        character = data.activity;
                        has_child = data.has_child;
                        media_info = data.media_info;
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", productId);
                    if (staticData != null) {
                        map.put("row", String.valueOf(staticData.mRow));
                        map.put("pos", String.valueOf(staticData.mPos));
                    }
                    MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_STATIC_CLICK", map);
                } else if (v instanceof MoreItemView) {
                    MoreItemView moreItemView = (MoreItemView) v;
                    String categoryId = moreItemView.getCurData();
                    if (categoryId != null) {
                        Intent intent = new Intent();
                        intent.setClass(ShopHomeActivity.this, CategoryActivity.class);
                        intent.putExtra("category_id", categoryId);
                        intent.putExtra("intent.shop.originalposition", mOriginalPos);
                        intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                        startActivity(intent);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("categoryId", categoryId);
                        if (staticData != null) {
                            map.put("row", String.valueOf(staticData.mRow));
                            map.put("pos", String.valueOf(staticData.mPos));
                        }
                        MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_MORE_CLICK", map);
                        return;
                    }
                } else if (v instanceof ScrollV2ViewCountDown) {
                    Log.d(TAG, "why click");
                    ScrollV2ViewCountDown clickView = (ScrollV2ViewCountDown) v;
                    ProductInfo productInfo = clickView.getCurData();
                    productId = productInfo.product;
                    character = productInfo.activity;
                    has_child = productInfo.has_child;
                    media_info = productInfo.media_info;
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", productId);
                    map.put("name", productInfo.name);
                    if (staticData != null) {
                      map.put("row", String.valueOf(staticData.mRow));
                      map.put("pos", String.valueOf(staticData.mPos));
                    }
                    MyMiStatInterface.recordCountEvent("HOME_STAT", "HOME_SCROLLV2_CLICK", map);
                }
                
                // First-screen events need both a product id and a tag, and only rows 0 and 1
                // count; for example row 1, pos 3 logs "HOME_FIRST_SCREEN_CLICK_1_3" with the id.
                if (productId != null && staticData != null) {
                    O2OStatistic.INSTANCE.logDetailClick(productId, staticData.mDataBody.mCategoryName, staticData.mDataBody.mPosInCategory);
                    if (staticData.mRow == 0 || staticData.mRow == 1) {
                        String event = "HOME_FIRST_SCREEN_CLICK_";
                        event += staticData.mRow + "_" + staticData.mPos;
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", productId);
                        MyMiStatInterface.recordCountEvent("HOME_STAT", event, map);
                    }
                }
                
                Log.d(TAG, "why click 1 productId: " + productId + " character: "
                        + character + " has_child: " + has_child + " pos: " + pos
                        + " media_info: " + media_info);
                // gotoNext gets the tag's row and column, while the stats above use row and pos.
                if (staticData != null) {
                    Util.gotoNext(ShopHomeActivity.this, productId, character, has_child, pos, mOriginalPos, mFromShopCart, media_info, String.valueOf(staticData.mRow), String.valueOf(staticData.mCol));
                } else {
                    Util.gotoNext(ShopHomeActivity.this, productId, character, has_child, pos, mOriginalPos, mFromShopCart, media_info, null, null);
                }
            }
        };
        mHomeScrollView =  (HomeScrollView)findViewById(R.id.shop_home_scrollview);
        // Gives the tile grid initial focus rather than the tip row.
        mHomeScrollView.requestFocus();
        mAudioManager  = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Runs off the main thread: marks all stored notify info invalid, then notifies observers
        // of the provider URI so they reload.
        TaskManager.INSTANCE.execute(new Runnable(){
            public void run() {
                ShopDBManager.INSTANCE.invalidAllNotifyInfo();
                getContentResolver().notifyChange(MiShopProvider.PROVIDE_URI, null);
            }
        });
        // Cached home data is used once: it becomes mData, loading ends, setData(true) builds the
        // grid as temporary data, and the cache is cleared so a later creation does not reuse it.
        if (App.getInstance().getHomeData() != null) {
            mData = App.getInstance().getHomeData();
            endLoading();
            setData(true);
            App.getInstance().setHomeData(null);
        }
    }

    /**
     * MENU key-down anywhere on the screen opens MenuActivity and is consumed before any view sees
     * it; MENU key-up and every other key go through the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean retValue = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                Intent intent = new Intent();
                intent.setClass(ShopHomeActivity.this, MenuActivity.class);
                intent.putExtra("intent.shop.originalposition", mOriginalPos);
                intent.putExtra("FROM_SHOP_CART", mFromShopCart);
                startActivity(intent);
                overridePendingTransition(R.anim.menu_enter, R.anim.no_move);
                retValue = true;
            } else {
                retValue = super.dispatchKeyEvent(event);
            }
        } else {
            retValue = super.dispatchKeyEvent(event);
        }
        return retValue;
    }
    
    /**
     * resultCode and data are not read; the movie data stored in App locates its tile, and only if
     * that view is a VideoStubView and the data body exists is its video position updated from
     * mVideoPos.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_MOVIE_LIST_REQUEST_CODE) {
            LayerData moviesData = App.getInstance().getmMoviesData();
            if (moviesData != null && moviesData.mDataBody != null) {
                View temp = mHomeScrollView.getViewDependOnLayerData(moviesData);
                if (temp != null && temp instanceof VideoStubView) {
                    VideoStubView videoStubView = (VideoStubView) temp;
                    videoStubView.updateVideoPos(moviesData.mDataBody.mVideoPos);
                }
            }
        }
    }

    /**
     * Applies the home background on the first call only, then rebuilds the scroll view from mData
     * with the shared click listener, passing isTemp through unchanged.
     */
    @Override
    public void setData(boolean isTemp) {
        if (mIsFirstCreate) {
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.home_bg));
            mIsFirstCreate = false;
        }
        mHomeScrollView.init(mData, mOnClickListener, isTemp);
    }
    
    /**
     * Posts to the main-thread handler, so callers on worker threads are fine; the tip is shown
     * only when the welfare tip exists and the gift response total is above zero.
     */
    @Override
    public void setWelfareCount() {
        mRefreshHandler.post(new Runnable() {
            public void run() {
                if (mWelfareTip != null && mGiftResponse != null
                        && mGiftResponse.mTotal > 0) {
                    updateWelfareTip();
                }
            }
        });
    }
    
    /**
     * Shows the welfare tip, then measures the tip row again with width at most the screen width
     * and height exactly its layout-param height, so the row takes in the new tip.
     */
    private void updateWelfareTip() {
        if (mGiftResponse != null) {
            mWelfareTip.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = mTipLayout.getLayoutParams();
            mTipLayout.measure(MeasureSpec.makeMeasureSpec(Util.getScreenWidth(this), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Pauses the scroll view's content and writes back the music volume saved in onResume; flag 0
     * changes it without showing the volume UI.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHomeScrollView.onFragmentPause();
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioVolume, 0);
    }
    
    /**
     * Saves the current music volume before muting it, so onPause can restore it; this order
     * matters, since reading after muting would save 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        mHomeScrollView.onFragmentResume();
        mAudioVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
    
    /**
     * Lets the scroll view release its content once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHomeScrollView.onFragmentDestroyed();
    }

    /**
     * Gives the inherited layout hook the home screen layout resource.
     */
    @Override
    public int getResouceLayout() {
        return R.layout.activity_shop_home;
    }

    /**
     * Delegates the inherited reset hook to the scroll view.
     */
    @Override
    public void reset() {
        mHomeScrollView.reset();
    }
}
