/*
 * Lays out shopping-cart item views in a horizontal row, scrolls the row so the focused item stays
 * in view, and slides a separate selector image under that item. Focus changes on the items drive
 * everything: gaining focus posts mScroll, which either starts a smooth scroll or, when the item
 * is already visible, posts mMoveSelector to animate the selector; losing focus posts
 * mFocusChecker, which hides the selector if no child holds focus. mIndex remembers the last
 * focused child so that focus entering from outside lands back on it. Key handling throttles
 * left/right presses and can insert a placeholder item at the front the first time left is pressed
 * on the first item.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;

/**
 * Every child is cast to ShopcartGoodViewItem in the scroll and animation code, so views supplied
 * through setAdapter must be of that type too.
 */
public class MyGoodListView extends LinearLayout implements View.OnFocusChangeListener {
    private static final String TAG = "MyGoodListView";
    private ImageView mSelector;
    private BaseAdapter mAdapter;
    /**
     * Horizontal offset between an item's window x and the selector's x.
     */
    private int mSelectDiff;
    private Scroller mScroller;
    /**
     * Index of the last child that gained focus; it is updated only in mScroll.
     */
    private int mIndex = 0;
    private ShopcartGoodViewItem mFirstFakeGoodViewItem;
    private boolean mFirstFakeGoodViewItemAdded = false;
    /**
     * Shared layout params applied by addItemView.
     */
    private LayoutParams para;
    public MyGoodListView(Context context) {
        super(context);
        init();
    }
    
    public MyGoodListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyGoodListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Adds every adapter view once, at call time; later adapter changes are not reflected. Views
     * added here keep the layout params the adapter gave them.
     */
    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        int count = mAdapter.getCount();
        if (count>0) {
            for (int i=0; i<count; i++) {
                View item = mAdapter.getView(i, null, this);
                addView(item);
                item.setOnFocusChangeListener(this);
            }
        }
    }
    
    public void addItemView(ShopcartGoodViewItem itemView) {
        itemView.setLayoutParams(para);
        addView(itemView);
        itemView.setOnFocusChangeListener(this);
    }
    
    public void addItemView(ShopcartGoodViewItem itemView, int index) {
        itemView.setLayoutParams(para);
        addView(itemView, index);
        itemView.setOnFocusChangeListener(this);
    }
    
    private void init() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        // The row itself is not focusable, so focus always moves between the item views.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        mSelectDiff = getResources().getDimensionPixelSize(R.dimen.shop_cart_selector_diff);
        int w = getResources().getDimensionPixelSize(R.dimen.shop_cart_item_width);
        // Width is two pixels narrower than the item width dimension, and height equals it.
        para = new LayoutParams(w - 2, w);
        mScroller = new Scroller(getContext());
    }
    
    public void setSelector(ImageView selector) {
        mSelector = selector;
    }
    

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(TAG, "onFocus: " + v.getClass().getCanonicalName() + " " + hasFocus);
        if (v instanceof ShopcartGoodViewItem) {
            ShopcartGoodViewItem item = (ShopcartGoodViewItem)v;
            if (hasFocus) {
                if (mSelector.getVisibility() == View.GONE) {
                    mSelector.setVisibility(View.VISIBLE);
                }
                // Removing before posting keeps only one pending scroll when focus moves quickly.
                removeCallbacks(mScroll);
                post(mScroll);
            } else {
                item.setTitleSelected(false);
                // Posted rather than run at once, so that by the time it runs focus may already
                // have moved to a sibling and the selector stays visible.
                post(mFocusChecker);
            }
        } else { // not an item: hand focus back to the last focused item
            // Uses the remembered index; this needs at least one child at mIndex.
            View child = getChildAt(mIndex);
            child.requestFocus();
        }
    }
    
    /**
     * Tolerance used by mScroll: the adapter's item count when an adapter is set, otherwise 0.
     */
    private int getDelta() {
        return mAdapter == null?0:mAdapter.getCount();
    }
    
    @Override
    public void addFocusables(ArrayList<View> aFocusables, int direction,
            int focusableMode) {
        // When focus enters from another view, only the remembered child (or the first child if
        // that index is gone) is offered, so focus returns to where it left the row.
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, direction, focusableMode);
        } else {
            if (getChildCount() > 0) {
                View savedFocus = getChildAt(mIndex);
                if (savedFocus != null) {
                    aFocusables.add(savedFocus);
                } else {
                    aFocusables.add(getChildAt(0));
                }
            } else {
                Log.d(TAG, "do not add self");
            }
        }
    }
    
    /**
     * Makes the first moveSelector call a no-op.
     */
    private boolean mFirstFocus = true;
    Runnable mScroll = new Runnable() {

        @Override
        public void run() {
            final View focusView = getFocusedChild();
            if (focusView != null) {
                ShopcartGoodViewItem item = (ShopcartGoodViewItem)focusView;
                Log.i(TAG, String.format("Scroll: getRight(%d) getScrollX(%d) getWidth(%d)", 
                        focusView.getRight(), getScrollX(), getWidth()));
                Log.i(TAG, String.format("Scroll: getLeft(%d) getScrollX(%d) %d", 
                        focusView.getLeft(), getScrollX(), 0));
                item.setTitleSelected(true);
                // Scrolls just enough to bring the item's right edge to the view's right edge.
                // Example with delta 0: right 900, scrollX 0, width 800 gives 900 > 800, so the
                // row scrolls by 100.
                if (focusView.getRight()-getScrollX()-getDelta()>getWidth()) {
                    smoothScrollBy(focusView.getRight()-getScrollX()-getWidth(), 0);
                } else if (focusView.getLeft()-getScrollX()<0-getDelta()) {
                    smoothScrollBy(focusView.getLeft()-getScrollX(), 0);
                } else {
                    removeCallbacks(mMoveSelector);
                    post(mMoveSelector);
                }
                mIndex = indexOfChild(focusView);
            }
        }
    };

    /**
     * Hides the selector only when no child holds focus after the blur has settled.
     */
    Runnable mFocusChecker = new Runnable() {

        @Override
        public void run() {
            if(getFocusedChild() == null) {
                if (mSelector != null) 
                    mSelector.setVisibility(View.GONE);
            }
        }
    };
    
    Runnable mMoveSelector = new Runnable() {

        @Override
        public void run() {
            View focusView = getFocusedChild();
            if (focusView != null && focusView instanceof ShopcartGoodViewItem) {
                moveSelector((ShopcartGoodViewItem)focusView);
            }
        }
        
    };
    /**
     * Places the selector at the item's window x minus mSelectDiff, jumping there if hidden and
     * animating over 100 ms if visible.
     */
    private void moveSelector(final ShopcartGoodViewItem focusView) {
        if (mFirstFocus) {
            mFirstFocus = false;
        } else {
            int xy[] = new int[2];
            focusView.getLocationInWindow(xy);
            if (mSelector.getVisibility() == View.GONE) {
                mSelector.setX(xy[0] - mSelectDiff);
                mSelector.setVisibility(View.VISIBLE);
            } else {
                float fromX = mSelector.getX();
                int endX = xy[0] - mSelectDiff;
                mSelector.clearAnimation();
                ObjectAnimator oanim = ObjectAnimator.ofFloat(mSelector, "x", fromX, endX); 
                oanim.setDuration(100); 
                oanim.addListener(new Animator.AnimatorListener() {
                    
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        int count = getChildCount();
                        for (int i=0; i<count; i++) {
                            ShopcartGoodViewItem item = (ShopcartGoodViewItem)getChildAt(i);
                            item.setTitleSelected(false);
                        }
                        focusView.setTitleSelected(true);
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                }); 
                oanim.start(); 
            }
        }
    }


    /**
     * Starts a 150 ms scroll from the current offset; computeScroll advances it on each redraw.
     */
    private void smoothScrollBy(int deltaX, int delatY) { 
        mScroller.startScroll(getScrollX(), getScrollY(), deltaX, delatY, 150); 
        invalidate(); 
    }
    
    @Override 
    public void computeScroll() { 
        // Keeps redrawing until the Scroller finishes, applying each intermediate offset with
        // scrollTo.
        if (mScroller.computeScrollOffset()) { 
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY()); 
            postInvalidate(); 
        } 
    } 

    private long time;
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent aKeyEvent) {
        long now = System.currentTimeMillis();
        // Left/right down events closer than 50 ms to the last handled event are consumed without
        // moving focus. Example: two presses 30 ms apart, the second is swallowed. Any other event
        // resets the timer.
        if (!pressLeftOrRight(aKeyEvent) || ((now - time) >= 50)) {
            time = now;
            // Repeats beyond the first are consumed, so holding a key moves focus at most twice.
            if (aKeyEvent.getRepeatCount() <= 1) {
                if (aKeyEvent.getAction() == KeyEvent.ACTION_DOWN && (aKeyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)) {  
                    Log.i(TAG, "press left: " + mIndex);
                    // The placeholder is inserted at index 0 at most once, and only while the
                    // first child is the remembered one.
                    if ((mIndex == 0) && (mFirstFakeGoodViewItem != null) && !mFirstFakeGoodViewItemAdded) {
                        mFirstFakeGoodViewItemAdded = true;
                        addItemView(mFirstFakeGoodViewItem, 0);
                        mFirstFakeGoodViewItem.requestFocus();
                    }

                }
                return super.dispatchKeyEvent(aKeyEvent);
            } else {
                return true;
            }
        } else {
            return true;
        }
    } 
    
    private boolean pressLeftOrRight(KeyEvent e) {
        return (e.getAction() == KeyEvent.ACTION_DOWN && (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    public void setFirstFakeGoodViewItem(ShopcartGoodViewItem aItem) {
        mFirstFakeGoodViewItem = aItem;
    }
}
