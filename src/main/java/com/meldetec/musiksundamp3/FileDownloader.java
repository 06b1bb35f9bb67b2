/*
 * Works as a queued download service: intents with no action are download requests, handled one
 * after another on the IntentService worker thread. The CANCEL action is caught earlier, on the
 * main thread, in onStartCommand. The two sides share only the volatile cancelledUri, which the
 * copy loop checks between reads. Each request broadcasts DOWNLOADING first, then one of
 * DOWNLOADED, CANCELLED or ERROR, all built by broadcast() with the FROM_URI extra so receivers
 * can match them to their request.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports with DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR broadcasts to this app. A reply of an UNACCEPTABLE_MIME_TYPES type
 * is refused. The file is written beside TO_PATH with ".part" added and renamed when complete, so
 * an existing TO_PATH is always whole; unless OVERWRITE is set, it is kept and reported as
 * downloaded. The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
   /** Set on the main thread by CANCEL, read by the worker thread. */
   private volatile String cancelledUri;

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handling CANCEL here, as it arrives rather than when the queue reaches it, is what lets it
      // reach a download already running on the worker thread.
      if (intent != null && "com.meldetec.musiksundamp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
         cancelledUri = intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
      }
      // CANCEL is still queued; onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Only action-less intents are downloads, so the queued CANCEL and any other action end
      // here.
      if (intent == null || intent.getAction() != null) {
         return;
      }
      String fromUri = intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
      String toPath = intent.getStringExtra("com.meldetec.musiksundamp3.extra.TO_PATH");
      // Each request starts with no cancel pending, so a cancel of an earlier uri does not stop
      // this one.
      cancelledUri = null;
      Intent reply = broadcast("DOWNLOADING", fromUri);
      reply.putExtra("com.meldetec.musiksundamp3.extra.TO_PATH", toPath);
      sendBroadcast(reply);
      File file = new File(toPath);
      File part = new File(toPath + ".part");
      HttpURLConnection connection = null;
      try {
         // When TO_PATH exists and OVERWRITE is unset, no connection is opened and the code goes
         // straight to DOWNLOADED.
         if (!file.exists() || intent.getBooleanExtra("com.meldetec.musiksundamp3.extra.OVERWRITE", false)) {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ACCEPT_HEADER");
            if (accept != null) {
               connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, such as 404, becomes an ERROR whose message reads "HTTP
            // 404 for" followed by the uri.
            if (code != HttpURLConnection.HTTP_OK) {
               throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.meldetec.musiksundamp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and with its parameters cut off:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list entries must be
            // written in that form.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
               throw new IOException("Refused content type " + type + " for " + fromUri);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
               byte[] buffer = new byte[8192];
               for (int n; (n = in.read(buffer)) != -1; ) {
                  // This is checked before every write, so a cancel stops the copy after at most
                  // one more 8192-byte read.
                  if (fromUri.equals(cancelledUri)) {
                     break;
                  }
                  out.write(buffer, 0, n);
               }
            } finally {
               out.close();
               in.close();
            }
            // A cancelled copy leaves no file behind: the partial .part file is deleted and no
            // TO_PATH is reported.
            if (fromUri.equals(cancelledUri)) {
               part.delete();
               sendBroadcast(broadcast("CANCELLED", fromUri));
               return;
            }
            if (!part.renameTo(file)) {
               throw new IOException("Cannot write " + toPath);
            }
         }
         reply = broadcast("DOWNLOADED", fromUri);
         reply.putExtra("com.meldetec.musiksundamp3.extra.TO_PATH", toPath);
         reply.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", intent.getBooleanExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false));
         sendBroadcast(reply);
      } catch (IOException | RuntimeException e) {
         part.delete();
         reply = broadcast("ERROR", fromUri);
         // String.valueOf turns a null message into the text "null" instead of leaving the extra
         // out.
         reply.putExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
         sendBroadcast(reply);
      } finally {
         // This runs on every exit, including the CANCELLED return. The connection stays null when
         // an existing file was kept.
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   private Intent broadcast(String name, String fromUri) {
      // The action is the fixed prefix plus the name, one per status. setPackage keeps delivery
      // within this app.
      Intent intent = new Intent("com.meldetec.musiksundamp3.FileDownloader.broadcast." + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setPackage(getPackageName());
      intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", fromUri);
      return intent;
   }
}
