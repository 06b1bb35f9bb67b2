/*
 * Keeps at most one MediaPlayer at a time. playTrack picks the playlist item and builds the
 * notification text; prepare releases any old player, sets up a new one and prepares it
 * asynchronously; onPrepared then starts playback in the foreground. playbackState moves from
 * Stopped through Preparing to Playing and Paused and back to Stopped, and every change is
 * broadcast as STATE_CHANGED. onCompletion moves on through the playlist or calls stop, which
 * releases the player, removes the notification and stops the service. Losing audio focus pauses
 * playback without leaving the foreground.
 */
package com.meldetec.musiksundamp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: an asset of the playlist's folder, a file, a URL
 * or a live stream. The screens bind it with P.audio.action.START, start it with the actions of
 * the get...Action methods and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
      MediaPlayer.OnErrorListener {
   public enum PlaybackState { Preparing, Playing, Paused, Stopped }

   /** Audio focus; null while it is not held. */
   public enum FocusState { GAINED }

   public enum PlayerCommand { SEEK_TO }

   /** What the loaded player can do. */
   public interface PlayerController {
      boolean supports(PlayerCommand command);

      void seekTo(int ms);
   }

   public interface AudioFocusHelper {
      /** @return true when focus is granted */
      boolean requestFocus(int streamType);
   }

   private static final String P = "com.meldetec.musiksundamp3.";
   private static final String CHANNEL = "playback";

   PlaybackState playbackState = PlaybackState.Stopped;
   PlayerController controller;
   /**
    * Set to GAINED by updateFocus and cleared by the focus listener when focus is lost.
    */
   FocusState focusState;
   AudioFocusHelper audioFocus;
   /** The track to play when the play intent names no valid TRACK_INDEX. */
   int startIndex;
   private MediaPlayer player;
   private Playlist playlist;
   private AudioItem item;
   private String title;
   private boolean streaming;
   private boolean autoPlay;
   private String nowPlayingText = "";
   private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

   @Override
   public void onCreate() {
      super.onCreate();
      AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Negative focus changes are the AudioManager loss codes (permanent, transient and duck);
      // all of them pause, keeping the notification since the pause is not explicit.
      AudioManager.OnAudioFocusChangeListener listener = change -> {
         if (change < 0) {
            focusState = null;
            pause(false);
         }
      };
      // Asks for focus on the given stream and reports whether the request was granted.
      audioFocus = streamType -> manager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      // From Android O on, a notification needs a channel, and this creates it before
      // startForeground posts to CHANNEL.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
      }
   }

   @Override
   public void onDestroy() {
      release();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Each bind gets a new ServiceBinder wrapping this service.
      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent or an unknown action does nothing; the constant goes first in each equals,
      // so a null action is safe to compare.
      String action = intent != null ? intent.getAction() : null;
      if (getPlayAction().equals(action)) {
         play(intent);
      } else if (getPauseAction().equals(action)) {
         pause(true);
      } else if (getStopAction().equals(action)) {
         stop();
      } else if (getSkipAction().equals(action)) {
         skip();
      } else if (getRewindAction().equals(action)) {
         rewind();
      }
      // Not sticky: if the process is killed, the service is not recreated until it is started
      // again.
      return START_NOT_STICKY;
   }

   public String getPlayAction() {
      return P + "audio.action.PLAY";
   }

   public String getPauseAction() {
      return P + "audio.action.PAUSE";
   }

   public String getStopAction() {
      return P + "audio.action.STOP";
   }

   /** Next track. */
   public String getSkipAction() {
      return P + "audio.action.SKIP";
   }

   /** Previous track. */
   public String getRewindAction() {
      return P + "audio.action.REWIND";
   }

   public PlaybackState getPlaybackState() {
      return playbackState;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public void setPlaylist(Playlist p) {
      playlist = p;
      // onQueueChanged runs first; then, with autoPlay on and nothing playing, startIndex starts.
      onQueueChanged();
      if (autoPlay && isStopped()) {
         playTrack(startIndex);
      }
   }

   public void setAutoPlay(boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public boolean isPlaying() {
      return playbackState == PlaybackState.Playing;
   }

   public boolean isPaused() {
      return playbackState == PlaybackState.Paused;
   }

   public boolean isStopped() {
      return playbackState == PlaybackState.Stopped;
   }

   public boolean isStreaming() {
      // The flag alone isn't enough; it counts only while a player exists.
      return streaming && player != null;
   }

   /** A track is prepared, playing or paused. */
   public boolean hasTrack() {
      // Preparing is excluded, so getPosition and getDuration return -1 until onPrepared has run.
      return player != null && (isPlaying() || isPaused());
   }

   public int getPosition() {
      return hasTrack() ? player.getCurrentPosition() : -1;
   }

   public int getDuration() {
      return hasTrack() ? player.getDuration() : -1;
   }

   public void seekTo(int ms) {
      if (hasTrack()) {
         player.seekTo(ms);
         // The broadcast carries the requested position, not one read back from the player.
         broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
      }
   }

   public AudioItem getCurrentItem() {
      return item;
   }

   public String getNowPlayingText() {
      return nowPlayingText;
   }

   public Playlist.RepeatMode getRepeatMode() {
      return repeatMode;
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   public void setRepeatMode(Playlist.RepeatMode mode) {
      repeatMode = mode;
      // The mode is kept in the service even without a playlist, and copied into the current
      // playlist when there is one.
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
   }

   void setPlaybackState(PlaybackState state) {
      playbackState = state;
      // Broadcast on every call, even when the state does not change; PLAYER_TYPE comes from
      // getType().
      broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name()).putExtra(P + "extra.PLAYER_TYPE", getType()));
   }

   /** Shows the text in the foreground notification and makes it the now-playing text. */
   void setNotificationText(String text) {
      // The same id 1 each time, so a new text replaces the one notification rather than adding
      // another.
      startForeground(1, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
         .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build());
      setNowPlayingText(text);
   }

   private void setNowPlayingText(String text) {
      nowPlayingText = text;
      broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", text));
   }

   String getCurrentTitle() {
      return title;
   }

   void startMediaPlayer() {
      // Focus is asked for before starting, and the player starts even if the request is refused.
      updateFocus();
      player.start();
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      // The state is set first, then the foreground notification is shown, then playback starts.
      setPlaybackState(PlaybackState.Playing);
      setNotificationText(nowPlayingText);
      startMediaPlayer();
   }

   /** The track ended: the playlist's next one plays, as its repeat mode allows; else it stops. */
   @Override
   public void onCompletion(MediaPlayer mp) {
      onTrackEvent("completed", System.currentTimeMillis());
      // Only mode 0 continues. item is null after playUrl, so a stream started there always stops
      // when it ends.
      if (getMode() == 0 && item != null && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
         playTrack(playlist.getCurrentIndex());
      } else {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      // stop() releases the player but keeps title, so the message still names the failed track.
      // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
      stop();
      broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Unable to play " + title + " (" + what + ", " + extra + ")"));
      return true;
   }

   protected void onTrackEvent(String event, long time) {
   }

   protected void onPlaybackStopped() {
   }

   protected void onPlaybackPaused() {
   }

   protected void onPlaybackResumed() {
   }

   protected void onQueueChanged() {
   }

   protected void setSource(String url) {
   }

   /** Plays TRACK_INDEX (else startIndex); the track already loaded resumes or keeps playing. */
   void play(Intent intent) {
      // Example: without TRACK_INDEX the value is -1, which isValidIndex rejects, so startIndex is
      // used.
      int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
      if (playlist == null || !playlist.isValidIndex(index)) {
         index = startIndex;
      }
      // A new track loads when there is no player or the requested item differs by uri and title;
      // the same item resumes if paused and is left alone while preparing or playing.
      if (player == null || playlist == null || !AudioItem.areSame(item, playlist.getItem(index))) {
         playTrack(index);
      } else if (isPaused()) {
         resume();
      }
   }

   private void resume() {
      startMediaPlayer();
      setPlaybackState(PlaybackState.Playing);
      setNotificationText(nowPlayingText);
      onPlaybackResumed();
   }

   void updateFocus() {
      // Focus is requested only while not held, so repeated starts don't ask again.
      if (focusState != FocusState.GAINED && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
         focusState = FocusState.GAINED;
      }
   }

   /** The player kind, sent as PLAYER_TYPE. */
   int getType() {
      return 0;
   }

   /** 0 moves on through the playlist when a track ends; any other mode stops there. */
   int getMode() {
      return 0;
   }

   /** @param explicit the user paused: the service may leave the foreground */
   void pause(boolean explicit) {
      // Only a playing track pauses; while Preparing this does nothing.
      if (isPlaying()) {
         player.pause();
         setPlaybackState(PlaybackState.Paused);
         onPlaybackPaused();
         if (explicit) {
            // false keeps the notification on screen while leaving the foreground.
            stopForeground(false);
         }
      }
   }

   void skip() {
      // When advance returns false, nothing changes and the current track keeps playing.
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
         playTrack(playlist.getCurrentIndex());
      }
   }

   /** The previous track, or the first one again from its start. */
   void rewind() {
      if (playlist != null) {
         // The track at the new current index always restarts from the beginning, even when
         // previous() stays on the same index.
         playlist.previous();
         playTrack(playlist.getCurrentIndex());
      }
   }

   void stop() {
      // After release the player is gone, then the state broadcast goes out, the notification is
      // removed and the service asks to stop; a bound service stays alive until it is unbound.
      release();
      setPlaybackState(PlaybackState.Stopped);
      stopForeground(true);
      onPlaybackStopped();
      stopSelf();
   }

   /** Plays the intent's data uri as a stream outside the playlist. */
   void playUrl(Intent intent) {
      // With item null, prepare plays the title argument as the uri, so both arguments are the
      // data string.
      item = null;
      streaming = true;
      prepare(intent.getDataString(), intent.getDataString());
   }

   void pauseIfPlaying() {
      pause(false);
   }

   void playIfPaused(Intent intent) {
      if (isPaused()) {
         resume();
      }
   }

   private void playTrack(int index) {
      // An index the playlist has no item for only updates the now-playing text; the current
      // player is left as it is.
      AudioItem next = playlist != null ? playlist.getItem(index) : null;
      if (next == null) {
         setNowPlayingText(getString(R.string.no_track));
         return;
      }
      playlist.setCurrentIndex(index);
      item = next;
      // Live items count as streaming, which makes the controller refuse seeking.
      streaming = item.source.isLive();
      // Example: artist "A", album "" and year "1999" give "Title (A, 1999)"; with all three empty
      // the text is just "Title".
      StringBuilder tags = new StringBuilder();
      for (String tag : new String[] {item.artist, item.album, item.year}) {
         if (tag != null && tag.length() > 0) {
            tags.append(tags.length() > 0 ? ", " : "").append(tag);
         }
      }
      prepare(item.title, tags.length() > 0 ? item.title + " (" + tags + ")" : item.title);
   }

   /** Loads the current item (or the url of playUrl) into a new player and prepares it. */
   private void prepare(String title, String text) {
      // The previous player is released before the new one is made, so only one exists at a time.
      release();
      this.title = title;
      nowPlayingText = text;
      String uri = item != null ? item.uri : title;
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      // A new controller for each track; supports reads streaming at call time.
      controller = new PlayerController() {
         @Override
         public boolean supports(PlayerCommand command) {
            return !streaming; // live streams cannot seek
         }

         @Override
         public void seekTo(int ms) {
            AudioService.this.seekTo(ms);
         }
      };
      // The hook gets the uri before the player's data source is set.
      setSource(uri);
      onTrackEvent("started", System.currentTimeMillis());
      // Preparing is broadcast before TRACK_CHANGED, so listeners see the new state first.
      setPlaybackState(PlaybackState.Preparing);
      broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
      try {
         if (item != null && item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; the descriptor is closed
            // once setDataSource has returned.
            try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + uri)) {
               player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
         } else {
            player.setDataSource(uri);
         }
         // Ends in onPrepared on success or in onError on failure.
         player.prepareAsync();
      } catch (IOException e) {
         // Goes through onError, so an open failure stops the service and broadcasts ERROR the
         // same way a playback failure does.
         onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      }
   }

   private void release() {
      if (player != null) {
         player.release();
         // Nulling the field makes hasTrack and isStreaming false until the next prepare.
         player = null;
      }
      controller = null;
   }

   private void broadcast(Intent intent) {
      // Every broadcast of the service gets CATEGORY_DEFAULT added.
      sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
   }
}
