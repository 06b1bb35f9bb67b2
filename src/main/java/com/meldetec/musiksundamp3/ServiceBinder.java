/*
 * Wraps a service in a binder that keeps only a weak reference to it, so get() returns null once
 * the service has been collected.
 */
package com.meldetec.musiksundamp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so a client can reach
 * it with serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {
   final WeakReference<T> serviceReference;

   public ServiceBinder(T service) {
      serviceReference = new WeakReference<T>(service);
   }
}
