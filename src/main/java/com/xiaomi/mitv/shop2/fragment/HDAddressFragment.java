/*
 * Lets the user pick a region for the HD step and passes it to the host activity. initData sets
 * the starting region and type before the view is built, and onCreateView shows them and opens
 * SelectRegionActivity right away. The picker gets the type, a title and the current region as
 * JSON, and returns the new region the same way, which replaces mCurrentRegion and updates the
 * labels. The OK button hands the region to HDActivity, so the host must be that activity, or
 * shows a toast when no region is set.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.HDActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.SelectRegionActivity;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.util.Util;

public class HDAddressFragment extends Fragment {

    private Region[] mCurrentRegion;
    private TextView mTips;
    private TextView mTitle;
    private String mType;
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hd_address_fragment, container, false);
        mTips = (TextView) view.findViewById(R.id.tv_hd_address_tips);
        mTitle = (TextView) view.findViewById(R.id.tv_hd_address);
        setupTips();
        mTitle.requestFocus();
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationWindow();
            }
        });
        final Button button = (Button)view.findViewById(R.id.hd_address_btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the host to HDActivity, which fails with any other host.
                if (mCurrentRegion != null) {
                    ((HDActivity)getActivity()).startHDWithRegion(mCurrentRegion);
                } else {
                    Util.showToastError(getActivity(), getString(R.string.please_input_address));
                }
            }
        });

        // Posting to the main looper opens the picker after onCreateView has returned the view,
        // not while it is being built.
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showLocationWindow();
            }
        });
        return view;
    }

    public void showLocationWindow() {
        Intent in = new Intent();
        in.setClass(getActivity(), SelectRegionActivity.class);
        in.putExtra("TYPE_KEY", mType);
        in.putExtra("TITLE", getString(R.string.hd_select_region_title));
        if (mCurrentRegion != null) {
            String serializedRegion = JsonSerializer.getInstance().serialize(mCurrentRegion);
            in.putExtra("ADDRESS", serializedRegion);
        }
        startActivityForResult(in, 0);
    }

    /**
     * Any OK result is accepted, whatever the request code, and its "ADDRESS" extra is parsed back
     * into a Region array.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            mCurrentRegion = JsonSerializer.getInstance().deserialize(
                    data.getStringExtra("ADDRESS"), Region[].class);
            setupTips();
        }
    }

    /**
     * Joins the region parts with one separator for the tips text and another for the title. Both
     * labels are rewritten on each loop pass, so the final pass leaves the full strings. An empty
     * array makes the tips visible without setting their text.
     */
    private void setupTips() {
        if (mCurrentRegion != null) {
            mTips.setVisibility(View.VISIBLE);
            StringBuffer sb = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();
            for (int i = 0; i < mCurrentRegion.length; i++) {
                sb.append(mCurrentRegion[i]);
                sb2.append(mCurrentRegion[i]);
                if (i != mCurrentRegion.length - 1) {
                    sb.append(getString(R.string.jd_address_space_3));
                    sb2.append(getString(R.string.jd_address_space));
                }
                mTips.setText(getString(R.string.hd_get_address, sb.toString()));
                mTitle.setText(sb2.toString());
            }
        } else {
            mTips.setVisibility(View.INVISIBLE);
            mTitle.setText(getString(R.string.address_city));
        }
    }

    /**
     * Must run before onCreateView for the starting region to be shown; null starts with no
     * region.
     */
    public void initData(Region[] initRegions, String type) {
        mCurrentRegion = initRegions;
        mType = type;
    }

}
