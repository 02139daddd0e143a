/*
 * Lets the user pick a region through mLevel nested levels on a wheel, keeping one RegionsHolder
 * per level in mRegionsHolders as a stack whose top is the level on screen. initData fills the
 * stack before the view is built. A click on a lower level asks SelectRegionActivity for the child
 * list and blocks input through mInProcess until setData pushes or fills a level. A click on level
 * mLevel - 1 serializes the chosen region of every level to JSON and returns it as the ADDRESS
 * extra of the activity result. onBackPressed pops a level, refetching its list when that level
 * was preloaded without one.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.SelectRegionActivity;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.MyWheelView;

import java.util.ArrayList;
import java.util.List;

public class SelectRegionFragment extends Fragment implements View.OnClickListener {
    private MyWheelView mListView;
    private TextView mTitle;
    private List<RegionsHolder> mRegionsHolders = new ArrayList<RegionsHolder>();
    private int mLevel;
    /**
     * Set when a list request starts and cleared in setData's UI step; while it is set, clicks are
     * ignored and onBackPressed returns false.
     */
    private boolean mInProcess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_region_fragment, container, false);

        if (getArguments() != null) {
            String titleStr = getArguments().getString("TITLE");
            if (!TextUtils.isEmpty(titleStr)){
                MyTitleView myTitleView = (MyTitleView) view.findViewById(R.id.title_view);
                myTitleView.setTitle(titleStr);
            }
        }

        mTitle = (TextView) view.findViewById(R.id.select_region_tv);

        mListView = (MyWheelView) view.findViewById(R.id.list_view);

        // This reads the top holder, so initData must have run before the view is created.
        initAdapter();

        mListView.setOnClickListener(this);

        mListView.requestFocus();

        updateTitle();

        return view;
    }

    /**
     * A negative index means there is no earlier position to restore, so the wheel keeps its
     * default item.
     */
    private void initAdapter(){
        RegionsHolder holder = mRegionsHolders.get(getCurrentLevel());
        mListView.setAdapter(new MyRegionWheelAdapter(holder.regions));
        if (holder.index >= 0){
            mListView.setCurrentItem(holder.index);
        }
    }

    public void initData(List<Region> regions, int level){
        mLevel = level;
        mRegionsHolders.add(createRegionHolder(regions));
    }

    /**
     * Rebuilds the stack from earlier choices. Every level but the last keeps its chosen region
     * and has no list yet; the last level gets result, with the wheel on its preloaded region. For
     * three preloaded regions, holders 0 and 1 are placeholders and holder 2 holds result.
     */
    public void initData(Region[] preLoadRegions, List<Region> result, int level){
        mLevel = level;
        int size = preLoadRegions.length;
        for (int i = 0; i < size; i++){
            RegionsHolder holder = new RegionsHolder();
            holder.index = 0;

            if (i != size - 1){
                holder.regions = null;
                holder.currentRegion = preLoadRegions[i];
            } else {
                holder.regions = result;

                holder.index = holder.regions.indexOf(preLoadRegions[i]);
                holder.currentRegion = null;
            }
            mRegionsHolders.add(holder);
        }
    }

    private RegionsHolder createRegionHolder(List<Region> regions){
        RegionsHolder holder = new RegionsHolder();
        holder.currentRegion = null;
        holder.index = -1;
        holder.regions = regions;
        return holder;
    }


    /**
     * If the top level already has a list, this is a forward step: its wheel choice is recorded
     * and the new list becomes a new level. Otherwise the top is a preloaded level without a list,
     * reached by going back. Its list is filled in and the wheel points at the region chosen there
     * earlier, or stays put if indexOf gives -1.
     */
    public void setData(List<Region> regions){
        RegionsHolder lastHolder = mRegionsHolders.get(mRegionsHolders.size() - 1);
        if (lastHolder.regions != null){
            lastHolder.index = mListView.getCurrentItem();
            lastHolder.currentRegion = lastHolder.regions.get(lastHolder.index);
            mRegionsHolders.add(createRegionHolder(regions));
        } else {
            lastHolder.regions = regions;
            lastHolder.index = lastHolder.regions.indexOf(lastHolder.currentRegion);
            lastHolder.currentRegion = null;
        }


        // The view updates run through runOnUiThread, so setData may be called off the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTitle();
                initAdapter();
                mListView.invalidate();
                mInProcess = false;
            }
        });
    }

    private int getCurrentLevel(){
        return mRegionsHolders.size() - 1;
    }


    /**
     * Joins the regions already chosen on lower levels; the top level has no currentRegion. With A
     * and B chosen on levels 0 and 1 while level 2 is shown, the text is "A  |  B  |  ".
     */
    private void updateTitle(){
        if (mRegionsHolders.size() <= 1){
            mTitle.setText("");
        } else {
            StringBuilder sb = new StringBuilder();
            for (RegionsHolder holder : mRegionsHolders){
                if (holder.currentRegion != null){
                    sb.append(holder.currentRegion.region_name).append("  |  ");
                }
            }
            mTitle.setText(sb.toString());
        }

    }



    @Override
    public void onClick(View v) {
        if (mInProcess) return;
        final int currentItem = mListView.getCurrentItem();
        Region region = mRegionsHolders.get(getCurrentLevel()).regions.get(currentItem);

        // On the final level the choice is stored first, so the loop can take one region from each
        // level 0 to mLevel - 1.
        if (getCurrentLevel() == mLevel - 1){
            mRegionsHolders.get(getCurrentLevel()).index = currentItem;
            mRegionsHolders.get(getCurrentLevel()).currentRegion = region;

            Region[] regions = new Region[mLevel];
            for (int i = 0; i < mLevel; i++){
                regions[i] = mRegionsHolders.get(i).currentRegion;
            }

            try {
                String serialize = JsonSerializer.getInstance().serialize(regions);
                Intent in = new Intent();
                in.putExtra("ADDRESS", serialize);
                getActivity().setResult(Activity.RESULT_OK, in);
                getActivity().finish();
            } catch (Exception ex){
            }
        } else {
            getRegionsFromServer(region.region_id);
        }
    }

    private void getRegionsFromServer(String region_id){
        mInProcess = true;

        ((SelectRegionActivity)getActivity()).getRegions(region_id);
    }

    public boolean onBackPressed() {
        if (mInProcess) return false;
        if (mRegionsHolders.size() > 1){
            mRegionsHolders.remove(getCurrentLevel());

            RegionsHolder holder = mRegionsHolders.get(mRegionsHolders.size() - 1);

            if (holder.regions != null) {
                initAdapter();
                // Restores the position recorded when the user moved forward. index and
                // currentRegion are then cleared because this level is open for choosing again.
                mListView.setCurrentItem(holder.index);
                holder.index = -1;
                holder.currentRegion = null;
                updateTitle();
            } else {
                // A preloaded level without a list is fetched with the id of the region chosen one
                // level below, or "0" for the first level; setData's else branch then fills it.
                String parentId;
                if (mRegionsHolders.size() >= 2){
                    parentId = mRegionsHolders.get(mRegionsHolders.size() - 2).currentRegion.region_id;
                } else {
                    parentId = "0";
                }
                getRegionsFromServer(parentId);
            }
            return true;
        }

        return false;
    }

    /**
     * regions is null for a preloaded level not yet fetched. currentRegion is set once the user
     * has moved past this level. index is the wheel position to restore, or -1 for none.
     */
    class RegionsHolder {
        private Region currentRegion;
        private List<Region> regions;
        private int index;
    }
    
    
    public class MyRegionWheelAdapter implements MyWheelView.MyWheelAdapter {
        private final List<Region> regions;

        public MyRegionWheelAdapter(List<Region> regions) {
            this.regions = regions;
        }

        @Override
        public int getItemsCount() {
            return regions.size();
        }

        @Override
        public String getItem(int index) {
            return regions.get(index).toString();
        }
    }}
