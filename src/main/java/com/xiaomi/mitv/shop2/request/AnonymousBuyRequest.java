/*
 * Places an order with no uid by posting a JSON body to /anonymous/buy; a coupon's type and code,
 * if given, go as parameters instead. getInput assembles the address object, bestTime, the invoice
 * fields, the pay id, an optional check code, the item list from the fake cart, the ad and home
 * row position fields, the device id and a presales marker. beforeSend first stores the address id
 * through ShopDBManager, then returns the base class's result.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.Coupon;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Anonymous Buy request
 *
 */
public class AnonymousBuyRequest extends MyDuokanBaseRequest {
    private final String deviceId;
    private final Address address;
    /**
     * Written into the address object as its type key, next to the address fields.
     */
    private String addressType;
    private final String payId;
    private final String bestTime;
    private final String invoiceType;
    private final String invoiceTitle;
    private final List<CheckoutResponse.FakeCartListItem> fakeCartList;
    private final boolean isPresale;
    private final String code;
    private final Coupon coupon;
    private final String pos;
    private final String origPos;
    private final String homeRow;
    private final String posInRow;


    public AnonymousBuyRequest(String deviceId, Address address, String addressType, String payId, String bestTime, String invoiceType, String invoiceTitle, List<CheckoutResponse.FakeCartListItem> fakeCartList, boolean isPresale, Coupon coupon, String code, String pos, String origPos, String homeRow, String posInRow) {
        super(false, null);
        this.deviceId = deviceId;
        this.address = address;
        this.addressType = addressType;
        this.payId = payId;
        this.bestTime = bestTime;
        this.invoiceTitle = invoiceTitle;
        this.invoiceType = invoiceType;
        this.fakeCartList = fakeCartList;
        this.isPresale = isPresale;
        this.coupon = coupon;
        this.code = code;
        this.pos = pos;
        this.origPos = origPos;
        this.homeRow = homeRow;
        this.posInRow = posInRow;
    }

    @Override
    protected byte[] getInput() {
        // Stays null if anything in the try block throws, in which case the request has no body.
        byte[] b = null;
        JSONObject root = new JSONObject();
        try {
            JSONObject jsonAddress = new JSONObject();
            jsonAddress.put("consignee", address.consignee);
            jsonAddress.put("province_id", address.province_id);
            jsonAddress.put("city_id", address.city_id);
            jsonAddress.put("district_id", address.district_id);
            jsonAddress.put("address", address.address);
            jsonAddress.put("tel", address.tel);
            jsonAddress.put("zipcode", address.zipcode);
            jsonAddress.put("type", addressType);
            // Area is optional: an area_id of zero or less, such as 0, leaves the area key out.
            if (address.area_id > 0)
                jsonAddress.put("area", address.area_id);
            root.put("address", jsonAddress);


            root.put("bestTime", bestTime);
            root.put("invoiceType", invoiceType);
            root.put("invoiceTitle", invoiceTitle);
            root.put("payId", payId);
            // The check code is sent only when non-empty.
            if (!TextUtils.isEmpty(code)) {
                root.put("checkCode", code);
            }

            JSONArray itemList = new JSONArray();
            // A null fakeCartList throws here; the throw is caught below and leaves the body null.
            for (CheckoutResponse.FakeCartListItem i : fakeCartList) {
                JSONObject o = new JSONObject();
                o.put("gid", i.gid);
                o.put("num", i.num);
                // item_id appears only for entries with a suite item id, so plain goods carry just
                // gid and num.
                if (!TextUtils.isEmpty(i.suiteItemId)) {
                    o.put("item_id", i.suiteItemId);
                }
                itemList.put(o);
            }
            root.put("itemList", itemList);
            // JSONObject.put with a null value removes the key, so null position fields are simply
            // absent from the body.
            root.put("adPosition", pos);
            root.put("adOrigPosition", origPos);
            root.put("homeRow", homeRow);
            root.put("homePosInRow", posInRow);
            root.put("deviceId", deviceId);
            if (isPresale) {
                root.put("source", "presales");
            }
            Log.i("AnonymousBuyRequest", "AnonymousBuyRequest: " + root.toString());
            // Encoded as UTF-8 explicitly, independent of the device's default charset.
            b = root.toString().getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    protected String getPath() {
        return "/anonymous/buy";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        // Without a coupon the parameter list is empty and everything travels in the body.
        if (coupon != null) {
            paras.add(new BasicNameValuePair("coupon_type",coupon.type));
            paras.add(new BasicNameValuePair("coupon_code",coupon.code));
        }
        return paras;
    }

    @Override
    protected DKResponse beforeSend() {
        // Stores address_id before returning the base class's result; this dereferences address,
        // so address must not be null.
        Log.i("AnonymousBuyRequest", "before send: " + address.address_id);
        ShopDBManager.INSTANCE.updateAddress(address.address_id);
        return super.beforeSend();
    }
}
