/*
 * Describes work sent on a timer: the interval, the send itself, hooks around each send, and a
 * flag telling whether a send is running.
 */
package com.xiaomi.o2o.sdk;

/**
 * Something that sends its queued work at a regular interval.
 */
public interface Dispatchable<T> {
    long getDispatchIntervalMillis();

    /** Sends the queued work; true when a send was made. */
    boolean dispatch();

    void dispatchingStarted();

    void dispatchingCompleted(T result);

    boolean isDispatching();
}
