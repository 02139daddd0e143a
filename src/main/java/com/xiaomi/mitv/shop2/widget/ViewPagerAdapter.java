/*
 * Serves pages from an array set by setPages. instantiateItem adds the page view to the container
 * itself and returns the view as the page key, and destroyItem removes it again.
 */
package com.xiaomi.mitv.shop2.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter over a fixed array of page views; each page is added to the pager when shown and
 * removed when dropped.
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * Empty until setPages is called, so the count starts at 0.
     */
    private View[] mPages = new View[0];

    public ViewPagerAdapter() {
    }

    public void setPages(View[] pages) {
        mPages = pages;
        // Tells the pager the count may have changed so that it rebuilds its pages.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages[position];
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
