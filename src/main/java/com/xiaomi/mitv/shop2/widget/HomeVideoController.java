/*
 * Keeps one shared video view over the first VideoStubView that lies fully inside the visible part
 * of a HomeScrollView, and drives its playback from a single worker thread. trytoStartVideo and
 * tryPause call addTask, which queues START_TASK or PAUSE_TASK in mPendingTasks; each worker task,
 * when it finishes, removes its own entry and submits the runnable for the next queued value.
 * Player callbacks feed back into this chain: completion moves the stub to its next video and
 * queues another start, and buffering events toggle the stub's loading indicator. setOnForeground
 * decides whether worker tasks touch the player at all. setVideoPath acts on the current player
 * state, and in any state it does not handle it retries through a 500 ms delayed runnable on
 * mHandler.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.LayerData;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeVideoController {
    private static final String TAG = HomeVideoController.class.getCanonicalName();

    /**
     * Message codes handled by mHandler; setVideoPath sends END_LOADING from the worker thread, so
     * the stub is updated on the handler's thread.
     */
    private final int START_LOADING = 1;
    private final int END_LOADING = 2;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * controller, so these messages and mStartVideoRunnable run there, not on the executor thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what;
            Log.d(TAG, "handleMessage what: " + what);
            switch (what) {
                case START_LOADING:
                    mVideoStubView.startLoading();
                    break;
                case END_LOADING:
                    mVideoStubView.endLoading();
                    break;
            }
        }
    };

    /**
     * Delayed retry posted by setVideoPath. It queues a new start only if the wrapper is still on
     * screen, still lines up with the stub, and no task is queued or running, so a retry never
     * stacks behind other work.
     */
    private Runnable mStartVideoRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVideoViewonScreen() && isVideoStubViewValid() && mPendingTasks.isEmpty()) {
                addTask(START_TASK);
            }
        }
    };

    /**
     * Runs on the executor thread, then hands the queue on to whichever request is waiting behind
     * it.
     */
    private class StartVideoTask implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "setVideoPath");
            // In the background the player is left alone, but the queue still advances below, so
            // later requests are not blocked.
            if (mForeground) {
                // The catch lets the queue bookkeeping below always run. If an exception escaped,
                // the head entry would stay, and later addTask calls would only replace the second
                // entry without ever submitting a worker again.
                try {
                    setVideoPath();
                }catch (Exception e) {
                    Log.e(TAG,"setVideoPath exception!!!");
                    e.printStackTrace();
                }

            }
            synchronized (mPendingTasks) {
                // Removes this task's own entry, the head.
                mPendingTasks.pollFirst();
                if (!mPendingTasks.isEmpty()) {
                    // The queue holds at most two entries, and the one behind a start is run by
                    // its queued value.
                    if (mPendingTasks.peekFirst() == START_TASK) {
                        mExecutor.execute(new StartVideoTask());
                    } else {
                        mExecutor.execute(new PauseVideoTask());
                    }
                }
            }
        }
    }

    /**
     * Same queue hand-off as StartVideoTask, but it only pauses the player.
     */
    private class PauseVideoTask implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "setVideoPath");
            if (mForeground) {
                mVideoView.pause();
            }
            synchronized (mPendingTasks) {
                mPendingTasks.pollFirst();
                if (!mPendingTasks.isEmpty()) {
                    // Picks the runnable by the queued value, like StartVideoTask.
                    if (mPendingTasks.peekFirst() == START_TASK) {
                        mExecutor.execute(new StartVideoTask());
                    } else {
                        mExecutor.execute(new PauseVideoTask());
                    }
                }
            }
        }
    }

    private FrameLayout mVideoViewWrapper;
    private FrameLayout.LayoutParams mParam;
    private Context mContext;
    private HomeScrollView mHomeScrollView;
    private VideoStubView mVideoStubView;
    private MyVideoView mVideoView;
    private ExecutorService mExecutor;
    /**
     * Head is the running task, the optional second entry is the latest request. Both addTask and
     * the worker thread change it while holding its own lock.
     */
    protected LinkedList<Integer> mPendingTasks = new LinkedList<Integer>();
    private final int START_TASK = 1;
    private final int PAUSE_TASK = 2;
    /**
     * Read by both worker tasks and the prepared listener; when false, tasks only advance the
     * queue and no info listener is installed.
     */
    private boolean mForeground;

    public HomeVideoController(Context context, FrameLayout vsw, HomeScrollView sv) {
        mContext = context;
        mVideoViewWrapper = vsw;
        mVideoView = new MyVideoViewStub(context);
        mHomeScrollView = sv;
        // One thread, so start and pause tasks never overlap and run in the order they are
        // submitted.
        mExecutor = Executors.newFixedThreadPool(1);

        int width = context.getResources().getDimensionPixelSize(R.dimen.video_item_view_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.group_item_height);
        // The video fills the wrapper; trytoStartVideo sizes and positions the wrapper.
        mParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mVideoView.setOnPositionListener(new MyVideoView.OnPositionListener() {
            @Override
            public void onPosition(int curPos, int duration) {
                // Time left in the current video. Example: duration 60000 and position 58500 give
                // delta 1500, which falls in the 1000 to 2000 window, so preNextVideo is posted to
                // the stub's thread.
                int delta = duration - curPos;
                Log.d(TAG, "onPosition position: " + curPos + " duration: " + duration + " delta: " + delta);
                if (delta < 2000 && delta >= 1000 && isVideoViewonScreen() && isVideoStubViewValid()) {
                    mVideoStubView.post(new Runnable() {
                        @Override
                        public void run() {
                            mVideoStubView.preNextVideo();
                        }
                    });
                }
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
                Log.e(TAG, "video view error, arg1: " + arg1 + "arg2: " + arg2);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for it.
                return true;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Advances only while the wrapper is on screen and lines up with the stub. The new
                // movie index is then stored in the stub's LayerData tag before the next start is
                // queued.
                if (isVideoViewonScreen() && isVideoStubViewValid()) {
                    mVideoStubView.nextVideo();
                    LayerData ld = (LayerData)mVideoStubView.getTag();
                    if (ld.mDataBody != null) {
                        ld.mDataBody.mVideoPos = mVideoStubView.getMoviePos();
                    }
                    addTask(START_TASK);
                }

            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "onPrepared");
                // Nothing is installed for a preparation that completes in the background.
                if (!mForeground) {
                    Log.d(TAG, "!mForeground");
                } else {
                    final MediaPlayer player = mediaPlayer;
                    // The listener is attached to the MediaPlayer that was just prepared, so each
                    // preparation gets its own.
                    player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mediaPlayer, int what, int arg) {
                            Log.d(TAG, "onInfo , what: " + what);

                            // state 3: playing
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                Log.d(TAG, "BUFFERING_START mVideoView.getCurrentState(): "
                                        + mVideoView.getCurrentState());
                                // Shows the loading state only while the player is playing.
                                if (isVideoStubViewValid() && mVideoView.getCurrentState() == MyVideoView.STATE_PLAYING) {
                                    mVideoStubView.startLoading();
                                }
                            }
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                Log.d(TAG, "BUFFERING_END");
                                if (isVideoStubViewValid() && mVideoView.getCurrentState() == MyVideoView.STATE_PLAYING) {
                                    mVideoStubView.endLoading();
                                }
                            }
                            // Reports the event as not handled.
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps the queue at no more than a running head plus one waiting request, and a newer request
     * replaces the waiting one. Example: with [START] running, a pause gives [START, PAUSE]; a
     * start before the head finishes drops PAUSE and gives [START, START].
     */
    public void addTask(int task) {
        Log.d(TAG, "addTask: " + task);
        // An explicit request supersedes any pending delayed retry.
        mHandler.removeCallbacks(mStartVideoRunnable);
        synchronized (mPendingTasks) {
            while (mPendingTasks.size() > 1) {
                mPendingTasks.pollLast();
            }
            mPendingTasks.add(task);
            // A worker is submitted only when the queue was empty. Otherwise the running task
            // submits the next one when it finishes.
            if (mPendingTasks.size() == 1) {
                if (task == START_TASK) {
                    mExecutor.execute(new StartVideoTask());
                } else {
                    mExecutor.execute(new PauseVideoTask());
                }
            }
        }
    }

    /**
     * If no stub is fully visible, the video view is detached. Otherwise the wrapper moves over
     * the chosen stub and a start is queued.
     */
    public void trytoStartVideo() {
        Log.d(TAG, "trytoStartVideo");
        VideoStubView vsv = getFirstVideoStubViewOnScreen();
        if (vsv == null) {
            trytoRelease();
        } else {
            // When playback switches to another stub, the previous stub is reset first.
            if (mVideoStubView != null && mVideoStubView != vsv){
                mVideoStubView.reset();
            }
            mVideoStubView = vsv;
            // The wrapper is moved with translation to the stub's left and top inside the scroll
            // content.
            mVideoViewWrapper.setTranslationX(mVideoStubView.getLeft());
            mVideoViewWrapper.setTranslationY(mVideoStubView.getTop());
            // Attaches the video view on first use or after trytoRelease removed it, then measures
            // the wrapper to its layout size with exact specs and requests layout.
            if (mVideoViewWrapper.getChildCount() == 0) {
                mVideoViewWrapper.addView(mVideoView, mParam);
                ViewGroup.LayoutParams lp = mVideoViewWrapper.getLayoutParams();
                int widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
                mVideoViewWrapper.measure(widthSpec, heightSpec);
                mVideoViewWrapper.requestLayout();
            }
            addTask(START_TASK);
        }
    }

    /**
     * Runs on the worker thread. It records a stat event for the url, then acts on the player
     * state.
     */
    private void setVideoPath() {
        int state = mVideoView.getCurrentState();
        String url = mVideoStubView.getCurVideoUrl();
        String path = mVideoView.getVideoPath();
        Log.d(TAG, "setVideoPath currentState: " + state + " videoUrl: " + url + " videoPath: " + path);

        HashMap<String ,String>maps = new HashMap<String ,String>();
        maps.put("videourl", url);
        MyMiStatInterface.recordCountEvent("HOME_STAT" , "HOME_PLAY_URL" , maps);
        switch(state) {
            case MyVideoView.STATE_ERROR:
                // error: reset, then retry later
                mVideoView.reset();
            // Reached directly by any state without its own case, and by STATE_ERROR after its
            // reset. The earlier delayed retry is removed first, so only one is ever pending.
            default:
                mHandler.removeCallbacks(mStartVideoRunnable);
                mHandler.postDelayed(mStartVideoRunnable, 500);
                break;
            case MyVideoView.STATE_IDLE:
            case MyVideoView.STATE_PREPARED:
            case MyVideoView.STATE_PLAYBACK_COMPLETED:
                // From a state where a new source can be loaded, sets the url and starts.
                mVideoView.setVideoPath(url);
                mVideoView.start();
                break;
            case MyVideoView.STATE_PLAYING:
                // playing
                if (path.equalsIgnoreCase(url)) {
                    mHandler.sendEmptyMessage(END_LOADING);
                } else {
                    mVideoView.setVideoPath(url);
                    mVideoView.start();
                }
                break;
            case MyVideoView.STATE_PAUSED:
                // paused
                if (path.equalsIgnoreCase(url)) {
                    // The same url resumes from where it paused, without reloading.
                    mVideoView.start();
                } else {
                    mVideoView.setVideoPath(url);
                    mVideoView.start();
                }
                break;
        }
    }

    /**
     * True only when the wrapper's y lies strictly below the scroll top and its bottom lies
     * strictly above the bottom of the viewport.
     */
    private boolean isVideoViewonScreen() {
        int top = mHomeScrollView.getScrollY();
        return mVideoViewWrapper.getY() > top &&
                mVideoViewWrapper.getBottom() < top + mHomeScrollView.getHeight();
    }

    /**
     * The wrapper and stub count as lined up when their y values differ by less than 10 px. For
     * example, 300 and 309 pass, while 300 and 310 fail. This stops callbacks from acting on a
     * stub the wrapper no longer covers.
     */
    private boolean isVideoStubViewValid() {
        if (mVideoStubView == null) {
            return false;
        }
        return Math.abs(mVideoViewWrapper.getY() - mVideoStubView.getY()) < 10;
    }

    /**
     * Resets only the stub; the player keeps its state.
     */
    public void trytoCover() {
        if (mVideoStubView != null)
            mVideoStubView.reset();
    }

    /**
     * Resets the stub, then queues a pause on the worker.
     */
    public void tryPause() {
        if (mVideoStubView != null) {
            mVideoStubView.reset();
            addTask(PAUSE_TASK);
            
        }
    }

    /**
     * Detaches the video view; the next trytoStartVideo attaches it again.
     */
    public void trytoRelease() {
        mVideoViewWrapper.removeAllViews();
        if (mVideoStubView != null)
            mVideoStubView.reset();
    }

    /**
     * Releases only when the view is attached and its state is not STATE_IDLE.
     */
    public void forceRelease() {
        if (mVideoViewWrapper.getChildCount() > 0 &&
                mVideoView.getCurrentState() != MyVideoView.STATE_IDLE)
            mVideoView.forceRelease();
    }

    /**
     * Scans children in index order and returns the first VideoStubView whose top and bottom fall
     * strictly inside the viewport, or null if there is none.
     */
    private VideoStubView getFirstVideoStubViewOnScreen() {
        int count = mHomeScrollView.getChildCount();
        VideoStubView ret = null;
        for (int i = 0; i < count; i++) {
            View view = mHomeScrollView.getChildAt(i);
            if (view instanceof VideoStubView &&
                    view.getTop() > mHomeScrollView.getScrollY() &&
                    view.getBottom() < mHomeScrollView.getScrollY() + mHomeScrollView.getHeight()) {
                ret = (VideoStubView)view;
                break;
            }
        }
        return ret;
    }

    /**
     * Takes effect only for tasks and preparations that run after the change.
     */
    public void setOnForeground(boolean onForegroud) {
        mForeground = onForegroud;
    }
}
