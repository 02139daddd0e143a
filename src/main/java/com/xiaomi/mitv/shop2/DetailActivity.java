/*
 * Shows one product as a full-screen, key-driven slideshow. It reads the product id and tracking
 * fields from the launching intent, asks ProductManager for the detail, and rebuilds mAlbumList
 * from its poster and video entries before playing the item at mIndex. Left and right keys step
 * through the albums and wrap through up to three negative indexes that show the parameter,
 * comments and recommendation fragments; each fragment exists only once its data check or
 * background request has succeeded. A menu widget slides in on the up key and jumps straight to
 * the first picture, the first video or a fragment. Thumbnail and full-poster loads pass through
 * one pair of want/play URLs, and mHandler queues the timeout, failure, tip, menu and video-start
 * runnables.
 */
package com.xiaomi.mitv.shop2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.fragment.ProductCommentsFragment;
import com.xiaomi.mitv.shop2.fragment.ProductParamFragment;
import com.xiaomi.mitv.shop2.fragment.ProductRecommendFragment;
import com.xiaomi.mitv.shop2.model.CommentsResponse;
import com.xiaomi.mitv.shop2.model.Image;
import com.xiaomi.mitv.shop2.model.ProductDetail;
import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CommentsRequest;
import com.xiaomi.mitv.shop2.request.ProductRecommendRequest;
import com.xiaomi.mitv.shop2.util.ImageDecoder;
import com.xiaomi.mitv.shop2.util.ImageLoader;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.O2OStatistic;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CFLayout;
import com.xiaomi.mitv.shop2.widget.MenuWidget;
import com.xiaomi.mitv.shop2.widget.MyImageView;
import com.xiaomi.mitv.shop2.widget.MyVideoView;
import com.xiaomi.o2o.sdk.O2oStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseLauncherActivity {
    /**
     * Extra holding a URI string; getFromIntent takes its "product" query parameter as the product
     * id, so "x?product=123" gives "123".
     */
    public static final String SLandingUrl = "intent.shop.productid";
    public static final String SCharacter = "intent.shop.character";
    /**
     * Extra for the position on the home page; when it is absent, getFromIntent falls back to the
     * SPosition value.
     */
    public static final String SOriginalPosition = "intent.shop.originalposition";
    public static final String SPosition = "intent.shop.position";
    public static final String SROW_POS = "intent.shop.home.pos";
    public static final String SROW = "intent.shop.home.row";
    static final int ArrowHideTimeout = 3000;
    /**
     * Pseudo-indexes for mIndex: -3 is the parameter page, -2 the comments page and -1 the
     * recommendation page. Album items use 0 to size-1, so in the wrap-around order these pages
     * sit between the last album and album 0.
     */
    private static final int SParamIndex = -3;
    private static final int SCommentIndex = -2;
    private static final int SRecommendIndex = -1;
    private static final String TAG = DetailActivity.class.getCanonicalName();
    public final static String SSender = "intent.shop.sender";
    /**
     * Extra that onPause puts on its own relaunch intent; onNewIntent sees a positive value and
     * ignores that intent, so the relaunch does not reset the page.
     */
    private final String RECORDTOFRONT = "recordtofront";
    View mArrowLeft;
    View mArrowRight;
    MyVideoView mVideoView;
    MyImageView mPhotoView;
    ImageView mLoadingView;
    View mLoadingGroup;
    ImageLoader.ImageLoaderCallBack mThumbNailCallback;
    ImageLoader.ImageLoaderCallBack mImageCallBack;
    View mTip;
    TextView mFailureView;
    TextView mIndexTip;

    /**
     * Set once mTipRunnable fades the tip in and reset only in onCreate, so the tip fades in at
     * most once per activity instance.
     */
    boolean mTipShowed;

    String mIndexFormatString;

    TextView mLoadingVideoView;
    String mPriceFormat;
    String mPriceFormatExt;

    View mPriceTag;
    TextView mPrice;
    TextView mPriceDes;
    View mPriceTagLine;
    int mPriceTagHeight;
    /**
     * False from refreshUIonIntent until the first non-null bitmap reaches mPhotoView; it gates
     * the one-time reveal of the arrows, the index text and the first menu.
     */
    boolean mInitComplete;
    /**
     * True between onResume and onPause; onPrepared sets looping and the buffering listener only
     * while this is true.
     */
    boolean mForeground;
    View mMenuLayout;
    /**
     * Translation that showMenu animates mMenuLayout to, and that showMenuFirst sets at once;
     * hideMenu animates back to 0.
     */
    int mMenuLayoutHeight;
    MenuWidget mMenuWidget;
    TextView mActvityTag;
    private CFLayout mCFLayout;
    /**
     * -10 until a detail arrives, then product_stat. Only the value 1 shows the tip and lets enter
     * open a selection or suite page.
     */
    private int mType = -10;
    private ArrayList<ProductDetail.Album> mAlbumList = new ArrayList<ProductDetail.Album>();
    /**
     * Maps each album's poster URL to its album so the price tag can find the album for the bitmap
     * just shown. A thumbnail URL is not a key, so a thumbnail never gets a price tag.
     */
    private ConcurrentHashMap<String, ProductDetail.Album> mUrlToAlbumMap = new ConcurrentHashMap<String, ProductDetail.Album>();
    private String mPosition;
    /**
     * Current position: 0 to size-1 for albums, or one of the three negative fragment indexes.
     */
    private int mIndex = 0;
    /**
     * Starts at -1 and is incremented by every playImage, so the first play counts as 0; the
     * enter-key event reports it as staticindex.
     */
    private int mStatisticIndex = -1;
    private boolean mFromShopCart = false;
    private ProductRecommendFragment mRecommendFragment;
    private ProductCommentsFragment mCommentsFragment;
    private ProductParamFragment mParamFragment;
    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS also arrives when the home key is pressed. Setting mBackPress
     * stops onPause from relaunching this page over the home screen.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "home receive");
            mBackPress = true;
        }
    };
    private ProductDetail mProductDetail;
    /**
     * 异步请求回调
     */
    private ProductManager.ProductInfoListener mProductInfoListener = new ProductManager.ProductInfoListener() {
        // A detail with neither introduce nor introduce_new is treated as a failure. Otherwise the
        // detail is stored before the recommendation and comment requests start, because
        // getProductCommentList reads mProductDetail. Their results only create fragment objects,
        // so the menu and navigation see them once they have arrived.
        @Override
        public void onProductInfoUpdate(ProductDetail detail) {
            Log.d(TAG, "***********onProductInfoUpdate***********");
            if (detail == null || (detail.introduce == null && detail.introduce_new == null)) {
                Log.d(TAG, "detail == null || detail.introduce == null");
                mHandler.postAtFrontOfQueue(mShowFailureRunnable);
            } else {
                mProductDetail = detail;
                mType = detail.product_stat;
                // refreshUI runs on the thread that owns mHandler, which was created with the
                // activity, and it goes ahead of anything already queued there.
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        refreshUI(mProductDetail);
                    }
                });

                getProductRecommend();
                getProductCommentList();
            }
        }

        @Override
        public void onProductInfoFail(String message) {
            Log.d(TAG, "***********onProductInfoFail***********");
            mHandler.postAtFrontOfQueue(mShowFailureRunnable);
        }
    };
    /**
     * Want is the poster URL that playImage last asked for, and play is the URL of the last bitmap
     * shown; ImageLoaderCallBackImpl compares them to decide whether a loaded bitmap is displayed.
     * Setting both to null makes the next load count.
     */
    String mCurWantPlayImageUrl = null;
    String mCurPlayImageUrl = null;
    private Handler mHandler = new Handler();
    /**
     * Posted by showMenuFirst to close the first menu after 500 ms; executeKeyCodeBefore removes
     * it on every key event, so any key press cancels the automatic close.
     */
    private Runnable mMenuDismissRunnable = new Runnable() {
        @Override
        public void run() {
            hideMenu(500);
        }
    };
    /**
     * When false, onPause brings this page back to the front. It is set by the back key, the
     * enter/center keys and the home broadcast, and cleared by refreshUIonIntent.
     */
    private boolean mBackPress = false;
    /**
     * Posted 1 s after the menu closes. It fades the tip in only if the menu has not reopened in
     * the meantime and the tip has not been shown before.
     */
    private Runnable mTipRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mMenuWidget.isShowMenu() && !mTipShowed) {
                mTipShowed = true;
                mTip.animate().alpha(1);
            }
        }
    };
    private Runnable mTipDismissRunnable = new Runnable() {
        @Override
        public void run() {
            mTip.animate().alpha(0.0F);
        }
    };
    private MyImageView.OnImageLoadListener mOnImageLoaderListener = new MyImageView.OnImageLoadListener() {
        // The first non-null bitmap after a refresh ends the loading state. A Drawable load is
        // ignored here.
        @Override
        public void onImageLoad(Bitmap bitmap) {
            if (null != bitmap) {
                Log.d(TAG, "onImageLoad");
                if (!mInitComplete) {
                    setVideoLoadingGroupVisible(false);
                    mArrowLeft.animate().alpha(1.0F);
                    mArrowRight.animate().alpha(1.0F);
                    mIndexTip.animate().alpha(1.0F);
                    mHandler.removeCallbacks(mLoadingTimeOutRunnable);
                    // At item 0, one neighbour on each side is decoded ahead; with 5 albums this
                    // decodes items 1 and 4, because preDecodePreviousImage wraps to the end.
                    if (mIndex == 0) {
                        preDecodeNextImage(1);
                        preDecodePreviousImage(1);
                    }

                    // mInitComplete is set last, so this reveal and the first menu happen once per
                    // refreshUIonIntent, whatever later bitmaps arrive.
                    showMenuFirst();
                    mInitComplete = true;
                }
            }
        }

        @Override
        public void onImageLoad(Drawable drawable) {

        }
    };
    private String mHomePosinRow;
    private String mHomeRow;
    private String mStaticString;
    /**
     * Posted for 30000 ms by refreshUIonIntent and removed when the first bitmap arrives or the
     * failure runnable runs, so the failure page appears only if nothing has loaded by then.
     */
    private Runnable mLoadingTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            showFailurePage();
        }
    };
    /**
     * Cancels the pending timeout first, so a failure reported early does not show the failure
     * page a second time 30 s later.
     */
    private Runnable mShowFailureRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mLoadingTimeOutRunnable);
            showFailurePage();
        }
    };
    /**
     * Reads the video URL when it runs, not when it is posted, so a start queued before a key
     * press plays the video of the item that is current then, or does nothing on a picture or
     * fragment page.
     */
    private Runnable mStartVideoRunnable = new Runnable() {

        @Override
        public void run() {
            String videoUrl = getVideoUrl();
            if (videoUrl == null) {
                return;
            }
            mVideoView.setVideoPath(videoUrl);
            mVideoView.start();
            mVideoView.setAlpha(1.0f);
        }
    };

    /**
     * Positions in mAlbumList of the first picture-only item and the first video item, -1 when
     * there is none; they decide whether the picture (16) and video (8) menu buttons are added and
     * where those buttons jump.
     */
    private int mFirstPic = -1;
    private int mFirstVideo = -1;
    /**
     * Time of the last onResume; onPause logs the elapsed view time once and resets it to -1.
     */
    private long mStart = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addDetailActiviyRefCount();

        mIndexFormatString = getString(R.string.index_tip_text);

        mPriceFormat = getString(R.string.product_item_price);
        mPriceFormatExt = getString(R.string.product_item_price_ext_without_space);

        mPriceTagHeight = getResources().getDimensionPixelSize(R.dimen.detail_price_tag_height);
        mMenuLayoutHeight = getResources().getDimensionPixelSize(R.dimen.menu_layout_height);

        mTipShowed = false;

        refreshUIonIntent(getIntent());
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mForeground = true;

        if (mIndex >= 0 && mIndex < mAlbumList.size()) {
            Log.d(TAG, "onResume play");
            mCurWantPlayImageUrl = null;
            mCurPlayImageUrl = null;
            playImage();
        }

        MyMiStatInterface.recordPageStart(this, null);
        removeOnRestoreFrag();
        mStart = System.currentTimeMillis();
        String name = getClass().getSimpleName();
        O2oStats.trackScreenView(name, name);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mForeground = false;
        mVideoView.pause();

        MyMiStatInterface.recordPageEnd();
        if (mStart > 0) {
            O2OStatistic.INSTANCE.logDetailView(mProductId, System.currentTimeMillis() - mStart);
            mStart = -1;
        }
        String name = getClass().getSimpleName();
        O2oStats.trackScreenExit(name);

        // Bring this page back to the front unless it is being left on purpose
        if (!mBackPress) {
            Log.d(TAG, "startactivity");
            // The same intent is restarted with REORDER_TO_FRONT and no animation, and
            // RECORDTOFRONT marks it so onNewIntent returns early and this page keeps its state.
            Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(RECORDTOFRONT, 1);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // STATE_IDLE is not force-released. Any other state releases the player before the
        // activity is gone.
        if (mVideoView.getCurrentState() != MyVideoView.STATE_IDLE) {
            Log.d(TAG, "onDestroy force release videoview");
            mVideoView.forceRelease();
        }
        Image.cleanUp();

        App.getInstance().minusDetailActiviyRefCount();
        unregisterReceiver(mHomeKeyEventReceiver);
    }

    /**
     * sender keeps "shop_home" only on the advertise path; otherwise it takes the SSender extra,
     * which may be null. The advertise helpers of the base activity are reset first so values from
     * a previous intent do not decide this one.
     */
    private void getFromIntent(Intent intent) {
        String sender = "shop_home";
        resetInfoFromAdvertise();
        if (hasInfoFromAdvertise(intent)) {
            getIntentFromAdvertise(intent);
        } else {
            String info = intent.getStringExtra(SLandingUrl);
            Log.d(TAG, "getFromIntent: " + info);
            if (info != null) {
                Uri uri = Uri.parse(info);
                mProductId = uri.getQueryParameter("product");
                Log.d(TAG, "onCreate productId: " + info + " mProductId: " + mProductId);
            }
            sender = intent.getStringExtra(SSender);
            mPosition = intent.getStringExtra(SPosition);
            mFromShopCart = intent.getBooleanExtra("FROM_SHOP_CART", false);
            mFromVideoOnLine = intent.getBooleanExtra("videoFirst", false);
            mCharacter = intent.getStringExtra(SCharacter);
            // Defaults to "physical", which makes the enter key open GoodSelectionActivity.
            if (mCharacter == null) {
                mCharacter = "physical";
            }
            mOriginalPosition = intent.getStringExtra(SOriginalPosition);
            if (mOriginalPosition == null) {
                mOriginalPosition = mPosition;
            }
        }
        Log.d("MYTEST", "getFromIntent mPosition: " + mPosition + " ,mOriginalPosition: " + mOriginalPosition);
        // These come from getIntent(), not the intent argument.
        mHomeRow = getIntent().getStringExtra(SROW);
        mHomePosinRow = getIntent().getStringExtra(SROW_POS);

        // The click is logged only for a non-empty original position other than "1002". That value
        // must be a decimal integer here, because Integer.valueOf throws NumberFormatException
        // otherwise.
        if (!"1002".equalsIgnoreCase(mOriginalPosition) && !TextUtils.isEmpty(mOriginalPosition)) {
            O2OStatistic.INSTANCE.logDetailClick(mProductId, "广告", Integer.valueOf(mOriginalPosition));
        }

        // Builds the tracking JSON that goes into the STATICS extra of every selection activity
        // and into the enter-key event. JSONObject.put with a null value removes the key, so any
        // null field is simply absent from mStaticString.
        JSONObject obj = new JSONObject();
        try {
            obj.put("productid", mProductId);
            obj.put("sender", sender);
            obj.put("position", mPosition); //在所属组件中的位置
            obj.put("code_version", App.getInstance().getShopVersion());
            obj.put("original_position", mOriginalPosition); //在首页page中的位置
            obj.put("home_row", mHomeRow); //所属行排序
            obj.put("home_pos_in_row", mHomePosinRow); //所属组件排序
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG,"position: " + mPosition + " , mOriginalPosition: " + mOriginalPosition);

        mStaticString = obj.toString();
        Log.d(TAG, "mStaticString: " + mStaticString);
    }

    /**
     * Runs on every refreshUIonIntent, so a new intent inflates a fresh layout and re-fetches
     * every view reference and listener. The arrows, tip, index and video view start transparent
     * and are faded in later.
     */
    private void setUpView() {
        setContentView(R.layout.activity_detail);

        mArrowLeft = findViewById(R.id.arrow_left);
        mArrowRight = findViewById(R.id.arrow_right);
        mArrowLeft.setAlpha(0.0F);
        mArrowRight.setAlpha(0.0F);
        mArrowLeft.setPressed(true);
        mArrowRight.setPressed(true);
        mPhotoView = (MyImageView) findViewById(R.id.image_view);
        mPhotoView.setImageLoadListener(mOnImageLoaderListener);
        mLoadingGroup = findViewById(R.id.loading_group);
        mLoadingView = (ImageView) findViewById(R.id.loading_icon);
        mVideoView = (MyVideoView) findViewById(R.id.video_view);

        mTip = findViewById(R.id.image_tip);
        mFailureView = (TextView) findViewById(R.id.tv_failure_message);
        mFailureView.setVisibility(View.GONE);
        mIndexTip = (TextView) findViewById(R.id.index_tip);
        mLoadingVideoView = (TextView) findViewById(R.id.loading_video_text);

        mPriceTag = findViewById(R.id.price_tag);
        mPrice = (TextView) findViewById(R.id.price);
        mPriceDes = (TextView) findViewById(R.id.price_des);
        mPriceTagLine = findViewById(R.id.price_line);

        mMenuLayout = findViewById(R.id.menu_layout);
        mMenuWidget = (MenuWidget) findViewById(R.id.menu_widget);

        mActvityTag = (TextView) findViewById(R.id.actvity_tag);
        mCFLayout = (CFLayout) findViewById(R.id.cf_layout);

        // Returning true tells MediaPlayer that the error is handled, so the completion listener
        // is not called; the poster simply stays visible.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                Log.e(TAG, "video view error, arg1: " + arg1 + "arg2: " + arg2);
                return true;
            }
        });
        // While the page is in the background the prepared player gets neither looping nor the
        // buffering listener.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "onPrepared");
                if (!mForeground) {
                    Log.d(TAG, "!mForeground");
                } else {
                    mediaPlayer.setLooping(true);

                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer player, int what, int extra) {
                            Log.d(TAG, "onInfo , what: " + what);

                            // Buffering start shows the "loading video" text and the spinner, but
                            // only while the current item has a video.
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                Log.d(TAG, "BUFFERING_START");
                                String videoUrl = getVideoUrl();
                                if (videoUrl != null) {
                                    setVideoLoadingGroupVisible(true);
                                }
                            }
                            // Buffering end is the point where the video is actually drawing. The
                            // poster, price tag and activity tag fade out then, and hideImageView
                            // sets the poster GONE when the fade ends, so the poster covers the
                            // video until it plays.
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                Log.d(TAG, "BUFFERING_END");
                                String videoUrl = getVideoUrl();
                                if (videoUrl != null) {
                                    setVideoLoadingGroupVisible(false);
                                    if (mPhotoView.getVisibility() == View.VISIBLE) {
                                        mActvityTag.animate().alpha(0.0f);
                                        mPriceTag.animate().alpha(0.0f);
                                        mPhotoView.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                hideImageView();
                                            }
                                        });
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }
            }
        });

        mThumbNailCallback = new ImageLoaderCallBackImpl();
        mImageCallBack = new ImageLoaderCallBackImpl();
        mVideoView.setAlpha(0.0f);
        mLoadingVideoView.setVisibility(View.GONE);
        mTip.setAlpha(0.0f);
        mIndexTip.setAlpha(0.0f);
    }

    /**
     * Toggles the "loading video" text, then the shared spinner group; both checks act only on a
     * change of visibility.
     */
    private void setVideoLoadingGroupVisible(boolean visible) {
        if (visible && mLoadingVideoView.getVisibility() != View.VISIBLE) {
            mLoadingVideoView.setVisibility(View.VISIBLE);
        }
        if (!visible && mLoadingVideoView.getVisibility() == View.VISIBLE) {
            mLoadingVideoView.setVisibility(View.GONE);
        }
        setLoadingGroupVisible(visible);
    }

    /**
     * Acts only when the visibility actually changes, so the rotate animation is started once when
     * shown and cleared when hidden, not restarted on repeated calls.
     */
    private void setLoadingGroupVisible(boolean visible) {
        if ((visible && mLoadingGroup.getVisibility() != View.VISIBLE) || (!visible && mLoadingGroup.getVisibility() == View.VISIBLE)) {
            mLoadingGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                mLoadingView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
            } else {
                mLoadingView.clearAnimation();
            }
        }
    }

    /**
     * With no product id there is nothing to request, so the failure page is queued ahead of other
     * work.
     */
    private void getData() {
        Log.d(TAG, "***********getData**************");
        if (mProductId != null) {
            ProductManager.INSTANCE.getProductInfo(mProductId, mProductInfoListener);
        } else {
            mHandler.postAtFrontOfQueue(mShowFailureRunnable);
        }
    }

    /**
     * Request code 0; onActivityResult finishes this page when the child returns RESULT_OK.
     */
    private void gotoGoodSelectionActivity() {
        if (mProductId != null) {
            Intent in = new Intent();
            in.putExtra("PID", mProductId);
            in.putExtra("STATICS", mStaticString);
            in.putExtra("FROM_SHOP_CART",mFromShopCart);
            in.setClass(this, GoodSelectionActivity.class);
            startActivityForResult(in, 0);
        }
    }

    /**
     * Unlike the other two launchers, this one starts the activity even when mProductId is null.
     */
    private void gotoNewGoodSelectionActivity() {
        Intent intent = new Intent();
        intent.putExtra("PID", mProductId);
        intent.putExtra("FROM_SHOP_CART",mFromShopCart);
        intent.putExtra("STATICS", mStaticString);
        intent.setClass(this, GoodSelectionActivityV2.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    private void gotoSuiteActivity() {
        if (mProductId != null) {
            Intent in = new Intent();
            in.putExtra("PID", mProductId);
            in.putExtra("STATICS", mStaticString);
            in.putExtra("FROM_SHOP_CART", mFromShopCart);
            in.setClass(this, SuiteActivity.class);
            startActivityForResult(in, 0);
        }
    }

    /**
     * Rebuilds the album list for a new detail. introduce_new is used only when its first entry
     * has a non-empty album; otherwise introduce is used. For example, introduce_new whose first
     * album is empty falls back to introduce even if later entries have albums.
     */
    public void refreshUI(ProductDetail detail) {
        Log.d(TAG, "refreshUI");
        hideFailurePage();

        if (mType == 1) {
            mTip.setVisibility(View.VISIBLE);
        } else {
            mTip.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(detail.desc)) {
            mActvityTag.setText(Html.fromHtml(detail.desc));
        }

        ProductDetail.Intro introduceData[] = detail.introduce_new;
        if (introduceData == null || introduceData.length == 0 || introduceData[0].album == null || introduceData[0].album.length == 0) {
            introduceData = detail.introduce;
        }
        // Neither array is present, so the failure page is shown at once.
        if (introduceData == null) {
            mShowFailureRunnable.run();
            return;
        }
        mFirstPic = -1;
        mFirstVideo = -1;

        ArrayList<ProductDetail.Album> dataList = new ArrayList<ProductDetail.Album>();

        ArrayList<ProductDetail.Album> videoList = new ArrayList<ProductDetail.Album>();
        ArrayList<ProductDetail.Album> picList = new ArrayList<ProductDetail.Album>();
        for (int i = 0; i < introduceData.length; i++) {
            for (int j = 0; j < introduceData[i].album.length; j++) {
                // In the normal order, the albums keep their listed order. mFirstPic and
                // mFirstVideo record the position in the combined list.
                if (!mFromVideoOnLine) {
                    dataList.add(introduceData[i].album[j]);
                    if (mFirstPic < 0) {
                        if (introduceData[i].album[j].poster != null) {
                            if (introduceData[i].album[j].video == null || TextUtils.isEmpty(introduceData[i].album[j].video)) {
                                mFirstPic = dataList.size() - 1;
                            }
                        }
                    }
                    if (mFirstVideo < 0) {
                        if (introduceData[i].album[j].video != null && !TextUtils.isEmpty(introduceData[i].album[j].video)) {
                            mFirstVideo = dataList.size() - 1;
                        }
                    }
                } else {
                    // In video-first order, videos and pictures are split, each keeping its
                    // relative order, and videos go first; [pic A, video B, pic C, video D]
                    // becomes [B, D, A, C], with mFirstVideo 0 and mFirstPic 2.
                    Log.d(TAG, "wxf99 mFromVideoOnLine is " + "true");
                    if (introduceData[i].album[j].video != null && !TextUtils.isEmpty(introduceData[i].album[j].video)) {
                        videoList.add(introduceData[i].album[j]);
                    } else {
                        picList.add(introduceData[i].album[j]);
                    }
                }
                // Filled in both orders, for every item that has a poster.
                if (introduceData[i].album[j].poster != null) {
                    mUrlToAlbumMap.put(introduceData[i].album[j].poster, introduceData[i].album[j]);
                }
            }
        }
        if (mFromVideoOnLine) {
            if (videoList.size() > 0) {
                mFirstVideo = 0;
            }
            // mFirstPic becomes the video count even when there are no pictures; with 2 videos and
            // no pictures it is 2, which equals the list size, so the picture button's bounds
            // check ignores the press.
            mFirstPic = videoList.size();
            Log.d(TAG, "wxf99 mFirstVideo: " + mFirstVideo + " mFirstPic: " + mFirstPic);
            dataList.addAll(videoList);
            dataList.addAll(picList);
        }

        // The list is replaced as a whole and the position reset to 0, so the new product always
        // starts on its first item.
        mAlbumList.clear();
        mAlbumList.addAll(dataList);

        mIndex = 0;

        // Menu button ids follow the ones getCurMenu returns, so the highlighted button matches
        // the current page.
        updateMenuView();

        updateIndexTextView();


        // Fragments still shown for a previous product are removed before the first item plays.
        removeProductRecommendedFragment();
        removeProductCommentsFragment();
        removeProductParamFragment();

        playImage();
    }

    /**
     * Ids used: 16 picture, 8 video, 1 recommendations, 2 comments, 4 parameters. The
     * recommendation button is added on every refresh, but jumptoRecommend does nothing until the
     * request has built mRecommendFragment. The parameter check also creates mParamFragment as a
     * side effect.
     */
    private void updateMenuView() {
        if (mFirstPic >= 0) {
            mMenuWidget.addButton(16, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The bounds are checked again at click time because the list can be rebuilt
                    // after the button is added.
                    if (mFirstPic >= 0 && mFirstPic < mAlbumList.size()) {
                        mIndex = mFirstPic;
                        Log.d(TAG, "jump to pic: " + mIndex);
                        jumptoPicOrVide();
                        hideMenu(200);
                    }
                }
            });
        }
        if (mFirstVideo >= 0) {
            mMenuWidget.addButton(8, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mFirstVideo >= 0 && mFirstVideo < mAlbumList.size()) {
                        mIndex = mFirstVideo;
                        Log.d(TAG, "jump to video: " + mIndex);
                        jumptoPicOrVide();
                        hideMenu(200);
                    }
                }
            });
        }
        mMenuWidget.addButton(1, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                jumptoRecommend();
                hideMenu(200);
            }
        });

        // The comments button needs a non-empty comment id, the same id getProductCommentList
        // sends.
        if (mProductDetail.comment_id != null && !TextUtils.isEmpty(mProductDetail.comment_id)) {
            mMenuWidget.addButton(2, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    jumptoComment();
                    hideMenu(200);
                }
            });
        }

        if (hasProductParamStaticsData()) {
            mMenuWidget.addButton(4, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    jumptoParam();
                    hideMenu(200);
                }
            });
        }
    }

    /**
     * After a restore the FragmentManager may re-create fragments under these tags. They are not
     * the instances whose added flags this activity tracks, so they are removed to keep the
     * container and the flags in step. commitAllowingStateLoss lets this run even after state has
     * been saved.
     */
    private void removeOnRestoreFrag() {
        Fragment onRestoreFrag = getFragmentManager().findFragmentByTag(ProductRecommendFragment.class.getCanonicalName());
        if (onRestoreFrag != null) {
            if (onRestoreFrag != mRecommendFragment) {
                Log.d(TAG, "remove onRestoreFrag");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(onRestoreFrag);
                ft.commitAllowingStateLoss();

            }
        }
        Fragment onRestoreFrag2 = getFragmentManager().findFragmentByTag(ProductCommentsFragment.class.getCanonicalName());
        if (onRestoreFrag2 != null) {
            if (onRestoreFrag2 != mCommentsFragment) {
                Log.d(TAG, "remove onRestoreFrag2");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(onRestoreFrag2);
                ft.commitAllowingStateLoss();

            }
        }
    }

    /**
     * Shows the position 1-based; with mIndex 2 of 5 items the format receives 3 and 5.
     */
    private void updateIndexTextView() {
        int displayIndex = mIndex + 1;
        int displayTotal = mAlbumList.size();

        String tmp = String.format(mIndexFormatString, displayIndex, displayTotal);
        mIndexTip.setText(tmp);

    }

    /**
     * Precondition: mIndex is a valid album index, which every caller checks first. Any running
     * fade of the poster is cancelled and it is made fully opaque, since a buffering end may have
     * faded or hidden it.
     */
    public void playImage() {
        mStatisticIndex++;
        if (mPhotoView.getVisibility() != View.VISIBLE) {
            mPhotoView.setVisibility(View.VISIBLE);
        }
        mPhotoView.animate().cancel();
        mPhotoView.setAlpha(1.0f);

        String posterUrl = mAlbumList.get(mIndex).poster;
        String posterThumbUrl = mAlbumList.get(mIndex).poster_thumb;
        Log.d(TAG, "playImage time: " + mIndex);

        mCurWantPlayImageUrl = posterUrl;
        Image image = Image.get(posterUrl);
        // The thumbnail is requested only when the full poster is not in memory and a thumbnail
        // URL exists; the full poster is requested in both cases, and the callbacks decide which
        // result stays on screen.
        if (!image.hasMemoryCache() && posterThumbUrl != null) {
            Log.d(TAG, "image do not has memory cache, load thumb:　" + posterThumbUrl);
            ImageLoader.getImageLoader().loadImage(mThumbNailCallback, posterThumbUrl, false);
        } else {
            mThumbNailCallback.setImageTag(null);
        }
        ImageLoader.getImageLoader().loadImage(mImageCallBack, posterUrl, true);

        String videoUrl = getVideoUrl();
        // On a picture item the video is paused and hidden. The spinner is hidden only after init,
        // because before the first bitmap it is the page's loading indicator.
        if (videoUrl == null) {
            if (mInitComplete) {
                setVideoLoadingGroupVisible(false);
            }
            mVideoView.pause();
            mVideoView.setAlpha(0.0f);
        } else {
            Log.d(TAG, "playImage video url: " + videoUrl);
            setVideoLoadingGroupVisible(true);
            // The start is delayed 50 ms, or 100 ms when the poster view has no drawable yet, as
            // on the first item.
            int delay = 50;
            if (mPhotoView.getDrawable() == null) {
                Log.d(TAG, "first delay is 100" );
                delay = 100;
            }
            // A start is posted when no path is set or the path differs; a prepared or paused
            // player on the same path resumes at once and hides the poster; any other state posts
            // a fresh start. Removing the callbacks first leaves at most one pending start.
            if (mVideoView.getVideoPath() == null) {
                Log.d(TAG, "setVideoURI 1: " + videoUrl);
                mHandler.removeCallbacks(mStartVideoRunnable);
                mHandler.postDelayed(mStartVideoRunnable, delay);
            } else {
                String path = mVideoView.getVideoPath();
                if (!path.equalsIgnoreCase(videoUrl)) {
                    Log.d(TAG, "setVideoURI 2: " + videoUrl + " path: " + path);
                    mHandler.removeCallbacks(mStartVideoRunnable);
                    mHandler.postDelayed(mStartVideoRunnable, delay);
                } else {
                    // 2: prepared, 4: paused
                    if (mVideoView.getCurrentState() == MyVideoView.STATE_PREPARED
                            || mVideoView.getCurrentState() == MyVideoView.STATE_PAUSED) {
                        Log.d(TAG, "setVideoURI 3: " + videoUrl);
                        mVideoView.start();
                        mVideoView.setAlpha(1.0f);
                        setVideoLoadingGroupVisible(false);
                        hideImageView();
                    } else {
                        Log.d(TAG, "setVideoURI 4: " + videoUrl + "  mCurrentState: " + mVideoView.getCurrentState());
                        mHandler.removeCallbacks(mStartVideoRunnable);
                        mHandler.postDelayed(mStartVideoRunnable, delay);
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty list, for an index outside the list (such as a fragment page at
     * -2), and for an item whose video is null or empty.
     */
    private String getVideoUrl() {
        String videoUrl = null;
        if (mAlbumList.size() == 0) {
            videoUrl = null;
        } else if (mIndex < mAlbumList.size() && mIndex >= 0) {
            videoUrl = mAlbumList.get(mIndex).video;
            if (videoUrl == null || TextUtils.isEmpty(videoUrl)) {
                videoUrl = null;
            }
        }
        return videoUrl;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        return executeKeyCodeBefore(aEvent) || super.dispatchKeyEvent(aEvent) || executeKeyCode(aEvent);
    }

    public boolean executeKeyCodeBefore(KeyEvent aEvent) {
        // Only closing the menu with back returns true here; every other path, including the one
        // that finishes the activity, falls through to false.
        boolean handled = true;
        mHandler.removeCallbacks(mMenuDismissRunnable);

        int aKeyCode = aEvent.getKeyCode();
        // Back first closes an open menu and is consumed. Otherwise the page is left on purpose:
        // home starts only on the down event, so it opens once per press, and the activity
        // finishes with no transition.
        if (KeyEvent.KEYCODE_BACK == aKeyCode) {
            if (hideMenu(200)) {
                Util.playKeySound(mPhotoView, Util.SOUND_KEYSTONE_KEY);
                return handled;
            } else {
                mBackPress = true;

                if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    gotoHomeActivity();
                }
                finish();
                this.overridePendingTransition(0, 0);
            }
        } else if (KeyEvent.KEYCODE_ENTER == aKeyCode || KeyEvent.KEYCODE_DPAD_CENTER == aKeyCode) {
            mBackPress = true;
            if (!mMenuWidget.isShowMenu()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("staticinfo", mStaticString);
                map.put("staticindex", String.valueOf(mStatisticIndex));
                map.put("index", String.valueOf(mIndex));
                map.put("productid", mProductId);
                map.put("position", mPosition);
                map.put("originalposition", mOriginalPosition);
                MyMiStatInterface.recordCountEvent("DETAIL_STAT", "DETAIL_GOTO_NEXT", map);
            }
        }

        return false;
    }

    /**
     * Runs only for down events that the views did not consume.
     */
    public boolean executeKeyCode(KeyEvent aEvent) {
        boolean handled = false;

        if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int aKeyCode = aEvent.getKeyCode();

            // until the album list is loaded, swallow the navigation and confirm keys
            if (mAlbumList.size() <= 0 &&
                    (KeyEvent.KEYCODE_DPAD_RIGHT == aKeyCode || KeyEvent.KEYCODE_DPAD_LEFT == aKeyCode
                            || KeyEvent.KEYCODE_ENTER == aKeyCode || KeyEvent.KEYCODE_DPAD_CENTER == aKeyCode)) {
                handled = true;

            } else if (KeyEvent.KEYCODE_DPAD_UP == aKeyCode) {
                Log.d(TAG, "key up time");
                if (showMenu()) {
                    Util.playKeySound(mPhotoView, Util.SOUND_KEYSTONE_KEY);
                } else {
                    Util.playKeySound(mPhotoView, Util.SOUND_ERROR_KEY);
                }
                handled = true;
            } else if (KeyEvent.KEYCODE_DPAD_DOWN == aKeyCode) {
                Log.d(TAG, "key down time");
                if (hideMenu(200)) {
                    Util.playKeySound(mPhotoView, Util.SOUND_KEYSTONE_KEY);
                } else {
                    Util.playKeySound(mPhotoView, Util.SOUND_ERROR_KEY);
                }
                handled = true;
            } else if (KeyEvent.KEYCODE_DPAD_LEFT == aKeyCode) {
                Log.d(TAG, "key left time");
                Util.playKeySound(mPhotoView, Util.SOUND_KEYSTONE_KEY);
                playPreviousImage();

                handled = true;
            } else if (KeyEvent.KEYCODE_DPAD_RIGHT == aKeyCode) {
                Log.d(TAG, "key right time");
                Util.playKeySound(mPhotoView, Util.SOUND_KEYSTONE_KEY);
                playNextImage();

                handled = true;
            } else if (KeyEvent.KEYCODE_ENTER == aKeyCode || KeyEvent.KEYCODE_DPAD_CENTER == aKeyCode) {
                Log.d(TAG, "App.getInstance().getShopVersion():　" + App.getInstance().getShopVersion()
                        + " mProductDetail.codever: " + mProductDetail.codever);

                if (mType == 1 && App.getInstance().getShopVersion() >= mProductDetail.codever) {
                    Util.playKeySound(mPhotoView, Util.SOUND_KEYSTONE_KEY);

                    if (TextUtils.equals("physical", mCharacter)) {
                        gotoGoodSelectionActivity();
                    } else if (TextUtils.equals("batch", mCharacter)) {
                        gotoSuiteActivity();
                    } else if (TextUtils.equals("crowdfunding", mCharacter)) {
                        gotoGoodSelectionActivity();
                    } else if (TextUtils.equals("multi_select", mCharacter)) {
                        gotoNewGoodSelectionActivity();
                    }
                } else {
                    Util.playKeySound(mPhotoView, Util.SOUND_ERROR_KEY);
                }

                handled = true;
            } else {
                if (getVideoUrl() == null) {
                    Util.playKeySound(mPhotoView, Util.SOUND_ERROR_KEY);
                }
            }
        }

        return handled;
    }

    /**
     * The layout jumps to the open position with no animation, the menu is built, and it closes by
     * itself after 500 ms unless a key arrives first.
     */
    private void showMenuFirst() {
        if (!mMenuWidget.isShowMenu()) {
            mMenuLayout.setTranslationY(mMenuLayoutHeight);
            mMenuWidget.createMenu();
            mMenuWidget.show(getCurMenu());

            mHandler.postDelayed(mMenuDismissRunnable, 500);
        }
    }

    /**
     * Returns false when the menu is already open; otherwise it slides in over 200 ms, showing the
     * button for the current page.
     */
    private boolean showMenu() {
        boolean shown = false;
        if (!mMenuWidget.isShowMenu()) {
            mMenuLayout.animate().translationY(mMenuLayoutHeight).setDuration(200);

            mMenuWidget.show(getCurMenu());
            shown = true;
        }
        return shown;
    }

    /**
     * Priority: comments, then recommendations, then parameters, by added flag; otherwise video
     * (8) if the current item has one, else picture (16). On a video item with no fragment shown,
     * the result is 8.
     */
    private int getCurMenu() {
        int menu = 16;
        if (mCommentsFragment != null && mCommentsFragment.getAddedFlag()) {
            menu = 2;
        } else if (mRecommendFragment != null && mRecommendFragment.getAddedFlag()) {
            menu = 1;
        } else if (mParamFragment != null && mParamFragment.getAddedFlag()) {
            menu = 4;
        } else {
            String videoUrl = getVideoUrl();
            if (videoUrl != null) {
                menu = 8;
            } else {
                menu = 16;
            }
        }
        return menu;
    }

    /**
     * Returns false when the menu is already hidden. The first time it closes, the tip is
     * scheduled 1 s later.
     */
    private boolean hideMenu(int duration) {
        boolean hidden = false;
        if (mMenuWidget.isShowMenu()) {
            mMenuLayout.animate().translationY(0).setDuration(duration);
            mMenuWidget.hide();

            if (!mTipShowed) {
                mHandler.postDelayed(mTipRunnable, 1000);
            }

            hidden = true;
        }
        return hidden;
    }

    /**
     * Moves back one step. Reaching a fragment index adds that fragment, and wrapping onto the
     * last album removes every fragment. Image work happens only when the new index is an album,
     * and two earlier items are decoded ahead.
     */
    private void playPreviousImage() {
        int albumCount = mAlbumList.size();
        updateIndexOnDirection(false);

        if (mIndex == SParamIndex) {
            addProductParamFragment();
        }

        if (mIndex == SCommentIndex) {
            addProductCommentsFragment();
        }

        if (mIndex == SRecommendIndex) {
            addProductRecommendedFragment(true);
        }

        // Reaching the last album from the parameter page (or from the first fragment that exists)
        // must clear the fragment container before the poster shows again.
        if (mIndex == albumCount - 1) {
            removeProductRecommendedFragment();
            removeProductCommentsFragment();
            removeProductParamFragment();
        }

        if (mIndex < albumCount && mIndex >= 0) {
            updateIndexTextView();
            playImage();

            preDecodePreviousImage(2);
        }
    }

    /**
     * Wraps below 0 to the last item; from index 0 with 5 items, count 2 decodes items 4 and 3.
     */
    private void preDecodePreviousImage(int count) {
        int tempIndex = mIndex;
        for (int i = 0; i < count; i++) {
            if (tempIndex > 0) {
                tempIndex--;
            } else {
                tempIndex = mAlbumList.size() - 1;
            }
            String posterUrl = mAlbumList.get(tempIndex).poster;
            ImageLoader.getImageLoader().decodeImage(posterUrl, true);
        }
    }

    /**
     * With 4 albums and all three pages available, forward runs 3, -3, -2, -1, 0 and backward runs
     * 0, -1, -2, -3, 3. Missing pages are skipped: forward from 3 with none available runs -3, -2,
     * -1, 0. hasProductParamStaticsData may create the parameter fragment while it checks.
     */
    private void updateIndexOnDirection(boolean isNext) {
        int albumCount = mAlbumList.size();
        if (isNext) {
            if (mIndex < albumCount - 1) {
                mIndex++;
            } else {
                mIndex = SParamIndex;
            }

            if (mIndex == SParamIndex && !hasProductParamStaticsData()) {
                mIndex = mIndex + 1;
            }

            if (mIndex == SCommentIndex && !hasProductCommentsStaticsData()) {
                mIndex = mIndex + 1;
            }
            if (mIndex == SRecommendIndex && !hasProductRecommendedData()) {
                mIndex = mIndex + 1;
            }
        } else {
            if (mIndex > SParamIndex) {
                mIndex--;
            } else {
                mIndex = albumCount - 1;
            }

            if (mIndex == SRecommendIndex && !hasProductRecommendedData()) {
                mIndex = mIndex - 1;
            }

            if (mIndex == SCommentIndex && !hasProductCommentsStaticsData()) {
                mIndex = mIndex - 1;
            }

            // The parameter page is the last before wrapping, so when it is missing the backward
            // step goes straight to the last album.
            if (mIndex == SParamIndex && !hasProductParamStaticsData()) {
                mIndex = albumCount - 1;
            }
        }
    }

    /**
     * Mirror of playPreviousImage going forward. Reaching 0 from a fragment page removes the
     * fragments; after playing, two later posters are decoded and the next video may be preloaded.
     */
    private void playNextImage() {
        int albumCount = mAlbumList.size();
        updateIndexOnDirection(true);

        if (mIndex == SParamIndex) {
            addProductParamFragment();
        }

        if (mIndex == SCommentIndex) {
            addProductCommentsFragment();
        }

        if (mIndex == SRecommendIndex) {
            addProductRecommendedFragment(false);
        }

        // The remove methods check the added flags, so stepping to 0 when no fragment is shown
        // does nothing extra.
        if (mIndex == 0) {
            removeProductCommentsFragment();
            removeProductRecommendedFragment();
            removeProductParamFragment();
        }

        if (mIndex < albumCount && mIndex >= 0) {
            updateIndexTextView();
            playImage();

            preDecodeNextImage(2);

            preLoadNextVideo(2);
        }
    }

    /**
     * Wraps past the end to 0; from index 4 of 5 items, count 2 decodes items 0 and 1.
     */
    private void preDecodeNextImage(int count) {
        int tempIndex = mIndex;
        for (int i = 0; i < count; i++) {
            int albumCount = mAlbumList.size();
            if (tempIndex < albumCount - 1) {
                tempIndex++;
            } else {
                tempIndex = 0;
            }
            String posterUrl = mAlbumList.get(tempIndex).poster;
            ImageLoader.getImageLoader().decodeImage(posterUrl, true);
        }
    }

    /**
     * Runs only when the current item has no video and the player has no path yet. It scans up to
     * count following items, wrapping, and sets the path of the first video without starting it;
     * when playImage reaches that item the path matches and it can resume as soon as the player is
     * prepared. With [pic, pic, video] at index 1, item 2's video is set.
     */
    private void preLoadNextVideo(int count) {
        String videoUrl = getVideoUrl();
        if (videoUrl != null || mVideoView.getVideoPath() != null) {
            return;
        }

        int tempIndex = mIndex;
        for (int i = 0; i < count; i++) {
            int albumCount = mAlbumList.size();
            if (tempIndex < albumCount - 1) {
                tempIndex++;
            } else {
                tempIndex = 0;
            }
            videoUrl = mAlbumList.get(tempIndex).video;
            if (videoUrl != null && !TextUtils.isEmpty(videoUrl)) {
                break;
            }
        }

        if (videoUrl == null || TextUtils.isEmpty(videoUrl)) {
            return;
        }

        Log.d(TAG, "preLoadNextVideo: " + videoUrl);
        mVideoView.setVideoPath(videoUrl);
    }

    /**
     * Hides the spinner and the "loading video" text and shows the message; the other views are
     * left as they are.
     */
    public void showFailurePage() {
        setVideoLoadingGroupVisible(false);
        mFailureView.setVisibility(View.VISIBLE);
    }

    public void hideFailurePage() {
        if (mFailureView.getVisibility() == View.VISIBLE) {
            mFailureView.setVisibility(View.GONE);
        }
    }

    /**
     * True only after the recommendation request returned a non-empty list; the navigation then
     * visits index -1.
     */
    private boolean hasProductRecommendedData() {
        return mRecommendFragment != null;
    }

    /**
     * replace swaps out whatever the shared container held, so the other two fragments' added
     * flags are cleared to match. The tag is the one removeOnRestoreFrag looks up. isPrevious is
     * passed so the fragment can take focus from the side it was entered from, and the video is
     * paused and the spinner hidden while the fragment covers it.
     */
    private void addProductRecommendedFragment(boolean isPrevious) {
        if (!isFinishing()) {
            if (mRecommendFragment != null) {
                if (mRecommendFragment.getAddedFlag()) {
                    Log.d(TAG, "addProductRecommendedFragment, already added and return");
                } else {
                    Log.d(TAG, "addProductRecommendedFragment");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    mRecommendFragment.requestFocusOnDirection(isPrevious);
                    ft.replace(R.id.fragment_view, mRecommendFragment, ProductRecommendFragment.class.getCanonicalName());
                    ft.commitAllowingStateLoss();
                    mRecommendFragment.setAddedFlag(true);

                    if (mCommentsFragment != null) {
                        mCommentsFragment.setAddedFlag(false);
                    }
                    if (mParamFragment != null) {
                        mParamFragment.setAddedFlag(false);
                    }

                    setVideoLoadingGroupVisible(false);
                    mVideoView.pause();
                }
            }
        }
    }

    /**
     * Removes only when the flag says the fragment is shown, then clears the flag; while
     * finishing, no transaction is made.
     */
    private void removeProductRecommendedFragment() {
        if (!isFinishing()) {
            if (mRecommendFragment != null) {
                if (!mRecommendFragment.getAddedFlag()) {
                    Log.d(TAG, "removeProductRecommendedFragment, already remove and return");
                } else {
                    Log.d(TAG, "removeProductRecommendedFragment");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(mRecommendFragment);
                    ft.commitAllowingStateLoss();
                    mRecommendFragment.setAddedFlag(false);
                }
            }
        }
    }

    /**
     * Same flag-guarded removal for the parameter fragment.
     */
    private void removeProductParamFragment() {
        if (!isFinishing()) {
            if (mParamFragment != null) {
                if (!mParamFragment.getAddedFlag()) {
                    Log.d(TAG, "removeProductParamFragment, already remove and return");
                } else {
                    Log.d(TAG, "removeProductParamFragment");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(mParamFragment);
                    ft.commitAllowingStateLoss();
                    mParamFragment.setAddedFlag(false);
                }
            }
        }
    }

    /**
     * Sends the current account id with the product id. The fragment is created only for a
     * non-empty result; otherwise hasProductRecommendedData stays false and the recommendation
     * page is skipped. onBeforeSendDone and onAbort do nothing.
     */
    private void getProductRecommend() {
        ProductRecommendRequest req = new ProductRecommendRequest(ProductManager.INSTANCE.getCurrentAccountId(), mProductId);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (Util.checkResponse(response)) {
                    Log.d(TAG, "ProductRecommendRequest res!: " + response.getResponse());

                    ProductInfo allRecommend[] = JsonSerializer.getInstance().
                            deserialize(response.getResponse(), ProductInfo[].class);
                    if (allRecommend != null && allRecommend.length > 0) {
                        mRecommendFragment = new ProductRecommendFragment();
                        mRecommendFragment.setData(allRecommend);
                        mRecommendFragment.setOriginalPos(mOriginalPosition);
                        mRecommendFragment.setFromShopCart(mFromShopCart);
                    }
                }
            }

            @Override
            public void onAbort() {

            }
        });
        req.send();
    }

    /**
     * True only after the comments request returned a response that passes checkVaild.
     */
    private boolean hasProductCommentsStaticsData() {
        return mCommentsFragment != null;
    }

    /**
     * Same replace-and-flag pattern as the recommendation fragment; it clears the other two flags
     * and pauses the video.
     */
    private void addProductCommentsFragment() {
        if (!isFinishing()) {
            if (mCommentsFragment != null) {
                if (mCommentsFragment.getAddedFlag()) {
                    Log.d(TAG, "addProductCommentsFragment, already added and return");
                } else {
                    Log.d(TAG, "addProductCommentsFragment");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_view, mCommentsFragment, ProductCommentsFragment.class.getCanonicalName());
                    ft.commitAllowingStateLoss();
                    mCommentsFragment.setAddedFlag(true);

                    if (mRecommendFragment != null) {
                        mRecommendFragment.setAddedFlag(false);
                    }
                    if (mParamFragment != null) {
                        mParamFragment.setAddedFlag(false);
                    }
                    setVideoLoadingGroupVisible(false);
                    mVideoView.pause();
                }
            }
        }
    }

    private void removeProductCommentsFragment() {
        if (!isFinishing()) {
            if (mCommentsFragment != null) {
                if (!mCommentsFragment.getAddedFlag()) {
                    Log.d(TAG, "removeProductCommentsFragment, already remove and return");
                } else {
                    Log.d(TAG, "removeProductCommentsFragment");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(mCommentsFragment);
                    ft.commitAllowingStateLoss();
                    mCommentsFragment.setAddedFlag(false);
                }
            }
        }
    }

    /**
     * Asks for the first page of 20 comments. It requires only a non-null comment id, while the
     * menu button also needs it non-empty. The fragment also receives the product name and poster
     * for its own display.
     */
    private void getProductCommentList() {
        if (mProductDetail.comment_id != null) {
            CommentsRequest req = new CommentsRequest(mProductDetail.comment_id);
            req.setPage(1);
            req.setSize(20);
            req.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    Log.d(TAG, "CommentsRequest onRequestCompleted: " + response.getResponse());
                    if (Util.checkResponse(response)) {
                        CommentsResponse res = JsonSerializer.getInstance().deserialize(response.getResponse(), CommentsResponse.class);
                        if (res != null && res.checkVaild()) {

                            mCommentsFragment = new ProductCommentsFragment();
                            mCommentsFragment.setData(mProductDetail.comment_id, mProductDetail.name,
                                    mProductDetail.poster, res.data);
                        }
                    }
                }

                @Override
                public void onAbort() {

                }
            });
            req.send();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        int recordtofront = intent.getIntExtra(RECORDTOFRONT, -1);
        if (recordtofront > 0) {
            Log.d(TAG, "onNewIntent return");
            return;
        }
        // The advertise helpers and the home row/pos read getIntent(), so it must be this intent.
        setIntent(intent);

        mAlbumList.clear();
        mIndex = 0;
        mCurWantPlayImageUrl = null;
        mCurPlayImageUrl = null;
        mRecommendFragment = null;
        mCommentsFragment = null;
        mParamFragment = null;
        mOriginalPosition = null;
        mType = -10;
        mFromShopCart = false;

        refreshUIonIntent(intent);

    }

    /**
     * Order matters: flags reset, intent parsed, views rebuilt, then the 30 s timeout is posted
     * before the request so an immediate failure can cancel it. The spinner shows the page loading
     * until the first bitmap.
     */
    private void refreshUIonIntent(Intent intent) {
        mInitComplete = false;
        mBackPress = false;
        getFromIntent(intent);

        setUpView();

        mHandler.postDelayed(mLoadingTimeOutRunnable, 30000);
        setLoadingGroupVisible(true);
        getData();
    }

    /**
     * checkPriceInfo returns non-null only when the URL maps to an album, so the album lookup here
     * is not null. posx and posy are dp values; a positive value becomes a margin, and zero
     * centres the tag, so posx 0 and posy 0 give gravity CENTER_HORIZONTAL | CENTER_VERTICAL.
     */
    private void showPriceTag(String curPlayUrl) {
        String priceInfo = checkPriceInfo(curPlayUrl);
        if (priceInfo != null) {
            mPriceTag.animate().alpha(1.0f);
            if (mPriceTag.getVisibility() != View.VISIBLE) {
                mPriceTag.setVisibility(View.VISIBLE);
            }
            ProductDetail.Album curPlayAblum = mUrlToAlbumMap.get(curPlayUrl);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mPriceTagHeight);

            int priceTagX = Util.dp2px(getApplicationContext(), curPlayAblum.posx);
            if (priceTagX > 0) {
                params.leftMargin = priceTagX;
            } else {
                params.gravity = Gravity.CENTER_HORIZONTAL;
            }

            int priceTagY = Util.dp2px(getApplicationContext(), curPlayAblum.posy);
            if (priceTagY > 0) {
                params.topMargin = priceTagY;
            } else {
                params.gravity |= Gravity.CENTER_VERTICAL;
            }
            mPriceTag.setLayoutParams(params);
            mPrice.setText(priceInfo);
            mPriceDes.setText(curPlayAblum.desc);
            // Color.parseColor throws IllegalArgumentException for an unknown colour string; the
            // tag is then hidden instead of being drawn with the wrong colours.
            try {
                int bgColorInt = Color.parseColor(curPlayAblum.bgcolor);
                int fontColorInt = Color.parseColor(curPlayAblum.fontcolor);

                mPriceTag.setBackgroundColor(bgColorInt);
                mPrice.setTextColor(fontColorInt);
                mPriceDes.setTextColor(fontColorInt);
                mPriceTagLine.setBackgroundColor(fontColorInt);
            } catch (Exception e) {
                hidePriceTag();
            }

        } else {
            hidePriceTag();
        }
    }

    /**
     * Needs an album with bgcolor, desc and fontcolor, and a price whose min and max both parse to
     * values above 0. A range (max above min) uses the extended format, otherwise the plain one,
     * both with the min; min "99" with max "199" takes the extended format. Float.parseFloat
     * throws NumberFormatException on non-numeric prices.
     */
    private String checkPriceInfo(String curPlayUrl) {
        String result = null;
        ProductDetail.Album curPlayAblum = mUrlToAlbumMap.get(curPlayUrl);
        if (curPlayAblum != null && curPlayAblum.bgcolor != null && curPlayAblum.desc != null && curPlayAblum.fontcolor != null) {
            if (mProductDetail.price != null && mProductDetail.price.max != null && mProductDetail.price.min != null) {
                float maxPrice = Float.parseFloat(mProductDetail.price.max);
                float minPrice = Float.parseFloat(mProductDetail.price.min);
                if (minPrice > 0 && maxPrice > 0) {
                    if (maxPrice > minPrice) {
                        result = String.format(mPriceFormatExt, mProductDetail.price.min);
                    } else {
                        result = String.format(mPriceFormat, mProductDetail.price.min);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only the visibility changes; showPriceTag restores alpha 1 the next time it shows the tag.
     */
    private void hidePriceTag() {
        if (mPriceTag.getVisibility() == View.VISIBLE) {
            mPriceTag.setVisibility(View.GONE);
        }
    }

    /**
     * Called once the video is playing over the poster, so the poster's overlays go with it.
     */
    private void hideImageView() {
        mPhotoView.setVisibility(View.GONE);
        hidePriceTag();
        showActivityTag(false);
        Log.i("MYTEST", "hideImageView");
    }

    /**
     * The activity tag appears only on the first item and only when the detail has a description.
     */
    private void trytoChangeActivityTag() {
        if (!TextUtils.isEmpty(mProductDetail.desc) && mIndex == 0) {
            mActvityTag.animate().alpha(1.0f);
            showActivityTag(true);
        } else {
            showActivityTag(false);
        }
    }

    /**
     * The crowdfunding panel is set up for crowdfunding products that carry data, and shown only
     * on item 0.
     */
    private void setupCFLayout() {
        if (mProductDetail.isCrowdfunding() && mProductDetail.crowdfunding != null) {
            mCFLayout.setup(mProductDetail.crowdfunding);
            mCFLayout.setVisibility(mIndex == 0 ? View.VISIBLE : View.GONE);
        } else {
            hideCFLayout();
        }
    }

    private void hideCFLayout() {
        if (mCFLayout.getVisibility() == View.VISIBLE) {
            mCFLayout.setVisibility(View.GONE);
        }
    }

    private void showActivityTag(boolean show) {
        if (show && mActvityTag.getVisibility() != View.VISIBLE) {
            mActvityTag.setVisibility(View.VISIBLE);
        } else if (!show && mActvityTag.getVisibility() == View.VISIBLE) {
            mActvityTag.setVisibility(View.GONE);
        }
        Log.i("MYTEST", "showActivityTag: " + show);
    }

    /**
     * The caller sets mIndex first. This clears any fragment page and plays the item, preloading
     * forward only.
     */
    private void jumptoPicOrVide() {
        removeProductCommentsFragment();
        removeProductRecommendedFragment();
        removeProductParamFragment();

        updateIndexTextView();
        playImage();

        preDecodeNextImage(2);

        preLoadNextVideo(2);
    }

    /**
     * The index changes only when the target exists, so a press before the data arrives leaves the
     * position as it was.
     */
    private void jumptoRecommend() {
        if (hasProductRecommendedData()) {
            mIndex = SRecommendIndex;
            addProductRecommendedFragment(false);
        }
    }

    private void jumptoComment() {
        if (hasProductCommentsStaticsData()) {
            mIndex = SCommentIndex;
            addProductCommentsFragment();
        }
    }

    private void jumptoParam() {
        if (hasProductParamStaticsData()) {
            mIndex = SParamIndex;
            addProductParamFragment();
        }
    }

    /**
     * Creates the parameter fragment lazily the first time the detail has a non-empty m_view_url
     * and a non-empty m_view. Later calls return the cached result, and mProductDetail must
     * already be set.
     */
    private boolean hasProductParamStaticsData() {
        if (mParamFragment == null) {
            if (mProductDetail.m_view_url != null && !TextUtils.isEmpty(mProductDetail.m_view_url)
                    && mProductDetail.m_view != null && mProductDetail.m_view.length > 0) {
                mParamFragment = new ProductParamFragment();
                mParamFragment.setData(mProductDetail.name, mProductDetail.m_view_url, mProductDetail.m_view);
            }
        }
        return mParamFragment != null;
    }

    /**
     * Same replace-and-flag pattern: it clears the comments and recommendation flags, then pauses
     * the video.
     */
    private void addProductParamFragment() {
        if (!isFinishing()) {
            if (mParamFragment != null) {
                if (mParamFragment.getAddedFlag()) {
                    Log.d(TAG, "addProductParamFragment, already added and return");
                } else {
                    Log.d(TAG, "addProductParamFragment");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_view, mParamFragment, ProductParamFragment.class.getCanonicalName());
                    ft.commitAllowingStateLoss();
                    mParamFragment.setAddedFlag(true);

                    if (mCommentsFragment != null) {
                        mCommentsFragment.setAddedFlag(false);
                    }

                    if (mRecommendFragment != null) {
                        mRecommendFragment.setAddedFlag(false);
                    }
                    setVideoLoadingGroupVisible(false);
                    mVideoView.pause();
                }
            }
        }
    }

    /**
     * mThumbNailCallback and mImageCallBack are two instances of this class; mTag only holds the
     * tag the ImageLoader sets and reads back.
     */
    public class ImageLoaderCallBackImpl implements ImageLoader.ImageLoaderCallBack {
        private Image mTag;

        @Override
        public void onImageLoaded(Bitmap bitmap, Image image) {
            Log.d(TAG, "ImageLoaderCallBackImpl onImageLoaded: " + image.getUrl() + " mCurPlayImageUrl: "
                    + mCurPlayImageUrl + " mCurWantPlayImageUrl: " + mCurWantPlayImageUrl);
            if (null != mCurWantPlayImageUrl) {
                if (mCurPlayImageUrl == null) {
                    setImageBitmap(bitmap, image);
                } else {
                    if (!mCurWantPlayImageUrl.equalsIgnoreCase(mCurPlayImageUrl)) {
                        setImageBitmap(bitmap, image);
                    }
                }
            }
        }

        /**
         * The overlays are updated for the new URL before the bitmap is set. A bitmap under 200
         * pixels wide counts as a thumbnail and is passed through ImageDecoder.fastblur over its
         * full area, so a 160-wide thumbnail is blurred while a full-size poster is shown as it
         * is.
         */
        private void setImageBitmap(Bitmap bitmap, Image image) {
            String newUrl = image.getUrl();
            mCurPlayImageUrl = newUrl;
            showPriceTag(newUrl);
            trytoChangeActivityTag();
            setupCFLayout();
            Log.d(TAG, "setImageBitmap width: " + bitmap.getWidth());
            boolean isThumb = false;
            if (bitmap.getWidth() < 200) {
                isThumb = true;
            }
            if (isThumb) {
                mPhotoView.setImageBitmap(ImageDecoder.fastblur(bitmap, 3, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
            } else {
                mPhotoView.setImageBitmap(bitmap);
            }
        }

        @Override
        public Image getImageTag() {
            return mTag;
        }

        @Override
        public void setImageTag(Image tag) {
            mTag = tag;
        }
    }
}
