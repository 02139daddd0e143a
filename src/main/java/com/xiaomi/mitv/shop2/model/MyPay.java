/*
 * Two-method contract with no arguments or results, so each implementation keeps whatever state
 * pay and clean act on.
 */
package com.xiaomi.mitv.shop2.model;

public interface MyPay {
    void pay();
    void clean();
}
