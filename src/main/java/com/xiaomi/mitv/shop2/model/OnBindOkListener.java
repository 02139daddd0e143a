/*
 * Single-method callback that hands its implementer a phone string and a code string.
 */
package com.xiaomi.mitv.shop2.model;

public interface OnBindOkListener {
    void onBindOk(String phone, String code);
}
