/*
 * Checks, without any service, how a playlist moves its index at the ends under each repeat mode,
 * how it shuffles, its three equality checks, its per-track kind flags, and how a truncated
 * playlist file fails. Each test builds its list through the same expander call from six entries
 * whose titles equal their file strings and whose types mix asset, file and live, so index 2 is
 * always the live stream.
 */
package com.meldetec.musiksundamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

/** The Playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
   /**
    * The files pair with the types by position. An empty description array is passed alongside
    * them, so building does not depend on descriptions.
    */
   private static final String[] FILES = {"a.wav", "http://example.com/b.mp3", "http://example.com:8000/live", "d.wav", "e.wav", "f.wav"};
   private static final String[] TYPES = {"asset", "file", "live", "asset", "asset", "asset"};

   private static Playlist list(String id) {
      return new Playlist.PlaylistExpander(id, "n").expand(FILES, FILES, new String[0], TYPES).build();
   }

   @Test
   public void repeatModesAtTheEnds() {
      Playlist p = list("A/p");
      p.setCurrentIndex(FILES.length - 1);
      // In the mode a new playlist starts with, a manual advance from the last track returns false
      // and leaves the index. ALL_TRACKS wraps forward to 0, and previous then wraps back to the
      // last track.
      assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
      assertEquals(FILES.length - 1, p.getCurrentIndex());
      p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
      assertEquals(0, p.getCurrentIndex());
      assertTrue(p.previous());
      assertEquals(FILES.length - 1, p.getCurrentIndex());
      p.repeatMode = Playlist.RepeatMode.OFF;
      p.setCurrentIndex(0);
      assertFalse(p.previous());
      assertEquals(0, p.getCurrentIndex());
      // ONE_TRACK keeps index 0 only on COMPLETED; a MANUAL advance still moves from 0 to 1.
      p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
      assertEquals(0, p.getCurrentIndex());
      assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
      assertEquals(1, p.getCurrentIndex());
      // An index equal to the size is out of range: it reads back as -1 and there is no current
      // item.
      p.setCurrentIndex(FILES.length);
      assertEquals(-1, p.getCurrentIndex());
      assertNull(p.getCurrentItem());
   }

   @Test
   public void shuffleKeepsTheCurrentTrackAndTheThreeComparisons() {
      Playlist p = list("A/p");
      Playlist copy = list("A/p");
      p.setCurrentIndex(2);
      AudioItem current = p.getCurrentItem();
      // Shuffles again until the order differs from the copy, since a shuffle of six items can
      // land on the original order.
      do {
         p.shuffle();
      } while (p.hasSameOrder(copy));
      // The same item object must still be current after the shuffle. isSameAs ignores order and
      // holds against the copy, while isIdentical fails against the copy but holds for the list
      // itself.
      assertSame(current, p.getCurrentItem());
      assertTrue(p.isSameAs(copy));
      assertFalse(p.isIdentical(copy));
      assertTrue(p.isIdentical(p));
      // A different id makes the lists not the same even with identical tracks, and null is never
      // the same.
      assertFalse(p.isSameAs(list("B/p")));
      assertFalse(p.isSameAs(null));
      // The URI lookup and the lookup by the copy's item must agree, so items match across
      // separate playlist instances.
      assertEquals(p.indexOfUri(current.uri), p.indexOf(copy.getItem(2)));
      // Two empty items are never treated as the same.
      assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
   }

   @Test
   public void trackTypesTellTheKindsApart() {
      Playlist p = list("A/p");
      assertEquals("A", p.folder);
      // Assets neither show their URI nor cache. File tracks cache and are not live, and the live
      // stream shows its URI and is not cached.
      assertTrue(p.getItem(0).isAsset() && !p.getItem(0).shouldShowUri() && !p.getItem(0).isCacheable());
      assertTrue(p.getItem(1).isCacheable() && !p.getItem(1).source.isLive());
      assertTrue(p.getItem(2).source.isLive() && p.getItem(2).shouldShowUri() && !p.getItem(2).isCacheable());
      Application app = RuntimeEnvironment.getApplication();
      // isExpandable is checked against the first screen's real types and files arrays.
      assertTrue(Playlist.isExpandable(app, R.array.Audio163918_track_types, R.array.Audio163918_track_files));
   }

   @Test
   public void unreadableFileFailsWithoutAPlaylist() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      try (OutputStream out = app.openFileOutput("bad.json", 0)) {
         // The JSON is cut off after the tracks key, so reading must mark the file failed and give
         // no playlist.
         out.write("{\"tracks\":".getBytes("UTF-8"));
      }
      Playlist.PlaylistFile file = new Playlist.PlaylistFile();
      file.read(app, "bad.json");
      assertTrue(file.isFailed());
      assertNull(file.toPlaylist(app));
   }
}
