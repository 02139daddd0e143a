// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.location.UserLocation (the location the
// user picked in the TV settings). It reads the system setting "mitv_user_location", a JSON object
// with province, city, district, latitude and longitude; without it, no location is set.
package com.xiaomi.mitv.api.location;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocation {
    public static final String SETTING_KEY = "mitv_user_location";

    public static boolean getIsUserSet(Context context) {
        return getUserLocation(context) != null;
    }

    public static JSONObject getUserLocation(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), SETTING_KEY);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }
}
