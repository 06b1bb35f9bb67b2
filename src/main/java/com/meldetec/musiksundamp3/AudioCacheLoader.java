/*
 * Handles one request at a time on the IntentService worker thread: it opens the named file, hands
 * the buffered stream to AudioCacheMap.read, and broadcasts the outcome to this app's package.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into an AudioCacheMap and replies LOADED with it as
 * AUDIO_CACHE, or ERROR. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName = intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
      Intent reply = new Intent("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.LOADED");
      // An IOException from reading or closing, or a runtime failure such as an unknown status
      // name or a truncated file, turns the reply into ERROR, which then carries no map.
      try {
         AudioCacheMap map;
         try {
            // openFileInput throws FileNotFoundException before any stream exists, so the finally
            // only ever closes a stream that was opened.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
               map = AudioCacheMap.read(in);
            } finally {
               in.close();
            }
         } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
         }
         reply.putExtra("com.meldetec.musiksundamp3.extra.AUDIO_CACHE", map);
      } catch (IOException | RuntimeException e) {
         reply.setAction("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.ERROR");
      }
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      // setPackage limits the reply to receivers in this app.
      reply.setPackage(getPackageName());
      // FILENAME is echoed in both outcomes so a receiver can tell which file the reply is for.
      reply.putExtra("com.meldetec.musiksundamp3.extra.FILENAME", fileName);
      sendBroadcast(reply);
   }
}
