/*
 * Clients must check serviceRef.get() for null, because the binder does not keep the service
 * alive.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; they reach the service through serviceRef.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
