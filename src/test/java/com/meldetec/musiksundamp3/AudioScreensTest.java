/*
 * Runs every test once for each audio screen class that screens() lists. Before each test, a
 * loopback server starts; it answers paths ending in /7.html with statsPage and every other path
 * with listPage. Plain HTTP is routed to it through proxy properties. Every media source gets 60 s
 * of length, AsyncTasks run inline, and AudioService is bound before the screen is built, so
 * loading and playback finish between runServices calls. Helpers reach list rows, context-menu
 * actions, dialog texts and the saved mode preferences.
 */
package com.meldetec.musiksundamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of each audio screen, started as the dashboard starts it. The remote entries of its
 * arrays reach a local server through http.proxyHost/http.proxyPort. Each screen joins the
 * parameter list once it compiles and passes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
   private static final String P = "com.meldetec.musiksundamp3.";

   /**
    * {0} names each run after the screen class.
    */
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static List<Object[]> screens() {
      return Arrays.asList(new Object[][] {
         {Audio163918.class},
         {Audio163919.class},
         {Audio163921.class},
         {Audio163922.class},
         {Audio163924.class},
         {Audio163925.class},
         {Audio163927.class},
         {Audio163929.class},
      });
   }

   private final Class<? extends AndromoActivity> screen;
   private HttpServer server;
   /**
    * Counts statistics requests, so a test can check that a stream without statistics is not asked
    * again.
    */
   private final AtomicInteger statsRequests = new AtomicInteger();
   /**
    * Volatile because tests change it while the server thread reads it; its seven fields are 7
    * current, 1 online, peak 20, max 100, 5 unique, bitrate 128 and the title "Now live".
    */
   private volatile String statsPage = "<html><body>7,1,20,100,5,128,Now live</body></html>";
   /**
    * An M3U body with one named entry, which the screen lists in place of the remote list's entry.
    */
   private volatile String listPage = "#EXTINF:0,Served one\nhttp://example.com/one.mp3\n";
   private Application app;
   private AudioService audio;
   private ActivityController<? extends AndromoActivity> controller;
   private AndromoActivity activity;

   public AudioScreensTest(Class<? extends AndromoActivity> screen) {
      this.screen = screen;
   }

   @Before
   public void start() throws Exception {
      // Port 0 picks a free port on the loopback address.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
         boolean stats = exchange.getRequestURI().getPath().endsWith("/7.html");
         if (stats) statsRequests.incrementAndGet();
         // Requests for any other path get the playlist body.
         byte[] body = (stats ? statsPage : listPage).getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      // Only the http proxy properties are set, so plain HTTP requests reach this server whatever
      // host they name, such as example.com.
      System.setProperty("http.proxyHost", server.getAddress().getHostString());
      System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
      // Every source prepares at once with a duration of 60000 ms, so seeking to 30000 is in
      // range.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
      // AsyncTask work runs on the calling thread, so results are ready by the time the looper
      // idles.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // Every asset file descriptor maps to the data source "asset", so metadata registered under
      // that key answers for any asset.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
      app = RuntimeEnvironment.getApplication();
      // Bound before the screen is built, so the screen's binding to AudioService reaches this
      // instance.
      audio = AppStart.bindAudioService(app);
      controller = Robolectric.buildActivity(screen).setup();
      activity = controller.get();
      // Delivers the services the screen started while loading its playlist.
      runServices();
   }

   @After
   public void stop() {
      server.stop(0);
      // Clears the proxy settings so they do not reach other tests.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
   }

   private void runServices() throws Exception {
      AppStart.runServices(app, audio);
   }

   private RecyclerView list() {
      return (RecyclerView)activity.findViewById(R.id.recycler);
   }

   private AudioListAdapter adapter() {
      return (AudioListAdapter)list().getAdapter();
   }

   /**
    * Throws when no item matches, which fails the test.
    */
   private int indexOf(Predicate<AudioItem> wanted) {
      for (int i = 0; i < adapter().getItemCount(); i++) {
         if (wanted.test(adapter().getItem(i))) return i;
      }
      throw new AssertionError("not listed");
   }

   private int indexOf(String title) {
      return indexOf(item -> title.equals(item.title));
   }

   private View row(int position) {
      // Scrolling and then idling makes the RecyclerView bind the row, so its view holder exists.
      list().scrollToPosition(position);
      shadowMainLooper().idle();
      return list().findViewHolderForAdapterPosition(position).itemView;
   }

   private void click(int id) throws Exception {
      // runServices then delivers whatever the click started, as the system would.
      activity.findViewById(id).performClick();
      runServices();
   }

   private void menu(int id) throws Exception {
      shadowOf(activity).clickMenuItem(id);
      runServices();
   }

   /** Picks an action of a row's context menu, as a long press and a tap on the item do. */
   private void contextAction(int position, int group) throws Exception {
      activity.onContextItemSelected(contextItem(position, group));
      runServices();
   }

   private MenuItem contextItem(int position, int group) {
      // Items are found by group id, which serves as the action code: 1 sets a ringtone and 6
      // shows track info.
      ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      row(position).createContextMenu(menu);
      for (int i = 0; i < menu.size(); i++) {
         if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
      }
      throw new AssertionError("no action " + group + " for row " + position);
   }

   private String text(Dialog dialog, int id) {
      TextView view = (TextView)dialog.findViewById(id);
      // A hidden view counts as an empty text.
      return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
   }

   private SharedPreferences modes() {
      // The screen stores its playlist and repeat modes here.
      return app.getSharedPreferences(P + "AudioActivity", 0);
   }

   @Test
   public void playlistShowsTheArraysWithTheRemoteListInPlaceOfItsEntry() {
      // The resource name is built from the class name, such as Audio163918_track_titles.
      int arrays = activity.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", app.getPackageName());
      String[] titles = activity.getResources().getStringArray(arrays);
      // The one track the server lists stands in place of the remote list's entry.
      assertEquals(titles.length, adapter().getItemCount());
      assertEquals(titles[0], ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
      // Fails unless the served title is listed.
      indexOf("Served one");
   }

   @Test
   public void tapPlaysTheTrack() throws Exception {
      // A tap on row 1 plays that item once runServices hands AudioService the play intent.
      row(1).performClick();
      runServices();
      assertTrue(audio.isPlaying());
      assertEquals(adapter().getItem(1).title, audio.getCurrentItem().title);
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void controlsDriveTheServiceAndFollowIt() throws Exception {
      row(1).performClick();
      // Pausing and then playing must each switch which of the two buttons is visible.
      click(R.id.pause);
      assertTrue(audio.isPaused());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      click(R.id.play);
      assertTrue(audio.isPlaying());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
      // Next and prev move from row 1 to row 2 and back.
      click(R.id.next);
      assertEquals(adapter().getItem(2).title, audio.getCurrentItem().title);
      click(R.id.prev);
      assertEquals(adapter().getItem(1).title, audio.getCurrentItem().title);
      SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
      // Calls the listener as a user drag would, with fromUser true; 30000 ms is shown as "0:30".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
      shadowMainLooper().idle();
      assertEquals(30000, audio.getPosition());
      assertEquals("0:30", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
   }

   @Test
   public void shuffleAndRepeatChangeTheModesAndAreKept() throws Exception {
      // Tapping an indicator or picking a mode menu item stores the mode name in preferences.
      click(R.id.indicator_shuffle);
      assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
      click(R.id.indicator_repeat);
      assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
      menu(R.id.repeat_mode_all);
      assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
      menu(R.id.shuffle_mode_off);
      assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

      // The screen is destroyed and built again, so the menu's checked items must come from the
      // stored modes.
      controller.pause().stop().destroy();
      activity = Robolectric.buildActivity(screen).setup().get();
      runServices();
      // A plain MenuBuilder lets the test create and prepare the options menu directly.
      Menu menu = new MenuBuilder(activity);
      activity.onCreateOptionsMenu(menu);
      activity.onPrepareOptionsMenu(menu);
      assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
      assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
   }

   @Test
   public void trackInfoShowsAnAssetsTags() throws Exception {
      // Keys 2 and 8 are MediaMetadataRetriever's artist and year keys, registered for the shared
      // "asset" source.
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), 2, "Tag artist");
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), 8, "1999");
      int asset = indexOf(AudioItem::isAsset);
      contextAction(asset, 6);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Tag artist", text(dialog, R.id.artist_text));
      assertEquals("1999", text(dialog, R.id.year_text));
      // An asset has no stream statistics, so that field is empty or hidden.
      assertEquals("", text(dialog, R.id.shoutcast_text));
      assertEquals(adapter().getItem(asset).description, text(dialog, R.id.description_text));
   }

   @Test
   public void trackInfoAskedForJustBeforeARotationIsShownAfterIt() throws Exception {
      int asset = indexOf(AudioItem::isAsset);
      String description = adapter().getItem(asset).description;
      // The request is made, and the activity is recreated before any service runs.
      activity.onContextItemSelected(contextItem(asset, 6));
      activity = controller.recreate().get();
      // The system shows the progress dialog again before the list has loaded; Robolectric keeps
      // no managed dialogs across a recreation, so the test shows it as the system would.
      activity.showDialog(3);
      // Running the services now completes the fetch, and the dialog must show the chosen item's
      // description.
      runServices();
      assertEquals(description, text(ShadowDialog.getLatestDialog(), R.id.description_text));
   }

   @Test
   public void trackInfoShowsALiveStreamsStatistics() throws Exception {
      // The first listed item whose source is live.
      int live = indexOf(item -> item.source.isLive());
      contextAction(live, 6);
      String statistics = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
      // The counts 7 and 5 and the bitrate 128 come from statsPage.
      assertTrue(statistics, statistics.contains(activity.getString(R.string.metadata_current_listeners, 7, 5)));
      assertTrue(statistics, statistics.contains(activity.getString(R.string.metadata_bitrate, 128)));
      assertTrue(text(ShadowDialog.getLatestDialog(), R.id.title_text).contains("Now live"));

      // A stream whose server gave no statistics page is not asked again. (Robolectric prepares a
      // managed dialog only when it creates it, so the shown one is removed first.)
      statsPage = "<html><body>Not a stream server</body></html>";
      // This second fetch reads a page with no statistics line; the third request below must not
      // reach the server, which leaves the count at 2.
      contextAction(live, 6);
      activity.removeDialog(2);
      contextAction(live, 6);
      assertEquals(2, statsRequests.get());
      // Without statistics, the field is empty.
      assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
   }

   @Test
   public void shareSendsTheNowPlayingText() throws Exception {
      row(1).performClick();
      runServices();
      menu(R.id.share);
      Intent send = shadowOf(activity).getNextStartedActivity();
      // Sharing may wrap the send intent in a chooser; the inner intent is checked.
      if (Intent.ACTION_CHOOSER.equals(send.getAction())) send = send.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(adapter().getItem(1).title));
   }

   @Test
   public void setAsRingtoneGoesThroughThePermissionStepsToTheService() throws Exception {
      // Setting a ringtone needs mounted external storage.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      ShadowAppOpsManager appOps = shadowOf((AppOpsManager)app.getSystemService(AppOpsManager.class));
      // Write-settings is denied, so the screen must send the user to the system settings page.
      appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
      int asset = indexOf(AudioItem::isAsset);
      // Group 1 is the set-as-ringtone action; confirming its dialog must open the write-settings
      // page.
      contextAction(asset, 1);
      ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowMainLooper().idle();
      Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

      // On return from settings, write-settings is allowed but storage is denied, so the screen
      // must ask for storage and start no service.
      appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
      shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      shadowOf(activity).receiveResult(settings, 0, null);
      assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
      assertNull(shadowOf(app).getNextStartedService());

      // Once storage is granted, the permission result must start SetRingtoneService with type 1,
      // a ringtone, and the chosen item.
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
         new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
      Intent set = shadowOf(app).getNextStartedService();
      assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
      assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
      assertEquals(adapter().getItem(asset).uri, ((AudioItem)set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
   }

   @Test
   public void refreshExpandsTheRemoteListAgain() throws Exception {
      // The new body adds a second titled entry, so the refresh must fetch the list and expand it
      // again.
      listPage = "http://example.com/one.mp3\n#EXTINF:0,Served two\nhttp://example.com/two.mp3\n";
      menu(R.id.refresh);
      indexOf("Served two");
   }

   @Test
   public void upReturnsToTheDashboard() throws Exception {
      // Up must start the dashboard and finish this screen.
      assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
      assertEquals(MainDashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      assertTrue(activity.isFinishing());
   }
}
