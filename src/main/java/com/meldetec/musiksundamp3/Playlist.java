/*
 * Keeps the track list and a current index that is either a valid position or -1, and moves that
 * index through previous(), advance() and shuffle() according to repeatMode. PlaylistExpander
 * gathers AudioItem entries from the parallel resource arrays, fetching remote lists in expand(),
 * and build() copies them into a new Playlist. PlaylistFile turns a Playlist into JSON for an
 * app-private file and back. Its started, running, failed and cancelled flags are volatile, so
 * another thread can watch or cancel a read or write in progress.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks (the play order) with a current index, the modes it plays in and
 * the metadata the playlist managers keep. The track-type word "playlist" marks a remote list
 * whose lines are fetched and put in place of the entry by the manager's expander.
 */
public class Playlist {
   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
   public enum AdvanceReason { MANUAL, COMPLETED }

   public enum PlaylistSource { AUTOMATIC }

   static final String EXPANDABLE_TYPE = "playlist";
   /**
    * One lock is shared by every Playlist and handed out by getSyncLock for callers to synchronize
    * on; nothing in this class takes it.
    */
   private static final Object SYNC_LOCK = new Object();

   public String id;
   public String name;
   public String folder = "";
   public String description;
   public String author;
   public PlaylistSource source;
   public String version;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
   private final List<AudioItem> items = new ArrayList<AudioItem>();
   /**
    * The value -1 means no current track. It stays -1 after build(), and advance(MANUAL) from -1
    * selects index 0 when the list is not empty.
    */
   private int currentIndex = -1;

   /** True when an entry of the parallel arrays is a remote list that must be fetched. */
   public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
      String[] types = c.getResources().getStringArray(typesArrayRes);
      String[] files = c.getResources().getStringArray(filesArrayRes);
      // Only indexes present in both arrays are checked. Types are trimmed and matched without
      // case, so " Playlist " counts, but an entry with an empty file does not.
      for (int i = 0; i < types.length && i < files.length; i++) {
         if (EXPANDABLE_TYPE.equalsIgnoreCase(types[i].trim()) && files[i].length() > 0) return true;
      }
      return false;
   }

   public static Object getSyncLock() {
      return SYNC_LOCK;
   }

   public int size() {
      return items.size();
   }

   public AudioItem getItem(int index) {
      return isValidIndex(index) ? items.get(index) : null;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   public void setCurrentIndex(int index) {
      // An index out of range clears the selection: with 2 tracks, setCurrentIndex(5) leaves -1.
      currentIndex = isValidIndex(index) ? index : -1;
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < items.size();
   }

   public boolean isCurrentIndex(int index) {
      return isValidIndex(index) && index == currentIndex;
   }

   public String getUri(int index) {
      return isValidIndex(index) ? items.get(index).uri : null;
   }

   public int indexOf(AudioItem item) {
      for (int i = 0; i < items.size(); i++) {
         // Matching uses AudioItem.isSameAs, so the first matching item wins when a track appears
         // twice.
         if (items.get(i).isSameAs(item)) return i;
      }
      return -1;
   }

   public int indexOfUri(String uri) {
      for (int i = 0; i < items.size(); i++) {
         // Objects.equals lets a null uri find an item whose uri is null.
         if (Objects.equals(items.get(i).uri, uri)) return i;
      }
      return -1;
   }

   /** The same playlist: the same id and the same set of tracks, in any order. */
   public boolean isSameAs(Playlist other) {
      if (other == null) return false;
      // Sets drop duplicates and order: tracks [a, b, a] and [b, a] with the same id count as the
      // same playlist.
      return this == other || (Objects.equals(id, other.id) && uris().equals(other.uris()));
   }

   public boolean isIdentical(Playlist other) {
      return this == other;
   }

   /** The same tracks in the same play order. */
   public boolean hasSameOrder(Playlist other) {
      if (other == null || other.size() != size()) return false;
      for (int i = 0; i < size(); i++) {
         // Items are compared position by position on uri alone, so items that differ only in
         // title still match.
         if (!Objects.equals(getUri(i), other.getUri(i))) return false;
      }
      return true;
   }

   private HashSet<String> uris() {
      HashSet<String> set = new HashSet<String>();
      for (AudioItem item : items) set.add(item.uri);
      return set;
   }

   /** Puts the tracks in random order; the current track stays current. */
   public void shuffle() {
      AudioItem current = getCurrentItem();
      Collections.shuffle(items);
      // Collections.shuffle moves the item objects, and indexOf finds the current one again by
      // equals. With no current track, the index stays -1.
      if (current != null) currentIndex = items.indexOf(current);
   }

   /** Moves back one track; wraps from the first to the last only under ALL_TRACKS. */
   public boolean previous() {
      if (items.isEmpty()) return false;
      // From index 0, or from -1, only ALL_TRACKS moves, to the last track; otherwise the method
      // returns false and the index is unchanged.
      if (currentIndex > 0) {
         currentIndex--;
      } else if (repeatMode == RepeatMode.ALL_TRACKS) {
         currentIndex = items.size() - 1;
      } else {
         return false;
      }
      return true;
   }

   /**
    * Moves to the next track, wrapping under ALL_TRACKS. On COMPLETED, ONE_TRACK keeps the
    * current track (true: it plays again); a MANUAL next moves under every mode.
    * @return whether there is a track to play at the current index
    */
   public boolean advance(AdvanceReason reason) {
      // Because of the isValidIndex check, ONE_TRACK with no current track falls through and moves
      // on like the other modes.
      if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
      int next = currentIndex + 1;
      // With 3 tracks at index 2, OFF returns false and keeps 2, while ALL_TRACKS wraps to 0. An
      // empty list always returns false, since wrapping would leave no valid index.
      if (next >= items.size()) {
         if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
         next = 0;
      }
      currentIndex = next;
      return true;
   }

   /** Builds a playlist from the four parallel track arrays, on the screen or in a manager. */
   public static class PlaylistExpander {
      String fileName;
      String name;
      String description;
      String author;
      PlaylistSource source;
      String version;
      String className;
      ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      RepeatMode repeatMode = RepeatMode.OFF;
      private final List<AudioItem> items = new ArrayList<AudioItem>();
      /**
       * These flags are volatile so another thread can poll isRunning or call cancel while expand
       * runs.
       */
      private volatile boolean started;
      private volatile boolean running;
      private volatile boolean cancelled;

      public PlaylistExpander(Context context) {
      }

      public PlaylistExpander(String fileName, String name) {
         this.fileName = fileName;
         this.name = name;
      }

      /** Adds one track per index of the four arrays, without fetching anything. */
      public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
         Resources r = c.getResources();
         String[] files = r.getStringArray(filesRes);
         String[] titles = r.getStringArray(titlesRes);
         String[] descriptions = r.getStringArray(descriptionsRes);
         String[] types = r.getStringArray(typesRes);
         // The files array sets the count. A missing or null title, description or type becomes ""
         // through at().
         for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.SourceType.fromType(at(types, i))));
         }
         return this;
      }

      /** Like fromResources, but each remote list entry is fetched and replaced by its tracks. */
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
         started = true;
         running = true;
         try {
            // cancel() is seen between entries and, inside fetch, between lines; tracks added
            // before it stay in items.
            for (int i = 0; i < files.length && !cancelled; i++) {
               String type = at(types, i).trim();
               // Types are trimmed here, unlike in fromResources, and the trimmed word is what
               // fromType receives.
               if (!EXPANDABLE_TYPE.equalsIgnoreCase(type)) {
                  items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.SourceType.fromType(type)));
               } else if (files[i].length() > 0) {
                  try {
                     // A list that fails to load adds nothing, or only the tracks read before the
                     // failure, and the loop goes on to the next entry.
                     fetch(files[i], at(titles, i), at(descriptions, i));
                  } catch (IOException e) {
                     e.printStackTrace(); // the list's other tracks still play
                  }
               }
            }
         } finally {
            running = false;
         }
         return this;
      }

      /** Reads a remote list: one URL a line, "#EXTINF:…,title" names the next one. */
      private void fetch(String url, String title, String description) throws IOException {
         HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(15000);
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            String lineTitle = null;
            int n = 0;
            while ((line = reader.readLine()) != null && !cancelled) {
               line = line.trim();
               // An #EXTINF line stores its title for the next url line only: "#EXTINF:123,Morning
               // Show" names the following url "Morning Show".
               if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                  lineTitle = line.substring(line.indexOf(',') + 1).trim();
               } else if (line.length() > 0 && !line.startsWith("#")) {
                  n++;
                  // Without a title line, a track takes the entry's title plus its count among
                  // this list's urls: entry "Jazz" with two bare urls gives "Jazz 1" and "Jazz 2".
                  items.add(new AudioItem(line, lineTitle != null ? lineTitle : title + " " + n, description, AudioItem.SourceType.FILE));
                  // The title is reset so it never carries over to a later url.
                  lineTitle = null;
               }
            }
         } finally {
            connection.disconnect();
         }
      }

      private static String at(String[] values, int i) {
         // Returns "" for a null array, an index past its end, or a null entry, so shorter arrays
         // are allowed.
         return (values != null && i < values.length && values[i] != null) ? values[i] : "";
      }

      public Playlist build() {
         Playlist p = new Playlist();
         p.id = fileName;
         p.name = name;
         // The folder is the id up to its last slash: "lists/rock.json" gives "lists", while
         // "rock.json" and "/rock.json" give "".
         p.folder = (fileName != null && fileName.lastIndexOf('/') > 0) ? fileName.substring(0, fileName.lastIndexOf('/')) : "";
         p.description = description;
         p.author = author;
         p.source = source;
         p.version = version;
         p.shuffleMode = shuffleMode;
         p.repeatMode = repeatMode;
         // addAll copies the references, so the playlist has its own list while sharing the
         // AudioItem objects with the expander.
         p.items.addAll(items);
         // The list is shuffled while currentIndex is still -1, so no track is current afterwards.
         if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
         return p;
      }

      public boolean isPending() {
         // fromResources does not mark the expander started; only expand() does.
         return !started;
      }

      public boolean isRunning() {
         return running;
      }

      public boolean isCancelled() {
         return cancelled;
      }

      public void cancel() {
         cancelled = true;
      }
   }

   /** One load or save of a playlist file: UTF-8 JSON in an app-private file, with its write time. */
   public static class PlaylistFile {
      public enum CancelMode { CANCELLED }

      /**
       * Set from outside to cancel; stopped() copies it into cancelled at the next check.
       */
      volatile CancelMode cancelMode;
      /**
       * Only read() sets it, from the file's "timestamp" value or, when that is absent, from the
       * file's last-modified time.
       */
      long timestamp;
      private Playlist playlist;
      private volatile boolean started;
      private volatile boolean running;
      private volatile boolean failed;
      private volatile boolean cancelled;

      public PlaylistFile() {
      }

      public PlaylistFile(Playlist playlist) {
         this.playlist = playlist;
      }

      /** @throws java.io.FileNotFoundException when the file does not exist */
      public void read(Context c, String fileName) throws IOException {
         started = true;
         running = true;
         try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Cancellation is checked before opening, after every chunk and after reading, so a
            // cancelled read returns without touching playlist.
            if (stopped()) return;
            try (InputStream in = c.openFileInput(fileName)) {
               byte[] buffer = new byte[8192];
               for (int n; (n = in.read(buffer)) > 0 && !stopped(); ) data.write(buffer, 0, n);
            }
            if (stopped()) return;
            try {
               JSONObject json = new JSONObject(data.toString("UTF-8"));
               timestamp = json.optLong("timestamp", c.getFileStreamPath(fileName).lastModified());
               playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
               failed = true; // an empty or malformed file
            }
         } finally {
            running = false;
         }
      }

      public Playlist toPlaylist(Context c) {
         // Returns null when parsing failed or the load was cancelled. Otherwise it returns the
         // playlist that was read, or the one given to the constructor when read() did not set
         // one.
         return (failed || cancelled) ? null : playlist;
      }

      /** Writes the playlist with the current time, through a temporary file. */
      public void write(Context c, String fileName) throws IOException {
         started = true;
         running = true;
         try {
            byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            // Writing to fileName.tmp and then renaming means a write that fails partway leaves
            // any earlier file untouched.
            try (OutputStream out = c.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)) {
               out.write(data);
            }
            File target = c.getFileStreamPath(fileName);
            if (!c.getFileStreamPath(fileName + ".tmp").renameTo(target)) throw new IOException("cannot write " + target);
         } catch (JSONException e) {
            // A JSONException from toJson reaches the caller as an IOException, so callers handle
            // one exception type.
            throw new IOException(e);
         } finally {
            running = false;
         }
      }

      private boolean stopped() {
         // The assignment latches: once cancelMode has been seen, cancelled stays true even if
         // cancelMode is reset.
         return cancelled = cancelled || cancelMode == CancelMode.CANCELLED;
      }

      public boolean isCancelled() {
         return cancelled;
      }

      public boolean isFailed() {
         return failed;
      }

      public boolean isPending() {
         return !started;
      }

      public boolean isRunning() {
         return running;
      }

      private static JSONObject toJson(Playlist p) throws JSONException {
         JSONObject json = new JSONObject();
         // JSONObject.put with a null value removes the key, so a null name or author is left out
         // and comes back as null through optString with a null default.
         json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("description", p.description);
         json.put("author", p.author).put("version", p.version).put("timestamp", System.currentTimeMillis());
         // source is written only when it is set; fromJson leaves it null when the key is missing.
         if (p.source != null) json.put("source", p.source.name());
         json.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
         JSONArray tracks = new JSONArray();
         for (AudioItem item : p.items) {
            // A track's null title or description is likewise left out, and reading it back gives
            // "" because optString without a default returns an empty string.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
               .put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
         }
         return json.put("tracks", tracks);
      }

      private static Playlist fromJson(JSONObject json) throws JSONException {
         Playlist p = new Playlist();
         p.id = json.optString("id", null);
         p.name = json.optString("name", null);
         p.folder = json.optString("folder", "");
         p.description = json.optString("description", null);
         p.author = json.optString("author", null);
         p.version = json.optString("version", null);
         // valueOf throws IllegalArgumentException on an unknown name, which read() records as a
         // failed file.
         if (json.has("source")) p.source = PlaylistSource.valueOf(json.getString("source"));
         p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
         p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
         // getJSONArray throws when "tracks" is missing, so a file without tracks fails instead of
         // giving an empty playlist.
         JSONArray tracks = json.getJSONArray("tracks");
         for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            // uri is the one required track field; tracks without a source are read as FILE.
            AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
               AudioItem.SourceType.valueOf(t.optString("source", AudioItem.SourceType.FILE.name())));
            item.artist = t.optString("artist");
            item.album = t.optString("album");
            item.year = t.optString("year");
            p.items.add(item);
         }
         return p;
      }
   }
}
