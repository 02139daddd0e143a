/*
 * Builds a two-level tree of FAQData from a JSON reply. The "info" object fills the root node, and
 * each entry in children.docs becomes a child node under it. Child nodes get only id, name, type,
 * title and poster, and their own children lists stay empty. The returned response is never null,
 * and a parse failure keeps whatever was filled before the exception.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQResponse {

    public FAQData root = new FAQData();

    public static FAQResponse parse(String json) {
        FAQResponse response = new FAQResponse();
        try {
            JSONObject rootJson = new JSONObject(json);
            // Without info, children is not read either, so the root keeps its default values.
            JSONObject info = rootJson.optJSONObject("info");
            if (info != null) {
                response.root.id = info.optString("id");
                response.root.name = info.optString("name");
                response.root.bg = info.optString("bg");
                response.root.title = info.optString("title");
                response.root.desc = info.optString("desc");
                response.root.poster = info.optString("poster");
                // The JSON key title_height feeds the height field.
                response.root.height = info.optInt("title_height");
                response.root.type = info.optInt("type");
                response.root.count = info.optInt("count");

                JSONObject children = rootJson.optJSONObject("children");
                if (children != null) {
                    // childCount is taken from numFound as reported, apart from how many docs are
                    // actually added.
                    response.root.childCount = children.optInt("numFound");

                    JSONArray docs = children.optJSONArray("docs");
                    int length = docs.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject faq = docs.optJSONObject(i);
                        FAQData data = new FAQData();
                        data.id = faq.optString("id");
                        data.name = faq.optString("name");
                        data.type = faq.optInt("type");
                        data.title = faq.optString("title");
                        data.poster = faq.optString("poster");

                        response.root.children.add(data);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * One node of the tree; the same type serves the root and its children.
     */
    public static class FAQData {
        public String id;
        public int count;
        public String name;
        public String title;
        public String desc;
        public String bg;
        public String poster;
        public int height;
        public int type;
        public int childCount;
        public List<FAQData> children = new ArrayList<FAQData>();
    }
}
