/*
 * Covers helpers that all audio screens share: time formatting, the stream statistics fetch, and
 * the list adapter's click and context-menu wiring. A loopback HTTP server serves 7.html with a
 * body and status code the test sets, and it records the User-Agent it received. fetch runs the
 * metadata task as a screen would and returns its callbacks flattened in order, so tests read the
 * status pair and the info object by position.
 */
package com.meldetec.musiksundamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that all eight audio screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
   private HttpServer server;
   private String stream;
   /**
    * The handler reads these on the server's thread. Volatile makes a change made between fetches
    * visible there.
    */
   private volatile int code = 200;
   private volatile String page;
   private volatile String agent;

   @Before
   public void startServer() throws Exception {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/7.html", exchange -> {
         agent = exchange.getRequestHeaders().getFirst("User-Agent");
         byte[] body = page.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(code, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      // The fetch is given a /stream URI, yet only 7.html is served, so the task must request that
      // page on the same host and port.
      stream = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/stream";
   }

   @After
   public void stopServer() {
      server.stop(0);
   }

   @Test
   public void timeIsMinutesAndSeconds() {
      // Milliseconds are floored to whole seconds, so 65999 ms is 65 s and shows as 1:05. Minutes
      // never roll over into hours, so 4500000 ms shows as 75:00.
      assertEquals("0:00", TimeFormat.format(0));
      assertEquals("1:05", TimeFormat.format(65999));
      assertEquals("75:00", TimeFormat.format(4500000));
   }

   @Test
   public void streamStatisticsAreReadFromTheServers7HtmlPage() throws Exception {
      // The body holds current listeners, online, peak, max, unique and bitrate in that order.
      // Everything after the sixth comma is the title, which keeps its own comma.
      page = "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>";
      List<Object> events = fetch(stream);
      // The request must carry the browser user agent.
      assertEquals("Mozilla/5.0", agent);
      assertEquals(stream, events.get(0));
      // Status 0 marks a successful read.
      assertEquals(0, events.get(1));
      TrackInfo2 info = (TrackInfo2)events.get(2);
      assertEquals("12 1 30 100 9 128", info.currentListeners + " " + info.online + " " + info.peakListeners + " "
         + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
      assertEquals("Artist - Song, live", info.getStreamTitle());
   }

   @Test
   public void aFailedFetchReportsWhyAndGivesTheEmptyStatistics() throws Exception {
      page = "<html><body>Not a stream server</body></html>";
      List<Object> notShoutcast = fetch(stream);
      code = 404;
      List<Object> httpError = fetch(stream);
      server.stop(0);
      List<Object> noServer = fetch(stream);
      // Each cause has its own status: -3 when the page holds no statistics, -2 for an HTTP error
      // status, and -1 when nothing answers. The server is stopped before the last fetch so that
      // the connection itself fails.
      assertEquals(-3, notShoutcast.get(1));
      assertEquals(-2, httpError.get(1));
      assertEquals(-1, noServer.get(1));
      // Failed fetches must pass onLoaded the shared empty instance, checked by identity.
      assertSame(TrackInfo2.empty(), notShoutcast.get(2));
      assertSame(TrackInfo2.empty(), noServer.get(2));
   }

   /** Runs a fetch as the screens do; returns onStatus's uri and code, then onLoaded's info. */
   private List<Object> fetch(String uri) throws Exception {
      final List<Object> events = new ArrayList<>();
      // onStatus adds two entries and onLoaded adds one, so positions 0 and 1 hold the status and
      // position 2 the info.
      MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
         @Override
         public void onLoaded(TrackInfo2 info) {
            events.add(info);
         }

         @Override
         public void onStatus(String html, int status) {
            events.add(html);
            events.add(status);
         }
      });
      task.execute(uri);
      // get waits for the background work. The idle then delivers the results posted to the main
      // looper, which would otherwise stay queued.
      task.get();
      shadowMainLooper().idle();
      return events;
   }

   /** A screen: it lists a playlist through the adapter and handles the rows' context menu. */
   public static class Screen extends Activity implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
      final List<Integer> clicked = new ArrayList<>();
      MenuItem selected;

      @Override
      public void onItemClick(int position) {
         clicked.add(position);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, int position) {
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }

      @Override
      public boolean onContextItemSelected(MenuItem item) {
         selected = item;
         return true;
      }
   }

   @Test
   public void aRowsLongPressBuildsItsContextMenuForTheActivity() {
      Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
      Playlist playlist = new Playlist.PlaylistExpander("list", "list").expand(new String[] { "a.mp3", "b.mp3" },
         new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "asset", "asset" }).build();
      RecyclerView list = new RecyclerView(screen);
      list.setLayoutManager(new LinearLayoutManager(screen));
      // The screen is passed three times, as context and both listeners, followed by the playlist
      // and the row layout.
      list.setAdapter(new AudioListAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio163918));
      screen.setContentView(list);
      // Idling lets the RecyclerView lay out, so the rows exist as children.
      shadowMainLooper().idle();

      list.getChildAt(1).performClick();
      list.getChildAt(1).performLongClick();
      // Selects menu id 1 with flags 0 from the menu the long press opened. The screen must
      // receive the selection through onContextItemSelected.
      screen.getWindow().performContextMenuIdentifierAction(1, 0);
      assertEquals(1, (int)screen.clicked.get(0));
      assertEquals(6, screen.selected.getGroupId());
      // Group 6 and id 1 prove the screen's onCreateContextMenu built the menu for row 1.
      assertEquals(1, screen.selected.getItemId());
   }
}
