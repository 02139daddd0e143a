/*
 * Looks up the status of a trade by its tradeId and checks the answer before it reaches the
 * Result. The status must be one of four known values, and a successful trade must also carry a
 * result string. Any other response raises a ResultException. A valid response has its status,
 * description and result copied into the Result fields.
 */
package com.norlatix.ucashier.task;

import android.content.Context;
import android.text.TextUtils;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.data.Utils;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.ucashier.data.UCashierConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTradeStatusTask extends BaseUCashierTask<Void, QueryTradeStatusTask.Result> {
    public QueryTradeStatusTask(Context context) {
        super(context, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter params) {
        String tradeId = params.getString("tradeId");

        String url = UCashierConstants.getUrl(UCashierConstants.URL_QUERY_TRADE);
        Connection conn = ConnectionFactory.createConnection(mContext, url);
        conn.getParameter().add("tradeId", tradeId);
        return conn;
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        String tradeStatus;
        String tradeStatusDesc;
        String tradeResult;
        try {
            // Only tradeStatus is required here, since getString throws when it is missing.
            // optString gives an empty string for a missing tradeStatusDesc or result.
            tradeStatus = json.getString("tradeStatus");
            tradeStatusDesc = json.optString("tradeStatusDesc");
            tradeResult = json.optString("result");
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        // This acts as a whitelist: a status such as "TRADE_FAILED" matches none of the four
        // constants, so it reaches the else branch and throws.
        boolean success = TextUtils.equals(tradeStatus, Result.WAIT_PAY) ||
                TextUtils.equals(tradeStatus, Result.TRADE_SUCCESS) ||
                TextUtils.equals(tradeStatus, Result.TRADE_CANCEL) ||
                TextUtils.equals(tradeStatus, Result.TRADE_CLOSED);
        if (success) {
            if (TextUtils.equals(tradeStatus, Result.TRADE_SUCCESS)) {
                // Only TRADE_SUCCESS needs a result that passes Utils.checkStrings. WAIT_PAY,
                // TRADE_CANCEL and TRADE_CLOSED are accepted with whatever result was sent.
                if (!Utils.checkStrings(tradeResult)) {
                    throw new ResultException();
                }
            }
        } else {
            throw new ResultException();
        }
        // The fields are written only after every check passes, so a rejected response leaves the
        // Result untouched.
        result.mTradeStatus = tradeStatus;
        result.mTradeStatusDesc = tradeStatusDesc;
        result.mTradeResult = tradeResult;
    }

    public static class Result extends BaseUCashierTask.Result {
        /**
         * The status is compared against these values with TextUtils.equals, which also handles a
         * null argument.
         */
        public static final String WAIT_PAY = "WAIT_PAY";
        public static final String TRADE_SUCCESS = "TRADE_SUCCESS";
        public static final String TRADE_CANCEL = "TRADE_CANCEL";
        public static final String TRADE_CLOSED = "TRADE_CLOSED";

        public String mTradeStatus;
        public String mTradeStatusDesc;
        public String mTradeResult;
    }
}
