/*
 * Shows a vertical, focusable list of addresses that is handed in through setData before the view
 * is created. When no list has been set, onCreateView returns null and nothing is shown; otherwise
 * it attaches a MiHomeListAdapter, aligns the grid to its low edge and selects the first row. Each
 * row's holder colours its texts and divider line one way while focused and another way otherwise.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.MiHomeResponse;
import com.xiaomi.mitv.shop2.widget.BaseGridView;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.util.List;

public class MiHomeListFragment extends Fragment {

    public static final String TAG = "MiHomeListFragment";
    private VerticalGridView mListView;
    private MiHomeListAdapter mAdapter;
    private List<MiHomeResponse.MiHomeAddress> mAddressList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("MiHomeListFragment", "onCreateView");
        View view = inflater.inflate(R.layout.mihome_list_layout, container, false);

        // setData must come before the view is created; a later call only stores the list and does
        // not refresh what is shown.
        if (mAddressList == null) {
            return null;
        }
        mListView = (VerticalGridView) view.findViewById(R.id.list_view);
        initAdapter(mAddressList);
        mListView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_LOW_EDGE);
        mListView.requestFocus();

        return view;
    }


    public void setData(List<MiHomeResponse.MiHomeAddress> addressList) {
        mAddressList = addressList;
    }


    /**
     * The adapter keeps the same list reference, so later changes to that list appear only after
     * the adapter is notified.
     */
    private void initAdapter(List<MiHomeResponse.MiHomeAddress> addressList) {
        mAdapter = new MiHomeListAdapter(addressList);
        mListView.setAdapter(mAdapter);
        mListView.setSelectedPosition(0);
    }

    /**
     * Non-static so that getString calls go to the enclosing fragment.
     */
    class MiHomeListAdapter extends RecyclerView.Adapter {

        List<MiHomeResponse.MiHomeAddress> addressList;

        public MiHomeListAdapter(List<MiHomeResponse.MiHomeAddress> addressList) {
            this.addressList = addressList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mi_home_list_item, viewGroup, false);
            RecyclerView.ViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof MyViewHolder){
                MyViewHolder holder = (MyViewHolder) viewHolder;
                MiHomeResponse.MiHomeAddress homeAddress = addressList.get(i);
                // Type 1 and type 2 add a suffix to the name; any other type adds nothing, e.g.
                // type 2 shows the name followed by the type_mi_fix text.
                String type = "" ;
                if (homeAddress.type == 1) {
                    type = getString(R.string.type_mi_home);
                }else if(homeAddress.type == 2){
                    type = getString(R.string.type_mi_fix);
                }

                holder.mName.setText(homeAddress.name + type);
                holder.mTel.setText(homeAddress.tel);
                holder.mAddress.setText(homeAddress.address);
            }
        }

        @Override
        public int getItemCount() {
            return addressList.size();
        }
    };

    /**
     * Reads its colours once, in the constructor, from the App instance's resources. Focus
     * switches the three texts and the divider line to mFocusColor; losing focus restores white
     * text and a white_20 line.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener{

        public TextView mName ;
        public TextView mTel ;
        public TextView mAddress ;
        public View mLine ;
        private int mFocusColor ;
        private int mNormalColor ;

        public MyViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mTel = (TextView) itemView.findViewById(R.id.tv_tel);
            mAddress = (TextView) itemView.findViewById(R.id.tv_address);

            mLine = itemView.findViewById(R.id.line);
            itemView.setOnFocusChangeListener(this);

            mFocusColor = App.getInstance().getResources().getColor(R.color.mi_home_text_color);
            mNormalColor = App.getInstance().getResources().getColor(R.color.white);

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mName.setTextColor(mFocusColor);
                mTel.setTextColor(mFocusColor);
                mAddress.setTextColor(mFocusColor);
                mLine.setBackgroundColor(mFocusColor);
            }else {
                mName.setTextColor(mNormalColor);
                mTel.setTextColor(mNormalColor);
                mAddress.setTextColor(mNormalColor);
                mLine.setBackgroundColor(App.getInstance().getResources().getColor(R.color.white_20));
            }
        }
    }
}
