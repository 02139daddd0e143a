/*
 * A scrolling grid whose first child is a header holding a row of buttons, followed by item views
 * laid out in rows below a fixed top offset, with the cursor as the last child. Focus moves
 * between items by child index, wraps among the buttons, and falls back to the parent's search at
 * the edges. Each focus request reloads rows when the row changes and then scrolls, with reserves
 * that depend on the focused child. A one-second animator drives the progress of every item view;
 * it starts when an up or down key is released, queues a rerun if it is already running, and at
 * its end marks on-screen items finished and all others unstarted.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.DuoBaoRecordListActivity;
import com.xiaomi.mitv.shop2.FAQActivity;
import com.xiaomi.mitv.shop2.MiOneRechargeActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.WinnerListActivity;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

import java.util.ArrayList;

public class MiOneScrollView extends SmoothScrollGridView {
	
    private static final String TAG = MiOneScrollView.class.getCanonicalName();
    
    /**
     * Pixel offset where the first item row starts; it also serves as the top reserve when
     * scrolling to a child that has no row tag.
     */
    protected int mMiOneTop;
    
    /**
     * Set by computeBottomTopReserved before every scroll and read by
     * computeScrollDeltaToGetChildRectOnScreen.
     */
    protected int mMyTopReserved;
    protected int mMyBottomReserved;
    
    protected View mMiOneHeader;
    protected ViewGroup mMiOneButtonGroup;
    
    /**
     * The last TextView that focusSearch returned; focus coming from the header goes back to it.
     */
    protected View mLastButtonFocus;

    public MiOneScrollView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
        
        // the first child is the mione header, the MiOneHomeItemViews start after it.
        mItemViewFirstIndex = 1;        
        
        mMiOneTop = getResources().getDimensionPixelSize(R.dimen.mione_scroll_view_top);
        
        // The listener fields are assigned by their initializers before this constructor body
        // runs, so they are non-null here.
        mProgressAnimator = new ValueAnimator();
        mProgressAnimator.setFloatValues(0.0f, 1.0f);
        mProgressAnimator.setDuration(1000);
        mProgressAnimator.addUpdateListener(mProgressUpdateListener);
        mProgressAnimator.addListener(mProgressListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Both views must be in the inflated layout, or the loop below throws a
        // NullPointerException.
        mMiOneHeader = findViewById(R.id.mione_header);
        mMiOneButtonGroup = (ViewGroup) findViewById(R.id.mione_button_group);
        
        for(int i = 0; i < mMiOneButtonGroup.getChildCount(); ++i){
        	View button = mMiOneButtonGroup.getChildAt(i);
        	button.setClickable(true);
        	button.setOnClickListener(mButtonClickListener);
        	button.setOnFocusChangeListener(new OnFocusChangeListener() {				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						// Buttons at positions 0 and 3 are cast to ViewGroup, and their first
						// child's selected state follows focus; the other buttons only scale.
						if(mMiOneButtonGroup.indexOfChild(v) == 0 || mMiOneButtonGroup.indexOfChild(v) == 3){
							ViewGroup temp = (ViewGroup) v;
							temp.getChildAt(0).setSelected(true);
						}
						// A focused button grows to 110% and shrinks back to 100% when it loses
						// focus.
						v.animate()
							.scaleX(1.1f)
							.scaleY(1.1f);
					}
					else{
						if(mMiOneButtonGroup.indexOfChild(v) == 0 || mMiOneButtonGroup.indexOfChild(v) == 3){
							ViewGroup temp = (ViewGroup) v;
							temp.getChildAt(0).setSelected(false);
						}
						v.animate()
							.scaleX(1.0f)
							.scaleY(1.0f);
					}
				}
			});
        }
    }
    
    private OnClickListener mButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The action is chosen by position in the group, so reordering the buttons changes
			// which screen opens; positions past 3 do nothing.
			int index = mMiOneButtonGroup.indexOfChild(v);
			Context context = getContext();
			if(0 == index){
				Log.d(TAG, "button 0 click");
				Intent in = new Intent();
				in.setClass(context, DuoBaoRecordListActivity.class);
				
				context.startActivity(in);
				MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_HOME_BUTTON0_CLICK");
			}
			else if(1 == index){
				Log.d(TAG, "button 1 click");
				Intent in = new Intent();
				in.setClass(context, WinnerListActivity.class);
				
				context.startActivity(in);
				MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_HOME_BUTTON1_CLICK");
			}
			else if(2 == index){
				Log.d(TAG, "button 2 click");
				Intent in = new Intent();
				in.setClass(context, FAQActivity.class);
				// The FAQ screen receives a fixed product id and a title from resources.
				in.putExtra("PID", "95");
				in.putExtra("PRODUCT_NAME", getContext().getString(R.string.mi_one_faq_title));
				
				context.startActivity(in);
				MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_HOME_BUTTON2_CLICK");
			}
			else if(3 == index){
				Intent in = new Intent();
				in.setClass(context, MiOneRechargeActivity.class);
				
				context.startActivity(in);
				// This button also records in preferences that the recharge screen was opened.
				MyPreferenceManager.INSTANCE.putBoolean("MI_ONE_KAIXIBI_CHECKED", true);
				MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_HOME_BUTTON3_CLICK");
			}
		}
	};
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only children 1 through count-2 are sized here, each exactly mItemWidth by mItemHeight;
        // the last child is not measured in this loop.
        for (int index = mItemViewFirstIndex; index < getItemCount(); index++) {
            View child = getChildAt(index);
            child.measure(
                    MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
        }
        
        // The header's layout params are used directly as exact specs, so they must hold pixel
        // sizes.
        ViewGroup.LayoutParams lp = mMiOneHeader.getLayoutParams();
        mMiOneHeader.measure(
        		MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
        		MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));

        // The view's own size comes from its layout params, and the incoming specs are ignored.
        lp = getLayoutParams();
        setMeasuredDimension(lp.width, lp.height);
    }

    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        int colIdx = 0;
        int rowIdx = 0;
        
        // Layout starts at the row at the head of mRows, or at row 0 if there is none.
        if (!mRows.isEmpty()) {
            rowIdx = mRows.peek();
        }
        
        for (int index = mItemViewFirstIndex; index < getItemCount(); index++) {
            View child = getChildAt(index);
            // Example: with mColCnt 4 and a first row of 0, the fifth item is at column 0, row 1,
            // so left = mPadding and top = mMiOneTop + mItemHeight + mItemSpaceV.
            int left = mPadding + mItemWidth * colIdx + mItemSpaceH * colIdx;
            int top = mMiOneTop + mItemHeight * rowIdx + mItemSpaceV * rowIdx;
            int right = left + mItemWidth;
            int bottom = top + mItemHeight;
            child.layout(left, top, right, bottom);
            
            colIdx++;
            if (colIdx % mColCnt == 0) {
                rowIdx++;
                colIdx = 0;
            }
        }
        
        ViewGroup.LayoutParams lp = mMiOneHeader.getLayoutParams();
        // position to the left-top
        mMiOneHeader.layout(0, 0, lp.width, lp.height);
        
        // cursor is the last child view, so it was drawn at last.
        lp = mCursor.getLayoutParams();
        mCursor.layout(0, 0, lp.width, lp.height);
    }
        
    /**
     * The last child is excluded, so with a first index of 1 the item views are children 1 through
     * count-2.
     */
    @Override
    public int getItemCount() {
        return getChildCount() - 1;
    }
    
    /**
     * Called before the parent scrolls, so the delta computation uses reserves that match the
     * child being scrolled to.
     */
    private void computeBottomTopReserved(View aChild) {
    	// item views (tagged with their row) use the default reserved values,
    	// other children reserve the header area at the top
    	
    	if(null == aChild.getTag()){
    		mMyBottomReserved = 0;
    		mMyTopReserved = mMiOneTop;
    	}
    	else{
    		mMyBottomReserved = mBottomReserved;
    		mMyTopReserved = mTopReserved;
    	}
    	
    	Log.d(TAG, "computeBottomTopReserved mMyTopReserved: " + mMyTopReserved + " mMyBottomReserved: " + mMyBottomReserved);
    }
    
    @Override
    protected void scrollToChild(View aChild) {
    	computeBottomTopReserved(aChild);
    	
    	super.scrollToChild(aChild);
    }
    
    @Override
    public View focusSearch(View aFocused, int aDirection) {
        // Starting from the focused view means any case not handled below keeps focus where it is.
        View nextFocus = aFocused;
        
        if (aFocused instanceof MiOneHomeItemView) {
            int focusIdx = indexOfChild(aFocused);
            int nextFocusIdx = -1;
            
            switch (aDirection) {
                case View.FOCUS_LEFT:
                    // Moves are index arithmetic on children. With mColCnt 4, child 6 goes up to 2
                    // and down to 10, and left or right crosses row ends (child 4 right goes to
                    // child 5 in the next row). A target below the first item index, or past the
                    // last item, goes to the parent search.
                    nextFocusIdx = focusIdx - 1;
                    break;
                    
                case View.FOCUS_RIGHT:
                    nextFocusIdx = focusIdx + 1;
                    break;
                    
                case View.FOCUS_UP:
                    nextFocusIdx = focusIdx - mColCnt;
                    break;
                    
                case View.FOCUS_DOWN:
                    nextFocusIdx = focusIdx + mColCnt;
                    break;
                    
                default:
                    break;
            }
            
            if (nextFocusIdx < mItemViewFirstIndex) {
                nextFocus = super.focusSearch(aFocused, aDirection);
            } else if (nextFocusIdx < getItemCount()) {
                nextFocus = getChildAt(nextFocusIdx);
            } else {
                nextFocus = super.focusSearch(aFocused, aDirection);
            }
        }
        else if(mMiOneButtonGroup.indexOfChild(aFocused) >= 0){
        	int nextfocusIndex = mMiOneButtonGroup.indexOfChild(aFocused);
        	switch (aDirection) {
				case View.FOCUS_LEFT:
					nextfocusIndex --;
					// The buttons wrap around: with 4 buttons, left from 0 gives (-1+4)%4 = 3, and
					// right from 3 gives 4%4 = 0.
					nextfocusIndex = (nextfocusIndex + mMiOneButtonGroup.getChildCount())%mMiOneButtonGroup.getChildCount();
					nextFocus = mMiOneButtonGroup.getChildAt(nextfocusIndex);
					break;
					
				case View.FOCUS_RIGHT:
					nextfocusIndex ++;
					nextfocusIndex = (nextfocusIndex + mMiOneButtonGroup.getChildCount())%mMiOneButtonGroup.getChildCount();
					nextFocus = mMiOneButtonGroup.getChildAt(nextfocusIndex);
					break;
					
				case View.FOCUS_UP:
					// Up from a button keeps focus on it and only plays a click.
					playSoundEffect(SoundEffectConstants.CLICK);
					break;
					
				case View.FOCUS_DOWN:
					nextFocus = super.focusSearch(aFocused, aDirection);
					break;

				default:
					break;
			}
        }
        else if(aFocused == mMiOneHeader){
        	// The header returns focus to the button focused last; before any button has been
        	// focused, the parent search decides.
        	if(mLastButtonFocus != null){
        		nextFocus = mLastButtonFocus;
        	}
        	else{
        		nextFocus = super.focusSearch(aFocused, aDirection);
        	}
        }
        
        
        // The cursor is hidden at once whenever focus goes to anything other than an item view.
        if (nextFocus != null && !(nextFocus instanceof MiOneHomeItemView)) {
            mCursor.animate().cancel();
            mCursor.setAlpha(0f);
        }
        
        Log.d(TAG, "focusSearch aFocused: " + aFocused + " aDirection: " + aDirection + " nextFocus: " + nextFocus);
        
        // Any TextView result is remembered, whichever branch produced it.
        if(nextFocus instanceof TextView){
        	mLastButtonFocus = nextFocus;
        }
        
        return nextFocus;
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
    	Log.d(TAG, "addFocusables");
        // While no child holds focus, the view offers only itself, so focus enters it as a whole.
        if (getFocusedChild() != null) {
            // For the case when ItemView is requesting focus
            super.addFocusables(aFocusables, aDirection, aMode);
        } else {
            // Only allow ScrollView to take focus, forbidding descendant
            aFocusables.add(this);
        }
    }
    
    /**
     * Seeds mRows with row 0 and adds up to mColCnt adapter views tagged as row 0, stopping at the
     * first null view. Each view is inserted after the header. Setting mPreFocusRow to 0 lets
     * requestChildFocus detect the first row change.
     */
    protected void initFirstRow() {
        mRows.add(0);
        for (int index = 0; index < mColCnt; index++) {
            View newView = mAdapter.getView(index, null, this);
            if (newView == null) {
                break;
            }
            newView.setTag(0);
            // item ids are 10000 + adapter position
            newView.setId(10000 + index);
            addView(newView, mItemViewFirstIndex + index);
        }
        
        mPreFocusRow = 0;
    }
    
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        int delta = 0;
        
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen");
        
        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = getScrollY() + height;
        
        // The bottom check wins if both edges are off screen. Example: height 1000 and scrollY 200
        // give a screen of 200 to 1200; a rect bottom of 1300 with a bottom reserve of 50 gives
        // +150. A rect top of 150 with a top reserve of 300 gives -350, which is clamped to -200
        // so the scroll never goes above 0.
        if (aRect.bottom > screenBottom) {
            delta = aRect.bottom - screenBottom + mMyBottomReserved;
        } else if (aRect.top < screenTop) {
            delta = aRect.top - screenTop - mMyTopReserved;
            
            if (delta < -getScrollY()) {
                delta = -getScrollY();
            }
        }
        
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen " + aRect + " screenTop " + screenTop + " " + height + " screenBottom " + screenBottom + " delta " + delta);
        
        return delta;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent aEvent) {
        boolean processed = super.executeKeyEvent(aEvent);
        
        int keyCode = aEvent.getKeyCode();
        // A DPAD_UP press that the parent left unhandled, while no scroll is running, scrolls back
        // to the very top if the focused child is in row 0; the duration is the distance divided
        // by mSpeed.
        if (aEvent.getAction() == KeyEvent.ACTION_DOWN
                && KeyEvent.KEYCODE_DPAD_UP == keyCode && !processed && mScroller.isFinished()) {
            View focusedChild = getFocusedChild();
            
            if (focusedChild != null && focusedChild.getTag() != null) {
                // Row tags must be Integer values, because of this cast.
                int row = (Integer) focusedChild.getTag();
                
                if (row == 0) {
                    int delta = -getScrollY();
                    mScroller.startScroll(0, getScrollY(), 0, delta, (int) Math.abs(delta / mSpeed));
                    postInvalidate();
                }
            }
        }
        
        return processed;
    }
    
    @Override
    public void requestChildFocus(View aChild, View aFocused) {
        if (aChild != null && aFocused != null) {
            Log.d(TAG, "requestChildFocus child: " + aChild.toString() + " focused: " + aFocused.toString());
        } else if (aChild != null) {
            Log.d(TAG, "requestChildFocus child: " + aChild.toString());
        } else if (aFocused != null) {
            Log.d(TAG, "requestChildFocus focused: " + aFocused.toString());
        }

        // Item tags must be non-null Integer rows. Moving from row 2 to row 3 loads with
        // FOCUS_DOWN, moving from 3 to 2 loads with FOCUS_UP, and staying on the same row loads
        // nothing.
        if (aChild instanceof MiOneHomeItemView) {
            Integer curRow = (Integer) aChild.getTag();
            int direction = curRow.compareTo(mPreFocusRow);
            if (direction > 0) {
                loadContent(curRow, View.FOCUS_DOWN);
            } else if (direction < 0) {
                loadContent(curRow, View.FOCUS_UP);
            }
            mPreFocusRow = curRow;
            
            // item ids are 10000 + adapter position, so subtract the base to get the position.
            if (mSelectionListener != null) {
                // The position reported to the listener is recovered from the id given at
                // creation.
                int position = aChild.getId() - 10000;
                mSelectionListener.OnViewSelected(aChild, position);
            }
        }
        
        super.requestChildFocus(aChild, aFocused);
        
        // The scroll runs for every child that gets focus, items and header alike.
        scrollToChild(aChild);
    }
    
    /**
     * Passes the refresh to every item view among all the children.
     */
    public void updateProgress(){
        for (int i = 0; i < getChildCount(); i += 1) {
            View child = getChildAt(i);
            if (child instanceof MiOneHomeItemView) {
            	MiOneHomeItemView itemView = (MiOneHomeItemView)child;
            	itemView.updateProgress();
            }
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        boolean result = super.dispatchKeyEvent(aEvent);
        
        int keyCode = aEvent.getKeyCode();
        // Releasing up or down starts the progress animation, or queues it if one is running.
        if (KeyEvent.ACTION_UP == aEvent.getAction()
                && (KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode)) {
            tryToStartProgressAnimation();
        }
        
        return result;
    }
    
    /**
     * Set when a start request arrives while the animator is busy; the end listener uses it to run
     * the animation once more.
     */
    private boolean mPendingAnimation = false;
    
    private ValueAnimator.AnimatorUpdateListener mProgressUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Items in state 2 keep their finished display, and all others follow the shared
			// fraction from 0 to 1.
			float fraction = animation.getAnimatedFraction();
			for(int i = 0; i < getChildCount(); ++i){
				View child = getChildAt(i);
				if(child instanceof MiOneHomeItemView){
					MiOneHomeItemView temp = (MiOneHomeItemView) child;
					// state 2: animation already finished for this item
					if(temp.getState() != 2){
						temp.setPercent(fraction);
					}
				}
			}
			invalidate();
		}
	};
	
	private ValueAnimator mProgressAnimator;
	private Animator.AnimatorListener mProgressListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			// onAnimationEnd also fires after cancel(), which is why tryToCancelProgressAnimation
			// clears this flag first so no rerun follows.
			if(mPendingAnimation){
				tryToStartProgressAnimation();
			}
			markProgressEnd();
		}
	};
	
	public void tryToStartProgressAnimation(){
		Log.d(TAG, "tryToStartProgressAnimation");
		if(!mProgressAnimator.isRunning() && !mProgressAnimator.isStarted()){
			Log.d(TAG, "tryToStartProgressAnimation begin");
			mPendingAnimation = false;
			mProgressAnimator.start();
		}
		else{
			mPendingAnimation = true;
		}
	}
	
	public void tryToCancelProgressAnimation(){
		mPendingAnimation = false;
		if(mProgressAnimator.isRunning() || mProgressAnimator.isStarted()){
			mProgressAnimator.cancel();
		}
	}
	
	/**
	 * Items visible on screen are set to state 2 so later runs skip them, and all others go back
	 * to 0 so they animate when they come into view. Each item must have data, because it is
	 * logged here.
	 */
	private void markProgressEnd(){
		Log.d(TAG, "markProgressEnd");
		for(int i = 0; i < getChildCount(); ++i){
			View child = getChildAt(i);
			if(child instanceof MiOneHomeItemView){
				MiOneHomeItemView temp = (MiOneHomeItemView) child;
				if(isItemViewInScreen(temp)){
					Log.d(TAG, "END temp.getData().product_name: " + temp.getData().product_name);
					temp.setState(2);
				}
				else{
					Log.d(TAG, "START temp.getData().product_name: " + temp.getData().product_name);
					temp.setState(0);
				}
			}
		}
		
		invalidate();
	}
	
	/**
	 * Only the bottom edge is tested, and strictly. Example: with scrollY 200 and height 1000, a
	 * bottom of 210 counts as in, but a bottom of 1200 does not.
	 */
	private boolean isItemViewInScreen(View view){
		int height = getHeight();
		int screenTop = getScrollY();
		int screenBottom = getScrollY() + height;
		
		return (view.getBottom() > screenTop && view.getBottom() < screenBottom) ? true : false;
	}
	
	/**
	 * Resets every item view to state 0, so the next run animates all of them.
	 */
	public void markProgressStartAll(){
		Log.d(TAG, "markProgressStartAll");
		for(int i = 0; i < getChildCount(); ++i){
			View child = getChildAt(i);
			if(child instanceof MiOneHomeItemView){
				MiOneHomeItemView temp = (MiOneHomeItemView) child;
				temp.setState(0);
			}
		}
	}
	
}
