/*
 * Holds one delivery address and converts it to and from flat JSON. parse accepts types either as
 * a JSON array or as a comma-separated string, while toString always writes an array, so a parse
 * of toString output keeps the list. getRegions turns the id and name pairs into Region objects,
 * using empty strings in place of nulls. getHiddenTel masks the phone number for display.
 * parseBindingAddress reuses parse and only marks the result as coming from the bound account.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery address. The JSON form is flat: address_id, consignee, tel, zipcode, address,
 * province_id, province_name, city_id, city_name, district_id, district_name, area_id (int, 0 =
 * none), area_name and types (array of the product types it serves, or one comma-separated
 * string). toString() writes that same form, so parse(toString()) gives the address back.
 */
public class Address {
    public String address_id;
    public String consignee;
    public String tel;
    public String zipcode;
    public String address;
    public String province_id;
    public String province_name;
    public String city_id;
    public String city_name;
    public String district_id;
    public String district_name;
    public int area_id;
    public String area_name;
    /**
     * Starts empty and only parse appends to it.
     */
    public List<String> types = new ArrayList<String>();
    /**
     * Only parseBindingAddress sets this. toString does not write it, so it is lost on a round
     * trip through text.
     */
    public boolean fromBindingAccount = false;

    /**
     * The phone number with all but the first three and last four digits hidden.
     */
    public String getHiddenTel() {
        // Null and numbers under 8 characters come back unmasked. "12345678901" becomes
        // "123****8901", because stars cover indexes 3 to 6. "12345678" becomes "123*5678".
        if (tel == null || tel.length() < 8) {
            return tel;
        }
        StringBuilder sb = new StringBuilder(tel.substring(0, 3));
        for (int i = 3; i < tel.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(tel.substring(tel.length() - 4)).toString();
    }

    /**
     * Province, city and district, plus the area when area_id is positive.
     */
    public Region[] getRegions() {
        Region province = region(province_id, province_name);
        Region city = region(city_id, city_name);
        Region district = region(district_id, district_name);
        // Only the district carries the zipcode, and a null zipcode becomes an empty string.
        district.zipcode = zipcode == null ? "" : zipcode;
        // An area_id of 0, which is the default when the key is missing, or a negative one gives
        // three regions. A positive id is turned into text for a fourth region.
        if (area_id > 0) {
            return new Region[]{province, city, district, region(String.valueOf(area_id), area_name)};
        }
        return new Region[]{province, city, district};
    }

    /**
     * A null id or name becomes an empty string, so callers can use the fields without null
     * checks.
     */
    private static Region region(String id, String name) {
        Region r = new Region();
        r.region_id = id == null ? "" : id;
        r.region_name = name == null ? "" : name;
        return r;
    }

    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("address_id", address_id);
            o.put("consignee", consignee);
            o.put("tel", tel);
            o.put("zipcode", zipcode);
            o.put("address", address);
            o.put("province_id", province_id);
            o.put("province_name", province_name);
            o.put("city_id", city_id);
            o.put("city_name", city_name);
            o.put("district_id", district_id);
            o.put("district_name", district_name);
            o.put("area_id", area_id);
            o.put("area_name", area_name);
            // types is always written as an array, even when it was read from a comma-separated
            // string.
            o.put("types", new JSONArray(types));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Never returns null; unreadable text gives an empty address.
     */
    public static Address parse(String text) {
        // Null or empty text skips parsing and, like a parse error, yields a new Address whose
        // text fields are null and whose type list is empty.
        if (!TextUtils.isEmpty(text)) {
            try {
                return parse(new JSONObject(text));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new Address();
    }

    public static Address parse(JSONObject json) {
        Address a = new Address();
        // optString gives an empty string for a missing key, so a parsed address has no null text
        // fields, unlike a default one.
        a.address_id = json.optString("address_id");
        a.consignee = json.optString("consignee");
        a.tel = json.optString("tel");
        a.zipcode = json.optString("zipcode");
        a.address = json.optString("address");
        a.province_id = json.optString("province_id");
        a.province_name = json.optString("province_name");
        a.city_id = json.optString("city_id");
        a.city_name = json.optString("city_name");
        a.district_id = json.optString("district_id");
        a.district_name = json.optString("district_name");
        a.area_id = json.optInt("area_id", 0);
        a.area_name = json.optString("area_name");
        JSONArray types = json.optJSONArray("types");
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                a.types.add(types.optString(i));
            }
        } else {
            // In the comma form, "a, b,,c" gives [a, b, c]: spaces are trimmed and blank pieces
            // dropped. A missing key reads as empty text and adds nothing.
            for (String type : json.optString("types").split(",")) {
                if (!TextUtils.isEmpty(type.trim())) {
                    a.types.add(type.trim());
                }
            }
        }
        return a;
    }

    /**
     * An address bound to the device's account, in the same form as parse; null without an
     * address_id.
     */
    public static Address parseBindingAddress(JSONObject json) {
        // A missing or empty address_id means no address is bound.
        if (json == null || TextUtils.isEmpty(json.optString("address_id"))) {
            return null;
        }
        Address a = parse(json);
        a.fromBindingAccount = true;
        return a;
    }
}
