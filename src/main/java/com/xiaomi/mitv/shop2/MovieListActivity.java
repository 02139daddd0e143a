/*
 * Plays a remote-control-driven loop of product preview videos, with a slide-up menu of the same
 * items. On create, the movie list and start position are copied from App, and the menu is built
 * over an adapter reading that list. A second after resume, setVideoPath picks an action based on
 * the player's current state. When the menu is hidden, left and right step cyclically through the
 * list. Down and up slide the menu in and out by translationY, and enter opens the current
 * product. Each position change is written back to App, and reaching the end of a video advances
 * to the next one.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MovieListMenu;
import com.xiaomi.mitv.shop2.widget.MovieMenuItemView;
import com.xiaomi.mitv.shop2.widget.MyVideoView;

import java.util.ArrayList;

public class MovieListActivity extends Activity {

    private static final String TAG = MovieListActivity.class.getCanonicalName();
    private ArrayList<ProductInfo.Movie> mMovies = new ArrayList<ProductInfo.Movie>();
    
    /**
     * Intent extra key whose value is passed unchanged to Util.gotoNext when a product is opened.
     */
    private final static String SOriginalPosition = "intent.shop.originalposition";
    
    private boolean mFromShopCart;
    private String mOriginalPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getFromIntent(getIntent());
        setUpView();
    }
    
    private void getFromIntent(final Intent intent) {
        // Defaults to false when the extra is absent; it is only forwarded to Util.gotoNext.
        mFromShopCart = intent.getBooleanExtra("FROM_SHOP_CART", false);
        mOriginalPosition = intent.getStringExtra(SOriginalPosition); 
    }
    
    private void setUpView() {
        setContentView(R.layout.activity_movie_list);

        mMenuHeight = getResources().getDimensionPixelSize(R.dimen.movie_menu_height_1);
        mLoadingGroup = findViewById(R.id.loading_group);
        mLoadingView = (ImageView)findViewById(R.id.loading_icon);
        
        mMenu = (MovieListMenu)findViewById(R.id.menu_layout);
        mVideoView = (MyVideoView)findViewById(R.id.video_view);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                Log.e(TAG, "video view error, arg1: " + arg1 + "arg2: " + arg2);
                return true;
            }
            
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Posting at the front of the queue runs the advance before other pending messages
                // on this handler.
                mRefreshHandler.postAtFrontOfQueue(new Runnable() {
                    
                    @Override
                    public void run() {
                        playNextImage();
                    }
                });
            }
        });
        
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared");
                // The loading indicator is hidden even when paused. Only attaching the buffering
                // listener depends on being in the foreground.
                setLoadingGroupVisible(false);
                if (!mForeground) {
                    Log.d(TAG, "!mForeground");
                    return;
                }
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Log.d(TAG, "onInfo , what: " + what);
                        // Buffering start and end toggle the loading indicator. Returning false
                        // leaves the info event unconsumed.
                        if (what ==  MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            Log.d(TAG, "BUFFERING_START");
                            setLoadingGroupVisible(true);
                        }
                        if (what ==  MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            Log.d(TAG, "BUFFERING_END");
                            setLoadingGroupVisible(false);
                        }
                        return false;
                    }
                });
            }
        });
        // The indicator stays up until the first onPrepared hides it.
        setLoadingGroupVisible(true);
        mMovies.clear();
        // A copy of App's list: later changes to App's list are not seen here until setUpView runs
        // again.
        mMovies.addAll(App.getInstance().getMoviesList());
        // May be out of range; getMovie then returns null and playback is skipped.
        mMoviePos = App.getInstance().getMoviesPos();
        
        updateMenuView();
    }
    boolean mForeground;
    @Override
    protected void onResume() {
        super.onResume();
        mForeground = true;
        // Plays one second after resume, and only if App reports a current movie. setVideoPath
        // also checks this activity's own position.
        mRefreshHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (App.getInstance().getCurMovie() != null) {
                    Log.d(TAG, "onResume play");
                    setVideoPath();
                }
            }
        }, 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read only in onPrepared, to decide whether to attach the buffering listener.
        mForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // STATE_IDLE is treated as already released; any other state forces a release so the player
        // is not left holding resources.
        if (mVideoView.getCurrentState() != MyVideoView.STATE_IDLE) {
            Log.d(TAG, "onDestroy force release videoview");
            mVideoView.forceRelease();
        }
    }

    View mLoadingGroup;
    ImageView mLoadingView;
    /**
     * The early returns make repeated calls with the same value do nothing, so the rotate
     * animation is not restarted.
     */
    private void setLoadingGroupVisible(boolean visible) {
        if (visible && mLoadingGroup.getVisibility() == View.VISIBLE) {
            return;
        }
        if ((!visible) && mLoadingGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        mLoadingGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            mLoadingView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        } else {
            mLoadingView.clearAnimation();
        }
    }

    private Handler mRefreshHandler = new Handler();

    /**
     * Retry used by setVideoPath when the player is in an error state or an unhandled state.
     */
    private Runnable mStartVideoRunnable = new Runnable() {
        @Override
        public void run() {
            setVideoPath();
        }
    };

    MyVideoView mVideoView;

    /**
     * States idle, prepared and completed load the URL and start at once. Playing reloads only for
     * a different URL. Error resets the player and retries. Any other state just retries. Each
     * retry first removes a pending one, so at most one is queued; for example, two quick calls in
     * error state lead to a single setVideoPath call 500 ms after the second.
     */
    public void setVideoPath() {
        if (getCurMovie() == null) {
            return;
        }

        Log.d(TAG, "setVideoPath mMoviePos: " + mMoviePos);
        int _state = mVideoView.getCurrentState();
        String _url = getVideoUrl();
        String _path = mVideoView.getVideoPath();
        Log.d(TAG, "setVideoPath currentState: " + _state + " videoUrl: " + _url + " videoPath: " + _path);
        try {
            switch (_state) {
                case MyVideoView.STATE_IDLE:
                case MyVideoView.STATE_PREPARED:
                case MyVideoView.STATE_PLAYBACK_COMPLETED:
                    setLoadingGroupVisible(true);
                    showMenuAuto();
                    mVideoView.setVideoPath(_url);
                    mVideoView.start();
                    break;
                case MyVideoView.STATE_ERROR:
                    mVideoView.reset();
                    setLoadingGroupVisible(true);
                    showMenuAuto();
                    mRefreshHandler.removeCallbacks(mStartVideoRunnable);
                    mRefreshHandler.postDelayed(mStartVideoRunnable, 500);
                    break;
                case MyVideoView.STATE_PLAYING:
                    // Compared case-insensitively, so a URL that differs only in letter case does
                    // not restart playback.
                    if (!_path.equalsIgnoreCase(_url)) {
                        setLoadingGroupVisible(true);
                        mVideoView.setVideoPath(_url);
                        mVideoView.start();
                    }
                    showMenuAuto();
                    break;
                default:
                    setLoadingGroupVisible(true);
                    showMenuAuto();
                    mRefreshHandler.removeCallbacks(mStartVideoRunnable);
                    mRefreshHandler.postDelayed(mStartVideoRunnable, 500);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "setVideoPath exception!!!");
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an empty list, an out-of-range position, or a movie whose video field is
     * null or empty.
     */
    private String getVideoUrl() {
        String url = null;
        if (mMovies.size() == 0) {
            url = null;
        } else if (mMoviePos < mMovies.size() && mMoviePos >= 0) {
            url = mMovies.get(mMoviePos).video;
            if (url == null || TextUtils.isEmpty(url)) {
                url = null;
            }
        } else {
            url = null;
        }
        return url;

    }

    // movies menu 的移动坐标
    private int mMenuHeight;

    MovieListMenu mMenu;

    /**
     * Sizes come from dimension resources; the adapter supplies one item view per movie.
     */
    private void updateMenuView() {
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.movie_menu_item_width);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.movie_menu_item_height);
        int itemSpace = getResources().getDimensionPixelSize(R.dimen.movie_menu_item_space);
        int itemLeft = getResources().getDimensionPixelSize(R.dimen.movie_menu_item_delta_left);
        int itemTop = getResources().getDimensionPixelSize(R.dimen.movie_menu_item_delta_top);
        mMenu.init(mMovieAdapter, itemWidth, itemHeight, itemSpace, itemLeft, itemTop);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys this activity does not consume fall through to normal dispatch, and so to the
        // focused menu item.
        return executeKeyCode(event) || super.dispatchKeyEvent(event);
    }

    public boolean executeKeyCode(KeyEvent event) {
        boolean ret = false;
        // Only key-down events are handled; key-up always goes to the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int key = event.getKeyCode();
        // With no movies, these keys are consumed and do nothing, so no playback or product
        // navigation is attempted.
        if (mMovies.size() <= 0
                && (KeyEvent.KEYCODE_DPAD_LEFT == key || KeyEvent.KEYCODE_DPAD_RIGHT == key
                        || KeyEvent.KEYCODE_ENTER == key || KeyEvent.KEYCODE_DPAD_CENTER == key)) {
            return true;
        }
        // Back first closes a visible menu. If the menu is already hidden, it falls through to the
        // default handling.
        if (KeyEvent.KEYCODE_BACK == key) {
            if (hideMenu()) {
                return true;
            }

        }
        if (KeyEvent.KEYCODE_DPAD_LEFT == key || KeyEvent.KEYCODE_DPAD_RIGHT == key
                || KeyEvent.KEYCODE_ENTER == key || KeyEvent.KEYCODE_DPAD_CENTER == key) {
            // Any of these keys cancels the pending auto-hide, so a menu the user is navigating
            // stays open.
            mRefreshHandler.removeCallbacks(mMenuDismissRunnable);
        }
        // Down and up are always consumed. The sound tells whether the menu actually changed
        // state.
        if (KeyEvent.KEYCODE_DPAD_DOWN == key) {
            if (showMenu()) {
                Util.playKeySound(mMenu, Util.SOUND_KEYSTONE_KEY);
            }else{
                Util.playKeySound(mMenu, Util.SOUND_ERROR_KEY);
            }
            return true;
        } else if (KeyEvent.KEYCODE_DPAD_UP == key) {
            if (hideMenu()) {
                Util.playKeySound(mMenu, Util.SOUND_KEYSTONE_KEY);
            }else{
                Util.playKeySound(mMenu, Util.SOUND_ERROR_KEY);
            }
            return true;
        } else if (KeyEvent.KEYCODE_DPAD_LEFT == key) {
            Log.d(TAG, "key left time");
            // When the menu is visible, left and right return false so the menu's focused items
            // move instead.
            if (!isShowMenu()) {
                Util.playKeySound(mMenu, Util.SOUND_KEYSTONE_KEY);
                playPreviousImage();
                return true;
            }
        } else if (KeyEvent.KEYCODE_DPAD_RIGHT == key) {
            Log.d(TAG, "key right time");
            if (!isShowMenu()) {
                Util.playKeySound(mMenu, Util.SOUND_KEYSTONE_KEY);
                playNextImage();
                return true;
            }
        } else if (KeyEvent.KEYCODE_ENTER == key || KeyEvent.KEYCODE_DPAD_CENTER == key) {
            if (!isShowMenu()) {
                gotoNext();
                return true;
            }
        }

        return ret;

    }

    private void gotoNext() {
        ProductInfo.Movie m = getCurMovie();
        if (m != null) {
            // Passes the current movie's product fields; if the position is invalid, nothing
            // happens.
            Util.gotoNext(this,m.product, m.activity, m.has_child, "1002", mOriginalPosition,
                    mFromShopCart, m.media_info, null, null);
        }
    }

    /**
     * Wraps around: with 3 movies, position 2 goes to 3 and then back to 0. With an empty list it
     * becomes 0, and setVideoPath returns early.
     */
    private void playNextImage() {
        mMoviePos++;
        if (mMoviePos >= mMovies.size()) {
            mMoviePos = 0;
        }
        setVideoPath();

        // Saved to App so that the next setUpView resumes from this movie.
        App.getInstance().updateMoviePos(mMoviePos);
    }

    /**
     * Wraps backward: position 0 goes to size - 1. With an empty list it becomes -1, which
     * getMovie treats as no movie.
     */
    private void playPreviousImage() {
        mMoviePos--;
        if (mMoviePos < 0) {
            mMoviePos = mMovies.size() - 1;
        }
        setVideoPath();
        App.getInstance().updateMoviePos(mMoviePos);
    }

    private Runnable mMenuDismissRunnable = new Runnable() {

        @Override
        public void run() {
            hideMenu();

        }
    };

    /**
     * Shows the menu, then hides it after 2 seconds. Removing first means only the latest timer
     * stays.
     */
    private void showMenuAuto() {
        showMenu();
        mRefreshHandler.removeCallbacks(mMenuDismissRunnable);
        mRefreshHandler.postDelayed(mMenuDismissRunnable, 2000);
    }

    /**
     * Returns true only when the menu was hidden before. It always re-animates and marks the
     * current position.
     */
    private boolean showMenu() {
        boolean ret = false;
        if (!isShowMenu()) {
            ret = true;
        }
        mMenu.animate().translationY(0);
        mMenu.show(mMoviePos);
        return ret;
    }

    /**
     * Slides the menu down by mMenuHeight. Returns true only if it was visible.
     */
    private boolean hideMenu() {
        boolean ret = false;
        if (isShowMenu()) {
            ret = true;
        }
        mMenu.animate().translationY(mMenuHeight);
        return ret;
    }

    /**
     * Halfway test, so a menu mid-animation is judged by its position. For example, with a height
     * of 200, a translation of 80 counts as shown and 150 as hidden.
     */
    private boolean isShowMenu() {
        return mMenu.getTranslationY() < mMenuHeight / 2;
    }

    private int mMoviePos = 0;

    public ProductInfo.Movie getCurMovie() {
        return getMovie(mMoviePos);
    }

    public ProductInfo.Movie getMovie(int pos) {
        if (mMovies.size() == 0 || pos >= mMovies.size() || pos < 0) {
            return null;
        }
        return mMovies.get(pos);
    }

    /**
     * Reads mMovies directly, so counts and items follow the activity's current list.
     */
    class MovieMenuItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMovies.size();
        }

        @Override
        public Object getItem(int pos) {
            if (pos < 0 || pos >= mMovies.size()) {
                return null;
            }
            return mMovies.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            MovieMenuItemView view = null;
            ProductInfo.Movie item = getMovie(pos);
            if (item == null) {
                // A position with no movie yields a null view.
                return view;
            }
            if (convertView != null) {
                view = (MovieMenuItemView)convertView;
            } else {
                view = (MovieMenuItemView)View.inflate(getApplicationContext(),
                        R.layout.movie_menu_item, null);
            }

            view.setUp(item, mMenuClickListener);
            return view;

        }
    }

    private MovieMenuItemAdapter mMovieAdapter = new MovieMenuItemAdapter();

    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof MovieMenuItemView) {
                // The item's index among the menu's children is used as the movie position. An
                // index past the list falls back to 0.
                mMoviePos = mMenu.indexOfChild(v);
                if (mMoviePos >= mMovies.size()) {
                    mMoviePos = 0;
                }
                setVideoPath();
                App.getInstance().updateMoviePos(mMoviePos);
            }

        }
    };

}
