/*
 * Submits an anonymous crowd-funding order to /crowdfunding/anonymous/submit as a UTF-8 JSON body.
 * The body carries the delivery address, payment, invoice, cart items, ad and home-screen
 * positions, the device id, and optional insurance and presale data. The coupon code alone goes as
 * a query parameter. Before sending, beforeSend hands the address id to ShopDBManager and then
 * returns the base's result. No Activity is passed to the base.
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

public class CrowdFundingAnonymousSubmitRequest extends MyDuokanBaseRequest {
    private final String deviceId;
    private final Address address;
    private String addressType;
    private final String payId;
    private final String bestTime;
    private final String invoiceTitle;
    private final String invoiceType;
    private final List<CheckoutResponse.FakeCartListItem> fakeCartList;
    private final boolean isPresale;
    private final Coupon coupon;
    private final String name;
    private final String tel;
    private final String id;
    private final String pos;
    private final String origPos;
    private final String homeRow;
    private final String homePosInRow;

    /**
     * insuranceName, insuranceTel and insuranceId are stored as name, tel and id, and adPos as
     * pos. In the JSON they become insuranceName, insurancePhone, insuranceId and adPosition.
     */
    public CrowdFundingAnonymousSubmitRequest(String deviceId,
                                              Address address,
                                              String addressType,
                                              String payId, String bestTime, String invoiceType, String invoiceTitle,
                                              List<CheckoutResponse.FakeCartListItem> fakeCartList,
                                              boolean isPresale,
                                              Coupon coupon,
                                              String insuranceName,
                                              String insuranceTel,
                                              String insuranceId, String adPos, String origPos, String homeRow, String homePosInRow) {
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

        name = insuranceName;
        tel = insuranceTel;
        id = insuranceId;

        this.pos = adPos;
        this.origPos = origPos;
        this.homeRow = homeRow;
        this.homePosInRow = homePosInRow;
    }

    @Override
    protected byte[] getInput() {
        // Stays null if building or encoding throws, so a failure gives the caller a null body
        // instead of an exception.
        byte[] data = null;
        JSONObject o = new JSONObject();
        try{
            JSONObject addr = new JSONObject();
            addr.put("consignee", address.consignee);
            addr.put("province_id", address.province_id);
            addr.put("city_id", address.city_id);
            addr.put("district_id", address.district_id);
            addr.put("address", address.address);
            addr.put("tel", address.tel);
            addr.put("zipcode", address.zipcode);
            // type comes from the constructor's addressType argument, not from the Address object.
            addr.put("type", addressType);
            // area is sent only for a positive id; for example, an area_id of 0 leaves the key
            // out.
            if ( address.area_id > 0){
                addr.put("area", address.area_id );
            }

            o.put("address", addr);
            // org.json removes a key that is put with a null value, so a null bestTime,
            // invoiceType, invoiceTitle or payId leaves that key out of the body.
            o.put("bestTime", bestTime);
            o.put("invoiceType", invoiceType);
            o.put("invoiceTitle", invoiceTitle);
            o.put("payId", payId);

            JSONArray itemList = new JSONArray();
            // One JSON object is built per cart item, in list order. A null list throws here, and
            // the catch below turns that into a null body.
            for (CheckoutResponse.FakeCartListItem item : fakeCartList){
                JSONObject t = new JSONObject();
                t.put("gid", item.gid);
                t.put("num", item.num);
                // item_id is added only for a non-empty suiteItemId, so a plain item carries just
                // gid and num.
                if (!TextUtils.isEmpty(item.suiteItemId)){
                    t.put("item_id", item.suiteItemId);
                }
                itemList.put(t);
            }
            o.put("itemList", itemList);
            o.put("adPosition", pos);
            o.put("adOrigPosition", origPos);
            o.put("homeRow", homeRow);
            o.put("homePosInRow", homePosInRow);

            o.put("deviceId", deviceId);

            // Each insurance key is added only for a non-null value; tel is sent under the key
            // insurancePhone.
            if (name != null){
                o.put("insuranceName", name);
            }
            if (id != null){
                o.put("insuranceId", id);
            }
            if (tel != null){
                o.put("insurancePhone", tel);
            }
            // Only presale orders get a source key, with the fixed value "presales"; for any other
            // order the key is absent.
            if (isPresale) {
                o.put("source", "presales");
            }

            // Only the number of top-level keys is logged, not the body itself.
            Log.i("CFAnonymous", "CFAnonymousSubmitRequest: " + o.length() + " keys");
            // Encoding as UTF-8 keeps non-ASCII names and addresses the same whatever the device's
            // default charset is.
            data = o.toString().getBytes("utf-8");
        } catch (Exception e){
            e.printStackTrace();
        }

        return data;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/anonymous/submit";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        // Everything else travels in the JSON body; the coupon goes as a query parameter, as for
        // signed-in crowd-funding orders.
        if (coupon != null) {
            // Only the Coupon's code is sent; with no coupon the parameter list stays empty.
            paras.add(new BasicNameValuePair("coupon_code", coupon.code));
        }
        return paras;
    }

    /**
     * The address id goes to ShopDBManager before the base beforeSend runs, and the base's result
     * is returned unchanged.
     */
    @Override
    protected DKResponse beforeSend() {
        Log.i("CFAnonymousSubmitRequest", "before send: " + address.address_id);
        ShopDBManager.INSTANCE.updateAddress(address.address_id);
        return super.beforeSend();
    }
}
