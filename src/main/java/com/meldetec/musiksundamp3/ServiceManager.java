/*
 * The nested Holder's static field builds the only instance when Holder is first loaded.
 */
package com.meldetec.musiksundamp3;

/**
 * The app's service registry, created once on first use.
 */
final class ServiceManager {
   private ServiceManager() {
   }

   static final class Holder {
      static final ServiceManager INSTANCE = new ServiceManager();
   }
}
