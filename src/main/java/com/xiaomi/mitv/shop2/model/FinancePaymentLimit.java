/*
 * Versioned table of bank limits grouped by provider, with day and single limits stored as
 * doubles.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.List;

public class FinancePaymentLimit {

    public int version;
    public List<Provider> providers;

    public static class Provider {
        public String company;
        public Bank[] bank_list;
    }

    public static class Bank {
        public String id;
        public String name;
        public double day_limit;
        public double single_limit;
    }

    /**
     * Finds the first provider whose company matches, then the bank in its list with the matching
     * id. It stops after that first provider even when no bank matches, and returns null if
     * nothing is found. TextUtils.equals counts two nulls as equal.
     */
    public Bank getBank(String provider, String bankCode) {
        for (Provider p : providers) {
            if (TextUtils.equals(provider, p.company)) {
                for (Bank b : p.bank_list) {
                    if (TextUtils.equals(bankCode, b.id)) {
                        return b;
                    }
                }
                break;
            }
        }
        return null;
    }
}
