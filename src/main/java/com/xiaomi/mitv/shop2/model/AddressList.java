/*
 * Parses a JSON reply into the addresses of one type and looks them up by id. parse reads the
 * shared header and, only when its code is 0, walks the body array, keeping entries whose types
 * contain the requested type. getAddressById then searches only that filtered list.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressList {

    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public List<Address> addresses = new ArrayList<Address>();

    public static AddressList parse(String res, String type) {

        AddressList result = new AddressList();

        if (TextUtils.isEmpty(res))
            return result;

        try {

            JSONObject jo = new JSONObject(res);
            result.header = CheckoutResponse.Header.parse(jo);
            if (result.header.code == 0) {

                JSONArray body = jo.optJSONArray("body");
                if (body != null) {

                    // An element that is not an object makes getJSONObject throw, which ends the
                    // loop; the addresses already added are kept and returned.
                    for (int i = 0; i < body.length(); i++) {

                        JSONObject item = body.getJSONObject(i);
                        Address add = Address.parse(item);
                        // Null results from Address.parse are skipped, and so are entries whose
                        // types lack the requested one.
                        if (add != null && add.types.contains(type)) {
                            result.addresses.add(add);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public Address getAddressById(String id) {

        for (Address add : addresses) {
            // The id match ignores case. The first match wins, and null comes back when no address
            // matches.
            if (add.address_id.equalsIgnoreCase(id)) {
                return add;
            }
        }

        return null;
    }

}
