/*
 * Clients reach the service through serviceRef.get(), which returns null once the service has been
 * garbage-collected.
 */
package lex.amsterdammusic.biz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds its service weakly, so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	ServiceBinder(final T service) {
		serviceRef = new WeakReference<>(service);
	}
}
