/*
 * Requests "PeriodJoinList" from "/mione/product" for a product and period. Paging is fixed at
 * page 1 with size 100, so only that first page is ever requested.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOnePeriodJoinListRequest extends MyDuokanBaseRequest {

    private final String productId;
    private final String periodId;

    public MiOnePeriodJoinListRequest(String productId, String periodId) {
        super(false, null);
        this.productId = productId;
        this.periodId = periodId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/mione/product";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operator", "PeriodJoinList"));
        // productId and periodId are passed on as given; this class does not check them for null
        // or empty.
        params.add(new BasicNameValuePair("productId", productId));
        params.add(new BasicNameValuePair("periodId", periodId));
        params.add(new BasicNameValuePair("pageIndex", "1"));
        params.add(new BasicNameValuePair("pageSize", "100"));

        return params;
    }
}
