/*
 * A Binder that carries a reference to the service object, so a client bound in the same process
 * can cast the binder and call the service directly.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
public class LocalServiceBinder<T> extends Binder {

	private final T service;

	public LocalServiceBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
