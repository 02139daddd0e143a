/*
 * Parses a JSON array of address objects into a list of MiHomeAddress records, one per array
 * element, keeping each string field plus an int type.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiHomeResponse {
    public List<MiHomeAddress> addressList = new ArrayList<MiHomeAddress>();


    /**
     * Any exception, including one from null or non-array input, is caught and printed. Addresses
     * read before the failure stay in the list, so a partly bad array gives a partial result
     * rather than none.
     */
    public static MiHomeResponse parse(String jsonString) {
        MiHomeResponse response = new MiHomeResponse();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MiHomeAddress miHomeAddress = new MiHomeAddress();
                miHomeAddress.address = jsonObject.optString("address");
                miHomeAddress.city = jsonObject.optString("city");
                miHomeAddress.district = jsonObject.optString("district");
                miHomeAddress.name = jsonObject.optString("name");
                miHomeAddress.province = jsonObject.optString("province");
                miHomeAddress.tel = jsonObject.optString("tel");
                // optInt gives 0 when type is missing or not a number.
                miHomeAddress.type = jsonObject.optInt("type");
                response.addressList.add(miHomeAddress);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public static class MiHomeAddress {
        public String address;
        public String city;
        public String district;
        public String name;
        public String province;
        public String tel;
        public int type;
    }
}
