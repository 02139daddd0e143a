/*
 * Builds a D-pad-driven vertical list: a ListView plus a separate selector frame drawn over it
 * that slides onto the chosen row. Up and down key-down events are caught in dispatchKeyEvent,
 * spaced out by mScrollDuration, and change mSelection. If the new row is fully visible, only the
 * selector animates to it. Otherwise the list scrolls and the selector stays: down advances
 * mTopPosition, and up uses the inner Scroller runnable. Holding a key shortens mScrollDuration
 * stage by stage through the long-press callbacks. draw() places the selector after each selection
 * reset, and a delayed runnable reports the settled selection; mSelection and mTopPosition are
 * shared by key handling, layout and drawing.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import com.xiaomi.mitv.api.util.KeyPressHelper;
import com.xiaomi.mitv.api.util.MILog;

import java.lang.reflect.Field;

/**
 * Registers itself with the key-press helper to learn when a long press starts and ends, and
 * listens to focus changes of both itself and the inner list.
 */
public class MyListViewWithSelector extends FrameLayout implements KeyPressHelper.OnKeyPressListener, View.OnFocusChangeListener {
	public static final String TAG = MyListViewWithSelector.class.getName();
	private MyListView mListView;
	private BaseAdapter mListAdapter = null;
	private FrameLayout mSelectorFrame;
	/**
	 * Default time in ms, used both as the gap between key moves and as the scroll duration;
	 * mScrollDuration is the live value, shortened during a long press and reset to this when it
	 * ends.
	 */
	private int SCROLL_DURATION = 180;
	private int mScrollDuration = SCROLL_DURATION;
	private static final int ACCELERATE_TIME = 2000;
	/**
	 * Length in ms of one acceleration stage while a key is held.
	 */
	private int mAccelerateTime = ACCELERATE_TIME;
	private int mSelectorDuration = 150;
	private ObjectAnimator mSelectorAnimator;

	/**
	 * Target of the last moveSelector call, used as the base when the selector animation is still
	 * running.
	 */
	private float mSelectorTop = 0f;
	
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnScrollListener mOnScrollListener;
	
	private int mSelection = 0;
	
	/**
	 * Float.MIN_VALUE acts as a marker meaning the next draw must recompute the selector position.
	 */
	private float maskTransY = Float.MIN_VALUE;
	
	private long mLastKeyTime = 0;
	private Handler mHandler = new Handler();
	
	private Scroller mScroller;
	
	/**
	 * Adapter position the list should show at its top edge; MyListView.onLayout reapplies it on
	 * every layout pass.
	 */
	private int mTopPosition = 0;
	private KeyPressHelper mKeyPressHelper = new KeyPressHelper();
	
	private View mStubView;
	
	/**
	 * Zero or -1 means no long press is active; updateStage acts only on values above zero.
	 */
	private long mLongPressStartTime = 0;
	
	private boolean mIsFocused;
	
	public interface  OnItemSelectedListener {
		public void onItemSelected(MyListViewWithSelector parent, int position);
	}
	
	public interface OnScrollListener {
		public void onFastScrollStart(MyListViewWithSelector parent);
		public void onFastScrollEnd(MyListViewWithSelector parent);
		public void onSelectionChanged(MyListViewWithSelector parent, int position);
	}
	
	public MyListViewWithSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyListViewWithSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyListViewWithSelector(Context context) {
		super(context);
		init();
	}
	
	/**
	 * The list is added before the selector frame, so the frame draws on top of the rows.
	 */
	private void init() {
		Context context = getContext();
		mListView = new MyListView(context);
		mListView.setDividerHeight(0);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setPadding(0, 0, 0, 0);
		mListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(mListView);
		
		mListView.setFocusable(true);
		// The wrapper passes focus on to the list in onFocusChange.
		setOnFocusChangeListener(this);
		mListView.setOnFocusChangeListener(this);
		
		// Screen-high footer so the last items can scroll up to the top
		mStubView = new View(getContext());
		// Footer height is the full screen height in pixels. Because this footer is counted in
		// getCount(), bounds elsewhere use getCount()-1 or getCount()-2 to leave it out.
		int itemHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		mStubView.setLayoutParams(new AbsListView.LayoutParams(1, itemHeight));
		mListView.addFooterView(mStubView);
		
		// Without this, a FrameLayout with no background can skip draw(), and the selector
		// placement in the draw override would never run.
		setWillNotDraw(false);
		
		mSelectorFrame = new FrameLayout(context);
		mSelectorFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Stays hidden until draw finds the selected row fully visible.
		mSelectorFrame.setVisibility(View.INVISIBLE);
		addView(mSelectorFrame);
		
		this.mScroller = new Scroller();
		
		mKeyPressHelper.setOnKeyPressListener(this);
	}
	
	/**
	 * Drops any selector child view and uses a background drawable instead; the layout params set
	 * the selector's size.
	 */
	public void setSelectorResource(int resId, LayoutParams layout) {
		mSelectorFrame.removeAllViews();
		mSelectorFrame.setBackgroundResource(resId);
		mSelectorFrame.setLayoutParams(layout);
	}
	
	public void setSelectorView(View view, LayoutParams layout) {
		mSelectorFrame.removeAllViews();
		mSelectorFrame.addView(view);
		mSelectorFrame.setLayoutParams(layout);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.mOnItemSelectedListener = listener;
	}
	
	public void setOnScrollListener(OnScrollListener listener) {
		this.mOnScrollListener = listener;
	}
	
	public int getSelection() {
		return mSelection;
	}
	
	/**
	 * Does not scroll by itself. It clears the marker so the next draw either puts the selector
	 * over the row or jumps the list so the row is at the top.
	 */
	public void setSelection(int position) {
		MILog.d(TAG, "set selection to " + position);
		this.mSelection = position;
		invalidateSelection();
	}
	
	private void invalidateSelection() {
		maskTransY = Float.MIN_VALUE;
		invalidate();
	}
	
	public void setAccelerateTime(int time) {
		if(time > 0) {
			mAccelerateTime = time;
		}
	}
	
	/**
	 * stage = held time / mAccelerateTime, and each call subtracts 9 × stage, so the cut adds up
	 * over key repeats. Example with defaults: held 4500 ms gives stage 2, so 180 → 162 on this
	 * repeat, never below 30. Once stage is at least 1, onFastScrollStart fires on every call.
	 */
	private void updateStage() {
		if(mLongPressStartTime > 0) {
			long step = 9;
			int lowerBounds = 30;
			long time = System.currentTimeMillis();
			long stage = ((time - mLongPressStartTime)/(long)mAccelerateTime);
			mScrollDuration -= step*stage;
			if(mScrollDuration < lowerBounds) {
				mScrollDuration = lowerBounds;
			}
			if(stage > 0 && mOnScrollListener != null) {
				mOnScrollListener.onFastScrollStart(this);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every event goes to the helper first so it can detect long presses.
		mKeyPressHelper.dispatchKeyEvent(event);
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				updateStage();
				// Moves are only started once more than mScrollDuration - 5 ms has passed, for
				// example 175 ms at default. Up and down events are consumed even when skipped.
				if((System.currentTimeMillis() - this.mLastKeyTime) > (mScrollDuration - 5)) {
					mLastKeyTime = System.currentTimeMillis();
					handleUpDownKey(event);
				}
				return true;
			}
		} else if(event.getAction() == KeyEvent.ACTION_DOWN) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				mHandler.removeCallbacks(this.mUpdateSelection);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Fires at once on every step, unlike the delayed onItemSelected.
	 */
	private void onSelectionChanged() {
		if(this.mOnScrollListener != null ) {
			mOnScrollListener.onSelectionChanged(this, mSelection);
		}
	}

	/**
	 * A non-null view means the new row is fully visible, so only the selector moves. Otherwise
	 * the new row becomes the top row and the Scroller brings it there while the selector stays
	 * put.
	 */
	private void handleUpKey(View view) {
		if(view != null) {
			float targetY = calcSelector(view);
			Log.d(TAG, "selectionView top = " + view.getTop());
			this.moveSelector(targetY);
			
		} else {
			mTopPosition = mSelection;
			mScroller.scrollTo(mSelection, mScrollDuration);
		}
	}

	/**
	 * If the next row is not fully visible, the list scrolls one row down by advancing
	 * mTopPosition, and the selector stays.
	 */
	private void handleDownKey() {
		Log.d(TAG, "move selection to = " + mSelection);
		View selectionView = getSelectionView(mSelection);
		if(selectionView != null) {
			float targetY = calcSelector(selectionView);
			Log.d(TAG, "selectionView top = " + selectionView.getTop());
			this.moveSelector(targetY);
		} else {
			mTopPosition += 1;
			mListView.smoothScrollToPositionFromTop(mTopPosition, 0, mScrollDuration);
			// Applied right after the smooth scroll starts, so its fling scroller runs with linear
			// timing.
			setLinearInterpolator();
			// When the top moves from 0 to 1 and the first row is more than 10 px taller than the
			// second, the selector shifts up by the difference. Example: heights 200 and 150 give
			// a 50 px shift. A running animation is measured from its target, not its current
			// position.
			if(mTopPosition == 1 && mListView.getChildAt(0)!=null) {
				if(mListView.getChildAt(1)!= null) {
					int marHeight = mListView.getChildAt(0).getHeight() - mListView.getChildAt(1).getHeight();
					if(marHeight > 10) {
						float y = mSelectorFrame.getTranslationY() - marHeight;
						if(mSelectorAnimator != null && mSelectorAnimator.isRunning()) {
							y = mSelectorTop - marHeight;
						}
						moveSelector(y);
					}
				}
			}
			
		}
	}
	
	/**
	 * Up stops at 0. Down stops at getCount()-2 because of the footer: 10 items plus the footer
	 * give a count of 11, so the last reachable index is 9.
	 */
	private void handleUpDownKey(KeyEvent event) {
		Log.d(TAG, "handleUpDownKey : keyCode = " + event.getKeyCode() + ", mSelection = " + mSelection);
		View selectionView = null;
		if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			if(mSelection > 0) {
				mSelection --;
				postSelection();
				selectionView = getSelectionView(mSelection);
				this.handleUpKey(selectionView);
			}
			
		} else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			if(mSelection >= 0) {
				if(mSelection < mListView.getCount()-2) {
					mSelection ++;
					postSelection();
					this.handleDownKey();
				}
			}
		} 
		
	}
	
	/**
	 * Each call restarts the delay, so the item listener fires only after mScrollDuration + 300 ms
	 * with no further moves, which is 480 ms at default.
	 */
	public void postSelection() {
		onSelectionChanged();
		mHandler.removeCallbacks(mUpdateSelection);
		mHandler.postDelayed(mUpdateSelection, mScrollDuration + 300);
	}
	
	/**
	 * Reports the settled selection, resets the list's scrollY, and makes the adapter rebind its
	 * rows.
	 */
	private Runnable mUpdateSelection = new Runnable() {	
		@Override
		public void run() {
			if(mOnItemSelectedListener != null) {
				mOnItemSelectedListener.onItemSelected(MyListViewWithSelector.this, mSelection);
			}
			mListView.setScrollY(0);
			if(mListAdapter != null) {
				mListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	public int getTopPosition() {
		return mTopPosition;
	}
	
	/**
	 * Rejects the footer position and anything beyond it, then jumps to the position without
	 * animation.
	 */
	public void setTopPosition(int position) {
		if(position < 0 || position >= mListView.getCount() - 1) {
			return;
		}
		this.mTopPosition = position;
		mListView.setSelectionFromTop(position, 0);
	}
	
	/**
	 * Each layout pass stops the Scroller and calls setSelection(mTopPosition) before laying out,
	 * so the list snaps to mTopPosition at its top.
	 */
	private class MyListView extends ListView {

		public MyListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			
		}

		public MyListView(Context context, AttributeSet attrs) {
			super(context, attrs);
			
		}

		public MyListView(Context context) {
			super(context);
			
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			MyListViewWithSelector.this.mScroller.stop();
			this.setSelection(mTopPosition);
			MILog.d(TAG, "onLayout: set top position = " + mTopPosition);
			super.onLayout(changed, l, t, r, b);
		}
		
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}
	
	/**
	 * The BaseAdapter is kept so mUpdateSelection can call notifyDataSetChanged.
	 */
	public void setAdapter(BaseAdapter adapter) {
		mListAdapter = adapter;
		mListView.setAdapter(adapter);
	}
	
	public ListAdapter getAdapter() {
		return this.mListView.getAdapter();
	}
	
	@Override
	public void setHorizontalScrollBarEnabled(boolean enabled) {
		mListView.setHorizontalScrollBarEnabled(enabled);
	}
	
	@Override
	public void setVerticalScrollBarEnabled(boolean enabled) {
		mListView.setVerticalScrollBarEnabled(enabled);
	}
	
	/**
	 * Cancelling first lets the new animation start from the selector's current translation, even
	 * mid-flight. It runs linear over mSelectorDuration (150 ms).
	 */
	private void moveSelector(float targety) {
		if(this.mSelectorAnimator != null) {
			mSelectorAnimator.cancel();
		}
		this.mSelectorTop = targety;
		mSelectorAnimator = ObjectAnimator.ofFloat(mSelectorFrame, "translationY", mSelectorFrame.getTranslationY(), mSelectorTop);
		mSelectorAnimator.setInterpolator(new LinearInterpolator());
		mSelectorAnimator.setDuration(mSelectorDuration);
		mSelectorAnimator.start();
	}
	
	@Override
	public void draw(Canvas canvas) {
		Log.d(TAG, "draw");
		super.draw(canvas);
		
		View selectionView = getSelectionView(mSelection);
		if(maskTransY == Float.MIN_VALUE) {
			if(selectionView != null) {
				mSelectorFrame.setVisibility(View.VISIBLE);
				this.maskTransY = calcSelector(selectionView);
				mSelectorFrame.setTranslationY(this.maskTransY);
			} else {
				if(mSelection >= 0 && mSelection < mListView.getCount() -1) {
					mListView.setSelectionFromTop(mSelection, 0);
					mTopPosition = mSelection;
				}
			}
		}
	}
	
	// Swaps the list's fling scroller interpolator for a linear one via reflection
	private void setLinearInterpolator() {
		Field field;
		try {
			field = AbsListView.class.getDeclaredField("mFlingRunnable");
			field.setAccessible(true);
			Object mFlingRunnable = field.get(mListView);
			Field mScroller = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Object mScrollerO = mScroller.get(mFlingRunnable);
			Field mInterpolator = OverScroller.class.getDeclaredField("mInterpolator");
			mInterpolator.setAccessible(true);
			mInterpolator.set(mScrollerO, new LinearInterpolator());
		} catch (Exception e) {
			MILog.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Returns a child only if the position is a real item that is laid out and lies fully inside
	 * the band top ≥ paddingTop and bottom < height - paddingTop - paddingBottom. Example: with
	 * height 600 and no padding, a row at 500–620 gives null.
	 */
	public View getSelectionView(int position) {
		View view = null;
		if(position >= 0 && position < mListView.getCount() - 1) {
			int startPos = mListView.getFirstVisiblePosition();
			int viewIndex = position - startPos;
			if(viewIndex >= 0 && viewIndex < mListView.getChildCount()) {
				view = mListView.getChildAt(viewIndex);
				if(view.getBottom() >= mListView.getHeight() - mListView.getPaddingTop()- mListView.getPaddingBottom() ||
						view.getTop() < mListView.getPaddingTop()) {
					view = null;
				}
			}
		}
		return view;
	}
	
	/**
	 * Uses the row's top, one pixel higher for any selection except 0. Example: top 120 gives 119.
	 */
	private float calcSelector(View view) {
		float y;
		Log.i(TAG, "calcSelector: " + mSelection);
		if(mSelection == 0) {
			y = view.getTop();
		}else {
			y = view.getTop() - 1;
		}
		return y;
	}

	/**
	 * Moves toward the target one first-child height per step until the target row is laid out,
	 * then scrolls it to the top edge. It polls through Handler posts and re-runs handleScroll
	 * only after the first visible position changes.
	 */
	private class Scroller implements Runnable {
		private static final int INVALID_POS = -1;
		private int mTargetPos = INVALID_POS;
		private int mLastFirstPos = INVALID_POS;
		private int mDuration = 200;

		public void scrollTo(int pos, int duration) {
			if(mListView.getChildCount() == 1) return;
			if(pos < 0 || pos >= mListView.getCount()) {
				return;
			}

			mHandler.removeCallbacks(this);
			this.mDuration = duration;
			this.mTargetPos = pos;
			boolean scrolled = handleScroll();
			// Lets run() tell when the list has moved past a row.
			mLastFirstPos = mListView.getFirstVisiblePosition();
			if(!scrolled) {
				mHandler.post(this);
			} 
		}

		/**
		 * 立即停止滚动。滚动条可能停在任何位置，不保证能停到mTargetPos位置。
		 */
		public void stop() {
			mListView.setScrollY(0);
			// A zero-distance smoothScrollBy ends any running fling or position scroll.
			mListView.smoothScrollBy(0, 0);
			mHandler.removeCallbacks(this);
		}

		@Override
		public void run() {
			if(this.mLastFirstPos == INVALID_POS) {
				mHandler.removeCallbacks(this);
				return;
			}
			int position = mListView.getFirstVisiblePosition();
			if(mLastFirstPos == position) {
				mHandler.post(this);
			} else {
				this.mLastFirstPos = position;
				boolean scrolled = handleScroll();
				if(!scrolled) {
					mHandler.post(this);
				} else {
					mHandler.removeCallbacks(this);
					this.mLastFirstPos = INVALID_POS;
				}
			}
		}

		/**
		 * Returns true once the target is among the children, scrolling by its top so it lands at
		 * the list's top edge (a top of 240 means 240 px). Otherwise it scrolls one row toward the
		 * target and returns false so run() keeps polling.
		 */
		private boolean handleScroll() {
			boolean scrolled = false;
			if(mListView.getChildCount() == 0) {
				return scrolled;
			}
			int startPos = mListView.getFirstVisiblePosition();
			int endPos = startPos + mListView.getChildCount() - 1;
			if(this.mTargetPos >= startPos && this.mTargetPos <= endPos) {
				View view = mListView.getChildAt(mTargetPos-startPos);
				int slideByY = view.getTop();
				if(slideByY != 0) {
					mListView.smoothScrollBy(slideByY, this.mDuration);
					setLinearInterpolator();
				}
				scrolled = true;
			} else if(mTargetPos < startPos) {
				mListView.smoothScrollBy(-mListView.getChildAt(0).getHeight(), this.mDuration);
				setLinearInterpolator();
			} else if(mTargetPos > endPos) {
				mListView.smoothScrollBy(mListView.getChildAt(0).getHeight(), this.mDuration);
				setLinearInterpolator();
			}
			return scrolled;
		}

	}

	/**
	 * Short presses need nothing here; moves are made in dispatchKeyEvent.
	 */
	@Override
	public void onKeyPressed(int keyCode) {
	}

	@Override
	public void onKeyLongPressedStart(int keyCode) {
		// Starting point for the stage count in updateStage.
		this.mLongPressStartTime = System.currentTimeMillis();
	}

	@Override
	public void onKeyLongPressedEnd(int keyCode) {
		// -1 stops further stage updates until the next long press begins.
		mLongPressStartTime = -1;
		mScrollDuration = SCROLL_DURATION;
		if(this.mOnScrollListener != null) {
			mOnScrollListener.onFastScrollEnd(this);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if(view == this) {
			if(hasFocus) {
				mListView.requestFocus();
			}
		}
		
		if(view == this.mListView) {
			mIsFocused = hasFocus;
			invalidateSelection();
		}
		
	}
	
	/**
	 * 设置listview的padding
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setListViewPadding(int left, int top, int right, int bottom) {
		mListView.setPadding(left, top, right, bottom);
	}

	/**
	 * Reflects the list's most recent focus change.
	 */
	public boolean isListViewFocused() {
		return this.mIsFocused;
	}
	
	/**
	 * set list view item long click listener
	 * 
	 * @param listener
	 */
	public void setOnItemViewLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mListView.setOnItemLongClickListener(listener);
	}
	
	/**
	 * Exposes the inner list directly; its layout still snaps to mTopPosition through onLayout.
	 */
	public ListView getAdapterView(){
		return mListView; 
	}
}
