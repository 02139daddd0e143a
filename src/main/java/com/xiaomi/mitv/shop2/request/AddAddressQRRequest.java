/*
 * Builds the parameters for a request to /qr/addr/url. The type value is always sent; when an
 * address is present, a data value is added that holds the address as JSON, Base64-encoded and
 * then URL-encoded. The JSON carries street, zip, an optional consignee, and province, city and
 * district objects read from the first three entries of the address's match array. Nothing goes in
 * the request body.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.model.SimpleAddress;
import com.xiaomi.mitv.shop2.network.BASE64Encoder;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * add address by QR
 * 
 */
public class AddAddressQRRequest extends MyDuokanBaseRequest {
    /**
     * May be null; then only the type parameter is sent.
     */
    private SimpleAddress mSimpleAddress;
    private final String mType;

    public AddAddressQRRequest(String type, SimpleAddress simpleAddress) {
        super(false, null);
        mType = type;
        mSimpleAddress = simpleAddress;
    }

    @Override
    protected String getPath() {
        return "/qr/addr/url";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("type", mType));
        if (mSimpleAddress != null) {
            JSONObject root = null;
            try {
                root = new JSONObject();
                root.put("address", mSimpleAddress.getStreetStr());
                // The zip comes from the district entry match[2], so match needs at least three
                // entries; an index error is not among the exceptions caught below.
                root.put("zip", mSimpleAddress.match[2].zipcode);
                if (!TextUtils.isEmpty(mSimpleAddress.consignee)) {
                    root.put("consignee", mSimpleAddress.consignee);
                }

                JSONObject province = new JSONObject();
                province.put("id", mSimpleAddress.match[0].region_id);
                province.put("name", mSimpleAddress.match[0].region_name);
                root.put("province", province);

                JSONObject city = new JSONObject();
                city.put("id", mSimpleAddress.match[1].region_id);
                city.put("name", mSimpleAddress.match[1].region_name);
                root.put("city", city);

                JSONObject district = new JSONObject();
                district.put("id", mSimpleAddress.match[2].region_id);
                district.put("name", mSimpleAddress.match[2].region_name);
                root.put("district", district);

                Log.i("AddAddressQRRequest", "AddAddressQRRequest, address: " + root.toString());
                String s = root.toString();
                // getBytes() uses the default charset; the Base64 text is then URL-encoded so
                // characters such as +, / and = arrive intact as a query value.
                s = BASE64Encoder.encode(s.getBytes());
                s = URLEncoder.encode(s, "utf-8");
                paras.add(new BasicNameValuePair("data", s));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return paras;
    }

    @Override
    protected byte[] getInput() {
        // No body; everything travels in the parameters.
        return null;
    }
}
