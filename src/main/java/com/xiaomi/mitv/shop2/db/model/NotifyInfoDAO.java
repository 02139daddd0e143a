/*
 * Turns a JSON notice into a small value holding its key and the full JSON text. parse is the only
 * way to set the fields, so a parsed instance always has a non-empty key.
 */
package com.xiaomi.mitv.shop2.db.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A notice for the home page and other apps (push message or the prefetch reply's "message"):
 * identified by its "key"; the whole message is kept as content.
 */
public class NotifyInfoDAO {
    private String key;
    private String content;

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }

    /**
     * Null for a null message or one without a key.
     */
    public static NotifyInfoDAO parse(JSONObject json) {
        if (json == null || TextUtils.isEmpty(json.optString("key"))) {
            return null;
        }
        NotifyInfoDAO dao = new NotifyInfoDAO();
        dao.key = json.optString("key");
        // Keeps the entire object, key included, as serialized text, so nothing in the message is
        // lost.
        dao.content = json.toString();
        return dao;
    }
}
