/*
 * A client reads the service through serviceReference.get(), which returns null once the service
 * has been garbage collected.
 */
package com.cyreno.djremix.karnasusayang;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
