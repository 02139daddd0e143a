/*
 * Holds four string fields; isValid() is true only when every one of them is non-null and
 * non-empty.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

public class ActivityInfo {

    public String fr_pic;
    public String bg_pic;
    public String desc;
    public String event_code;

    public boolean isValid() {
        return !TextUtils.isEmpty(bg_pic) && !TextUtils.isEmpty(fr_pic) && !TextUtils.isEmpty(desc) && !TextUtils.isEmpty(event_code);
    }

}
