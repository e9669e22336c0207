/*
 * Implements CacheTask with one flag that stays set once set.
 */
package com.galrivio.idresabkrquran;

/**
 * A cancel flag that can be set from any thread.
 */
public class CancelSignal implements CacheTask {
    /**
     * volatile, so a worker sees a cancel made on another thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
