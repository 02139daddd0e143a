/*
 * Turns a JSON address-lookup reply into an ordered chain of Region objects running from province
 * to city to district, with street as an optional fourth level. parse builds the JSON object and
 * hands it to parseQueryAddressResponse, which reads flat id and name fields level by level. A
 * JSON syntax error is printed and leaves regions null.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryAddressResponse {
    public Region[] regions;

    /**
     * Always returns a new object; regions is null when the text is not valid JSON or the
     * province, city or district id is missing.
     */
    public static QueryAddressResponse parse(String responseStr) {
        QueryAddressResponse result = new QueryAddressResponse();
        try {
            JSONObject json = new JSONObject(responseStr);
            result.regions = parseQueryAddressResponse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each level is read only when every level above it has a non-empty id, and nothing is
     * returned unless all three top levels are present. For example, a reply with province and
     * city ids but an empty district_id yields null, not a two-element array.
     */
    private static Region[] parseQueryAddressResponse(JSONObject json) {
        Region[] cityList = null;
        String provinceId = json.optString("province_id");
        if(!TextUtils.isEmpty(provinceId)){
            Region province = new Region();
            province.region_id = provinceId;
            province.region_name = json.optString("province_name");

            String cityId = json.optString("city_id");
            if(!TextUtils.isEmpty(cityId)){
                Region city = new Region();
                city.region_id = cityId;
                city.region_name = json.optString("city_name");

                String districtId = json.optString("district_id");
                if(!TextUtils.isEmpty(districtId)){
                    Region district = new Region();
                    district.region_id = districtId;
                    district.region_name = json.optString("district_name");
                    // Only the district entry gets a zipcode; the other levels keep the ""
                    // default.
                    district.zipcode = json.optString("zipcode");

                    String streetId = json.optString("area_id");
                    // An empty area_id gives three levels; otherwise street is appended as the
                    // fourth entry.
                    if(TextUtils.isEmpty(streetId)){
                        cityList = new Region[]{province, city, district};
                    } else{
                        String streetName = json.optString("area_name");
                        Region street = new Region();
                        street.region_id = streetId;
                        street.region_name = streetName;

                        cityList = new Region[]{province, city, district, street};
                    }
                }

            }
        }

        return cityList;
    }
}
