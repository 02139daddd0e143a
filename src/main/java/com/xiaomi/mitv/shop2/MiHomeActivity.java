/*
 * Finds Mi Home addresses for the user's location and shows them as a list. loadData takes the
 * location the user set in UserLocation, or else the one from BaiduLocationManager. If neither is
 * available, it opens SelectRegionActivity for a result and uses the three region names it
 * returns, with zero coordinates. Both paths end in sendMiHomeRequest, whose observer shows a
 * MiHomeListFragment when at least one address comes back and the failure page otherwise.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.api.location.UserLocation;
import com.xiaomi.mitv.shop2.fragment.MiHomeListFragment;
import com.xiaomi.mitv.shop2.model.MiHomeResponse;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.model.SimpleAddress;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiHomeRequest;
import com.xiaomi.mitv.shop2.util.BaiduLocationManager;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import org.json.JSONObject;

public class MiHomeActivity extends BaseLoadingActivity {

    /**
     * Request code given to startActivityForResult in loadData. onActivityResult does not compare
     * it, so any result that reaches this activity is handled as a region pick.
     */
    private final int REQ_SELECT_REGION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The failure text is set before loadData, so it is already in place if the request below
        // ends on the failure page.
        setFailureMessage(getString(R.string.fail_to_get_mi_home));
        MyMiStatInterface.recordCountEvent("USER_CENTER", "MI_HOME_ENTER");

        loadData();
    }

    /**
     * The user-set location is used only when getIsUserSet is true and the stored JSON is
     * non-null. Missing keys give "" through optString and NaN through optDouble. Otherwise the
     * Baidu location is returned, and it may be null, which loadData handles as unknown.
     */
    private SimpleAddress getSimpleAddress(){
        SimpleAddress addr = null;
        Log.i("TETS", "UserLocation.getIsUserSet(this): " + UserLocation.getIsUserSet(this));
        if(UserLocation.getIsUserSet(this)){
            JSONObject loc = UserLocation.getUserLocation(this);
            if(loc != null){
                String p = loc.optString("province");
                String c = loc.optString("city");
                String d = loc.optString("district");

                Log.i("TEST", String.format("p:%s c:%s d:%s", p, c, d));

                double latitude = loc.optDouble("latitude");
                double longitude = loc.optDouble("longitude");
                addr = new SimpleAddress();
                addr.province = p;
                addr.city = c;
                addr.district = d;
                addr.latitude = latitude;
                addr.longitude = longitude;
                Log.i("TETS", "return setting addr");
                return addr;
            }
        }

        Log.i("TETS", "return baidu addr");
        addr = BaiduLocationManager.INSTANCE.getBaiduLocation();
        return addr;

    }

    private void loadData(){
        // A null address means no location is known. In that case the user must pick a region
        // before any request is sent.
        SimpleAddress a = getSimpleAddress();
        if(a == null){
            // no known location: let the user pick a region
            Intent in = new Intent();
            in.setClass(this, SelectRegionActivity.class);
            in.putExtra("TYPE_KEY", "common");
            startActivityForResult(in, REQ_SELECT_REGION);
        }else{
            sendMiHomeRequest(a.province, a.city, a.district, a.longitude, a.latitude);
        }
    }


    /**
     * With RESULT_OK, the "ADDRESS" extra is parsed as a JSON array of Region read in the order
     * province, city, district, and coordinates of 0 are sent. Any other result code, such as a
     * cancelled pick, finishes the activity because there is no location to query.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            Region [] r = JsonSerializer.getInstance().deserialize(
                    data.getStringExtra("ADDRESS"), Region[].class);
            if(r != null)
                sendMiHomeRequest(r[0].region_name, r[1].region_name, r[2].region_name, 0, 0);
        }else{
            finish();
        }
    }

    /**
     * Sends the request asynchronously. The observer's onRequestCompleted is the only place the
     * result is turned into either the list or the failure page.
     */
    private void sendMiHomeRequest(String province, String city, String district, double lontitude, double latitude){
        MiHomeRequest req = new MiHomeRequest(province, city, district, lontitude, latitude);
        req.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest myBaseRequest, DKResponse dkResponse) {
                // r becomes true only for a parsed response with a non-empty list. A failed check,
                // a null parse or zero addresses all end on the failure page.
                boolean r = false;
                if (Util.checkResponse(dkResponse)) {
                    MiHomeResponse miHomeResponse = MiHomeResponse.parse(dkResponse.getResponse());
                    if(miHomeResponse!=null&&miHomeResponse.addressList.size()>0) {
                        r = true;

                        MiHomeListFragment f = new MiHomeListFragment();
                        f.setData(miHomeResponse.addressList);

                        switchFragment(f);
                    }
                    // The count is recorded whenever parsing succeeds. For example, an empty list
                    // records 0 and then shows the failure page.
                    if(miHomeResponse!=null)
                        MyMiStatInterface.recordNumericPropertyEvent("USER_CENTER", "MI_HOME_COUNT", miHomeResponse.addressList.size());
                }

                if(!r){
                    showFailurePage();
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest myBaseRequest, DKResponse dkResponse) {

            }

            // Abort is not handled here, so the failure page is reached only through
            // onRequestCompleted.
            @Override
            public void onAbort() {

            }
        });
        req.send();
    }

    protected String getLoadingMessage(){
        return getString(R.string.find_mi_home);
    }
}
