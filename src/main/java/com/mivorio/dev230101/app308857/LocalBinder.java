package com.mivorio.dev230101.app308857;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service in the same process. The service is held weakly so a client
 * keeping the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check it.
     */
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
