/*
 * Fetches a product's agreement from /aggrement/get. It sends the product id and the agreement
 * type as parameters and, when set, a specific agreement id. The two constructors differ only in
 * that the shorter one leaves the protocol id null, which drops that parameter.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 商品协议即条件
 * 
 */
public class AgreementRequest extends MyDuokanBaseRequest {
    /**
     * Values callers can pass as type; the request sends whatever string it receives without
     * checking it against these.
     */
    public static final String TYPE_FINANCE = "finance";
    public static final String TYPE_PRESALE = "presale";
    public static final String TYPE_AUTO_MIAOSHA = "auto_miaosha";
    public static final String TYPE_DRONE = "drone";
    public static final String TYPE_WALLMOUNT = "wallmount";
    public static final String TYPE_MOBILE = "mobile";
    public static final String TYPE_MIONE = "mione";

    private final String mPid;
    private final String mType;
    private final String mProtocolId;

    public AgreementRequest(String pid, String type) {
        super(false, null);
        this.mPid = pid;
        this.mType = type;
        this.mProtocolId = null;
    }

    public AgreementRequest(String pid, String type, String protocolId) {
        super(false, null);
        this.mPid = pid;
        this.mType = type;
        this.mProtocolId = protocolId;
    }

    @Override
    protected String getPath() {
        return "/aggrement/get";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("product", mPid));
        paras.add(new BasicNameValuePair("type", mType));
        // A null or empty protocol id omits the aggrement key, so only product and type are sent.
        if (!TextUtils.isEmpty(mProtocolId)) {
            paras.add(new BasicNameValuePair("aggrement", mProtocolId));
        }
        return paras;
    }

    @Override
    protected byte[] getInput() {
        // No body; all data is in the parameters.
        return null;
    }
}
