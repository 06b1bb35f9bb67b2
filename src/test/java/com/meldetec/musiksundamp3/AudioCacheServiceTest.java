/*
 * Drives AudioCacheService end to end against a local HTTP server that serves 20000 seeded random
 * bytes. Intents start the service through the shadow application. pump stands in for the system:
 * it keeps one controller per service class and delivers each start command. await polls the
 * recorded broadcasts until the wanted action appears. The tests cover a download, then a cache
 * hit, then deletion; refusal of an HTML reply; cancelling a download held mid-stream; and saving
 * and loading the cache index.
 */
package com.meldetec.musiksundamp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.meldetec.musiksundamp3.CacheItem.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService started by intents as the screens start it, its workers run as Android runs them, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
   /**
    * Prefix shared by the service's actions, extras and broadcasts.
    */
   private static final String P = "com.meldetec.musiksundamp3.";
   /**
    * Filled from a Random seeded with 1, so every run serves the same bytes, which are compared
    * with the cached file.
    */
   private static final byte[] AUDIO = new byte[20000];

   static {
      new Random(1).nextBytes(AUDIO);
   }

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * One controller per service class, as the system keeps one instance per started service.
    */
   private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
   /**
    * Every AudioCache broadcast received, in arrival order.
    */
   private final List<Intent> heard = new ArrayList<>();
   /**
    * Holds /slow responses after their first 1000 bytes until counted down, so a download can be
    * cancelled while it runs.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   /**
    * Index of the next broadcast in heard that await has not yet examined.
    */
   private int seen;
   private String tmpDir;
   private HttpServer server;
   private String base;

   @Before
   public void setUp() throws Exception {
      // Android's process start points java.io.tmpdir at the app's cache directory.
      tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
      // Port 0 lets the system pick a free port, which is read back into base.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         boolean html = exchange.getRequestURI().getPath().endsWith(".html");
         // Paths ending in .html are served as text/html; the HTML test expects the service to
         // refuse such a reply.
         exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
         // A length of 0 makes the server send the body in chunks, so the client does not learn
         // the size in advance.
         exchange.sendResponseHeaders(200, 0);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO, 0, 1000);
            // Flushing pushes out the first 1000 bytes before a /slow response waits, so the
            // download is seen as started.
            out.flush();
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
               release.await(10, TimeUnit.SECONDS);
            }
            out.write(AUDIO, 1000, AUDIO.length - 1000);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      IntentFilter filter = new IntentFilter();
      // Listens for every AudioCache broadcast the tests wait on.
      for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
         filter.addAction(P + "AudioCache.broadcast." + action);
      }
      // Added so that broadcasts carrying the default category still match the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      app.registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            heard.add(intent);
         }
      }, filter, Context.RECEIVER_NOT_EXPORTED);
   }

   @After
   public void tearDown() {
      // Releases any response still held, so the server can stop without a waiting handler.
      release.countDown();
      server.stop(0);
      // Restores the temporary directory so later tests see the original value.
      System.setProperty("java.io.tmpdir", tmpDir);
   }

   private void start(String action, String extra, String value) {
      // Each request is an AudioCache action, such as DOWNLOAD, DELETE, START, SAVE_CACHE or
      // LOAD_CACHE, with one string extra.
      app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
   }

   /** Starts each service asked for, as Android would: one instance per class, then delivers what was sent. */
   @SuppressWarnings("unchecked")
   private void pump() throws Exception {
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
         String name = intent.getComponent().getClassName();
         ServiceController<? extends Service> service = services.get(name);
         if (service == null) {
            // The first intent for a class builds and creates the service; later intents reuse it,
            // so the service keeps its state across requests.
            services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
         }
         // Every intent, the first included, is then delivered through onStartCommand.
         service.withIntent(intent).startCommand(0, 1);
      }
      // Idling the main looper delivers the broadcasts and results the workers posted.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The next AudioCache broadcast with this action. */
   private Intent await(String action) throws Exception {
      // Polls every 10 ms for up to 10 s, pumping each time, because a worker may start more
      // services or send more broadcasts in between.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
         pump();
         // Broadcasts before the match are consumed, so a later await never sees them again and
         // the awaits must follow the order in which broadcasts arrive.
         while (seen < heard.size()) {
            Intent intent = heard.get(seen++);
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
               return intent;
            }
         }
      }
      throw new AssertionError("no " + action);
   }

   private AudioCacheService service() {
      // Valid only after pump has created the service.
      return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
   }

   @Test
   public void downloadIsCachedThenAnsweredFromCacheThenDeleted() throws Exception {
      String uri = base + "song.mp3";
      start("DOWNLOAD", "FROM_URI", uri);
      // DOWNLOADING must come before DOWNLOADED, because waiting for DOWNLOADING consumes
      // everything up to it.
      await("DOWNLOADING");
      Intent done = await("DOWNLOADED");
      // The cached file's path, derived from the URI by the service, must equal the path the
      // broadcast reports.
      File file = new File(service().getFilePath(uri));
      assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
      assertTrue(file.getName().endsWith(".mp3"));
      assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
      assertEquals(DownloadStatus.DOWNLOADED, service().getStatus(uri));

      // A second download of the same URI is answered from the cache and leaves the entry READY
      // instead of DOWNLOADED.
      start("DOWNLOAD", "FROM_URI", uri);
      assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
      assertEquals(DownloadStatus.READY, service().getStatus(uri));

      // Deleting removes the file but keeps the URI's entry, which is then no longer cached.
      start("DELETE", "FROM_URI", uri);
      await("DELETED");
      assertFalse(file.exists());
      assertTrue(service().contains(uri));
      assertFalse(service().isCached(uri));
   }

   @Test
   public void htmlReplyIsRefused() throws Exception {
      String uri = base + "page.html";
      start("DOWNLOAD", "FROM_URI", uri);
      // Because of the HTML reply, nothing is kept: neither a final file nor a .part file.
      await("ERROR");
      assertEquals(DownloadStatus.ERROR, service().getStatus(uri));
      assertFalse(new File(service().getFilePath(uri)).exists());
      assertFalse(new File(service().getFilePath(uri) + ".part").exists());
   }

   @Test
   public void cancelStopsRunningDownload() throws Exception {
      String uri = base + "slow.mp3";
      start("DOWNLOAD", "FROM_URI", uri);
      await("DOWNLOADING");
      // Cancelled while the server holds the rest of the body; once released, the worker must
      // notice the cancel and report it.
      service().cancelDownload(uri);
      pump();
      release.countDown();
      // Each STATUS_CHANGE that is not CANCELLED is skipped; await throws after 10 s if CANCELLED
      // never arrives.
      while (!"CANCELLED".equals(await("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"))) {
      }
      assertFalse(service().isCached(uri));
      assertFalse(new File(service().getFilePath(uri)).exists());
      assertFalse(new File(service().getFilePath(uri) + ".part").exists());
   }

   @Test
   public void indexSurvivesSaveAndLoadAndSwitchingFilesSavesTheLoadedOne() throws Exception {
      // START with an empty file name creates the service instance that the direct calls below
      // use.
      start("START", "FILENAME", "");
      pump();
      service().setFilePath("x", "/music/x.mp3");
      service().setDownloaded("x", true);
      // Saving to a.dat and then loading b.dat, which was never saved, leaves the index without x.
      start("SAVE_CACHE", "FILENAME", "a.dat");
      await("SAVED");
      start("LOAD_CACHE", "FILENAME", "b.dat");
      await("LOADED");
      assertFalse(service().contains("x"));
      // y is set only in the index that came from b.dat.
      service().setStatus("y", DownloadStatus.QUEUED);

      // queueLoad first saves the current index under b.dat and then loads a.dat, hence SAVED
      // before LOADED.
      service().queueLoad("a.dat");
      await("SAVED");
      await("LOADED");
      assertTrue(service().isCached("x"));
      assertEquals("/music/x.mp3", service().getFilePath("x"));

      // Loading b.dat again brings back y, which was saved there when switching to a.dat.
      service().queueLoad("b.dat");
      await("LOADED");
      assertEquals(DownloadStatus.QUEUED, service().getStatus("y"));
   }
}
