/*
 * Owns one MediaPlayer at a time and moves it through the state values. setVideoPath opens at once
 * if a surface holder exists; otherwise it marks a pending open that surfaceCreated completes.
 * Opening releases any old player, builds a new one and prepares it asynchronously. Two states are
 * kept, mCurrentState for where the player is and mTargetState for what callers asked for, so a
 * start requested before preparation ends is carried out in onPrepared. Public methods and
 * callbacks lock on the view, and destroying the surface always releases the player.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Video surface playing one path with its own MediaPlayer, in the manner of VideoView. Its state
 * is one of the STATE_ values (-1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused,
 * 5 playback completed). setVideoPath, start and pause may be called from any thread; the player
 * opens once both a path and the surface exist, and start requested before it is prepared is
 * carried out when it is. While playing, the position listener gets the position about twice a
 * second.
 */
public class MyVideoView extends SurfaceView {
    private static final String TAG = MyVideoView.class.getCanonicalName();

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Milliseconds between position reports.
     */
    private static final int POSITION_INTERVAL = 500;

    private String mPath;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Volatile, so getCurrentState reads it without the lock from any thread.
     */
    private volatile int mCurrentState = STATE_IDLE;
    /**
     * What callers last asked for; onPrepared starts playback when it is STATE_PLAYING.
     */
    private volatile int mTargetState = STATE_IDLE;
    /** A path was set while there was no surface yet. */
    private boolean mPendingOpen = false;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private OnPositionListener mOnPositionListener;

    /**
     * Bound to the main looper, so position ticks, and with them the position callbacks, run on
     * the UI thread whichever thread called start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mPositionRunnable = new Runnable() {
        @Override
        public void run() {
            // Read once into a local, so a single tick uses a single listener even if it is
            // replaced meanwhile.
            OnPositionListener listener = mOnPositionListener;
            synchronized (MyVideoView.this) {
                // A tick that finds the player paused, completed, failed or gone returns without
                // reposting, which ends the chain; pause relies on this to stop the reports.
                if (mCurrentState != STATE_PLAYING || mMediaPlayer == null) {
                    return;
                }
                if (listener != null) {
                    listener.onPosition(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
                }
            }
            // Reposted outside the lock; the 500 ms delay gives about two reports per second.
            mHandler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    public MyVideoView(Context context) {
        super(context);
        initVideoView();
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView();
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }

    private void initVideoView() {
        // The callback delivers the surface holder that openVideo needs.
        getHolder().addCallback(mSHCallback);
    }

    /**
     * Fills the space the parent gives.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 0 as the preferred size, getDefaultSize returns the spec's size for EXACTLY and
        // AT_MOST and returns 0 for UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    public synchronized void setVideoPath(String path) {
        // Any call, even with the same path, reopens the player; a null path is stored but leaves
        // the current player untouched.
        mPath = path;
        openVideo();
    }

    public String getVideoPath() {
        return mPath;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnPositionListener(OnPositionListener l) {
        mOnPositionListener = l;
    }

    public synchronized void start() {
        // Before preparation, or after an error or release, only the target changes and onPrepared
        // starts later. In a playback state, including after completion, the player starts at
        // once. Removing before posting keeps a single position chain when start is called
        // repeatedly.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            mHandler.removeCallbacks(mPositionRunnable);
            mHandler.postDelayed(mPositionRunnable, POSITION_INTERVAL);
        }
        mTargetState = STATE_PLAYING;
    }

    public synchronized void pause() {
        // If the player is not playing, only the target changes; a paused target keeps onPrepared
        // from starting playback on its own.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public synchronized boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Drops the player (after an error, say) and goes back to idle; the path is kept.
     */
    public synchronized void reset() {
        // Clears any pending open, releases the player and sets both states to idle. The path is
        // kept, but only a new setVideoPath opens a player again.
        mPendingOpen = false;
        release(true);
    }

    /**
     * Releases the player at once and goes back to idle.
     */
    public synchronized void forceRelease() {
        mPendingOpen = false;
        release(true);
    }

    /**
     * The playback states are prepared, playing, paused and completed, the only ones in which
     * start, pause and isPlaying here touch the player.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    private void openVideo() {
        if (mPath == null) {
            return;
        }
        // Without a surface the open is deferred and nothing is released yet.
        if (mSurfaceHolder == null) {
            // Opened when the surface is created.
            mPendingOpen = true;
            return;
        }
        mPendingOpen = false;
        // The old player goes but the target is kept, so a start requested before this open still
        // takes effect once the new player is prepared.
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once, and mPreparedListener advances the state when
            // preparation finishes.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (Exception ex) {
            Log.w(TAG, "Unable to open content: " + mPath, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release(boolean clearTargetState) {
        // Position reports stop first, so no tick runs against a released player.
        mHandler.removeCallbacks(mPositionRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // When clearTargetState is false, as in openVideo, the earlier request survives the
        // release.
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (MyVideoView.this) {
                // Callbacks from a player that has already been replaced or released are ignored
                // by comparing it with the current one.
                if (mp != mMediaPlayer) {
                    return;
                }
                mCurrentState = STATE_PREPARED;
            }
            // The caller's listener and the automatic start run outside the lock; start takes the
            // lock again itself.
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // Example: setVideoPath followed by start before preparation ends sets only the target
            // to playing, so here, with the state now prepared, start runs the player and begins
            // position reports.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (MyVideoView.this) {
                if (mp != mMediaPlayer) {
                    return;
                }
                mCurrentState = STATE_PLAYBACK_COMPLETED;
                // A completed player is still in a playback state, so a later start plays it
                // again.
                mTargetState = STATE_PLAYBACK_COMPLETED;
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            // Also called directly by openVideo when opening throws; the states become error and
            // position reports stop.
            synchronized (MyVideoView.this) {
                mCurrentState = STATE_ERROR;
                mTargetState = STATE_ERROR;
                mHandler.removeCallbacks(mPositionRunnable);
            }
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            synchronized (MyVideoView.this) {
                mSurfaceHolder = holder;
                // Completes an open that setVideoPath requested before the surface existed.
                if (mPendingOpen) {
                    openVideo();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (MyVideoView.this) {
                mSurfaceHolder = null;
                // The player never outlives its surface. The path is kept, but because the pending
                // flag is cleared, a new surface does not reopen it until setVideoPath is called
                // again.
                mPendingOpen = false;
                release(true);
            }
        }
    };

    /**
     * Playback position in milliseconds, with the duration of the video.
     */
    public interface OnPositionListener {
        void onPosition(int curPos, int duration);
    }
}
