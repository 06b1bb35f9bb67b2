/*
 * Deletes every path passed to execute on a background thread, then hands the combined outcome to
 * the callback on the UI thread.
 */
package com.meldetec.musiksundamp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the callback hears true only when every file is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   interface DeleteCallback {
      void onResult(boolean result);
   }

   private final DeleteCallback callback;

   FileDeleteTask(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean gone = true;
      for (String path : paths) {
         File file = new File(path);
         // A file that did not exist counts as gone. The &= keeps any single failure, so for paths
         // [a, b] where b cannot be deleted the result is false, yet a is still deleted.
         gone &= file.delete() || !file.exists();
      }
      return gone;
   }

   @Override
   protected void onPostExecute(Boolean gone) {
      callback.onResult(gone);
   }
}
