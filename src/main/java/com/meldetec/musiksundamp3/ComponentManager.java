/*
 * Keeps one instance in the nested Holder, created when Holder is first loaded; the private
 * constructor prevents any other.
 */
package com.meldetec.musiksundamp3;

/**
 * The app's component registry, created once on first use.
 */
final class ComponentManager {
   private ComponentManager() {
   }

   static final class Holder {
      static final ComponentManager INSTANCE = new ComponentManager();
   }
}
