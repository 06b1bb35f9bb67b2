/*
 * Parses one SHOUTcast statistics page into counters and a title. A page that does not fit gives
 * null, and empty() offers one shared instance for a stream with nothing to show.
 */
package com.meldetec.musiksundamp3;

/**
 * The statistics of a live stream, as its SHOUTcast server lists them on the 7.html page.
 */
public class TrackInfo2 {
   private static final TrackInfo2 EMPTY = new TrackInfo2();

   public int currentListeners;
   /** Non-zero while the server has a source (the stream is online). */
   public int online;
   public int peakListeners;
   public int maxListeners;
   public int uniqueListeners;
   public int bitrate;
   private String streamTitle = "";

   /** The one shared instance that stands for "nothing could be read". */
   public static TrackInfo2 empty() {
      return EMPTY;
   }

   /** The song now playing; never null. */
   public String getStreamTitle() {
      return streamTitle;
   }

   /**
    * Parses a 7.html page: "current listeners, status, peak, max, unique listeners, bitrate,
    * song title" inside the page's markup. The title may hold commas. Returns null when the
    * page does not hold that line.
    */
   static TrackInfo2 parse(String html) {
      // Tags are stripped before splitting, and the limit of 7 keeps commas inside the title:
      // "7,1,20,100,5,128,A, B" gives the title "A, B".
      String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
      if (fields.length < 7) {
         return null;
      }
      TrackInfo2 info = new TrackInfo2();
      try {
         info.currentListeners = Integer.parseInt(fields[0].trim());
         info.online = Integer.parseInt(fields[1].trim());
         info.peakListeners = Integer.parseInt(fields[2].trim());
         info.maxListeners = Integer.parseInt(fields[3].trim());
         info.uniqueListeners = Integer.parseInt(fields[4].trim());
         info.bitrate = Integer.parseInt(fields[5].trim());
      } catch (NumberFormatException e) {
         return null;
      }
      info.streamTitle = fields[6].trim();
      return info;
   }
}
