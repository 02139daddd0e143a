/*
 * Holds review totals by rating, with a status code that defaults to ERROR.
 */
package com.xiaomi.mitv.shop2.model;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;

public class CommentsStaticsResponse {

    public static final int OK = 0;
    public static final int ERROR = 0x80000000;
    public int code = ERROR;
    public String description = App.getInstance().getApplicationContext().getString(R.string.common_error);
    public CommentsStaticsResponseData data;

    /**
     * Valid only with OK plus nonzero total and good counts; a product with zero good reviews
     * fails.
     */
    public boolean checkVaild() {
        return (code == OK) && (data != null) && (data.comments_total > 0 && data.comments_good > 0);
    }

}
