/*
 * Parses a payment reply into a result flag, a QR or payment link, descriptions, a can_pay flag
 * and an order id. payment_data arrives as a JSON string nested inside data and is parsed a second
 * time.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MiOnePayResult {
    /**
     * 支付的URL
     */
    public String qr;
    public boolean result = false;

    /**
     * -1 remains only when the top-level string cannot be parsed.
     */
    public int code = -1;
    public boolean can_pay;
    public String desc;
    public String pay_desc;

    public String orderId;

    public static MiOnePayResult parse(String jsonString) {
        MiOnePayResult response = new MiOnePayResult();

        try {
            JSONObject object = new JSONObject(jsonString);
            response.code = object.optInt("code");
            response.desc = object.optString("desc");
            JSONObject result = object.optJSONObject("data");
            if (result != null) {
                response.result = result.optBoolean("pay_result");
                response.pay_desc = result.optString("desc");
                response.can_pay = result.optBoolean("can_pay");

                // payment_data is itself JSON text. If it cannot be parsed, the JSONException
                // skips orderId but keeps the fields set earlier.
                String payData = result.optString("payment_data");
                if (!TextUtils.isEmpty(payData)) {
                    JSONObject pData = new JSONObject(payData);
                    // The first key present wins, in the order qr_code, code_url, pay_url; with
                    // none of them qr stays null.
                    if (pData.has("qr_code"))
                    {
                        response.qr = pData.optString("qr_code");
                    } else if (pData.has("code_url")) {
                        response.qr = pData.optString("code_url");
                    } else if(pData.has("pay_url")) {

                        response.qr = pData.optString("pay_url");
                    }

                    // For pay_type "alipay_agreementpay", the result comes from payment_data
                    // instead. It is true only for result_code ORDER_SUCCESS_PAY_SUCCESS,
                    // overriding pay_result, and detail_error_des replaces pay_desc when present.
                    if("alipay_agreementpay".equalsIgnoreCase(result.optString("pay_type"))){
                        if (pData.has("detail_error_des"))
                        {
                            response.pay_desc = pData.optString("detail_error_des");
                        }
                        response.result = "ORDER_SUCCESS_PAY_SUCCESS".equalsIgnoreCase(pData.optString("result_code"));
                    }
                }

                // Read last, so any failure while parsing payment_data leaves orderId null.
                response.orderId = result.optString("order_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

}
