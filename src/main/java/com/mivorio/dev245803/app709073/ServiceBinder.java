package com.mivorio.dev245803.app709073;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Handed to the clients that bind a service; they get the service itself from serviceReference.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
