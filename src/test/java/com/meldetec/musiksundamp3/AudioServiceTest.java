/*
 * Drives the audio service under Robolectric by handing it intents directly and moving the
 * main-looper clock, then checks its state, position, current item, foreground notification and
 * broadcasts. Every test starts from a two-track playlist whose shadow media players report
 * one-second tracks, so timing checks rest on simulated time rather than real playback. The
 * helpers share one service field: start builds and loads it, send delivers an action and lets
 * queued work run, after advances the clock, and sent reads one string extra from each matching
 * recorded broadcast.
 */
package com.meldetec.musiksundamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
   private static final String P = "com.meldetec.musiksundamp3.";
   private static final String A = "http://example.com/a.mp3";
   private static final String B = "http://example.com/b.mp3";
   private AudioService service;

   @Before
   public void setUp() {
      // The media info is registered for both sources before the service exists so the shadow
      // player can prepare them. The 1000 is the duration in milliseconds and the 0 is the
      // preparation delay, which is why a track ends a little before the 1100 ms steps in
      // endOfTrackMovesOnThenStops.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 0));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(1000, 0));
      service = start(AudioService.class);
   }

   private <T extends AudioService> T start(Class<T> type) {
      // Only create runs here, not onStartCommand. The playlist is then set directly, so each test
      // begins with two file tracks titled A and B.
      T s = Robolectric.buildService(type, new Intent(P + "audio.action.START")).create().get();
      s.setPlaylist(new Playlist.PlaylistExpander("Audio1/list", "list").expand(new String[] {A, B}, new String[] {"A", "B"},
         new String[] {"", ""}, new String[] {"file", "file"}).build());
      s.startIndex = 0;
      return s;
   }

   private void send(String action, int index) {
      // Calls onStartCommand by hand with flags 0 and start id 1 every time. The idle afterwards
      // runs whatever the service or shadow player posted to the main looper before the test
      // asserts.
      service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
      shadowMainLooper().idle();
   }

   private void after(int ms) {
      // The clock moves only while the looper idles, and a playing shadow player's position grows
      // by the same amount. Playing 300 ms and then pausing for 200 ms leaves the position at 300.
      shadowMainLooper().idleFor(Duration.ofMillis(ms));
   }

   /**
    * Collects, in send order, one extra from each recorded broadcast whose action is the prefix
    * plus broadcast. plus the name given. Earlier broadcasts in the same test stay in the list.
    */
   private List<String> sent(String action, String extra) {
      List<String> values = new ArrayList<>();
      for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
         if ((P + "broadcast." + action).equals(i.getAction())) values.add(i.getStringExtra(P + "extra." + extra));
      }
      return values;
   }

   @Test
   public void playsTrackWithNowPlayingText() {
      send(service.getPlayAction(), 1);
      // Playing index 1 must report Preparing then Playing and announce the title B as the
      // now-playing text.
      assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
      assertEquals(Arrays.asList("B"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
      // The foreground notification's text must show the same title.
      Notification n = shadowOf(service).getLastForegroundNotification();
      assertEquals("B", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
   }

   @Test
   public void pausesAndResumesWhereItWas() {
      send(service.getPlayAction(), 0);
      after(300);
      send(service.getPauseAction(), 0);
      after(200);
      // The position holds at 300 through the pause, and resuming adds the next 100 ms to reach
      // 400 instead of restarting from 0.
      assertEquals(300, service.getPosition());
      send(service.getPlayAction(), 0);
      after(100);
      assertEquals(400, service.getPosition());
      assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));
   }

   @Test
   public void nextAndPreviousAtTheEndsFollowRepeatMode() {
      // Rows are indexed by each mode's ordinal and hold the title after a skip from B and after a
      // rewind from A. The row reading A then B is the mode that wraps around; in the other two
      // rows the index stays at the end.
      String[][] expected = {{"B", "A"}, {"B", "A"}, {"A", "B"}}; // next from the last, previous from the first
      for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
         service.setRepeatMode(mode);
         send(service.getPlayAction(), 1);
         send(service.getSkipAction(), 0);
         assertEquals(mode.name(), expected[mode.ordinal()][0], service.getCurrentItem().title);
         send(service.getPlayAction(), 0);
         send(service.getRewindAction(), 0);
         assertEquals(mode.name(), expected[mode.ordinal()][1], service.getCurrentItem().title);
         // Playback must continue after skip and rewind in every mode, even where the index does
         // not move.
         assertTrue(service.isPlaying());
      }
   }

   @Test
   public void endOfTrackMovesOnThenStops() {
      send(service.getPlayAction(), 0);
      // 1100 ms outruns the 1000 ms track, so completion moves on to B and keeps playing. The next
      // 1100 ms ends B, and the service must then stop instead of wrapping.
      after(1100);
      assertEquals("B", service.getCurrentItem().title);
      assertTrue(service.isPlaying());
      after(1100);
      assertTrue(service.isStopped());
   }

   @Test
   public void playerErrorsBroadcastError() {
      // A gets a player error scheduled 100 ms into playback, and B throws IOException when its
      // source is set. One failure therefore happens during play and one before play, and each
      // must leave the service stopped and broadcast one error mentioning that track.
      ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(A)).scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("unreachable"));
      send(service.getPlayAction(), 0);
      after(200);
      assertTrue(service.isStopped());
      send(service.getPlayAction(), 1);
      assertTrue(service.isStopped());
      List<String> errors = sent("ERROR", "ERROR_MESSAGE");
      assertEquals(2, errors.size());
      // The first error message doubles as the failure text if either contains check fails.
      assertTrue(errors.get(0), errors.get(0).contains("A") && errors.get(1).contains("B"));
   }

   @Test
   public void soundboardPlayWhilePlayingStartsAgain() {
      // Swaps in the soundboard subclass, loaded with the same playlist. Playing the track already
      // playing must restart it at 0 rather than leave it at 500.
      service = start(SoundboardService.class);
      send(service.getPlayAction(), 0);
      after(500);
      assertEquals(500, service.getPosition());
      send(service.getPlayAction(), 0);
      assertEquals(0, service.getPosition());
      assertTrue(service.isPlaying());
   }
}
