/*
 * Queries "/help/mihome" with a location given as province, city, district, longitude and
 * latitude. All of these go as query parameters and no body is sent. Unlike the other requests
 * shown, it overrides isHttp to return true.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.network.MyNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiHomeRequest extends MyDuokanBaseRequest {
    private final String province;
    private final double longitude;
    private final String district;
    private final String city;
    private final double latitude;

    public MiHomeRequest(String province, String city, String district,
            double longitude, double latitude) {
        super(false, null);
        this.province = province;
        this.city= city;
        this.district = district;
        this.longitude = longitude;
        this.latitude = latitude;

    }

    @Override
    protected boolean isHttp() {
        return true;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/help/mihome";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        // The three text place names use MyNameValuePair with the flag true, while the two
        // coordinates below use plain BasicNameValuePair.
        paras.add(new MyNameValuePair("province", province, true));
        paras.add(new MyNameValuePair("city", city, true));
        paras.add(new MyNameValuePair("district", district, true));
        // String.valueOf on a double gives Java's decimal text, for example 116.4 becomes "116.4",
        // and a very small value such as 0.0001 becomes "1.0E-4".
        paras.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
        paras.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));

        return paras;
    }
}
