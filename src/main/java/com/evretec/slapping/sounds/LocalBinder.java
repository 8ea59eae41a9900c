/*
 * Hands a bound client its service. The reference's get() returns null once the service has been
 * collected, so each use must check for null.
 */
package com.evretec.slapping.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process: the client takes the service itself from
 * serviceReference. The reference is weak, so a client that outlives the service doesn't keep it.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
