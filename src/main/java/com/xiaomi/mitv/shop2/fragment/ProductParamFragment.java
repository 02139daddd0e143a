/*
 * Shows a product parameter image above a list of parameter rows. setData replaces the rows and
 * the image URL, and the inner adapter reads the fragment's mParamData directly. Rows are
 * therefore updated by changing that list and calling notifyDataSetChanged. The root view is
 * inflated once and reused. refreshUI loads the image and refreshes the list only once both the
 * name and the image URL are known and the view is attached.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.PlainViewType;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.ParamItemView;

import java.util.ArrayList;

public class ProductParamFragment extends Fragment {
    private static final String TAG = ProductParamFragment.class.getCanonicalName();

    private ViewGroup mRoot;
    private ImageView mParamImage;
    private String mParamImageUrl;
    private ListView mParamList;
    private String mName;
    private ArrayList<PlainViewType> mParamData = new ArrayList<PlainViewType>();
    private boolean isAdded = false;

    /**
     * Adapter over the enclosing fragment's mParamData; it keeps no copy of its own.
     */
    public class ParamAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ParamAdapter() {

        }

        @Override
        public int getCount() {
            return mParamData.size();
        }

        @Override
        public Object getItem(int pos) {
            // Positions out of range give null instead of throwing.
            if (pos >= 0 && pos < mParamData.size()) {
                return mParamData.get(pos);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is created on first use from the application context, not from the
            // activity.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(App.getInstance().getApplicationContext());
            }

            ParamItemView result;
            if (convertView == null) {
                result = (ParamItemView)mInflater.inflate(R.layout.param_listview_item, parent, false);
            } else {
                result = (ParamItemView)convertView;
            }

            PlainViewType data = (PlainViewType)getItem(position);
            // A null item leaves a reused row showing its previous data.
            if (data != null) {
                result.setData(data);
            }

            return result;
        }
    }

    private ParamAdapter mAdapter;

    public ProductParamFragment() {
        mAdapter = new ParamAdapter();
    }

    /**
     * Replaces all rows; m_view must not be null. The adapter is notified at once. The image load
     * is posted only if the view exists; otherwise onCreateView calls refreshUI.
     */
    public void setData(String name, String m_view_url, PlainViewType[] m_view) {
        mName = name;
        mParamData.clear();
        mParamImageUrl = m_view_url;

        for (int i = 0; i < m_view.length; ++i) {
            mParamData.add(m_view[i]);
        }
        mAdapter.notifyDataSetChanged();

        if (getActivity() != null && mRoot != null) {
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && mRoot != null) {
                        refreshUI();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRoot == null) {
            setUpFragment(inflater, container);
        }
        refreshUI();
        mParamList.requestFocus();
        return mRoot;
    }

    private void setUpFragment(LayoutInflater inflater, ViewGroup container) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.product_param_view, container, false);
        mParamImage = (ImageView)mRoot.findViewById(R.id.product_param_image);
        mParamList = (ListView)mRoot.findViewById(R.id.param_listview);
        mParamList.setDividerHeight(0);
        mParamList.setSelector(new ColorDrawable(0));

        // A blank footer of fixed height leaves space after the last parameter row.
        View footerView = new View(App.getInstance().getApplicationContext());
        int footerHeight = getResources().getDimensionPixelSize(R.dimen.param_listview_footer_height);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight);
        footerView.setLayoutParams(params);
        mParamList.addFooterView(footerView);
        mParamList.setAdapter(mAdapter);
    }

    private void refreshUI() {
        // Does nothing until setData has given a name and an image URL and the view is attached.
        if (mName != null && mParamImageUrl != null && mRoot != null && getActivity() != null) {
            Util.loadImageUseGlide(mParamImageUrl, mParamImage);
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Only stored and returned for the host; nothing in this class reads it.
     */
    public void setAddedFlag(boolean flag){
        isAdded = flag;
    }

    public boolean getAddedFlag(){
        return isAdded;
    }
}
