/*
 * Builds the order-placement call to /jd/mi_order. The constructor captures the shipping address,
 * invoice choice, placement fields and cart items. getInput turns them into one UTF-8 JSON body,
 * summing item subtotals into goods_amount and original_price. getParameters adds the uid only
 * when one is present. beforeSend records the chosen address before the base send runs, choosing
 * local storage or Util by whether a uid was given.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JDBuyRequest extends MyDuokanBaseRequest {
    private final Address address;
    private final String bestTime;
    private final String invoiceType;
    private final String invoiceTitle;
    /**
     * An empty or null uid selects the anonymous branch in both getParameters and beforeSend.
     */
    private String uid;
    private final List<CheckoutResponse.FakeCartListItem> fakeCartList;

    private final String pos;
    private final String origPos;
    private final String homeRow;
    private final String posInRow;
    private String addressType;
    private final String deviceId;


    public JDBuyRequest(final String uid, final String deviceId, Address address, String addressType, String bestTime, String invoiceType,
                        String invoiceTitle, final List<CheckoutResponse.FakeCartListItem> fakeCartList,
                        String pos, String origPos, String homeRow, String posInRow) {

        super(false, null);
        this.uid = uid;
        this.deviceId = deviceId;
        this.address = address;
        this.addressType = addressType;
        this.bestTime = bestTime;
        this.invoiceTitle = invoiceTitle;
        this.invoiceType = invoiceType;
        // The list is held by reference, not copied, so caller changes made before getInput runs
        // show up in the body.
        this.fakeCartList = fakeCartList;
        this.pos = pos;
        this.origPos = origPos;
        this.homeRow = homeRow;
        this.posInRow = posInRow;

    }

    @Override
    protected byte[] getInput() {

        // Any exception, such as a null address field, an unparsable subtotal or a null
        // invoiceType, is caught and printed, and getInput then returns null instead of a body.
        JSONObject object = new JSONObject();
        try {
            object.put("address", address.address);
            JSONObject province = new JSONObject();
            province.put("id", address.province_id);
            province.put("name", address.province_name);
            object.put("province", province);

            JSONObject city = new JSONObject();
            city.put("id", address.city_id);
            city.put("name", address.city_name);
            object.put("city", city);

            JSONObject district = new JSONObject();
            district.put("id", address.district_id);
            district.put("name", address.district_name);
            object.put("district", district);

            // The area object is optional: only an area_id above zero adds it, so 0 or a negative
            // id leaves the key out.
            if (address.area_id > 0) {
                JSONObject area = new JSONObject();
                area.put("id", address.area_id);
                area.put("name", address.area_name);
                object.put("area", area);
            }
            object.put("consignee", address.consignee);
            object.put("tel", address.tel);
            object.put("zipcode", address.zipcode);
            object.put("type", addressType);
            object.put("invoice_type", invoiceType);
            object.put("invoice_title", invoiceTitle);

            object.put("adPosition", pos);
            object.put("adOrigPosition", origPos);
            object.put("homeRow", homeRow);
            object.put("homePosInRow", posInRow);
            object.put("deviceId", deviceId);
            // best_time comes from the app's string resources at send time, not from a constructor
            // argument.
            object.put("best_time", App.getInstance().getResources().getString(R.string.deliver_time_no_limit));

            // Subtotals are summed as doubles, so "99.00" and "1.50" give 100.5, which is written
            // to both goods_amount and original_price.
            double sumPrice = 0d;
            JSONArray array = new JSONArray();

            for (CheckoutResponse.FakeCartListItem item : fakeCartList) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("goods_id", item.gid);
                itemObject.put("product_count", item.num);
                itemObject.put("product_name", item.product_name);
                itemObject.put("subtotal", item.getSubtotal());
                itemObject.put("image_url", item.image_url);

                // A subtotal that is not a number throws NumberFormatException here, and the catch
                // makes the whole body null.
                sumPrice += Double.parseDouble(item.getSubtotal());

                array.put(itemObject);
            }
            object.put("product", array);
            object.put("goods_amount", sumPrice);
            object.put("original_price", sumPrice);

            // "2" is the company invoice type
            if (invoiceType.equalsIgnoreCase("2")) {
                // The match ignores case, and any other value takes the personal branch, where
                // invoice_title is overwritten with the personal string resource in place of the
                // caller's title.
                object.put("invoice_type_name", App.getInstance().getResources().getString(R.string.invoice_company));
                object.put("invoice_title", invoiceTitle);
            } else {
                object.put("invoice_type_name", App.getInstance().getResources().getString(R.string.invoice_personal));
                object.put("invoice_title", App.getInstance().getResources().getString(R.string.personal));
            }

            // These two are sent as the string "0", while goods_amount is a number.
            object.put("reduce_price", "0");
            object.put("shipment_expense", "0");
            // The info log receives the full body, including consignee and tel.
            Log.i("JDBuyRequest", "JDBuyRequest: " + object.toString());
            return object.toString().getBytes("utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/mi_order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> parameters = new ArrayList<>();

        // Without a uid the list stays empty, so no parameters are sent.
        if (!TextUtils.isEmpty(uid)) {
            parameters.add(new BasicNameValuePair("uid", uid));
        }

        return parameters;
    }

    @Override
    protected DKResponse beforeSend() {

        // With no uid, the address_id goes to ShopDBManager.updateAddress; otherwise
        // Util.saveLastAddress stores the address with uid and addressType. The base beforeSend
        // result is returned unchanged, so this override only adds that side effect.
        if (TextUtils.isEmpty(uid)) {
            ShopDBManager.INSTANCE.updateAddress(address.address_id);
        } else {
            Util.saveLastAddress(address, uid, addressType);
        }
        return super.beforeSend();
    }
}
