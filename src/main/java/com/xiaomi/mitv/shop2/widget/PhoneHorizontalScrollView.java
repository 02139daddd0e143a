/*
 * Shows a horizontal row of fixed-size items built from a BaseAdapter, and scrolls it with a
 * linear Scroller as D-pad focus moves between its direct children. init stores the adapter and
 * item geometry, then loadContent rebuilds the children, and onMeasure and onLayout place them in
 * one row. Focus changes reach requestChildFocus, which calls scrollToChild to start or extend the
 * Scroller. computeScroll then moves both this view and the cursor's parent on each frame. Left
 * and right presses made while a scroll runs are queued in mPendingEvents and replayed by
 * computeScroll near the end of the current scroll.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class PhoneHorizontalScrollView extends ViewGroup {
	private final String TAG = PhoneHorizontalScrollView.class.getCanonicalName();
	/**
	 * Speeds are in pixels per millisecond, because scrollToChild sets the duration to distance
	 * divided by mSpeed. mSpeed takes InitSpeed's initial value here, before the XML attributes
	 * are read, and stays at that value until the first key-up sets it to InitSpeed.
	 */
	float InitSpeed=2.0f, SpeedWaterMark=3.0f, MaxSpeed=6.0f, 
		  mSpeed= InitSpeed ;
	final static float SpeedFactor=1.0f;
	final static long EventProcessInterval=200;
    /**
     * Reused by scrollToChild for each child rectangle, so no Rect is allocated per focus change.
     */
    final Rect mTempRect = new Rect();
    Scroller mScroller;
    /**
     * Holds queued focus directions (FOCUS_LEFT or FOCUS_RIGHT). convertPendingEv keeps every
     * entry in the same direction.
     */
    LinkedList<Integer> mPendingEvents = new LinkedList<Integer>();
    PhoneCursor mMyCursor;
    BaseAdapter mAdapter;
    SelectionChangeListener mSelChangeListener;
    Point mItemSize;
    /**
     * Index of the child that last took focus. It is used to restore focus when focus re-enters
     * this view.
     */
    int mSavedFocusIdx = 0;
    int mItemSpace;
    
    public static interface SelectionChangeListener {
        public void onSelectionChange(int aNewIdx);
    }
    
    View mLeftArrow, mRightArrow;

    public PhoneHorizontalScrollView(Context aContext) {
        super(aContext);

        initPhoneHorizontalScrollView(aContext);
    }

    public PhoneHorizontalScrollView(Context aContext, AttributeSet attrs) {
    	super (aContext, attrs);

    	initPhoneHorizontalScrollView(aContext);
    	
    	// Attributes not set in XML fall back to the same defaults as the field initialisers.
    	TypedArray arr = aContext.obtainStyledAttributes(attrs, R.styleable.PhoneHorizontalScrollView);
    	InitSpeed=arr.getFloat(R.styleable.PhoneHorizontalScrollView_init_speed, 2.0f);
    	SpeedWaterMark= arr.getFloat(R.styleable.PhoneHorizontalScrollView_speed_water_mark, 3.0f);
    	MaxSpeed = arr.getFloat(R.styleable.PhoneHorizontalScrollView_max_speed, 6.0f);
    	Log.d(TAG,"InitSpeed:　" + InitSpeed 
    			+ "    SpeedWaterMark: " + SpeedWaterMark
    			+ "     MaxSpeed: " + MaxSpeed
    			);
    	arr.recycle();
    	
    	
    }
    
    private void initPhoneHorizontalScrollView(Context aContext) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A LinearInterpolator gives a constant scroll rate, so a duration of distance/mSpeed
        // means a steady mSpeed pixels per millisecond.
        mScroller = new Scroller(aContext, new LinearInterpolator());
    }
    
    public void setSelChangeListener(SelectionChangeListener aListener) {
    	mSelChangeListener=aListener;
    }
    
    public void setLeftRightArrow(View leftArrow, View rightArrow) {
    	mLeftArrow=leftArrow;
    	mRightArrow=rightArrow;
    }
    
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    /**
     * A null cursor is ignored and leaves any earlier cursor in place.
     */
    public void setMyFocus(PhoneCursor focus) {
    	if(focus!=null) {
        	mMyCursor=focus;    		
    		mMyCursor.setSpeed(mSpeed);
        	mMyCursor.hide(false);
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's own size comes straight from its layout params width and height, not from the
        // measure specs.
        LayoutParams lp = getLayoutParams();

        // Every child is forced to exactly mItemSize. Children only exist after init has set
        // mItemSize, so it is non-null whenever this loop runs.
        for (int i = 0; i < getChildCount(); i++) {
            View itmView = getChildAt(i);

            itmView.measure(
                MeasureSpec.makeMeasureSpec(mItemSize.x, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mItemSize.y, MeasureSpec.EXACTLY)
            );
        }

        setMeasuredDimension(lp.width, lp.height);
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View itmView = getChildAt(i);

            // Child i starts at i times (item width plus space). With width 200 and space 20,
            // child 2 spans 440 to 640.
            int left = mItemSize.x * i + mItemSpace * i;
            int right = left + mItemSize.x;
            int top = 0;
            int bottom = top + mItemSize.y;

            itmView.layout(left, top, right, bottom);
        }
        // Show the arrows only where there is more content to scroll to
        if(getChildCount() > 0 && mLeftArrow != null && mRightArrow != null) {
	        // A scroll position of 0 means nothing lies further left, so the left arrow fades out.
	        if(getScrollX() == 0) {
	        	mLeftArrow.animate().alpha(0);
	        } else {
	        	mLeftArrow.animate().alpha(1);
	        }
	        int childCount = getChildCount();
	        if(childCount > 0) {
	        	View lastChild = getChildAt(childCount - 1);
	        	// The right arrow fades out once the last child's right edge is inside the visible
	        	// window (scrollX plus width).
	        	if(lastChild.getRight() <= getScrollX() + getWidth()){
	        		mRightArrow.animate().alpha(0);
	        	} else {
	        		mRightArrow.animate().alpha(1);
	        	}
	        }
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        // Restore focus to the last focused child, or the first one.
        boolean result = false;

        if (getChildCount() > 0) {
            // getChildAt returns null for an index out of range, so a stale saved index falls back
            // to child 0.
            View lastFocus = getChildAt(mSavedFocusIdx);

            if (lastFocus != null) {
                result = lastFocus.requestFocus();
            } else {
                result = getChildAt(0).requestFocus();
            }
        }

        return result;
    }

    /**
     * Maps a left or right D-pad key to a focus direction and queues it. A key in the opposite
     * direction first clears the queue, so [RIGHT, RIGHT] followed by LEFT leaves [LEFT]. It
     * returns true only for those two keys.
     */
    boolean convertPendingEv(KeyEvent aEvent) {
    	// 7 means no focus direction to queue
    	int pendingEv=7;
    	boolean result=false;
    	
    	switch(aEvent.getKeyCode()) {
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		pendingEv=FOCUS_RIGHT;
    		break;
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		pendingEv=FOCUS_LEFT;
    		break;
    	}

    	if( pendingEv != 7) {
    		if( !mPendingEvents.isEmpty() && pendingEv!=mPendingEvents.peekLast() ) {
    			mPendingEvents.clear();
    		}
    		mPendingEvents.add(pendingEv);
    		result=true;

    		//Speed up until MaxSpeed is reached
    		if(mSpeed<MaxSpeed) {
    			// The new speed is pushed to the cursor so its motion keeps pace with the scroll.
    			mSpeed=mSpeed*SpeedFactor;
    			if(mMyCursor!=null)
    				mMyCursor.setSpeed(mSpeed);
    		}
    	}
    	return result;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        boolean result = false;
        
        // Children get the key first. Only unhandled keys reach the queueing logic below.
        result = super.dispatchKeyEvent(aEvent);

        if (result) {
            // == If down key event is handled ==
            return result;
        
        } else {
        	// == Otherwise, act like ListView ==
            int repeatCnt =aEvent.getRepeatCount();
            int eventCode = aEvent.getKeyCode();

            if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // While scrolling, queue the move and consume the key event.
                if (KeyEvent.KEYCODE_DPAD_LEFT == eventCode || KeyEvent.KEYCODE_DPAD_RIGHT == eventCode ) {
                	// deduce pending event
                	if(0==repeatCnt) {
                		// When no scroll is running, returning false lets the framework's normal
                		// focus search move focus, which goes through focusSearch below.
                		if(!mScroller.isFinished()) {
                    		convertPendingEv(aEvent);
                        	result=true;
                		} else {
                			// Setting result to false means the key is not consumed here.
                			result = false;
                		}
                	} 
                	// long press
                	else if( !mScroller.isFinished() ) {
                		// queue at most one event
                		if (mPendingEvents.isEmpty()) {
	                		// Repeats from a held key add at most one entry, so a long press
	                		// cannot build a backlog.
	                		convertPendingEv(aEvent);
                		}
                		result = true;
                	}
            	}
            } 

            // === On key up ===
            else if (KeyEvent.ACTION_UP == aEvent.getAction()) {
	            	// Queue one more move if scrolling fast
	            	if(!mScroller.isFinished()) {
	            		// A key-up during a fast scroll adds one more move in the released key's
	            		// direction.
	            		if(mSpeed > SpeedWaterMark) {
	            			convertPendingEv(aEvent);
	            		}
	            	}

	            	//Slower the mSpeed to InitSpeed
	            	{
	            		// Every key-up resets the speed, whether or not anything was queued.
	            		mSpeed = InitSpeed;

	            		if(mMyCursor!=null)
		            		mMyCursor.setSpeed(mSpeed);
	            	}
            }
        }

        return result;
    }

    void scrollToChild(View aChild) {
    	// Scroll to focused child
    	{
	        aChild.getDrawingRect(mTempRect);
	
	        offsetDescendantRectToMyCoords(aChild, mTempRect);
	
	        // Zero means the child is already fully visible, so no scroll starts.
	        int dest = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
	
	        if (dest != 0) {
	            //=== Start to scroll if not scrolling yet; otherwise, extend duration.
	        	if(!mScroller.isFinished()) {
	        		Log.d(TAG,"ScrollExtend");
	        		// During a running scroll the animation is lengthened and its target moved by
	        		// dest from the current position, so chained moves blend into one scroll. For
	        		// example, dest 280 at speed 2 adds about 140 ms.
	        		mScroller.extendDuration( (int)Math.abs(dest/mSpeed) );
	        		mScroller.setFinalX(mScroller.getCurrX()+dest);
	        	} else {
	        		Log.d(TAG,"ScrollStart");
		            // The duration is |dest| / mSpeed milliseconds. For example, 280 px at speed 2
		            // gives 140 ms.
		            mScroller.startScroll(
		                getScrollX(),
		                0,
		                dest,
		                0,
		                (int)Math.abs( dest/mSpeed )
		            );
	        	}
	            // Invalidating triggers computeScroll, which drives the animation.
	            postInvalidate();
	        }
    	}
    }

    public boolean isScrolling() {
        // computeScrollOffset advances the Scroller's state and returns false once it has
        // finished.
        return mScroller.computeScrollOffset();
    }

    @Override
    public void computeScroll() {
        // computeScroll runs on each draw. Each branch that keeps scrolling posts another
        // invalidate so the next frame arrives.
        if (mScroller.computeScrollOffset()) {
        	// Update scroll position while scrolling...
        	final int curScrollX = mScroller.getCurrX();
            if (getScrollX() != curScrollX) {
            	// Scroll both this view and the cursor's parent.
                scrollTo(curScrollX, 0);
                

        		if(mMyCursor != null) {
        			// The cursor's parent is scrolled to the same offset so the cursor stays
        			// aligned with the items.
        			ViewGroup parent=(ViewGroup)mMyCursor.getParent();
            		parent.scrollTo(curScrollX,0);
                }
            }

            if( !mPendingEvents.isEmpty() ) {
               	// When less than 20 ms of the current scroll remains, the next queued direction is
               	// applied. Its requestFocus leads through requestChildFocus to scrollToChild,
               	// which extends the running scroll.
               	if( mScroller.getDuration()-mScroller.timePassed()<20 ) {
               		// take next roll
               		View focusedChild=getFocusedChild();
               		View next = null;
               		if (focusedChild != null) {
               			// poll removes the direction here, so each queued entry is used only once.
               			next = focusedChild.focusSearch(mPendingEvents.poll());
               		}
               		
           			if (next != null) {
           				next.requestFocus();

           				playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
               		} else {
               			// Clear remained pending event...
               			mPendingEvents.clear();
               		}
               	} else {
               		postInvalidate();
               	}
            } else {
            	postInvalidate();
            }
        } else if(mLeftArrow != null && mRightArrow != null) {//finished
        	// After the scroll ends, the arrows are updated by the same rule as in onLayout.
        	if(getScrollX() == 0) {
	        	mLeftArrow.animate().alpha(0);
	        } else {
	        	mLeftArrow.animate().alpha(1);
	        }
	        int childCount = getChildCount();
	        if(childCount > 0) {
	        	View lastChild = getChildAt(childCount - 1);
	        	if(lastChild.getRight() <= getScrollX() + getWidth()){
	        		mRightArrow.animate().alpha(0);
	        	} else {
	        		mRightArrow.animate().alpha(1);
	        	}
	        } 
        }
    }

    @Override
    public void requestChildFocus(View aChild, View aFocused) {
        int newFocusIdx = indexOfChild(aChild);

        // The listener fires only for a real index change. It runs before mSavedFocusIdx is
        // updated below, so the comparison uses the previous index.
        if (mSelChangeListener != null && newFocusIdx != mSavedFocusIdx) {
        	mSelChangeListener.onSelectionChange(newFocusIdx);
        }
        
    	// === Actual time to get focus
        super.requestChildFocus(aChild, aFocused);

        // === Scroll the view to the new focused child ===
    	scrollToChild(aChild);
    	
        // === Update saved focused index ===
        mSavedFocusIdx = newFocusIdx;
    }
    
    
    @Override
    public View focusSearch(View aFocused, int aDirection) {
        View nextFocus = null;
        Log.d(TAG, "focusSearch: " + toString());

        if (aDirection == View.FOCUS_LEFT || aDirection == View.FOCUS_RIGHT) {
            // == Track down direct child of self (PhoneHorizontalScrollView) ==
            int focusIdx = indexOfChild(aFocused);

            // aFocused may sit deep inside a child. The loop climbs its parents until it finds the
            // direct child of this view, whose index becomes focusIdx.
            View parent = (View)aFocused.getParent();
            while ((focusIdx < 0) && (parent != this)) {
                focusIdx = indexOfChild(parent);
                parent = (View)parent.getParent();
            }

            // == Find nextFocusIdx by FOCUS_LEFT and FOCUS_RIGHT ==
            int nextFocusIdx = -1;
            if (aDirection == View.FOCUS_LEFT) {
            	// toward left
                nextFocusIdx = focusIdx - 1;
            } else if (aDirection == View.FOCUS_RIGHT) {
            	// toward right
                nextFocusIdx = focusIdx + 1;
            }
            // Inside the row, moves go to the neighbouring child by index rather than by screen
            // geometry.
            if (nextFocusIdx >= 0 && nextFocusIdx < getChildCount()) {
                Log.d(TAG, "focusSearch: " + getChildAt(nextFocusIdx).toString() + " focusIdx: " + focusIdx);
                if (getChildAt(nextFocusIdx).isFocusable())
                	nextFocus = getChildAt(nextFocusIdx);
                else {
                	// A non-focusable neighbor blocks the move; keep focus where it is.
                    nextFocus = aFocused;
                }
            } else {
            	// === Search focus in toward LEFT or RIGHT, extend focus to neighbor view. ===
                nextFocus = super.focusSearch(aFocused, aDirection);
                
                //=== Focus leaves this view, so hide the cursor.
                if( nextFocus!=null && -1==indexOfChild(nextFocus)) {
                	if( mMyCursor!=null )
                		mMyCursor.hide(true);
                }
            }
        } else {
        	// === Search focus in TOWARD UP, DOWN or FORWARD, backward, extend focus to neighbor view. ===
            nextFocus = super.focusSearch(aFocused, aDirection);

        	//=== Focus leaves this view, so hide the cursor.
        	if( nextFocus!=null && -1==indexOfChild(nextFocus)) {
            	if( mMyCursor!=null)
            		mMyCursor.hide(true);
            }
        }

        return nextFocus;
    }
    
    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
    	// When no child has focus, only the saved child (or child 0) is offered. Entering the row
    	// by focus then lands on the last selection.
    	if (getFocusedChild() != null)	// Normal focusable, have one child focused
    		super.addFocusables(aFocusables, aDirection, aMode);
        else if (getChildCount() > 0) { // If got no child having focus
        	View savedFocus = getChildAt(mSavedFocusIdx);
            if (savedFocus != null) {
            	aFocusables.add(savedFocus);
            } else {
            	aFocusables.add(getChildAt(0));
            }
        } else {// No child to be focus
        	Log.d(TAG, "do not add self");
        }
    	
    	// The check is posted so it runs after the focus change in progress has settled.
    	post(mFocusChecker);
    }
    
    Runnable mFocusChecker = new Runnable() {
		@Override
		public void run() {
			// When no child ended up focused, the cursor gets hide(false).
			if (getFocusedChild() == null && mMyCursor != null)
				mMyCursor.hide(false);
		}
	};

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
  	  	@Override
  	  	public void onChanged() {
  	  		// Any adapter change rebuilds every child through loadContent.
  	  		loadContent();
  	  	}
  	};
  	
	/**
	 * The adapter must be set before this runs. Views are created with a null convertView, so no
	 * old view is reused.
	 */
	protected void loadContent() {
		// clear content
		removeAllViews();
		
		if(mAdapter.getCount()>0) {
			for(int i= 0; i< mAdapter.getCount(); ++i) {
				View newView = mAdapter.getView(i, null, this);
				if (newView != null) 
					addView(newView, i);
			}
			
			// make it align to left border
			setScrollX(0);
			// The Scroller's final X is reset along with the scroll position, so a scroll still
			// running does not carry the row back to its old offset.
			mScroller.setFinalX(0);
			
			// default selection
			post(new Runnable() {
				@Override
				public void run() {
					// The focus is moved to child 0 only when this view itself holds focus, since
					// a focused child would already show a selection.
					if (isFocused() == true)
						getChildAt(0).requestFocus();
				}
			});
        }
	}
	
    /**
     * @param adapter
     * @param aItemWidth
     * @param aItemHeight
     * @param aSpaceH Width of space between items
     */
    public void init(BaseAdapter adapter, int aItemWidth, int aItemHeight, int aSpaceH) {
    	// The observer is removed from any previous adapter, so only the current adapter triggers
    	// reloads.
    	if(mAdapter != null)
    		mAdapter.unregisterDataSetObserver(mDataSetObserver);
    	mAdapter = adapter;
    	mAdapter.registerDataSetObserver(mDataSetObserver);
    	
        mItemSize = new Point( aItemWidth, aItemHeight );
        mItemSpace = aSpaceH;

        // mItemSize and mItemSpace are set before loadContent, because measuring and layout of the
        // new children read them.
        loadContent();
    }

    /**
     * Returns the horizontal shift that brings aRect into view, checking the right edge first.
     * With width 1000 and scrollX 0, a rect from 1080 to 1280 gives 280. A rect starting at -100
     * with scrollX 0 gives -100.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        int result = 0;
        int width = getWidth();
        int screenLeft = getScrollX();
        int screenRight = screenLeft + width;
        
        if (aRect.right > screenRight) {
            result = aRect.right - screenRight;

        } else if (aRect.left < screenLeft) {
            result = aRect.left - screenLeft;
        }

        return result;
    }
    
    public BaseAdapter getAdapter() {
    	return mAdapter;
	}

	public int getSaveFocusIdx() {
		return mSavedFocusIdx;
	}
	
	public void resetUI() {
		// scroll back to position 0 to reset the UI state
    	scrollTo(0, 0);
    	if(mMyCursor != null) {
	    	View parent = (View)mMyCursor.getParent();
			parent.scrollTo(0, 0);    	
    	}
		// Focus re-entering the row afterwards starts at child 0.
		mSavedFocusIdx = 0;
	}
	
	public void resetUI(int scrollX_positoin, int cursorX_position, int selectionIndex) {
		// The saved index is set first, then the row scrolls, animated, until that child is on
		// screen.
		mSavedFocusIdx = selectionIndex;
		
	    scrollToChild(getChildAt(selectionIndex));
	}
}
