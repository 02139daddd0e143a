/*
 * Sends the "hdinfo" operator to "/product/hd" for a user. The goods id is added only when
 * miaoshaType is 3, and each location part only when it is non-null. It shares the path, and
 * isHttp returning true, with HDGetRequest.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HDInfoRequest extends MyDuokanBaseRequest {
    
    private final String gid;
    private final String userid;
    /**
     * Read only in getParameters, where only the value 3 changes the result.
     */
    private final int miaoshaType;
    private final String province;
    private final String city;
    private final String district;

    public HDInfoRequest(String gid, String userid, int miaoshaType, String province, String city, String district, 
            Activity activity) {
        super(true, activity);
        this.gid = gid;
        this.userid = userid;
        this.miaoshaType = miaoshaType;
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
        // With miaoshaType 1 and all location parts null, the list holds only uid and the operator
        // "hdinfo". With 3, it starts with gid.
        if (miaoshaType == 3) {
            para.add(new BasicNameValuePair("gid", gid));
        }
        if (province != null) {
            para.add(new BasicNameValuePair("province", province));
        }
        if (city != null) {
            para.add(new BasicNameValuePair("city", city));
        }
        if (district != null) {
            para.add(new BasicNameValuePair("district", district));
        }
        // uid and operator are added in every case, after the optional pairs.
        para.add(new BasicNameValuePair("uid", userid));
        para.add(new BasicNameValuePair("operator", "hdinfo"));
        return para;
    }
    
    protected boolean isHttp() {
		return true;
	}

}
