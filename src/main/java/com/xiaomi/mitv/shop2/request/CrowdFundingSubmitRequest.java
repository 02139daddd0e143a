/*
 * Submits a signed-in crowd-funding order to /crowdfunding/order/submit entirely as parameters,
 * with no body. The parameters are the user, goods, consumption, saved address id, payment,
 * delivery time, invoice, ad and home-screen positions, and optional coupon and insurance data.
 * Before sending, beforeSend takes the current checkout response from ProductManager and saves its
 * address as the last address for this uid and address type, then defers to the base. mAddressType
 * is used only for that save and is never sent.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.network.MyNameValuePair;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingSubmitRequest extends MyDuokanBaseRequest {
    private String mUid;
    private final String mGid;
    private final int mConsumption;
    private String mAddressId;
    private final String mBestTime;
    private final String mInvoiceType;
    private final String mInvoiceTitle;
    private final String mAddressType;
    private String mPay;
    private final String mCouponCode;

    private final String mName;
    private final String mTel;
    private final String mId;
    private final String mPos;
    private final String mOrigPos;

    private final String homeRow;
    private final String posInRow;

    /**
     * adPos is stored as mPos and sent as adPosition, and posInRow is sent as homePosInRow. name,
     * tel and id are the insurance values.
     */
    public CrowdFundingSubmitRequest(String uid, String gid, int consumption, String addressId,
                                     String bestTime,
                                     String invoiceType,
                                     String invoiceTitle,
                                     String addressType,
                                     String pay,
                                     String coupon,
                                     String name, String tel, String id, String adPos, String origPos, String homeRow, String posInRow,
                                     Activity activity) {
        super(true, activity);
        mUid = uid;
        mGid = gid;
        mConsumption = consumption;
        mAddressId = addressId;
        mBestTime = bestTime;
        mInvoiceType = invoiceType;
        mInvoiceTitle = invoiceTitle;
        mAddressType = addressType;
        mPay = pay;
        mCouponCode = coupon;
        mName = name;
        mTel = tel;
        mId = id;
        mPos = adPos;
        mOrigPos = origPos;
        this.homeRow = homeRow;
        this.posInRow = posInRow;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/order/submit";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("gid", mGid));
        paras.add(new BasicNameValuePair("consumption", String.valueOf(mConsumption)));
        paras.add(new BasicNameValuePair("addressId", mAddressId));
        paras.add(new BasicNameValuePair("pay", mPay));
        paras.add(new BasicNameValuePair("bestTime", mBestTime));
        // invoiceTitle, on the next line, is added as a MyNameValuePair with the extra flag true
        // through a raw List view, which skips the generic element check. The other required
        // values are BasicNameValuePairs.
        paras.add(new BasicNameValuePair("invoiceType", mInvoiceType));
        ((List) paras).add(new MyNameValuePair("invoiceTitle", mInvoiceTitle, true));
        paras.add(new BasicNameValuePair("adPosition", mPos));
        paras.add(new BasicNameValuePair("adOrigPosition", mOrigPos));
        paras.add(new BasicNameValuePair("homeRow", homeRow));
        paras.add(new BasicNameValuePair("homePosInRow", posInRow));


        // coupon_code is added only when a code was given; otherwise the key is absent.
        if (mCouponCode != null) {
            paras.add(new BasicNameValuePair("coupon_code", mCouponCode));
        }

        // Each insurance value is added only when non-null, as a MyNameValuePair without the extra
        // flag through the raw List view. tel goes under insurancePhone.
        if (mName != null) {
            ((List) paras).add(new MyNameValuePair("insuranceName", mName));
        }

        if (mTel != null) {
            ((List) paras).add(new MyNameValuePair("insurancePhone", mTel));
        }

        if (mId != null) {
            ((List) paras).add(new MyNameValuePair("insuranceId", mId));
        }

        return paras;
    }



    /**
     * Saves the address before the base beforeSend runs. With no current checkout response, or no
     * address in it, nothing is saved and sending still proceeds.
     */
    @Override
    protected DKResponse beforeSend() {
        CheckoutResponse r = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        if (r != null && r.body.address != null) {
            Util.saveLastAddress(r.body.address, mUid, mAddressType);
        }

        return super.beforeSend();
    }
}
