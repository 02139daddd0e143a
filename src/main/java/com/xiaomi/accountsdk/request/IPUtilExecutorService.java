/*
 * Process-wide cached thread pool that runs the latency tasks, creating threads on demand and
 * reusing idle ones.
 */
package com.xiaomi.accountsdk.request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IPUtilExecutorService {
    static ExecutorService executorService = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executorService.execute(runnable);
    }
}
