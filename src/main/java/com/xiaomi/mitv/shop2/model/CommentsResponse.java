/*
 * Wraps one page of review comments with a status code that starts as ERROR and a localized
 * generic error text until these are replaced.
 */
package com.xiaomi.mitv.shop2.model;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;

public class CommentsResponse {

    private static final String TAG = CommentsResponse.class.getCanonicalName();
    public static final int OK = 0;
    public static final int ERROR = 0x80000000;
    public int code = ERROR;
    public String description = App.getInstance().getApplicationContext().getString(R.string.common_error);
    public CommentsResponseData data = null;

    /**
     * True only when code is OK and at least one comment is present, so an empty page counts as
     * invalid.
     */
    public boolean checkVaild() {
        return (code == OK) && (data != null) && (data.comments != null && data.comments.length > 0);
    }

}
