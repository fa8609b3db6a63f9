/*
 * Holds the service weakly, so once the service is collected, a client still holding the binder
 * reads null from serviceReference.
 */
package com.mivorio.dev794332.app950418;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
