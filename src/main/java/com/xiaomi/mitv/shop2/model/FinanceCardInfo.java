/*
 * Holds a bound card's details in body and formats a payment label from them. createPayStr takes
 * the bank name from a matching FinancePaymentLimit.Bank, or else a generic resource string, and
 * fills finance_card_pay with it and the account number.
 */
package com.xiaomi.mitv.shop2.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.xiaomi.mitv.shop2.R;

public class FinanceCardInfo extends FinanceResponse {

    public Body body;

    public static class Body {
        public String mid;
        public String cust_name;
        public String bank_code;
        public String bank_acct;
        public String cert_no;
        public String mobile_no;
    }

    public String createPayStr(Resources resources, FinancePaymentLimit.Bank bank) {
        if (resources == null) {
            // Null resources is a caller error and throws, while a missing body or bank only
            // yields an empty string.
            throw new IllegalArgumentException("createPayStr Exception");
        }

        if (body == null || bank == null) {
            return "";
        }

        // Asterisks are stripped from bank_acct before formatting, e.g. "****1234" becomes "1234".
        return resources.getString(R.string.finance_card_pay, getBackName(body.bank_code, bank, resources), body.bank_acct.replace("*", ""));
    }

    private static String getBackName(String code, FinancePaymentLimit.Bank bank, Resources resources) {
        if (bank != null && !TextUtils.isEmpty(bank.id)) {
            // Only an exact match between the bank id and bank_code uses the bank's own name.
            if (bank.id.equals(code)) {
                return bank.name;
            }
        }
        return resources.getString(R.string.finance_bank_card);
    }
}
