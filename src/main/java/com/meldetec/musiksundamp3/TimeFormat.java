/*
 * Turns milliseconds into whole minutes and seconds, dropping the remainder: 61999 ms gives
 * "1:01", and negative values clamp to "0:00".
 */
package com.meldetec.musiksundamp3;

import java.util.Locale;

/**
 * Formats a play position or a duration for the time views.
 */
final class TimeFormat {
   private TimeFormat() {
   }

   /** Milliseconds as "m:ss" (minutes are not wrapped into hours); 0 gives "0:00". */
   static String format(int millis) {
      int seconds = Math.max(millis, 0) / 1000;
      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
