/*
 * Gives fixed podcast player settings. The context argument is not read, so every caller gets the
 * same answer.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;

/** The podcast player settings that the audio screens read when they start. */
public final class PodcastPreferences {
   private PodcastPreferences() {
   }

   /** The player type; STREAM, the only kind there is. */
   public static PlayerType getPlayerType(Context context) {
      return PlayerType.STREAM;
   }
}
