/*
 * Builds the JSON body for /jd/refund/create from an already fetched order, the index of the
 * product being returned, an optional description, a count and a report flag. getInput reads the
 * child order id and sku from the indexed product and puts consignee and tel in the customer
 * block. It splits jd_address to fill the pickup and return blocks with the same region ids and
 * addr. No parameters are sent, and any failure makes getInput return null.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

// 创建京东售后服务单
public class JDRefundCreate extends MyDuokanBaseRequest {

    private ViewOrderResponse mOrderResponse;
    /**
     * The -1 lasts only until the constructor runs. The caller's index must lie within products,
     * or get throws and the body becomes null.
     */
    private int mHandlingProductIndex = -1;
    private String mProductDesc;
    private int mProductCount; // 退货的商品数量
    private boolean mHasReport;

    public JDRefundCreate(Activity activity, ViewOrderResponse response, int handlingProductIndex, String productDesc, int productCount, boolean hasReport) {
        super(false, activity);
        mOrderResponse = response;
        mHandlingProductIndex = handlingProductIndex;
        mProductDesc = productDesc;
        mProductCount = productCount;
        mHasReport = hasReport;
    }

    @Override
    protected byte[] getInput() {
        JSONObject object = new JSONObject();
        try {
            // jdOrderId is sent in both branches, so a non-empty child order id only adds the
            // jdChildOrderId key.
            if (mOrderResponse.products.get(mHandlingProductIndex).jdChildOrderId != null
                    && !TextUtils.isEmpty(mOrderResponse.products.get(mHandlingProductIndex).jdChildOrderId)) {
                object.put("jdOrderId", mOrderResponse.orderId);
                object.put("jdChildOrderId", mOrderResponse.products.get(mHandlingProductIndex).jdChildOrderId);
            } else {
                object.put("jdOrderId", mOrderResponse.orderId);
            }

            object.put("customerExpect", 10);
            // A null description is left out, but an empty one is still sent.
            if (mProductDesc != null) {
                object.put("questionDesc", mProductDesc);
            }
            object.put("isNeedDetectionReport", mHasReport);
            // JSONObject.put with a null value removes the key, so questionPic never appears in
            // the body.
            object.put("questionPic", null);


            JSONObject asCustomerDto = new JSONObject();
            asCustomerDto.put("customerContactName", mOrderResponse.consignee);
            asCustomerDto.put("customerTel", mOrderResponse.tel);
            // The one tel value fills both the landline and the mobile field.
            asCustomerDto.put("customerMobilePhone", mOrderResponse.tel);
            object.put("asCustomerDto", asCustomerDto);


            JSONObject asPickwareDto = new JSONObject();
            asPickwareDto.put("pickwareType", 4);

            // jd_address holds the province, city, county and village ids joined by "_"
            String[] jdAddressArr = mOrderResponse.jd_order_info.jd_address.split("_");
            // The parts are sent as strings. If jd_address splits into fewer than four parts,
            // index 3 throws ArrayIndexOutOfBoundsException and the body is null; parts beyond the
            // fourth are ignored.
            asPickwareDto.put("pickwareProvince", jdAddressArr[0]);
            asPickwareDto.put("pickwareCity", jdAddressArr[1]);
            asPickwareDto.put("pickwareCounty", jdAddressArr[2]);
            asPickwareDto.put("pickwareVillage", jdAddressArr[3]);
            Log.d("JDRefundCreate", "mOrderResponse.jd_order_info.addr: " + mOrderResponse.jd_order_info.addr);
            asPickwareDto.put("pickwareAddress", mOrderResponse.jd_order_info.addr);
            object.put("asPickwareDto", asPickwareDto);

            JSONObject asReturnwareDto = new JSONObject();
            asReturnwareDto.put("returnwareType", 10);
            // The return block reuses the pickup block's parts and addr, so both name the same
            // address.
            asReturnwareDto.put("returnwareProvince", jdAddressArr[0]);
            asReturnwareDto.put("returnwareCity", jdAddressArr[1]);
            asReturnwareDto.put("returnwareCounty", jdAddressArr[2]);
            asReturnwareDto.put("returnwareVillage", jdAddressArr[3]);
            asReturnwareDto.put("returnwareAddress", mOrderResponse.jd_order_info.addr);
            object.put("asReturnwareDto", asReturnwareDto);

            JSONObject asDetailDto = new JSONObject();
            asDetailDto.put("skuId", mOrderResponse.products.get(mHandlingProductIndex).jd_sku);
            asDetailDto.put("skuNum", mProductCount);
            object.put("asDetailDto", asDetailDto);

            Log.i("JDRefundCreate", "JDRefundCreate: " + object.toString());
            return object.toString().getBytes("utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/refund/create";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<>();
        return para;
    }
}
