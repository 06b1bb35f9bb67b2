/*
 * Every accessor locks the map's own monitor. The setters all go through entry(), which creates a
 * READY entry for an unknown key, while the getters answer unknown keys from CacheItem.empty()
 * without adding one. Status changes reach the single volatile listener after the lock is
 * released. write and read share one field order: cache path and count, then per entry its key,
 * file path, downloaded flag, status name and progress. The parcel wraps those same bytes in a
 * byte array.
 */
package com.meldetec.musiksundamp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.musiksundamp3.CacheItem.DownloadStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache as a thread-safe map from source uri to CacheItem. The entries and the cache
 * directory travel in a parcel and are written to the cache file in the same form; the listener
 * stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
   public static final AudioCacheMap EMPTY = new AudioCacheMap();

   public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
      @Override
      public AudioCacheMap createFromParcel(Parcel in) {
         try {
            return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
         } catch (IOException e) {
            throw new IllegalArgumentException(e);
         }
      }

      @Override
      public AudioCacheMap[] newArray(int size) {
         return new AudioCacheMap[size];
      }
   };

   /**
    * Guarded by this map's monitor: every access runs in a synchronized method or block, except in
    * read(), which fills a map no other thread holds yet.
    */
   private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
   private final String cachePath;
   /**
    * volatile, so setStatus on any thread sees the latest listener without taking the lock.
    */
   private volatile StatusListener listener;

   /** An empty map whose files go to "audio_cache" in the temporary directory, the app's cache directory on Android. */
   public AudioCacheMap() {
      this(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath());
   }

   private AudioCacheMap(String cachePath) {
      this.cachePath = cachePath;
   }

   /**
    * Get-or-create: a new entry starts as READY with CacheItem's defaults for the other fields, so
    * even setProgress on an unknown key makes contains() true.
    */
   private CacheItem entry(String key) {
      CacheItem item = items.get(key);
      if (item == null) {
         item = new CacheItem();
         item.status = DownloadStatus.READY;
         items.put(key, item);
      }
      return item;
   }

   @Override
   public synchronized CacheItem getItem(String key) {
      CacheItem item = items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   @Override
   public synchronized boolean contains(String key) {
      return items.containsKey(key);
   }

   @Override
   public synchronized boolean isCached(String key) {
      // getItem takes the same monitor again, which Java allows because locks are reentrant.
      return getItem(key).downloaded;
   }

   @Override
   public synchronized DownloadStatus getStatus(String key) {
      return getItem(key).status;
   }

   @Override
   public void setStatus(String key, DownloadStatus status) {
      boolean changed;
      synchronized (this) {
         CacheItem item = entry(key);
         // Example: a new key is created as READY, so setStatus(key, READY) adds it without
         // notifying, while any other status notifies.
         changed = item.status != status;
         item.status = status;
      }
      // The listener is read once into a local and called outside the lock, so a concurrent
      // setListener(null) can't null it between the check and the call, and listener code never
      // runs while the map's monitor is held.
      StatusListener l = listener;
      if (changed && l != null) {
         l.onItemStatusChanged(key, status);
      }
   }

   @Override
   public void setProgressAndStatus(String key, int progress, DownloadStatus status) {
      // These are two separate locked steps: another thread may see the new progress before the
      // status changes, and only the status change notifies.
      setProgress(key, progress);
      setStatus(key, status);
   }

   @Override
   public synchronized void setProgress(String key, int progress) {
      entry(key).progress = progress;
   }

   @Override
   public synchronized void setDownloaded(String key, boolean downloaded) {
      entry(key).downloaded = downloaded;
   }

   @Override
   public synchronized void setFilePath(String key, String path) {
      entry(key).filePath = path;
   }

   @Override
   public synchronized String getFilePath(String key) {
      return getItem(key).filePath;
   }

   @Override
   public String getCachePath() {
      return cachePath;
   }

   @Override
   public String createFilePath(String uri) {
      String name = Uri.parse(uri).getLastPathSegment();
      int dot = name != null ? name.lastIndexOf('.') : -1;
      String extension = dot >= 0 ? name.substring(dot) : "";
      String base = Integer.toHexString(uri.hashCode());
      File file = new File(cachePath, base + extension);
      for (int i = 1; file.exists(); i++) {
         file = new File(cachePath, base + "_" + i + extension);
      }
      return file.getPath();
   }

   /** The same rule as FileDownloader's: the file name with ".part" added. */
   @Override
   public String getTempPath(String fileName) {
      return fileName + ".part";
   }

   @Override
   public void setListener(StatusListener listener) {
      this.listener = listener;
   }

   /**
    * The field order here must match read(), or written files and parcels are read back under the
    * wrong fields.
    */
   synchronized void write(DataOutputStream out) throws IOException {
      out.writeUTF(cachePath);
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> e : items.entrySet()) {
         CacheItem item = e.getValue();
         out.writeUTF(e.getKey());
         out.writeUTF(item.filePath);
         out.writeBoolean(item.downloaded);
         out.writeUTF(item.status.name());
         out.writeInt(item.progress);
      }
      out.flush();
   }

   static AudioCacheMap read(DataInputStream in) throws IOException {
      // The stored cache path becomes this map's path, in place of the temporary-directory
      // default.
      AudioCacheMap map = new AudioCacheMap(in.readUTF());
      for (int n = in.readInt(); n > 0; n--) {
         // entry() adds the key as READY, and the lines below then overwrite every field.
         CacheItem item = map.entry(in.readUTF());
         item.filePath = in.readUTF();
         item.downloaded = in.readBoolean();
         // valueOf throws IllegalArgumentException for a name that is not in DownloadStatus; a
         // stream that ends early throws EOFException.
         item.status = DownloadStatus.valueOf(in.readUTF());
         item.progress = in.readInt();
      }
      return map;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The map is first written to bytes so the parcel holds one byte array that createFromParcel
      // feeds back to read(). An IOException becomes an IllegalStateException, because
      // writeToParcel cannot throw a checked exception.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         write(new DataOutputStream(bytes));
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      dest.writeByteArray(bytes.toByteArray());
   }
}
