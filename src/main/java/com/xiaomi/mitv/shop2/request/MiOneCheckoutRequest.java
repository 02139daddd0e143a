/*
 * Sends the "CheckoutOrder" operator to "/mione/order" with a user, a period, an amount and a
 * register value as query parameters, and no body. Its constructor passes true and the activity to
 * the base class, as the other per-user requests in this set do.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneCheckoutRequest extends MyDuokanBaseRequest {
    private final String uid;
    private final String periodId;
    private final int amount;
    private final int register;

    public MiOneCheckoutRequest(String uid, String periodId,final int amount,final int register,
            Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.periodId = periodId;
        this.amount = amount;
        this.register = register;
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
        params.add(new BasicNameValuePair("operator", "CheckoutOrder"));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("periodId", periodId));
        // Both ints are sent as decimal strings, for example 3 becomes "3"; nothing here checks
        // their range, so zero or negative values are passed on as given.
        params.add(new BasicNameValuePair("amount", String.valueOf(amount)));
        params.add(new BasicNameValuePair("register", String.valueOf(register)));

        return params;
    }
}
