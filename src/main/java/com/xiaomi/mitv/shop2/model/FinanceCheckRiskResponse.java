/*
 * Finance reply whose body carries a mid and a request_data block of data, sign, partnerId and
 * pass strings.
 */
package com.xiaomi.mitv.shop2.model;

public class FinanceCheckRiskResponse extends FinanceResponse {

    public Body body;

    public static class Body {
        public String mid;
        public RequestData request_data;
    }

    public static class RequestData {
        public String data;
        public String sign;
        public String partnerId;
        public String pass;
    }
}
