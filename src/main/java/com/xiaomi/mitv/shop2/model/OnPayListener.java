/*
 * Callback with a no-argument success path and a failure path carrying an error message string.
 */
package com.xiaomi.mitv.shop2.model;

public interface OnPayListener {
    void onSuccess();
    void onError(String error);
}
