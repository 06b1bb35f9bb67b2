/*
 * doInBackground builds a TrackInfo from a MediaMetadataRetriever, or null when the descriptor
 * can't be read, and onPostExecute passes that result, null included, to the callback.
 */
package com.meldetec.musiksundamp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset in the background.
 */
public class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
   private final InfoCallback callback;

   public AssetTrackTask(InfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
      MediaMetadataRetriever r = new MediaMetadataRetriever();
      try {
         // Only the first descriptor is read; the offset and length pick the asset's bytes out of
         // the file it is stored in.
         r.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
         return new TrackInfo(r);
      } catch (RuntimeException e) {
         return null;
      } finally {
         // The retriever is released and the descriptor closed on every path, success or failure.
         try {
            r.release();
            fds[0].close();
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
