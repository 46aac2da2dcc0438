/*
 * Holds the service only weakly, so a client's serviceRef.get() returns null once the service has
 * been collected.
 */
package com.brirenex.laguikon;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients read the service from serviceRef. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
