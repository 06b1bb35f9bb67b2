/*
 * Holds the state of one cache entry in plain mutable fields, with no checks between them;
 * filePath starts empty and progress at zero until they are filled in.
 */
package com.meldetec.musiksundamp3;

/**
 * One entry of the download cache: whether the file of a source uri is on disk, its status, and
 * (for AudioCacheMap) its file path and download progress.
 */
public class CacheItem {
   public enum DownloadStatus {
      NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
   }

   public boolean downloaded;
   public DownloadStatus status = DownloadStatus.NONE;
   String filePath = "";
   int progress;

   /** The item for "no cache": not downloaded, status NONE. */
   public static CacheItem empty() {
      return new CacheItem();
   }
}
