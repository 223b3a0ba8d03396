/*
 * A bound client reaches the service object through a weak reference, so get() may return null
 * once the service is collected.
 */
package com.renratia.newsongssinhala;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: it only refers to the service, so a client that outlives
 * the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
