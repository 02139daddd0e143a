/*
 * Collects image URLs from a two-level JSON structure. Each entry of data.desc_tabs_view holds a
 * tab_content array, and each tab item may carry a plain_view object. That object's img string is
 * appended in document order. Only non-empty img values are kept, and a failed parse leaves code
 * at -1 with an empty list.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOneProductViewResponse {
    public int code = -1;
    /**
     * Flattened across all tabs, so it does not record which tab an image came from.
     */
    public List<String> imgs = new ArrayList<String>();

    public static MiOneProductViewResponse parse(String json) {
        MiOneProductViewResponse ret = new MiOneProductViewResponse();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                JSONArray desc_tabs_view_array = data.optJSONArray("desc_tabs_view");
                if (desc_tabs_view_array != null) {
                    int len1 = desc_tabs_view_array.length();
                    for (int i = 0; i < len1; i++) {
                        JSONObject jData = desc_tabs_view_array.optJSONObject(i);
                        JSONArray tab_content = jData.optJSONArray("tab_content");
                        if (tab_content != null) {
                            int len2 = tab_content.length();
                            for (int j = 0; j < len2; j++) {
                                JSONObject tabInfo = tab_content.optJSONObject(j);
                                JSONObject plain_view = tabInfo.optJSONObject("plain_view");
                                if (plain_view != null) {
                                    String img = plain_view.optString("img");
                                    // Skips both missing keys, for which optString returns an
                                    // empty string, and explicitly empty values.
                                    if (!TextUtils.isEmpty(img)) {
                                        ret.imgs.add(img);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
