/*
 * Sends the "recharge" operator to "/mione/order" with a user, an amount and a register value.
 * Three booleans are turned into the payment parameters: isWeixin picks payType, onlyRecharge
 * picks source, and isAlipayBind decides whether pay_mode is added.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneRechargeRequest extends MyDuokanBaseRequest {


    private final String uid;
    private final int amount;
    private final int register;
    /**
     * Sent as source 1 when true and 0 when false.
     */
    private final boolean onlyRecharge;
    private final boolean isWeixin;
    /**
     * Only when this is false does getParameters add pay_mode.
     */
    private final boolean isAlipayBind;

    public MiOneRechargeRequest(String uid, final int amount, final int register,boolean onlyRecharge,
            boolean isWeixin, boolean isAlipayBind, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.amount = amount;
        this.register = register;
        this.onlyRecharge = onlyRecharge;
        this.isWeixin = isWeixin;
        this.isAlipayBind = isAlipayBind;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/mione/order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operator", "recharge"));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("amount", String.valueOf(amount)));
        params.add(new BasicNameValuePair("payType",isWeixin ? "wxpay_native":"alipay_agreementpay"));//后台用来确定支付方式
        params.add(new BasicNameValuePair("register", String.valueOf(register)));
        params.add(new BasicNameValuePair("source", String.valueOf(onlyRecharge?1:0)));//0表示云购物充值，1表示单纯充值


        // This check is independent of isWeixin, so a request with isWeixin true and isAlipayBind
        // false still carries pay_mode "agreement_and_pay" alongside payType "wxpay_native".
        if(!isAlipayBind){
            params.add(new BasicNameValuePair("pay_mode","agreement_and_pay"));
        }
        return params;
    }
}
