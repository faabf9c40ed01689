/*
 * Gives a bound client in the same process a direct handle on the service object. The type
 * parameter names the service class, so once the binder itself is cast, the referent needs no
 * further cast.
 */
package com.brineno.savvydev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the in-process services (AudioService, AudioCacheService) return from onBind. A
 * client casts the IBinder it gets in onServiceConnected to this class and reads the service from
 * serviceReference. The reference is weak, so a client that keeps the binder does not keep a
 * destroyed service alive; get() then returns null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
