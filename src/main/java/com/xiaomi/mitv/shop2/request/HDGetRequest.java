/*
 * Sends the "hdget" operator to "/product/hd" for a goods id and a user, with an optional
 * province, city and district. HDInfoRequest uses the same path and differs by its operator. This
 * class returns true from isHttp and passes true and the activity to the base.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HDGetRequest extends MyDuokanBaseRequest {
    private final String gid;
    private final String userid;
    private final String province;
    private final String city;
    private final String district;

    public HDGetRequest(String gid, String userid, String province, String city,
            String district, Activity activity) {
        super(true, activity);
        this.gid = gid;
        this.userid = userid;
        this.province = province;
        this.city = city;
        this.district = district;

    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/hd";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        para.add(new BasicNameValuePair("gid", gid));
        para.add(new BasicNameValuePair("uid", userid));
        // Each location part is added only when it is non-null. For example, a null city with
        // province and district set sends province and district but no city.
        if (province != null) {
            para.add(new BasicNameValuePair("province", province));
        }
        if (city != null) {
            para.add(new BasicNameValuePair("city", city));
        }
        if (district != null) {
            para.add(new BasicNameValuePair("district", district));
        }
        // The operator is added last on every call. The shared path alone does not select hdget.
        para.add(new BasicNameValuePair("operator", "hdget"));
        return para;
    }
    
    protected boolean isHttp() {
		return true;
	}

}
