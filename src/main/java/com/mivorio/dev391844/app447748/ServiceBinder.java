package com.mivorio.dev391844.app447748;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients in the same process. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
