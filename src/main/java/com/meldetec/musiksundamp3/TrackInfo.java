/*
 * Copies four tags from a MediaMetadataRetriever into public fields in the constructor, so the
 * caller must set the retriever's data source first.
 */
package com.meldetec.musiksundamp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; "" where a tag is absent.
 */
public class TrackInfo {
   public String title;
   public String artist;
   public String album;
   public String year;

   /** Reads the tags of the source already set on the retriever. */
   TrackInfo(MediaMetadataRetriever r) {
      title = tag(r, MediaMetadataRetriever.METADATA_KEY_TITLE);
      artist = tag(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
      album = tag(r, MediaMetadataRetriever.METADATA_KEY_ALBUM);
      year = tag(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
   }

   private static String tag(MediaMetadataRetriever r, int key) {
      String value = r.extractMetadata(key);
      // Trimming also turns a tag made only of spaces into the same empty string as a missing tag.
      return value != null ? value.trim() : "";
   }
}
