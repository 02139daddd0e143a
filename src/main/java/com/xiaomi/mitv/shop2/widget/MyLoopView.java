/*
 * Shows a looping row of posters stepped by left and right keys: a ring of VIEW_NUM recycled
 * children is bound from a BaseAdapter, each step rebinds the spare view at the edge being
 * entered, and one ValueAnimator slides every view one poster width by passing its fraction to a
 * MoveAnimatorType per view. mCurViewFirst indexes the ring and mCurDataFirst the adapter, both
 * wrapped by modulo. Presses during the early part of a move are held, raise the speed and are
 * replayed later. setAdapter, then refreshUI, must run before keys are handled.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

public class MyLoopView extends HomeFocusableView {
    private static final String TAG = MyLoopView.class.getName();

    /**
     * Speeds are pixels per millisecond, since move divides the pixel offset by mSpeed to get the
     * duration; each held press adds SpeedFactor, from InitSpeed up to MaxSpeed.
     */
    static final float SpeedFactor = 1;
    static final float InitSpeed = 2f;
    static final float MaxSpeed = 6f;
    static final float SpeedWaterMark = 3f;

    /**
     * The arrays are sized from VIEW_NUM in init, so later changes to these statics do not resize
     * an existing view; ring place VISIBLE_VIEW_NUM holds the spare view.
     */
    public static int VISIBLE_VIEW_NUM = 4;
    public static int VIEW_NUM = 5;
    public static float INTERRUPT_RATIO = 0.8f;

    /**
     * The view at place p is mRecycleViews[(mCurViewFirst + p) mod VIEW_NUM]; place 1 is the
     * centered, selected poster.
     */
    protected View[] mRecycleViews;
    // 当前第一个View对应的数据位置
    protected int mCurDataFirst = -1;
    // 当前View的Queue中第一个view的位置
    protected int mCurViewFirst = 0;

    protected BaseAdapter mAdapter;

    protected int mPosterInternal = 0;
    protected int mPosterWidth = 0;
    protected int mPosterHeight = 0;
    protected int mPosterWidthWithInternal = 0;
    protected int mScreenWidth = 0;
    /**
     * Set so place 1 is centered: with screen 1920, poster 600 and gap 40, margin is (1920 - 600)
     * / 2 - 640 = 20, so place 1 spans 660 to 1260.
     */
    protected int mMarginLeft = 0;

    static final AccelerateDecelerateInterpolator sPageInterporlator = new AccelerateDecelerateInterpolator();
    static final LinearInterpolator sKeyInterporlator = new LinearInterpolator();

    private ValueAnimator mMoveAnimator = new ValueAnimator();

    private AnimatorListenerAdapter mListenerAdapter;
    private ValueAnimator.AnimatorUpdateListener mUpdateListener;

    /**
     * Set when a move starts and cleared in onAnimationEnd; move uses it to extend a running
     * animation instead of starting a new one.
     */
    private boolean mIsMoving = false;
    private MoveAnimatorType[] mViewsMoving;
    private KeyEvent mPendingKeyEvent = null;
    /**
     * While true, move sets up offsets and duration but leaves the animator stopped until
     * setMovingBlocked(false) starts it.
     */
    private boolean mIsMovingBlocking = false;

    public interface OnPosterListener {
        public void OnPosterSelected(View view);

        public void OnPosterClicked(View view);
    }
    private OnPosterListener mOnPosterSelectListener;

    public MyLoopView(Context context) {
        super(context);
        init();
    }

    public MyLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setOnClickListener(mOnClickListener);
        mRecycleViews = new View[VIEW_NUM];
        mViewsMoving = new MoveAnimatorType[VIEW_NUM];

        mPosterWidth = (int)getContext().getResources().getDimension(R.dimen.my_banner_view_width);
        mPosterHeight = (int)getContext().getResources().getDimension(R.dimen.shop_home_banner_height);
        mPosterInternal = (int)getContext().getResources().getDimension(R.dimen.my_banner_view_internal);
        mPosterWidthWithInternal = mPosterWidth + mPosterInternal;
        mScreenWidth = Util.getScreenWidth((Activity)getContext());
        mMarginLeft = (mScreenWidth - mPosterWidth)/2 - mPosterWidthWithInternal;
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        setListenerWhenInit();
    }

    public int getPosterWidthWithInternal() {
        return mPosterWidthWithInternal;
    }

    public void setMovingBlocked(boolean moveBlocking) {
        mIsMovingBlocking = moveBlocking;
        if (!mIsMovingBlocking) {
            mMoveAnimator.start();
        }
    }

    public void setOnPosterListener(OnPosterListener listener) {
        mOnPosterSelectListener = listener;
    }

    public void setOnAnimatorListenerAdapter(AnimatorListenerAdapter listener) {
        mListenerAdapter = listener;
    }

    public void setOnUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        mUpdateListener = listener;
    }

    private void setListenerWhenInit() {
        mMoveAnimator.setFloatValues(0, 1);
        mMoveAnimator.addListener(new AnimatorListenerAdapter() {
            // mIsMoving is cleared before the held press is replayed, so the replay starts a fresh
            // animation with a newly computed duration.
            public void onAnimationEnd(Animator animation) {
                mIsMoving = false;
                for (int i = 0; i < mViewsMoving.length; i++) {
                    mViewsMoving[i].endMove();
                }
                executePendingKeyEvent();
                if (mListenerAdapter != null) {
                    mListenerAdapter.onAnimationEnd(animation);
                }
            }
        });

        mMoveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator value) {
                float fraction = value.getAnimatedFraction();
                for (int i = 0; i < mViewsMoving.length; i++) {
                    mViewsMoving[i].startMove(fraction);
                }

                // Past this fraction isNoInterruptMoving is false, so the replayed press reaches
                // executeKeyEvent and move extends the running animation.
                if (fraction >= INTERRUPT_RATIO) {
                    executePendingKeyEvent();
                }

                if (mUpdateListener != null) {
                    mUpdateListener.onAnimationUpdate(value);
                }
            }
        });
    }

    /**
     * Needs a set, non-empty adapter, whose count is the modulus. Starting mCurDataFirst at -1
     * puts item 0 on the centered place 1: with 10 items, slot 0 gets -1 % 10 = -1, plus 10 = 9.
     */
    public void refreshUI() {
        mCurDataFirst = -1;
        mCurViewFirst = 0;
        removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mPosterWidth, mPosterHeight);
        int dataIndex;

        for (int i = 0; i < VIEW_NUM; i++) {
            // 获取数据的位置
            dataIndex = (mCurDataFirst + i) % mAdapter.getCount();
            // Java's % keeps the sign of the left operand, so negative indexes are wrapped back
            // into range here and in each index calculation below.
            if (dataIndex < 0) {
                dataIndex += mAdapter.getCount();
            }

            mRecycleViews[i] = mAdapter.getView(dataIndex, mRecycleViews[i], this);
            mRecycleViews[i].setId(i);
            addView(mRecycleViews[i], params);
            // Child order and ids stay as built here; scrolling only changes translationX.
            mRecycleViews[i].setTranslationX(mMarginLeft + mPosterWidthWithInternal * i);
            mViewsMoving[i] = new MoveAnimatorType(mRecycleViews[i]);
        }
        invalidate();
    }

    /**
     * Rebinds each view in place with the data for its current place, without moving it; the
     * full-page jumps use this after replacing mCurDataFirst.
     */
    public void refreshView() {
        int dataIndex;
        for (int i = 0; i < VIEW_NUM; i++) {
            // 获取View的位置
            int viewIndex = (mCurViewFirst + i) % VIEW_NUM;
            if (viewIndex < 0) {
                viewIndex += VIEW_NUM;
            }

            // 获取数据的位置
            dataIndex = (mCurDataFirst + i) % mAdapter.getCount();
            if (dataIndex < 0) {
                dataIndex = dataIndex + mAdapter.getCount();
            }
            mRecycleViews[viewIndex] = mAdapter.getView(dataIndex, mRecycleViews[viewIndex], null);
        }
    }

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    // 坐标向左移动
    private void moveRight() {
        // 计算被替换掉的View的位置
        int replaceLevel = (mCurViewFirst + VISIBLE_VIEW_NUM) % VIEW_NUM;
        if (replaceLevel < 0) {
            replaceLevel += VIEW_NUM;
        }

        // 计算下一个数据的位置
        int replaceData = (mCurDataFirst + VISIBLE_VIEW_NUM) % mAdapter.getCount();
        if (replaceData < 0) {
            replaceData += mAdapter.getCount();
        }

        Log.d(TAG, "moveRight replaceLevel: " + replaceLevel + " replaceData: " + replaceData
            + " mAdapter.getCount(): " + mAdapter.getCount());
        mRecycleViews[replaceLevel] = mAdapter.getView(replaceData, mRecycleViews[replaceLevel], this);
        mRecycleViews[replaceLevel].setTranslationX(mMarginLeft + mPosterWidthWithInternal * (VISIBLE_VIEW_NUM) - 1);

        mViewsMoving[replaceLevel].reset();
        move(-mPosterWidthWithInternal);
    }

    // 坐标向右移动
    private void moveLeft() {
        // 计算被替换掉的View的位置
        int replaceLevel = (mCurViewFirst - 1) % VIEW_NUM;
        if (replaceLevel < 0) {
            replaceLevel += VIEW_NUM;
        }

        // 计算下一个数据的位置
        int replaceData = (mCurDataFirst - 1) % mAdapter.getCount();
        if (replaceData < 0) {
            replaceData += mAdapter.getCount();
        }

        Log.d(TAG, "moveLeft replaceLevel: " + replaceLevel + " replaceData: " + replaceData
            + " mAdapter.getCount(): " + mAdapter.getCount());
        mRecycleViews[replaceLevel] = mAdapter.getView(replaceData, mRecycleViews[replaceLevel], this);
        mRecycleViews[replaceLevel].setTranslationX(mMarginLeft - mPosterWidthWithInternal - 1);

        mViewsMoving[replaceLevel].reset();
        move(mPosterWidthWithInternal);
    }

    /**
     * Each MoveAnimatorType is given the same offset, the spare after its reset, before the timing
     * is set.
     */
    private void move(int offsetX) {
        for (int i = 0; i < mRecycleViews.length; i++) {
            mViewsMoving[i].init(offsetX, false);
        }

        if (mIsMoving) {
            // Mid-move, the duration is rebuilt from the largest remaining offset at the current
            // speed plus 10 ms, and play jumps to 10 ms of the new timeline; 640 px at speed 4
            // gives 170 ms.
            int newDuration = (int) (getMovingDeta() / mSpeed + 10);
            Log.d(TAG, "move newDuration: " + newDuration);
            mMoveAnimator.setDuration(newDuration);
            mMoveAnimator.setCurrentPlayTime(10);
        } else {
            // Fresh move: one step at the current speed, e.g. 640 px at speed 2 takes 320 ms.
            mMoveAnimator.setDuration( (int)(Math.abs(offsetX) / mSpeed) );
            if (!mIsMovingBlocking) {
                mIsMoving = true;
                mMoveAnimator.start();
            }
        }
    }

    private float getMovingDeta() {
        float delta = 0;
        for (int i = 0; i < mRecycleViews.length; i++) {
            if (mViewsMoving[i].getMovingOffset() > delta) {
                delta = mViewsMoving[i].getMovingOffset();
            }
        }

        return Math.abs(delta);
    }

    /**
     * Indexes change only after moveLeft, which reads them to pick the spare slot and its data.
     */
    public boolean left() {
        Log.d(TAG, "left ...");
        moveLeft();
        mCurDataFirst--;
        mCurViewFirst--;

        return true;
    }

    /**
     * Jumps the data window to newCurDataFirst, rebinds all views in place, then animates one step
     * with the accelerate-decelerate interpolator until a key step restores the linear one.
     */
    public boolean leftFullPage(int newCurDataFirst) {
        Log.d(TAG, "leftFullPage ...");
        if (mMoveAnimator.getInterpolator() != sPageInterporlator) {
            mMoveAnimator.setInterpolator(sPageInterporlator);
        }

        mCurDataFirst = newCurDataFirst;
        refreshView();
        left();

        return true;
    }

    public boolean right() {
        Log.d(TAG, "right ...");
        moveRight();
        mCurDataFirst++;
        mCurViewFirst++;

        return true;
    }

    public boolean rightFullPage(int newCurDataFirst) {
        Log.d(TAG, "rightFullPage ...");
        if (mMoveAnimator.getInterpolator() != sPageInterporlator) {
            mMoveAnimator.setInterpolator(sPageInterporlator);
        }

        mCurDataFirst = newCurDataFirst;
        refreshView();
        right();

        return true;
    }

    /**
     * Child 1 is the view refreshUI added at place 1; child order does not follow mCurViewFirst,
     * so after scrolling it may not be the centered view.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int aDirection,
            Rect aPreviouslyFocusedRect) {
        Log.d(TAG, "onRequestFocusInDescendants " + aDirection + " " + this);

        if (getChildCount() == 0){
            return false;
        }

        return getChildAt(1).requestFocus();
    }

    private float mSpeed = InitSpeed;

    public boolean isNoInterruptMoving() {
        return mIsMoving && mMoveAnimator.getAnimatedFraction() < INTERRUPT_RATIO;
    }

    public boolean isMoving() {
        return mIsMoving;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "video grid widget dispatchKeyEvent");
        if (beforeExecuteKeyEvent(event)
            || super.dispatchKeyEvent(event)
            || executeKeyEvent(event)) {
            return true;
        }
        return false;
    }

    // Queues left/right presses that arrive while a move is still running and speeds up the movement
    private boolean beforeExecuteKeyEvent(KeyEvent event) {
        boolean ret = false;
        int key = event.getKeyCode();
        // Returning true consumes the press; speed climbs 2, 3, 4, 5, 6 over successive held
        // presses and then stays at MaxSpeed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isNoInterruptMoving() && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            mPendingKeyEvent = event;
            if (mSpeed < MaxSpeed) {
                mSpeed += SpeedFactor;
            }
            Log.d(TAG, "add pending key is: " + key + " mSpeed: " + mSpeed);
            ret = true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            mSpeed = InitSpeed;
            if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) && isMoving() && mSpeed > SpeedWaterMark) {
                mPendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
            }
            Log.d(TAG, "add up pending key is: " + key + " mSpeed: " + mSpeed);
        }
        return ret;
    }

    /**
     * Only key-down left or right steps, and only once refreshUI has filled the ring; anything
     * else returns false.
     */
    public boolean executeKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "is up key return");
            return ret;
        }
        if (mRecycleViews[0] == null) {
            return ret;
        }
        if (mMoveAnimator.getInterpolator() != sKeyInterporlator) {
            mMoveAnimator.setInterpolator(sKeyInterporlator);
        }
        int kcode = event.getKeyCode();

        switch (kcode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                ret = left();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                ret = right();
                break;
            default:
                break;
        }
        if (ret) {
            playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
            // left() or right() has already shifted mCurViewFirst, so this reports the newly
            // centered view.
            if (mOnPosterSelectListener != null) {
                mOnPosterSelectListener.OnPosterSelected(getViewOnPlace(1));
            }
        }
        return ret;
    }

    public void executePendingKeyEvent() {
        if (mPendingKeyEvent != null) {
            Log.d(TAG, "execute PendingKeyEvent");
            dispatchKeyEvent(mPendingKeyEvent);
            mPendingKeyEvent = null;
        }
    }

    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnPosterSelectListener != null){
                View selectedView = getViewOnPlace(1);
                mOnPosterSelectListener.OnPosterClicked(selectedView);
            }
        }

    };

    /**
     * With mCurViewFirst -3 and place 1, (-3 + 1) % 5 = -2, plus 5 gives slot 3.
     */
    public View getViewOnPlace(int place) {
        int viewIndex = (mCurViewFirst + place) % VIEW_NUM;
        if (viewIndex < 0) {
            viewIndex += VIEW_NUM;
        }
        return mRecycleViews[viewIndex];
    }

    public void lightenMiddleChild() {
        View middleView = getViewOnPlace(1);
        lightenMiddleChild(middleView);
    }

    public void lightenMiddleChild(View middleView) {
        View child;

        for (int i=0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child == middleView){
                child.animate().alpha(1.0f);
            } else {
                child.animate().alpha(0.3f);
            }
        }
    }
}
