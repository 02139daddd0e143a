/*
 * Builds a horizontal row of menu buttons from a bit mask of button types, with each type mapped
 * to its own click listener, and drives selection with the D-pad instead of focus. addButton sets
 * a bit and stores the listener, and createMenu inflates one TextView per set bit and records it
 * by type. show and setMenuItemSelect mark one button selected. While a button is selected,
 * dispatchKeyEvent moves the selection left or right with wrap-around and sends Enter or D-pad
 * center to the selected type's listener. hide clears the selection, which is also what isShowMenu
 * reports.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MenuWidget extends LinearLayout {
    private final String TAG = MenuWidget.class.getCanonicalName();
    /**
     * Button type flags are distinct powers of two, so several can be ORed into mMenuType; each
     * value is also the key in both maps and the tag of its button view.
     */
    public final static int RecommendType = 1 ;
    public final static int CommentType = 2 ;
    public final static int ParamType = 4;
    public final static int VideoType = 8;
    public final static int DetailType = 0x10;
    private int mMenuType = 0 ;
    /**
     * Keyed by button type; addButton stores listeners here and the Enter handler reads them back.
     */
    private ConcurrentHashMap<Integer , View.OnClickListener> mListenerMap = new ConcurrentHashMap<Integer , View.OnClickListener>() ;
    private ConcurrentHashMap<Integer , View> mButtonMap = new ConcurrentHashMap<Integer , View>() ;

    private int mMenuInternal = 0 ;
    private int mMenuWidth = 0 ;
    private int mMenuHeight = 0 ;
    /**
     * Set once createMenu has run; after that, addButton rebuilds the row itself.
     */
    private boolean hasCreated = false;
    /**
     * The button currently shown as selected, or null when the menu is hidden; isShowMenu and all
     * key handling depend on it.
     */
    private View mCurrentSelectView = null ;

    private CharSequence[] mButtonTextArr;

    public MenuWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL) ;
        mButtonTextArr = getResources().getTextArray(R.array.menu_str_arr);
        mMenuInternal = getResources().getDimensionPixelSize(R.dimen.menu_internal) ;
        mMenuWidth = getResources().getDimensionPixelSize(R.dimen.menu_width) ;
        mMenuHeight = getResources().getDimensionPixelSize(R.dimen.menu_height) ;

    }

    /**
     * ORing keeps earlier types, so adding the same type twice leaves the mask unchanged and only
     * replaces its listener. The rebuild is posted to the view's message queue rather than run
     * inline.
     */
    public void addButton(int aButtonType , OnClickListener aListener){
        mMenuType = mMenuType |aButtonType ;
        mListenerMap.put(aButtonType , aListener) ;
        if(hasCreated){
            post(new Runnable() {
                @Override
                public void run() {
                    createMenu() ;
                }
            }) ;

        }
    }

    public void createMenu(){
        // -1 matches no type, so when nothing was selected, nothing is selected after the rebuild.
        int viewTag = -1 ;
        if(mCurrentSelectView != null){
            // The selected type is read before removeAllViews so the same type can be reselected
            // among the new views.
            viewTag = (Integer)mCurrentSelectView.getTag();
        }
        removeAllViews();
        // Buttons are added in a fixed order (Detail, Video, Param, Comment, Recommend) regardless
        // of addButton order; for example a mask of 0x12 (Detail and Comment) yields Detail first,
        // then Comment. Only the Detail button gets no left margin.
        if((mMenuType & DetailType ) != 0){
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.menu_view, null, false);
            // Label indexes 0 to 4 follow this order, so menu_str_arr needs at least five entries.
            view.setText(mButtonTextArr[0]);
            LayoutParams lp = new LayoutParams(mMenuWidth, mMenuHeight) ;
            view.setLayoutParams(lp);
            view.setTag(Integer.valueOf(DetailType));
            addView(view);
            mButtonMap.put(DetailType, view) ;
        }
        if((mMenuType & VideoType ) != 0){
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.menu_view, null, false);
            view.setText(mButtonTextArr[1]);
            LayoutParams lp = new LayoutParams(mMenuWidth, mMenuHeight) ;
            lp.leftMargin = mMenuInternal;
            view.setLayoutParams(lp);
            view.setTag(Integer.valueOf(VideoType));
            addView(view);
            mButtonMap.put(VideoType, view) ;
        }
        if((mMenuType & ParamType ) != 0){
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.menu_view, null, false);
            view.setText(mButtonTextArr[2]);
            LayoutParams lp = new LayoutParams(mMenuWidth, mMenuHeight) ;
            lp.leftMargin = mMenuInternal ;
            view.setLayoutParams(lp);
            view.setTag(Integer.valueOf(ParamType));
            addView(view);
            mButtonMap.put(ParamType , view) ;
        }
        if((mMenuType & CommentType ) != 0){
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.menu_view, null, false);
            view.setText(mButtonTextArr[3]);
            LayoutParams lp = new LayoutParams(mMenuWidth, mMenuHeight) ;
            lp.leftMargin = mMenuInternal ;
            view.setLayoutParams(lp);
            view.setTag(Integer.valueOf(CommentType));
            addView(view);
            mButtonMap.put(CommentType , view) ;
        }
        if((mMenuType & RecommendType) != 0){
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.menu_view, null, false);
            view.setText(mButtonTextArr[4]);
            LayoutParams lp = new LayoutParams(mMenuWidth, mMenuHeight) ;
            lp.leftMargin = mMenuInternal ;
            view.setLayoutParams(lp);
            view.setTag(Integer.valueOf(RecommendType));
            addView(view);
            mButtonMap.put(RecommendType , view) ;
        }
        // Reselects the type captured at the start, now mapped to its newly inflated view because
        // mButtonMap entries were just replaced.
        setMenuItemSelect(viewTag) ;
        hasCreated = true ;
    }

    /**
     * Makes the row focusable and requests focus so key events reach dispatchKeyEvent, then
     * selects the button whose type is viewTag; an unknown type leaves nothing selected.
     */
    public void show(int viewTag){
        setFocusable(true);
        requestFocus() ;
        setMenuItemSelect(viewTag) ;
    }

    /**
     * Drops focusability and clears the selection; a selection must exist when this is called,
     * since mCurrentSelectView is dereferenced directly.
     */
    public void hide(){
        setFocusable(false);
        mCurrentSelectView.setSelected(false);
        mCurrentSelectView = null ;
    }

    public boolean isShowMenu(){
        return (mCurrentSelectView != null) ;
    }

    /**
     * Looks the type up in mButtonMap; on a miss mCurrentSelectView becomes null.
     */
    public void setMenuItemSelect(int aViewTag){
        mCurrentSelectView = mButtonMap.get(aViewTag) ;
        if(mCurrentSelectView != null){
            mCurrentSelectView.setSelected(true) ;
        }
    }


    /**
     * Acts only on key-down events while a button is selected; every other event, including
     * key-up, returns false without reaching super or the children.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        boolean handled = false ;
        if(aEvent.getAction() == KeyEvent.ACTION_DOWN && mCurrentSelectView != null && mCurrentSelectView.isSelected()){
            int aKeyCode = aEvent.getKeyCode() ;
            if(KeyEvent.KEYCODE_DPAD_LEFT == aKeyCode){
                // Moving left from the first child wraps to the last: with three buttons, index 0
                // becomes -1 and is reset to 2.
                int index = indexOfChild(mCurrentSelectView);
                index-- ;
                if(index < 0){
                    index = getChildCount() - 1 ;
                }
                mCurrentSelectView.setSelected(false);
                mCurrentSelectView = getChildAt(index) ;
                mCurrentSelectView.setSelected(true);
                Util.playKeySound(this , Util.SOUND_KEYSTONE_KEY);
                handled = true ;
            }else if(KeyEvent.KEYCODE_DPAD_RIGHT == aKeyCode){
                // Moving right from the last child wraps to the first: with three buttons, index 2
                // becomes 3 and is reset to 0.
                int index = indexOfChild(mCurrentSelectView);
                index++ ;
                if(index >= getChildCount()){
                    index = 0 ;
                }
                mCurrentSelectView.setSelected(false);
                mCurrentSelectView = getChildAt(index) ;
                mCurrentSelectView.setSelected(true);
                Util.playKeySound(this , Util.SOUND_KEYSTONE_KEY);
                handled = true ;
            }else if(KeyEvent.KEYCODE_DPAD_CENTER == aKeyCode || KeyEvent.KEYCODE_ENTER == aKeyCode){
                // The button's tag is its type flag, used to fetch the listener that addButton
                // stored.
                int theType = (Integer)mCurrentSelectView.getTag() ;
                OnClickListener listener = mListenerMap.get(theType);
                listener.onClick(mCurrentSelectView);
                Util.playKeySound(this , Util.SOUND_KEYSTONE_KEY);
                // The click is counted as a statistics event whose only parameter is the numeric
                // type, e.g. "16" for Detail.
                HashMap<String, String> params = new HashMap<>();
                params.put("type", String.valueOf(theType));
                MyMiStatInterface.recordCountEvent("DETAIL_STAT", "DETAIL_MENU_CLICK", params);
                handled = true ;
            }else{
                // Other keys pressed while a button is selected go through normal dispatch.
                handled = super.dispatchKeyEvent(aEvent);
            }
        }
        return handled ;
    }
}
