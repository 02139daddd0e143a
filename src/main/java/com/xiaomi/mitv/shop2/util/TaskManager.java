/*
 * Runs submitted tasks one at a time, in submission order, on a single shared background worker
 * thread.
 */
package com.xiaomi.mitv.shop2.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum TaskManager {

  INSTANCE;

  private final ExecutorService executorService;

  TaskManager() {
    this.executorService = Executors.newFixedThreadPool(1);
  }

  public void execute(Runnable runnable) {
    executorService.execute(runnable);
  }
}
