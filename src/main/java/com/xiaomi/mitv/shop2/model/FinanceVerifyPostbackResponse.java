/*
 * Adds a verification body to the finance head.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

public class FinanceVerifyPostbackResponse extends FinanceResponse {

    public Body body;

    public boolean isVerified() {
        // True only when verification_result reads "true", ignoring case; a missing body or an
        // empty value gives false.
        if (body != null && !TextUtils.isEmpty(body.verification_result)) {
            return "true".equalsIgnoreCase(body.verification_result);
        } else {
            return false;
        }
    }

    public static class Body {
        public String mid;
        public String verification_result;
    }
}
