/*
 * Base for finance replies: a shared head with code, result and msg, and helpers that read it.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

public abstract class FinanceResponse {

    public Head head;

    public boolean isOK() {
        if (head != null) {
            // Success means result equals "ok" in any case; code is not checked, and a missing
            // head counts as failure.
            return "ok".equalsIgnoreCase(head.result);
        }

        return false;
    }

    public String getResponseMessage() {
        if (head != null && !TextUtils.isEmpty(head.msg)) {
            return head.msg;
        }
        return "";
    }

    public static class Head {
        public String code;
        public String result;
        public String msg;
    }
}
