/*
 * Runs each request on the IntentService worker thread. It reads the item, folder and sound type
 * from the intent extras, then builds a media-store row whose flags mark that sound type. It
 * copies the track's bytes into the inserted row and finally sets the row as the system default
 * for the type. A missing item, a failed insert, or any IOException or RuntimeException ends in
 * the ERROR broadcast instead of a crash.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, a local file or a remote file) into the shared Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound
 * of that type. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
   /**
    * Namespace for the extra keys and the broadcast actions; senders and receivers must spell them
    * the same way.
    */
   private static final String PREFIX = "com.meldetec.musiksundamp3.SetRingtoneService.";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      // Without this extra, the sound type falls back to a ringtone.
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      boolean done = false;
      try {
         // A null item short-circuits to false, so setSound never receives null.
         done = item != null && setSound(item, folder, type);
      } catch (IOException | RuntimeException e) {
         e.printStackTrace();
      }
      // Sent on failure as well, with the default category, so a listener hears one outcome for
      // every handled request.
      sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
   }

   private boolean setSound(AudioItem item, String folder, int type) throws IOException {
      // Any type other than notification or alarm, an unknown value included, is stored under the
      // ringtones folder.
      String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
         : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      // The name is the URI's last path segment, so "a/b/song.ogg" gives "song.ogg"; with no
      // segment, the title plus ".mp3" is used.
      String name = Uri.parse(item.uri).getLastPathSegment();
      if (name == null || name.length() == 0) {
         name = item.title + ".mp3";
      }
      // The MIME type is guessed from the name's extension; when it cannot be guessed, audio/mpeg
      // is stored instead.
      String mime = URLConnection.guessContentTypeFromName(name);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      // From Android 10 the media store places the file by relative path; earlier versions need
      // the absolute file path in the DATA column.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
      } else {
         File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
         // The public folder may not exist yet on older devices.
         file.getParentFile().mkdirs();
         // A copy set before is replaced, not listed twice.
         getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() });
         values.put(MediaStore.MediaColumns.DATA, file.getPath());
      }
      // A null URI means no row was created and nothing has been copied, so false leads to the
      // ERROR broadcast.
      Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (sound == null) {
         return false;
      }
      // Both streams are closed in finally blocks, the output before the input, even when a read
      // or write throws.
      InputStream in = open(item, folder);
      try {
         OutputStream out = getContentResolver().openOutputStream(sound);
         try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
               out.write(buffer, 0, n);
            }
         } finally {
            out.close();
         }
      } finally {
         in.close();
      }
      // Reached only after the full copy, so the default is never set to a row whose copy threw.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
      return true;
   }

   /** The track's bytes: an asset below the playlist folder, a web file, or a local file. */
   private InputStream open(AudioItem item, String folder) throws IOException {
      if (item.isAsset()) {
         // With a folder, the asset path is resolved below it: folder "tracks" and uri "a.mp3"
         // open "tracks/a.mp3".
         return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
      }
      // Items that show their URI are fetched over the network; every other item is read as a
      // local file path.
      if (item.shouldShowUri()) {
         return new URL(item.uri).openStream();
      }
      return new FileInputStream(item.uri);
   }
}
