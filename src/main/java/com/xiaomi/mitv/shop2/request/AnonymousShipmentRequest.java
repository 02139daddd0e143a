/*
 * Extends the anonymous order request to fetch one shipment. It passes the order id and the
 * operator string list_express to the parent constructor, then adds the shipment id to the
 * parent's parameters.
 */
package com.xiaomi.mitv.shop2.request;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AnonymousShipmentRequest extends AnonymousOrderRequest {

    private final String shipmentId;

    public AnonymousShipmentRequest(String orderId, String shipmentId) {
        super(orderId, "list_express");
        this.shipmentId = shipmentId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/anonymous/order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // Adds to the list the parent returns, so that list must accept additions.
        List<NameValuePair> params = super.getParameters();
        params.add(new BasicNameValuePair("deliverOrderId", shipmentId));
        return params;
    }
}
