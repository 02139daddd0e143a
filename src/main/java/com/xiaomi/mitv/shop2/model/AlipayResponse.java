/*
 * Copies the flat fields of a JSON reply into protected strings that subclasses or same-package
 * code can read. optString turns each missing key into an empty string.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONObject;

public class AlipayResponse {
	
	
	/**
	 * "11111" remains only when parsing fails before this field is assigned; a parsed reply
	 * without the key gives an empty string.
	 */
	protected String response_code="11111";
	protected String auth_state;
	
	protected String response_message;
	protected String qrcode_url;
	protected String auth_alipay_user_logon_id;
	protected String auth_type;
	protected String mobile;
	
	protected String push_success;
	protected String sign;
	protected String user_id;
	protected String service_id;
	
	public AlipayResponse(String res) {

        try {

            JSONObject jo = new JSONObject(res);

            response_code = jo.optString("response_code");
            response_message = jo.optString("response_message");
            
            service_id = jo.optString("service_id");
            user_id= jo.optString("user_id");
            qrcode_url= jo.optString("qrcode_url");
            auth_type= jo.optString("auth_type");
            mobile= jo.optString("mobile");
            push_success= jo.optString("push_success");
            sign= jo.optString("sign");
            auth_state= jo.optString("auth_state");
            auth_alipay_user_logon_id= jo.optString("auth_alipay_user_logon_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
