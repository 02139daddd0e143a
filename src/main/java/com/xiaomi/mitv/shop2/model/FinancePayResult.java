/*
 * Finance reply whose body returns a business_id and a status string.
 */
package com.xiaomi.mitv.shop2.model;

public class FinancePayResult extends FinanceResponse {

    public Body body;

    public static class Body {
        public String business_id;
        public String status;
    }
}
