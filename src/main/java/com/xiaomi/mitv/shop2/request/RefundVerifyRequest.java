/*
 * Builds a refund verification call to "/refund/user/verify". The constructor stores the order,
 * sms, reason, description and uid values, and getParameters turns them into name-value pairs. The
 * base class gets true plus the caller's activity, and no raw input bytes are supplied.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RefundVerifyRequest extends MyDuokanBaseRequest {
    public RefundVerifyRequest(String orderId,String sms,String reason,String uid,String desc,boolean isCf
                                ,Activity activity) {
        super(true,activity);
        this.orderId = orderId;
        this.sms = sms;
        this.reason = reason;
        this.desc = desc;
        this.uid = uid;
        this.isCF = isCf;
    }

    private final String orderId;
    private final String sms;
    private final String reason;
    private final String desc;
    private final String uid;
    /**
     * When set, an extra order_source of "1" is appended after the five fixed pairs.
     */
    private final boolean isCF;

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/refund/user/verify";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // Pairs go in the order sms, oid, reason, desc, uid, then the optional order_source; with
        // isCf true the list has six pairs, with false five.
        p.add(new BasicNameValuePair("sms",sms));
        p.add(new BasicNameValuePair("oid",orderId));
        p.add(new BasicNameValuePair("reason",reason));
        p.add(new BasicNameValuePair("desc",desc));
        p.add(new BasicNameValuePair("uid",uid));
        if(isCF){
            p.add(new BasicNameValuePair("order_source","1"));
        }
        return p;
    }
}
