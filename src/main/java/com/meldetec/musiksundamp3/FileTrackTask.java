/*
 * Reads a uri's tags on a background thread with MediaMetadataRetriever and passes the result, or
 * null on failure, to the callback on the UI thread.
 */
package com.meldetec.musiksundamp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote (http) file in the background.
 */
public class FileTrackTask extends TrackInfoTask<String, TrackInfo> {
   private final InfoCallback callback;

   public FileTrackTask(InfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(String... uris) {
      MediaMetadataRetriever r = new MediaMetadataRetriever();
      try {
         // The header-map form of setDataSource is used so that http uris are accepted as well as
         // local paths.
         r.setDataSource(uris[0], new HashMap<String, String>());
         return new TrackInfo(r);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            // The retriever is released on every path, even after a failed read.
            r.release();
         } catch (Exception e) {
            // nothing left to free
         }
      }
   }

   @Override
   protected void onPostExecute(TrackInfo info) {
      callback.onTrackInfo(info);
   }
}
