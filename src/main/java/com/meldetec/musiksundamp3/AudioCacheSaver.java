/*
 * Handles one save at a time on the IntentService worker thread. The map is taken from the intent
 * and written in AudioCacheMap's binary form, and a broadcast limited to this package reports the
 * outcome with the file name.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app-private file FILENAME and replies SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName = intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
      String result = "SAVED";
      try {
         // A missing extra gives null, and the write then fails with a NullPointerException, which
         // the RuntimeException catch reports as ERROR.
         AudioCacheMap map = intent.getParcelableExtra("com.meldetec.musiksundamp3.extra.AUDIO_CACHE");
         // MODE_PRIVATE replaces the whole file rather than appending to it.
         DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
         try {
            map.write(out);
         } finally {
            // close flushes the buffer, so an IOException from the final flush also yields ERROR.
            out.close();
         }
      } catch (IOException | RuntimeException e) {
         result = "ERROR";
      }
      // The action ends in the result, e.g.
      // "com.meldetec.musiksundamp3.AudioCacheSaver.broadcast.ERROR".
      Intent reply = new Intent("com.meldetec.musiksundamp3.AudioCacheSaver.broadcast." + result);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.setPackage(getPackageName());
      reply.putExtra("com.meldetec.musiksundamp3.extra.FILENAME", fileName);
      sendBroadcast(reply);
   }
}
