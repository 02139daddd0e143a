/*
 * Lists a user's financing orders within a time window around the current time. The order-type and
 * status filter is chosen by setType. setPageNumber and setType return this so they can be
 * chained. getParameters reads the fields each time it runs, so setters called afterwards do not
 * change a list already built.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FinanceHistoryRequest extends MyDuokanBaseRequest {

    private final static String METHOD = "query_orders";

    /**
     * One formatter is shared by every instance. It writes fourteen digits, from year down to
     * second, in the device's default time zone.
     */
    private static SimpleDateFormat sDf = new SimpleDateFormat("yyyyMMddHHmmss");
    static {
        sDf.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Codes for setType. Any other value falls back to the earnings filter.
     */
    public static final int TYPE_TRADE = 0x01;
    public static final int TYPE_EARNINGS = 0x02;
    public static final int TYPE_BUY_PENDING = 0x03;
    private String mUserId = null;
    /**
     * The defaults match TYPE_EARNINGS: page "1", order type "B", status "S".
     */
    private String mPage = "1";
    private String mFoundOrderType = "B";
    private String mOrderStatus = "S";

    public FinanceHistoryRequest(Activity activity, String userId) {
        super(true, activity);
        mUserId = userId;
    }

    public FinanceHistoryRequest setPageNumber(int page) {
        mPage = Integer.toString(page);
        return this;
    }

    public FinanceHistoryRequest setType(int type) {
        // For TYPE_TRADE, "P,R" and "P,A,S" are each sent as a single comma-separated value.
        if (type == TYPE_EARNINGS) {
            mFoundOrderType = "B";
            mOrderStatus = "S";
        } else if (type == TYPE_TRADE) {
            mFoundOrderType = "P,R";
            mOrderStatus = "P,A,S";
        } else if(type == TYPE_BUY_PENDING){
            mFoundOrderType = "P";
            mOrderStatus = "P";
        }
        else {
            mFoundOrderType = "B";
            mOrderStatus = "S";
        }
        return this;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/financing/method";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("method", METHOD));
        paras.add(new BasicNameValuePair("uid", mUserId));
        paras.add(new BasicNameValuePair("orderStatus", mOrderStatus));
        paras.add(new BasicNameValuePair("fundType", "FI"));
        paras.add(new BasicNameValuePair("fundOrderType", mFoundOrderType));
        // 31449600000 ms is 364 days, so the window runs from 364 days before the call to 364 days
        // after it.
        paras.add(new BasicNameValuePair("startTime", sDf.format(new Date(System.currentTimeMillis() - 31449600000L))));
        paras.add(new BasicNameValuePair("endTime", sDf.format(new Date(System.currentTimeMillis() + 31449600000L))));
        // The page number is sent under the name "start".
        paras.add(new BasicNameValuePair("start", mPage));
        return paras;
    }

}
