/*
 * Finance reply whose body holds an account's total amount, total benefit and yes_benefit as
 * doubles.
 */
package com.xiaomi.mitv.shop2.model;

public class FinanceCapital extends FinanceResponse {
    public Body body;

    public static class Body {
        public String mid;
        public double total_amount;
        public double total_benefit;
        public double yes_benefit;
    }
}
