/*
 * Runs each of the eight playlist manager services through a real HTTP fetch and file storage,
 * then checks their broadcasts and the static playlist each one exposes. A loopback HTTP server
 * answers every request under /playlists/ with one small M3U body, and the JVM proxy properties
 * route the managers' plain-HTTP requests to it. Each intent runs on a fresh service through
 * Robolectric's IntentService controller. After every step, broadcasts reads and then clears what
 * was sent, so each assertion sees only that step's output. The static playlist accessors are
 * found by reflection because their names differ per manager.
 */
package com.meldetec.musiksundamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The eight playlist managers, started with the intents the screens send, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   private static final String P = "com.meldetec.musiksundamp3.";
   private static final String X = P + "PlaylistManager.extra.";
   /**
    * Each suffix must match an AudioN_PlaylistManager class, AudioN action and broadcast names,
    * and AudioN_track_* array resources.
    */
   private static final String[] SCREENS = {"163918", "163919", "163921", "163922", "163924", "163925", "163927", "163929"};
   /**
    * Holds one entry titled by its EXTINF line and one bare URL after a blank line. The expand
    * check expects both to become tracks.
    */
   private static final String LIST = "#EXTM3U\n#EXTINF:-1,First\nhttp://example.com/one.mp3\n\nhttp://example.com/two.mp3\n";

   private final Application app = RuntimeEnvironment.getApplication();
   private HttpServer server;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system pick a free port, which is read back when setting the proxy.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/playlists/", exchange -> {
         byte[] body = LIST.getBytes(StandardCharsets.UTF_8);
         // Only paths ending in .m3u get 200. Anything else under the context gets 404 with the
         // same body, which unreachableListLeavesTheOtherTracks relies on for its .txt entry.
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".m3u") ? 200 : 404, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      // The arrays name example.com; the standard proxy setting sends those requests here.
      System.setProperty("http.proxyHost", server.getAddress().getHostString());
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
   }

   @After
   public void tearDown() {
      // Clearing the proxy properties keeps them from reaching later tests in the same JVM.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop(0);
   }

   @Test
   public void eachManagerExpandsSavesAndLoads() throws Exception {
      for (String n : SCREENS) {
         // asSubclass throws ClassCastException if the named class is not an IntentService,
         // failing the test early.
         Class<? extends IntentService> manager = Class.forName(P + "Audio" + n + "_PlaylistManager").asSubclass(IntentService.class);
         // The manager starts with a playlist built from a fresh expander that has only its file
         // name set.
         Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
         screen.fileName = "Audio" + n + "/playlist_635539_417767_" + n;
         setPlaylist(manager, screen.build());
         Intent expand = intent(n, "EXPAND").putExtra(X + "FILENAME", "Audio" + n + "_playlist.json")
            .putExtra(X + "SAVE_AFTER_EXPANDING", true);
         // Each of the four arrays is passed by resource id. TRACK_TYPES maps to the types suffix
         // and the others to their lower-cased names; getIdentifier gives 0 for a missing array.
         for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String array = "Audio" + n + "_track_" + (kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase());
            expand.putExtra(X + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
         }
         run(manager, expand);
         // With SAVE_AFTER_EXPANDING set, the expanded broadcast must come before the saved one,
         // and nothing else may be sent.
         assertEquals(n, "PLAYLIST_EXPANDED,PLAYLIST_SAVED", broadcasts(n));
         Playlist expanded = getPlaylist(manager);
         // The five tracks must include an asset first, a live source at index 2, and the served
         // M3U's two entries at indexes 3 and 4.
         assertEquals(n, 5, expanded.size());
         assertEquals("Audio" + n, expanded.folder);
         assertTrue(expanded.getItem(0).isAsset());
         assertTrue(expanded.getItem(2).source.isLive());
         assertEquals("http://example.com/one.mp3", expanded.getUri(3));
         assertEquals("First", expanded.getItem(3).title);
         assertEquals("http://example.com/two.mp3", expanded.getUri(4));

         // Clearing the static playlist first makes the LOAD result come from the saved file and
         // not from the expand still held in memory.
         setPlaylist(manager, null);
         run(manager, intent(n, "LOAD").putExtra(X + "FILENAME", "Audio" + n + "_playlist.json"));
         assertEquals(n, "PLAYLIST_LOADED", broadcasts(n));
         // Both order and content must match, so the saved file has to keep the track order as
         // well as the items.
         assertTrue(n, getPlaylist(manager).hasSameOrder(expanded) && getPlaylist(manager).isSameAs(expanded));

         try (OutputStream out = app.openFileOutput("old.json", 0)) {
            // A well-formed file with timestamp 1000 and no tracks must be reported STALE. A name
            // with no file gives NOT_FOUND, and unparsable text gives ERROR_LOADING.
            out.write("{\"timestamp\":1000,\"tracks\":[]}".getBytes(StandardCharsets.UTF_8));
         }
         run(manager, intent(n, "LOAD").putExtra(X + "FILENAME", "old.json"));
         assertEquals(n, "PLAYLIST_NOT_LOADED:STALE", broadcasts(n));
         run(manager, intent(n, "LOAD").putExtra(X + "FILENAME", "missing.json"));
         assertEquals(n, "PLAYLIST_NOT_LOADED:NOT_FOUND", broadcasts(n));
         try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
         }
         run(manager, intent(n, "LOAD").putExtra(X + "FILENAME", "bad.json"));
         assertEquals(n, "PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts(n));

         // A cancel that came before the expand is reported once, as cancelled.
         IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(manager, expand).create();
         // The cancel reaches the created service through onStartCommand before handleIntent runs
         // the expand intent the controller was built with.
         cancelled.get().onStartCommand(intent(n, "CANCEL"), 0, 1);
         cancelled.handleIntent().destroy();
         assertEquals(n, "ERROR:CANCELLED_EXPANDING", broadcasts(n));

         setPlaylist(manager, null);
         // An expand with no extras and no current playlist must fail with ERROR_EXPANDING.
         run(manager, intent(n, "EXPAND"));
         assertEquals(n, "ERROR:ERROR_EXPANDING", broadcasts(n));
      }
   }

   @Test
   public void unreachableListLeavesTheOtherTracks() {
      // The playlist-type entry's .txt path gets a 404 from the server. It must be dropped,
      // leaving the asset and the file, with the file at index 1.
      Playlist playlist = new Playlist.PlaylistExpander("A/p", "p").expand(
         new String[] {"a.wav", "http://example.com/playlists/gone.txt", "http://example.com/b.mp3"},
         new String[] {"a", "list", "b"}, new String[0], new String[] {"asset", "playlist", "file"}).build();
      assertEquals(2, playlist.size());
      assertEquals("http://example.com/b.mp3", playlist.getUri(1));
   }

   private static Intent intent(String n, String action) {
      return new Intent(P + "Audio" + n + ".PlaylistManager.action." + action);
   }

   private void run(Class<? extends IntentService> manager, Intent intent) {
      // Every call builds a new instance, so only the static playlist and the stored files carry
      // over between intents.
      Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
   }

   /** The manager's broadcasts since the last call, as "NAME" or "NAME:STATUS". */
   private String broadcasts(String n) {
      List<Intent> sent = shadowOf(app).getBroadcastIntents();
      StringBuilder names = new StringBuilder();
      for (Intent i : sent) {
         // Stripping the manager's broadcast prefix leaves the bare name. The STATUS extra is
         // appended only for ERROR and PLAYLIST_NOT_LOADED.
         String name = i.getAction().replace(P + "Audio" + n + ".PlaylistManager.broadcast.", "");
         boolean failed = name.equals("ERROR") || name.equals("PLAYLIST_NOT_LOADED");
         names.append(names.length() > 0 ? "," : "").append(name).append(failed ? ":" + i.getStringExtra(X + "STATUS") : "");
      }
      // Clearing here limits the next call to broadcasts from the next step.
      shadowOf(app).clearBroadcastIntents();
      return names.toString();
   }

   /** Each manager names its static getter and setter its own way; they are the ones typed Playlist. */
   private static Playlist getPlaylist(Class<?> manager) throws Exception {
      for (Method m : manager.getDeclaredMethods()) {
         // Takes the first declared no-argument method returning Playlist and invokes it with a
         // null receiver, so it must be static. If none matches, the test fails with the class as
         // the message.
         if (m.getReturnType() == Playlist.class && m.getParameterCount() == 0) return (Playlist) m.invoke(null);
      }
      throw new AssertionError(manager);
   }

   private static void setPlaylist(Class<?> manager, Playlist playlist) throws Exception {
      for (Method m : manager.getDeclaredMethods()) {
         // The setter is matched by a single Playlist parameter and a set prefix. Passing null
         // clears the stored playlist.
         if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class && m.getName().startsWith("set")) {
            m.invoke(null, playlist);
            return;
         }
      }
      throw new AssertionError(manager);
   }
}
