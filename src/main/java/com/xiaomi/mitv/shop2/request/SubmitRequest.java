/*
 * Turns the server cart into an order. The constructor captures every field the order needs, and
 * getParameters sends them all as query parameters with no request body. When the server asks for
 * verification, the same request is rebuilt with a non-null code.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.network.MyNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Places a signed-in order from the server cart. The reply's body is the new order id; header code
 * -3 asks for a verify code, sent again as checkCode.
 */
public class SubmitRequest extends MyDuokanBaseRequest {
    private final String mUid;
    private final String mAddressId;
    private final String mPayId;
    private final String mBestTime;
    private final String mInvoiceType;
    private final String mInvoiceTitle;
    private final String mType;
    private final String mCode;
    private final String mPos;
    private final String mOrigPos;
    private final String mHomeRow;
    private final String mPosInRow;

    /**
     * Arguments map one-to-one onto the parameters sent; pos, origPos, homeRow and posInRow become
     * adPosition, adOrigPosition, homeRow and homePosInRow.
     */
    public SubmitRequest(String uid, String addressId, String payId, String bestTime, String invoiceType,
                         String invoiceTitle, String type, String code, String pos, String origPos,
                         String homeRow, String posInRow, Activity activity) {
        super(true, activity);
        mUid = uid;
        mAddressId = addressId;
        mPayId = payId;
        mBestTime = bestTime;
        mInvoiceType = invoiceType;
        mInvoiceTitle = invoiceTitle;
        mType = type;
        mCode = code;
        mPos = pos;
        mOrigPos = origPos;
        mHomeRow = homeRow;
        mPosInRow = posInRow;
    }

    @Override
    protected byte[] getInput() {
        // Nothing goes in the body; the order is described entirely by the parameters.
        return null;
    }

    @Override
    protected String getPath() {
        return "/order/submit";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("addressId", mAddressId));
        paras.add(new BasicNameValuePair("payId", mPayId));
        paras.add(new BasicNameValuePair("bestTime", mBestTime));
        paras.add(new BasicNameValuePair("invoiceType", mInvoiceType));
        // The invoice title alone goes through MyNameValuePair, with its third argument true;
        // every other value is a plain BasicNameValuePair.
        paras.add(new MyNameValuePair("invoiceTitle", mInvoiceTitle, true));
        paras.add(new BasicNameValuePair("type", mType));
        // checkCode is the only conditional entry and is left out while code is null.
        if (mCode != null) {
            paras.add(new BasicNameValuePair("checkCode", mCode));
        }
        // The four placement values are always added, in this order, even when null.
        paras.add(new BasicNameValuePair("adPosition", mPos));
        paras.add(new BasicNameValuePair("adOrigPosition", mOrigPos));
        paras.add(new BasicNameValuePair("homeRow", mHomeRow));
        paras.add(new BasicNameValuePair("homePosInRow", mPosInRow));
        return paras;
    }
}
