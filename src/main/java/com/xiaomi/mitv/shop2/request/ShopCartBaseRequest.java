/*
 * Shared base for shopping cart calls to "/shopping/cart": it holds the uid and, in getParameters,
 * pairs it with an operator string that each subclass supplies through getOperator. Subclasses
 * choose only the operator; the path, the empty raw input and the true/activity base arguments are
 * fixed here.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class ShopCartBaseRequest extends MyDuokanBaseRequest {
    public ShopCartBaseRequest(String uid,Activity activity) {
        super(true,activity);
        this.uid = uid;
    }

    private final String uid;

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/shopping/cart";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new BasicNameValuePair("uid",uid));
        p.add(new BasicNameValuePair("operator",getOperator()));
        return p;
    }

    /**
     * Called on every getParameters call; its return value becomes the "operator" value sent after
     * uid.
     */
    protected abstract String getOperator();
}
