/*
 * Mutable bean for one order: every field is set through a setter and read through a getter, with
 * no validation or conversion. Amount, status and timestamp stay as the text they arrived as.
 */
package com.xiaomi.mitv.shop2.db.model;

/**
 * One order of the order lists: a row of the local orders table, or built from a server list.
 * Type 0 is a normal order, 1 a JD order, 2 a crowd-funding order; the timestamp is epoch seconds
 * as text.
 */
public class OrderDAO {
    private String orderId;
    private String name;
    private String amount;
    private String status;
    private String statusId;
    /**
     * Kept as text, so comparing orders by time needs a numeric parse first: "1500000000" is later
     * than "999999999" as numbers but sorts before it as strings.
     */
    private String timestamp;
    /**
     * Defaults to 0, a normal order, until setType is called.
     */
    private int type;
    /**
     * Nothing here ties this to the type field; it is set and read independently of whether the
     * order is a JD order.
     */
    private String jdOrder;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getJdOrder() {
        return jdOrder;
    }

    public void setJdOrder(String jdOrder) {
        this.jdOrder = jdOrder;
    }
}
