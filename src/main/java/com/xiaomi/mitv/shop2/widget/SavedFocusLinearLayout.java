/*
 * Row of tabs that remembers which child should take focus when focus enters from outside, and
 * moves left and right strictly by child order. The caller sets the remembered index with
 * setSavedFocusIdx. Both onRequestFocusInDescendants and addFocusables use that index and fall
 * back to the first child when it is out of range. When focus leaves the row, the remembered
 * child, cast to SuiteTab, gets selectText, and a search that finds nothing plays an error sound.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;

public class SavedFocusLinearLayout extends LinearLayout {
    private static final String TAG = SavedFocusLinearLayout.class.getCanonicalName();

    public SavedFocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        boolean result = false;
        Log.d(TAG, "onRequestFocusInDescendants");

        if (getChildCount() > 0) {
            // getChildAt returns null for an index outside the children, so the first child is the
            // fallback.
            View v2 = getChildAt(mSavedFocusIdx);
            if (v2 != null) {
                result = v2.requestFocus();
            } else {
                result = getChildAt(0).requestFocus();
            }
        }

        return result;
    }

    private int mSavedFocusIdx = 0;

    public void setSavedFocusIdx(int idx) {
        mSavedFocusIdx = idx;
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        Log.d(TAG, "addFocusables");
        // With a child already focused, focusable descendants are offered as usual. Otherwise only
        // the remembered child is offered, so a search from outside lands on it, and an empty row
        // offers itself.
        if(getFocusedChild() != null) {
            super.addFocusables(views, direction, focusableMode);
        } else {
            if(getChildCount() > 0) {
                View v2 = getChildAt(mSavedFocusIdx);
                if(v2 != null) {
                    views.add(v2);
                } else {
                    views.add(getChildAt(0));
                }
            } else {
                Log.d(TAG, "add self");
                views.add(this);
            }
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        Log.d(TAG,"focusSearch: " + SavedFocusLinearLayout.this.toString());
        View result = null;
        if(direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            // The focused view may be nested inside a child, so ancestors are climbed until the
            // direct child of this layout is found.
            int focusIdx = SavedFocusLinearLayout.this.indexOfChild(focused);
            View ancestor = (View) focused.getParent();
            while(focusIdx < 0 && ancestor != SavedFocusLinearLayout.this) {
                focusIdx = SavedFocusLinearLayout.this.indexOfChild(ancestor);
                ancestor = (View)ancestor.getParent();
            }

            int nextIdx = -1;
            if(direction == View.FOCUS_LEFT){
                nextIdx = focusIdx - 1;
            } else if(direction == View.FOCUS_RIGHT) {
                nextIdx = focusIdx + 1;
            }

            // With three children and child 1 focused, right gives 2. From 2, right gives 3, which
            // is out of range, so the normal search runs.
            if(nextIdx >= 0 && nextIdx < SavedFocusLinearLayout.this.getChildCount()) {
                Log.d(TAG, "focusSearch: " + SavedFocusLinearLayout.this.getChildAt(nextIdx).toString()
                        + " focusIdx: " + focusIdx);
                result = SavedFocusLinearLayout.this.getChildAt(nextIdx);
            } else {
                result = super.focusSearch(focused, direction);
                // A result outside the direct children means focus is leaving the row, so the
                // remembered tab gets selectText. The chosen child must be a SuiteTab for the cast
                // to succeed.
                if((result != null) && (-1 == SavedFocusLinearLayout.this.indexOfChild(result))){
                    if(SavedFocusLinearLayout.this.getChildCount() > 0) {
                        SuiteTab tab = (SuiteTab)SavedFocusLinearLayout.this.getChildAt(mSavedFocusIdx);
                        if (tab == null) {
                            tab = (SuiteTab)SavedFocusLinearLayout.this.getChildAt(0);
                        }
                        tab.selectText();
                    }
                }

                if (result == null) {
                    Util.playKeySound(this, Util.SOUND_ERROR_KEY);
                }
            }
        } else {
            // Up and down always use the normal search, with the same handling when focus leaves
            // the row.
            result = super.focusSearch(focused, direction);
            if((result != null) && (-1 == SavedFocusLinearLayout.this.indexOfChild(result))){
                if(SavedFocusLinearLayout.this.getChildCount() > 0) {
                    SuiteTab tab = (SuiteTab)SavedFocusLinearLayout.this.getChildAt(mSavedFocusIdx);
                    if (tab == null) {
                        tab = (SuiteTab)SavedFocusLinearLayout.this.getChildAt(0);
                    }
                    tab.selectText();
                }
            }

            if (result == null) {
                Util.playKeySound(this, Util.SOUND_ERROR_KEY);
            }
        }

        return result;
    }
}
