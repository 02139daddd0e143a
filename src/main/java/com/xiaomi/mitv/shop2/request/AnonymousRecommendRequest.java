/*
 * Posts a goodsList JSON object built from string-to-integer pairs to /anonymous/recommend, with
 * an empty parameter list.
 */
package com.xiaomi.mitv.shop2.request;

import android.util.Log;
import android.util.Pair;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Anonymous recommend request
 *
 */
public class AnonymousRecommendRequest extends MyDuokanBaseRequest {
    private final List<Pair<String, Integer>> goods;

    public AnonymousRecommendRequest(List<Pair<String, Integer>> goods) {
        super(false, null);
        this.goods = goods;
    }

    @Override
    protected byte[] getInput() {
        byte[] b = null;
        JSONObject root = new JSONObject();
        try {
            JSONObject jsonList = new JSONObject();
            // Each pair becomes one key, and a repeated first value overwrites the earlier entry:
            // (g1,1) followed by (g1,3) leaves g1:3.
            for (Pair<String, Integer> p : goods) {
                // A null key throws JSONException, which is caught below and leaves the body null.
                jsonList.put(p.first, p.second);
            }
            root.put("goodsList", jsonList);

            Log.i("ARecommendRequest", "AnonymousRecommendRequest: " + root.toString());
            b = root.toString().getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when building or encoding failed, so the request then carries no body.
        return b;
    }

    @Override
    protected String getPath() {
        return "/anonymous/recommend";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        return paras;
    }
}
