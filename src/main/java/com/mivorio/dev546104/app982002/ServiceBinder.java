package com.mivorio.dev546104.app982002;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service instance; the reference may be cleared.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The binder does not keep the service alive, so clients must check get() for null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
