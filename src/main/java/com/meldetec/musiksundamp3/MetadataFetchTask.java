/*
 * Works on a background thread: it resolves the page from the stream uri, reads roughly the first
 * 8 KB of it, and parses that with TrackInfo2.parse. The outcome is kept in status and streamUri,
 * which are set in doInBackground and read in onPostExecute; AsyncTask makes them visible across
 * the two threads. onPostExecute hands them to onStatus and then the info to onLoaded.
 */
package com.meldetec.musiksundamp3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from the 7.html page of its SHOUTcast server (the page at
 * the root of the stream's host and port).
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {
   /** Status codes handed to onStatus: the page was read, or why it was not. */
   static final int OK = 0;
   static final int ERROR_CONNECTION = -1;
   static final int ERROR_HTTP = -2;
   static final int ERROR_NOT_SHOUTCAST = -3;

   public interface LoadListener {
      /** The statistics, or TrackInfo2.empty() when none could be read; not called once cancelled. */
      void onLoaded(TrackInfo2 info);

      /** Called before onLoaded with the stream uri that was fetched and a status code. */
      void onStatus(String uri, int code);
   }

   private final LoadListener listener;
   private String streamUri;
   private int status;

   public MetadataFetchTask(LoadListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo2 doInBackground(String... uris) {
      streamUri = uris[0];
      try {
         HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUri), "/7.html").openConnection();
         // A SHOUTcast server answers a browser with the page and anyone else with the stream.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(15000);
         try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
               status = ERROR_HTTP;
               return TrackInfo2.empty();
            }
            StringBuilder page = new StringBuilder();
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            // The limit is checked before each read, so the page can exceed 8192 chars by up to
            // one 1024-char buffer.
            for (int n; page.length() < 8192 && (n = in.read(buffer)) != -1; ) {
               page.append(buffer, 0, n);
            }
            in.close();
            TrackInfo2 info = TrackInfo2.parse(page.toString());
            // A null parse means the page was not a statistics page. The listener still gets
            // TrackInfo2.empty(), never null.
            status = info != null ? OK : ERROR_NOT_SHOUTCAST;
            return info != null ? info : TrackInfo2.empty();
         } finally {
            connection.disconnect();
         }
      } catch (IOException | ClassCastException e) {
         status = ERROR_CONNECTION;
         return TrackInfo2.empty();
      }
   }

   @Override
   protected void onPostExecute(TrackInfo2 info) {
      listener.onStatus(streamUri, status);
      listener.onLoaded(info);
   }
}
