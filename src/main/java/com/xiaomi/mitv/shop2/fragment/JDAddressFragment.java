/*
 * Lets the user pick a delivery region for the order and hands it to the host JDActivity.
 * onCreateView reads the order and the JDResponse from the host, fills a tips line with the
 * order's address and a title with the preloaded regions, and wires two clicks. Clicking the title
 * opens SelectRegionActivity via startActivityForResult; the chosen regions come back as JSON in
 * onActivityResult, are stored in mCurrentRegion, and redraw the title and tips. The OK button
 * passes the stored region ids to sendJDRequest, or shows an error toast while nothing has been
 * chosen. The host must be a JDActivity, since each access to it casts getActivity().
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.JDActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.SelectRegionActivity;
import com.xiaomi.mitv.shop2.model.JDResponse;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

public class JDAddressFragment extends Fragment {

    /**
     * Regions returned by SelectRegionActivity: province, city, county and an optional fourth town
     * entry; null until a result arrives with RESULT_OK.
     */
    private Region[] mCurrentRegion;
    private TextView mTitle;
    private Button mOkButton;
    private JDResponse mJdResponse;
    private TextView mTips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jd_add_address_fragment, container, false);

        mTips = (TextView) v.findViewById(R.id.tv_jd_address_tips);
        ViewOrderResponse orderResponse = getOrderResponse();
        // Assigned before getDisplayAddress runs, which reads the preloaded regions from it.
        mJdResponse = ((JDActivity)getActivity()).getJDResponse();
        String str = getString(R.string.jd_empty_address_2, orderResponse.province, orderResponse.city, orderResponse.district, orderResponse.address);
        mTips.setText(str);

        // init region selector
        mTitle = (TextView) v.findViewById(R.id.tv_jd_address);
        mTitle.setText(getDisplayAddress());
        mTitle.requestFocus();

        mTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyMiStatInterface.recordCountEvent("JD_STAT", "JD_ADDRESS_SHOW_DIALOG");
                showLocationWindow();
            }
        });

        mOkButton = (Button) v.findViewById(R.id.jd_btn_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Indices 0 to 2 are read without checks, so a returned selection must hold at
                // least three regions; the town id is sent only for four entries and stays null
                // otherwise. The stat event below is recorded on every press, whether or not the
                // request is sent.
                if (mCurrentRegion != null){
                    String province = mCurrentRegion[0].region_id;
                    String city = mCurrentRegion[1].region_id;
                    String county = mCurrentRegion[2].region_id;
                    String town = null;
                    if (mCurrentRegion.length == 4){
                        town = mCurrentRegion[3].region_id;
                    }
                    ((JDActivity)getActivity()).sendJDRequest("jd", province, city, county, town, null);
                }else{
                    Util.showToastError(getActivity(), getString(R.string.jd_address_invalid));
                }
                MyMiStatInterface.recordCountEvent("JD_STAT", "JD_ADDRESS_CONFIRM");
            }
        });

        String type = mJdResponse.getAddressType();

        initWindow(type, mJdResponse);

        return v;
    }

    /**
     * Joins the preloaded regions with the jd_address_space separator using each Region's
     * toString, e.g. three regions give r0, separator, r1, separator, r2. With no preloaded
     * regions the jd_address_space_2 text is used instead, and an empty array yields an empty
     * string.
     */
    private String getDisplayAddress() {
        StringBuffer sb = new StringBuffer();
        Region[] region = mJdResponse.getPreloadRegions();
        if(region == null){
            sb.append(getString(R.string.jd_address_space_2));
        }else{
            for(int i = 0; i < region.length; i++){
                sb.append(region[i]);
                if(i != region.length - 1){
                    sb.append(getString(R.string.jd_address_space));
                }
            }
        }
        return sb.toString();
    }

    /**
     * The level and the preloaded regions (as JSON under ADDRESS) let the selector start from the
     * current address; the same ADDRESS key carries the chosen regions back to onActivityResult.
     */
    public void showLocationWindow(){
        Intent i = new Intent();
        i.setClass(getActivity(), SelectRegionActivity.class);
        i.putExtra("TYPE_KEY", "jd");
        i.putExtra("LEVEL_KEY", mJdResponse.addressLevel);

        Region [] region = mJdResponse.getPreloadRegions();
        if(region != null){
            String json = JsonSerializer.getInstance().serialize(region);
            i.putExtra("ADDRESS", json);
        }
        startActivityForResult(i, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; a cancelled result keeps the previous selection, and
        // before any OK result mCurrentRegion stays null.
        if(resultCode == Activity.RESULT_OK){
            mCurrentRegion = JsonSerializer.getInstance().deserialize(data.getStringExtra("ADDRESS"), Region[].class);
            setupUIWithCurrentRegion();
        }
    }

    private void initWindow(String type, JDResponse response) {
    }

    /**
     * Builds two strings in step: the title separates names with jd_address_space and has no
     * trailing separator, while the tips put jd_address_space_3 after every name so setTips can
     * append the street address. For [P, C, D] the title is P sep C sep D and the tips P s3 C s3 D
     * s3 before the address.
     */
    private void setupUIWithCurrentRegion(){
        if(mCurrentRegion != null){
            StringBuffer sb = new StringBuffer();
            StringBuffer tips = new StringBuffer();
            String province = mCurrentRegion[0].region_name;
            sb.append(province).append(getString(R.string.jd_address_space));
            tips.append(province).append(getString(R.string.jd_address_space_3));
            String city = mCurrentRegion[1].region_name;
            sb.append(city).append(getString(R.string.jd_address_space));
            tips.append(city).append(getString(R.string.jd_address_space_3));
            String county = mCurrentRegion[2].region_name;
            sb.append(county);
            tips.append(county).append(getString(R.string.jd_address_space_3));
            if (mCurrentRegion.length == 4){
                sb.append(getString(R.string.jd_address_space));
                String town = mCurrentRegion[3].region_name;
                sb.append(town);
                tips.append(town).append(getString(R.string.jd_address_space_3));
            }
            mTitle.setText(sb.toString());
            setTips(tips);
        }
    }

    /**
     * Appends the order's street address, wraps the whole in the jd_tips format, and switches the
     * tips to white text with a leading info icon.
     */
    private void setTips(StringBuffer sb){
        mTips.setTextColor(getResources().getColor(R.color.white));
        sb.append(getOrderResponse().address);
        mTips.setText(getString(R.string.jd_tips, sb.toString()));
        mTips.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jd_info2, 0, 0, 0);
    }

    private ViewOrderResponse getOrderResponse(){
        return ((JDActivity)getActivity()).getViewOrderResponse();
    }
}
