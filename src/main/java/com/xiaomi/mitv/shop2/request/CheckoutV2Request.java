/*
 * Builds the second checkout request. It always sends the user id and, when the shared product
 * manager holds a current coupon, also that coupon's type and code. There is no body, and the base
 * class gets true and the activity.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.model.Coupon;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckoutV2Request extends MyDuokanBaseRequest {

    private String mUid;

    public CheckoutV2Request(String uid, Activity activity) {
        super(true, activity);
        mUid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/checkoutv2";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", mUid));
        // The coupon is read when the parameters are built, not at construction, so a coupon
        // chosen after the request was created is still included.
        Coupon coupon = ProductManager.INSTANCE.getCurrentCoupon();
        if (coupon != null) {
            params.add(new BasicNameValuePair("coupon_type", coupon.type));
            params.add(new BasicNameValuePair("coupon_code", coupon.code));
        }
        return params;
    }
}
