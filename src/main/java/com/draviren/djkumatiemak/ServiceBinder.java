package com.draviren.djkumatiemak;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: reference.get() is the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		// The reference is weak, so a binder a client still holds does not keep the service alive;
		// get() can then return null.
		reference=new WeakReference<>(service);
	}
}
