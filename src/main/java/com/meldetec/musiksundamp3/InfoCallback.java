package com.meldetec.musiksundamp3;

/**
 * Receives the tags that AssetTrackTask or FileTrackTask read, once, on the UI thread.
 */
public interface InfoCallback {
   /** info is null when no tags could be read. */
   void onTrackInfo(TrackInfo info);
}
