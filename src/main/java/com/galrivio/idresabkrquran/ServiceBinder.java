/*
 * Holds the service only weakly, so the binder does not keep it alive; clients must check get()
 * for null.
 */
package com.galrivio.idresabkrquran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: it hands the service object to clients in this process.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
