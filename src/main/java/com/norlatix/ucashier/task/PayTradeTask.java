/*
 * Requests payment for an existing trade. getConnection reads tradeId, payType and deviceId from
 * the sorted parameters and adds them to a connection for the pay-trade URL. parseResultInSuccess
 * then copies the response's payInfo string into the Result.
 */
package com.norlatix.ucashier.task;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.ucashier.data.UCashierConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTradeTask extends BaseUCashierTask<Void, PayTradeTask.Result> {
    public PayTradeTask(Context context) {
        super(context, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter params) {
        String tradeId = params.getString("tradeId");
        // payType is read and sent as an int, unlike the two string parameters.
        int payType = params.getInt("payType");
        String deviceId = params.getString("deviceId");

        String url = UCashierConstants.getUrl(UCashierConstants.URL_PAY_TRADE);
        Connection conn = ConnectionFactory.createConnection(mContext, url);
        Connection.Parameter param = conn.getParameter();
        param.add("tradeId", tradeId);
        param.add("payType", payType);
        param.add("deviceId", deviceId);
        return conn;
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // getString throws when payInfo is absent or null, and that JSONException is rethrown
            // as a ResultException.
            result.mPayInfo = json.getString("payInfo");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }

    public static class Result extends BaseUCashierTask.Result {
        /**
         * Holds the payInfo string exactly as the response gave it; nothing here parses it.
         */
        public String mPayInfo;
    }
}
