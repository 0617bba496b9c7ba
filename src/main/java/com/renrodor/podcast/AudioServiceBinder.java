package com.renrodor.podcast;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service itself.
 */
public class AudioServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public AudioServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
