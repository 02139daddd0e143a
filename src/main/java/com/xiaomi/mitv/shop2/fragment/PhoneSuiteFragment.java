/*
 * Shows a product's purchase suites as a row of focusable tabs above a container that holds one
 * PhoneSuitePageFragment per suite. setData may run before or after onCreateView, and whichever
 * comes second calls refreshUI. refreshUI rebuilds the tabs through SuitesAdapter and creates a
 * new page for each suite, and each page sends its own product request. Focusing a tab makes the
 * focus listener call setCurPage, which swaps that tab's page into the container, so a page
 * appears only after a tab gains focus. The host reads the chosen suite's ids back through
 * getSuiteCommitId and getSuiteProductsCommitIds.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.PhoneSuite;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.SavedFocusLinearLayout;
import com.xiaomi.mitv.shop2.widget.SuiteTab;

import java.util.ArrayList;
import java.util.List;

public class PhoneSuiteFragment extends Fragment {

    private final static String TAG = PhoneSuiteFragment.class.getCanonicalName();

    private String mProductName;
    /**
     * Copy of the suites given to setData. It is cleared and refilled rather than replaced, so
     * SuitesAdapter always reads this same list object.
     */
    private ArrayList<PhoneSuite> mSuites = new ArrayList<PhoneSuite>();
    private int mSuiteViewWidth;
    private int mSuiteViewHeight;
    private int mSuiteViewSpace;

    private View mRoot;
    private TextView mTitle;
    private SavedFocusLinearLayout mSuiteTabs;
    private FrameLayout mPageContainer;
    private SuitesAdapter mTabAdapter = new SuitesAdapter();

    /**
     * Kept in step with the tabs: mPages.get(i) belongs to the tab at child index i.
     */
    private List<PhoneSuitePageFragment> mPages = new ArrayList<PhoneSuitePageFragment>();

    /**
     * Index into mPages of the page last shown. The getters range-check it because mPages is empty
     * until refreshUI runs.
     */
    private int mCurrentPage = 0;
    private View.OnClickListener mOnClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setUpView(inflater, container);

        if (mSuites != null) {
            refreshUI();
        }

        return mRoot;
    }


    /**
     * A null suites list keeps the previous suites and skips the refresh, but the name and
     * listener are still replaced. If the view already exists, the UI is rebuilt at once;
     * otherwise onCreateView does it.
     */
    public void setData(String productName, ArrayList<PhoneSuite> suites, View.OnClickListener onClickListener) {
        mProductName = productName;
        mOnClickListener = onClickListener;

        if (suites != null) {
            mSuites.clear();
            mSuites.addAll(suites);

            if (mRoot != null) {
                refreshUI();
            }
        }
    }

    private void setUpView(LayoutInflater inflater, ViewGroup container) {
        mRoot = inflater.inflate(R.layout.fragment_phone_suite, container, false);

        mSuiteViewWidth = getResources().getDimensionPixelSize(R.dimen.suite_view_width);
        mSuiteViewHeight = getResources().getDimensionPixelSize(R.dimen.suite_view_height);
        mSuiteViewSpace = getResources().getDimensionPixelSize(R.dimen.suite_view_space);

        mSuiteTabs = (SavedFocusLinearLayout) mRoot.findViewById(R.id.suite_tabs);
        mPageContainer = (FrameLayout) mRoot.findViewById(R.id.suite_page_container);
        mTitle = (TextView) mRoot.findViewById(R.id.title_text);

        // The title is set here, and refreshUI sets it again when setData passes a product name
        // after the view is created.
        mTitle.setText(mProductName);
    }

    /**
     * Returns early until the root view exists.
     */
    private void refreshUI() {
        if (mSuites == null || mRoot == null) {
            return;
        }

        mTitle.setText(mProductName);

        mSuiteTabs.removeAllViews();

        // Passing null as convertView makes the adapter inflate a new SuiteTab for every suite.
        for (int i = 0; i < mTabAdapter.getCount(); i++) {
            View v = mTabAdapter.getView(i, null, mSuiteTabs);
            mSuiteTabs.addView(v);
        }

        mPages.clear();

        // The old page fragments are dropped on each refresh. Each new page's setData sends a
        // network request for its suite.
        for (int i = 0; i < mTabAdapter.getCount(); i++) {
            PhoneSuitePageFragment p = new PhoneSuitePageFragment();
            p.setData((PhoneSuite) mTabAdapter.getItem(i),  mOnClickListener, getActivity());
            mPages.add(p);
        }

        // Focus is requested 100 ms later, once the new tabs are in the layout. The tab focus that
        // follows is what first shows a page.
        mSuiteTabs.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSuiteTabs.requestFocus();
            }
        }, 100);

    }

    /**
     * Resets the target page's UI only when switching to a different tab, so refocusing the
     * current tab keeps that page's state.
     */
    private void setCurPage(int p){
        if(mCurrentPage != p) {
            mPages.get(p).resetPageUI();
        }

        mCurrentPage = p;

        switchFragment(mPages.get(p));

        // Stores p as the saved focus index, then highlights the text of tab p and unselects the
        // others. The SuiteTab cast holds because every child comes from SuitesAdapter.getView.
        mSuiteTabs.setSavedFocusIdx(p);
        for(int i=0; i<mSuiteTabs.getChildCount(); i++){
            View v = mSuiteTabs.getChildAt(i);
            SuiteTab s = (SuiteTab) v;
            if(i==p){
                s.focusText();
            } else {
                s.unSelectText();
            }
        }
    }

    /**
     * Uses the focused tab's child index as the page index; losing focus changes nothing.
     */
    private View.OnFocusChangeListener mOnTabFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                int p = mSuiteTabs.indexOfChild(v);
                setCurPage(p);
            }
        }
    };

    /**
     * Moves focus back to the tab row when it is elsewhere. Returns true only if focus actually
     * moved, after hiding the current page's cursor and playing the key sound.
     */
    public boolean tryToFocusOnTab(){
        boolean handled = false;
        if(!mSuiteTabs.hasFocus()){
            if(mSuiteTabs.requestFocus() ){
                PhoneSuitePageFragment suiteFragment = getCurFragment();
                if(suiteFragment != null){
                    suiteFragment.hideCursor();
                }

                Util.playKeySound(mSuiteTabs, Util.SOUND_KEYSTONE_KEY);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Returns null while no page exists at mCurrentPage, for example before refreshUI has run.
     */
    public String getSuiteCommitId() {
        if(mCurrentPage < 0 || mCurrentPage >= mPages.size()) {
            return null;
        }
        return mPages.get(mCurrentPage).getSuiteCommitId();
    }

    public List<String> getSuiteProductsCommitIds() {
        if(mCurrentPage < 0 || mCurrentPage >= mPages.size()) {
            return null;
        }
        return mPages.get(mCurrentPage).getSuiteProductsCommitIds();
    }

    /**
     * Does nothing while the activity is finishing. The page replaces whatever sits in the
     * container and is tagged with its class name. commitAllowingStateLoss avoids the exception a
     * plain commit throws after state has been saved.
     */
    protected void switchFragment(Fragment target) {
        if (getActivity().isFinishing()) {
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(
                R.id.suite_page_container, target, target.getClass().getCanonicalName());

        transaction.commitAllowingStateLoss();
    }

    private PhoneSuitePageFragment getCurFragment() {
        return mCurrentPage<0 || mCurrentPage >= mPages.size() ? null : mPages.get(mCurrentPage);
    }

    class SuitesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSuites == null ? 0 : mSuites.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and getView then returns null for them.
            return mSuites != null && position >= 0 && position < mSuites.size() ? mSuites.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(getItem(position) == null)   return null;

            PhoneSuite data = (PhoneSuite) getItem(position);
            SuiteTab result = null;

            if (convertView != null) {
                result = (SuiteTab) convertView;
            } else {
                result = (SuiteTab) LayoutInflater.from(parent.getContext()).inflate(R.layout.suite_tab, null);
            }

            result.setUp(data);

            // Each tab gets the fixed suite view size. Every tab but the first gets the spacing as
            // a left margin, so three tabs have margins 0, space and space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSuiteViewWidth, mSuiteViewHeight);
            if(position!=0) {
                params.leftMargin = mSuiteViewSpace;
            }
            result.setLayoutParams(params);
            result.setFocusable(true);
            result.setFocusableInTouchMode(true);
            result.setOnFocusChangeListener(mOnTabFocusChangeListener);

            return result;
        }
    }

}
