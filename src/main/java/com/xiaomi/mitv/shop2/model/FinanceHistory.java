/*
 * Models a list of finance orders returned in body.orders, with single-letter status and
 * order-type codes. Order answers type checks by comparing fund_order_type with those codes. It
 * formats compact date strings and amounts for display, and falls back to the raw string when the
 * input does not fit.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FinanceHistory extends FinanceResponse {

    /**
     * Status codes checked against order_status; isPending matches AFFIRM and PENDING by
     * substring.
     */
    public static final String ORDER_STATUS_AFFIRM = "A";
    public static final String ORDER_STATUS_PENDING = "P";
    public static final String ORDER_STATUS_SUCCESS = "S";
    public static final String ORDER_STATUS_FAIL = "F";
    public static final String ORDER_STATUS_CANCEL = "C";

    /**
     * Type codes compared by exact equality with fund_order_type.
     */
    public static final String ORDER_TYPE_PURCHASE = "P";
    public static final String ORDER_TYPE_BENEFIT = "B";
    public static final String ORDER_TYPE_REDEEM = "R";

    public Body body;

    public static class Body {
        public ArrayList<Order> orders;
    }

    public static class Order {

        public String business_id;
        public String product_name;
        public String name;
        public String amount;
        public String benefit_date;
        public String fund_order_type;
        public String fund_type;
        public String income;
        public String start_time;
        public String end_time;
        public String return_time;
        public String income_rate;
        public String order_fee;
        public String order_status;

        public String net_value;
        public String share;
        public String transaction_date;

        public String last_update_time;
        public String product_code;
        public String product_type;

        public String time;

        public boolean isBenefit() {
            return ORDER_TYPE_BENEFIT.equals(fund_order_type);
        }

        public boolean isPending() {
            // A null or empty status counts as not pending.
            if (TextUtils.isEmpty(order_status)) {
                return false;
            }

            // contains is used rather than equals, so any status string holding P or A counts,
            // e.g. "PA".
            return order_status.contains(ORDER_STATUS_PENDING) || order_status.contains(ORDER_STATUS_AFFIRM);
        }

        public boolean isPurchase() {
            return ORDER_TYPE_PURCHASE.equals(fund_order_type);
        }

        public boolean isRedeem() {
            return ORDER_TYPE_REDEEM.equals(fund_order_type);
        }

        public String getTradeTime() {
            // Only a 14-character value is reformatted; anything else, null included, is returned
            // unchanged.
            if (!TextUtils.isEmpty(time) && time.length() == 14) {
                StringBuffer buffer = new StringBuffer(time);
                // Each insert shifts later characters, so the offsets allow for earlier inserts:
                // "12345678901234" becomes "1234-56-78 90:12:34".
                buffer.insert(4, "-");
                buffer.insert(7, "-");
                buffer.insert(10, " ");
                buffer.insert(13, ":");
                buffer.insert(16, ":");
                return buffer.toString();
            } else {
                return time;
            }
        }

        public String getBenefitDate() {
            // Only an 8-character value is reformatted, e.g. "12345678" becomes "1234-56-78";
            // anything else is returned unchanged.
            if (!TextUtils.isEmpty(benefit_date) && benefit_date.length() == 8) {
                StringBuffer buffer = new StringBuffer(benefit_date);
                buffer.insert(4, "-");
                buffer.insert(7, "-");
                return buffer.toString();
            } else {
                return benefit_date;
            }
        }

        public String getAmount() {
            try {
                // Formats with exactly two decimals, truncating toward zero, e.g. 12.349 gives
                // 12.34.
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                df.setGroupingSize(0);
                df.setRoundingMode(RoundingMode.DOWN);

                // A null or non-numeric amount throws here, and the catch returns the raw amount
                // unchanged.
                double value = Double.valueOf(amount);
                // Positive redeem amounts are shown negative and other positive amounts get a plus
                // sign, while zero and negatives keep their own sign, e.g. redeem 5 gives "-5.00"
                // and purchase 5 gives "+5.00".
                if (isRedeem() && value > 0) {
                    return "-" + df.format(value);
                } else if (value > 0) {
                    return "+" + df.format(value);
                } else {
                    return df.format(value);
                }
            } catch (Exception e) {
                return amount;
            }
        }

    }
}
