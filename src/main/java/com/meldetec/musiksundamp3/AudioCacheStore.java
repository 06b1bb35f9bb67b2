/*
 * Per-uri download state (status, progress, downloaded flag and file path), plus the paths a
 * download writes to. Only status changes are pushed to the StatusListener; callers must poll the
 * other fields.
 */
package com.meldetec.musiksundamp3;

import com.meldetec.musiksundamp3.CacheItem.DownloadStatus;

/**
 * The download cache, keyed by source uri. A setter creates a missing entry; a getter answers an
 * unknown key with a neutral value (an empty item, "", false or NONE).
 */
public interface AudioCacheStore {
   /**
    * In AudioCacheMap this runs after the change, outside the lock, and only when the new status
    * differs from the old one.
    */
   interface StatusListener {
      void onItemStatusChanged(String key, DownloadStatus status);
   }

   CacheItem getItem(String key);

   /**
    * True for any entry, even one that was only given a status; isCached also needs the downloaded
    * flag.
    */
   boolean contains(String key);

   /** The entry exists and its file has been downloaded. */
   boolean isCached(String key);

   DownloadStatus getStatus(String key);

   /** A change of status is passed to the listener. */
   void setStatus(String key, DownloadStatus status);

   /**
    * Progress is set before the status, so a listener that reacts to the status reads the new
    * progress.
    */
   void setProgressAndStatus(String key, int progress, DownloadStatus status);

   void setProgress(String key, int progress);

   void setDownloaded(String key, boolean downloaded);

   void setFilePath(String key, String path);

   String getFilePath(String key);

   /** The absolute cache directory. */
   String getCachePath();

   /** A new, unused path in the cache directory for uri, with the uri's file extension. */
   String createFilePath(String uri);

   /** The path a download to fileName is written to while it runs. */
   String getTempPath(String fileName);

   /** The one listener; null clears it. */
   void setListener(StatusListener listener);
}
