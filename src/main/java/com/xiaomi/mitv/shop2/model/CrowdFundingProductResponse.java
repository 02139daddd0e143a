/*
 * Reads the "crowdfunding" object of a JSON reply into flat numeric fields for start, end,
 * progress, sold and target figures. It returns null when that object is absent or the JSON cannot
 * be parsed, so callers must null-check the result.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CrowdFundingProductResponse {
    public long end;
    public long start;
    public int progress;
    public int saled_count;
    public int saled_fee;
    public int status;
    public int target_count;
    public int target_fee;

    public static CrowdFundingProductResponse parse(String json) {
        // Stays null unless the crowdfunding object exists, so a missing object and a parse
        // failure both give null.
        CrowdFundingProductResponse crowdFundingProductResponse = null;

        try {
            JSONObject root = new JSONObject(json);
            JSONObject body = root.optJSONObject("crowdfunding");
            if (body != null) {
                crowdFundingProductResponse = new CrowdFundingProductResponse();
                // The opt getters give 0 for missing or non-numeric keys, so a real zero cannot be
                // told apart from an absent field.
                crowdFundingProductResponse.start = body.optLong("start");
                crowdFundingProductResponse.end = body.optLong("end");
                crowdFundingProductResponse.progress = body.optInt("progress");
                crowdFundingProductResponse.saled_count = body.optInt("saled_count");
                crowdFundingProductResponse.saled_fee = body.optInt("saled_fee");
                crowdFundingProductResponse.status = body.optInt("status");
                crowdFundingProductResponse.target_count = body.optInt("target_count");
                crowdFundingProductResponse.target_fee = body.optInt("target_fee");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return crowdFundingProductResponse;
    }
}
