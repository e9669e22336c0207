/*
 * Gives request codes starting at 1000. The AtomicInteger makes concurrent callers each get a
 * different code. The count restarts at 1000 whenever the process starts.
 */
package com.galrivio.idresabkrquran;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so that none matches an earlier one.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
