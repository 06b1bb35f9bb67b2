/*
 * Answers two cache switches with fixed values: the cache is always enabled, and queued items are
 * never downloaded again.
 */
package com.meldetec.musiksundamp3;

/**
 * Static configuration of the download cache.
 */
public final class CacheSettings {
   private CacheSettings() {
   }

   /** The master switch: when false, downloads and deletes are refused and cached flags are cleared. */
   static boolean isCacheEnabled() {
      return true;
   }

   /** When true, the cache sync downloads QUEUED items again; they are already in the downloader's queue. */
   static boolean isQueuedDownloadEnabled() {
      return false;
   }
}
