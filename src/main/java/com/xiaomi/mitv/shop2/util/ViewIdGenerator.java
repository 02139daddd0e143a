/*
 * Hands out ids from a shared counter that starts at 1 and wraps back to 1 after 0x00FFFFFF.
 */
package com.xiaomi.mitv.shop2.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for views made in code, unique in the process and never equal to an aapt id (those are
 * 0x7f...... and above 0x00ffffff).
 */
public class ViewIdGenerator {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    public static int generateViewId() {
        for (;;) {
            final int result = sNextId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            // If another thread moved the counter since get, the swap fails and the loop retries,
            // so no two concurrent callers get the same id.
            if (sNextId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
