/*
 * Cancellation takes effect only where the working code polls isCancelled().
 */
package com.galrivio.idresabkrquran;

/**
 * A signal that lets another thread cancel a running cache load or save.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
