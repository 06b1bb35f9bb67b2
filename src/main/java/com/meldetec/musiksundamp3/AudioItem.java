/*
 * Holds the fields of one track, with artist, album and year defaulting to empty strings, and
 * travels as a Parcelable. isSameAs compares uri and title to decide whether two items are the
 * same track. The SourceType decides whether playback opens an asset or a URI, and whether the
 * cache may download the track.
 */
package com.meldetec.musiksundamp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset (relative to the playlist folder), a remote file or a live
 * stream. The uri is also the cache key.
 */
public class AudioItem implements Parcelable {
   /** The kind of source, taken from the track-type word of the resource arrays. */
   public enum SourceType {
      ASSET, FILE, LIVE;

      public boolean isLive() {
         return this == LIVE;
      }

      /** Maps a track-type word ("asset", "file", "live"); anything else is a plain file. */
      static SourceType fromType(String type) {
         // Example: "Asset" and "ASSET" give ASSET, "live" gives LIVE, and null or "stream" give
         // FILE.
         if ("asset".equalsIgnoreCase(type)) return ASSET;
         return "live".equalsIgnoreCase(type) ? LIVE : FILE;
      }
   }

   /**
    * The single empty instance; isSameAs tests for it by reference, so a separately built item
    * with the same empty fields is not excluded.
    */
   private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.FILE);

   public String uri;
   public String title;
   public String description;
   public String artist = "";
   public String album = "";
   public String year = "";
   public SourceType source;

   AudioItem(String uri, String title, String description, SourceType source) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.source = source;
   }

   public static AudioItem empty() {
      return EMPTY;
   }

   public static boolean areSame(AudioItem a, AudioItem b) {
      // False when either item is null; otherwise it agrees with isSameAs in both directions,
      // since both fields are compared with Objects.equals.
      return a != null && b != null && a.isSameAs(b);
   }

   /** The same track: uri and title are equal. The empty item matches no other item. */
   public boolean isSameAs(AudioItem other) {
      // Description, tags and source are ignored: two items with equal uri and title but different
      // descriptions count as the same track.
      return other != null && this != EMPTY && other != EMPTY
         && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
   }

   public boolean isAsset() {
      return source == SourceType.ASSET;
   }

   /** A remote, non-live file that the cache may download. */
   public boolean isCacheable() {
      // Example: an http FILE item is cacheable; an http LIVE item, an ASSET item, or a FILE item
      // with another scheme is not.
      return source == SourceType.FILE && shouldShowUri();
   }

   /** A web URL (streams included), worth adding to the share text. */
   public boolean shouldShowUri() {
      return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The write order must match createFromParcel's reads; the source is written as its enum
      // name.
      dest.writeString(uri);
      dest.writeString(title);
      dest.writeString(description);
      dest.writeString(artist);
      dest.writeString(album);
      dest.writeString(year);
      dest.writeString(source.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         // Java evaluates the arguments left to right, so they read uri, title and description in
         // the order they were written; the source is filled in last.
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         item.source = SourceType.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
