/*
 * Drives a music player screen that shows a playlist, either built at once from resource arrays or
 * loaded and expanded through Audio163924_PlaylistManager, and hands playback to a bound
 * AudioService. Playlist results arrive as broadcasts at PlaylistManagerReceiver, which installs
 * the list, reconciles it with the service's list through applyServicePlaylist and refreshes the
 * RecyclerView adapter. AudioServiceReceiver and the progressUpdater loop then keep the seek bar,
 * title, time labels, play/pause buttons and paused blink in step with the service. Shuffle and
 * repeat modes are stored in shared preferences and read back on every query, and context menu
 * actions set a track as a system sound through a write-settings then write-storage permission
 * chain, share it, show its metadata in a dialog or drive the audio cache. The service binding and
 * all receivers are set up in onStart and released in onStop.
 */
package com.meldetec.musiksundamp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button, row-click and row context-menu callbacks itself, so the adapter and the
 * control buttons all route back into this activity. Views such as the seek bar, title and time
 * labels are looked up lazily and cached in fields; onStop nulls titleView and seekBar so they are
 * found again and the title refreshed.
 */
public class Audio163924
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnContextMenuListener, AudioListAdapter.OnItemClickListener
{
  private static boolean enabled = true;
  /**
   * Static, so one resolver serves every instance; isParentReachable asks it about the "material"
   * parent key.
   */
  private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it and onCreate can put it back; the receivers compare it with
   * the no_track string before blanking the title.
   */
  private String statusText;
  /**
   * Bound player service, set in playerConnection and cleared only in onDestroy; most methods
   * null-check it because clicks and broadcasts can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set when cacheConnection connects; the cache context-menu actions call it directly when
   * present and otherwise start AudioCacheService with an intent carrying the track URI.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog(2) and filled by
   * onPrepareDialog from the track* fields each time the dialog is shown.
   */
  private View trackInfoView;
  /**
   * Vertical offset of the track info scroll view: reset to 0 for each newly fetched track,
   * captured in onSaveInstanceState while the dialog is open, and reapplied after layout when a
   * description row is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog, filled by fillTrackInfo or the file InfoCallback and
   * read by onPrepareDialog; a null or empty value hides that row, and all six survive recreation
   * through the saved state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info the progress dialog is fetching; onPrepareDialog(3) reads it, completion
   * clears it, and onSaveInstanceState stores it so a recreated activity still treats the info
   * dialog as wanted.
   */
  AudioItem gettingTrackItem;
  /**
   * Running fetch for the info dialog; cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream URI for which the metadata fetch last reported one of the two error codes checked in
   * onStatus; declared volatile, written by that listener, read by differsFromLastBad and saved
   * under "LastBad7Html".
   */
  volatile String lastBadStreamUri;
  /**
   * True when Playlist.isExpandable reports the track arrays need expanding; the list then comes
   * from playlist manager broadcasts instead of being built in onCreate, onRestart reloads it and
   * onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
   * flag; onCreate resets it to false.
   */
  private boolean pendingPlaylistRefresh;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, or null before the menu exists or when needRefreshAction is false;
   * showProgressIndicator swaps its action view for a spinner.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made while refreshMenuItem was null, so onCreateOptionsMenu can
   * show the spinner once the item exists; saved across recreation as
   * "StartProgressWhenActionReady".
   */
  private boolean progressStarted;
  /**
   * Whether the options menu keeps the refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; its OK and cancel listeners clear it, and onCreate
   * passes a limit of 0 instead of one day to loadPlaylist when it or a pending fetch was active.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheStore cacheStore;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppHelper.getThemeId, and the share actions
   * pass it to AppHelper.getDefaultTitle.
   */
  int themeId = -1;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and row position of a set-as-sound action
   * waiting for a permission; -1 in either means nothing pending, and each way out of the
   * permission flow resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one on screen
   * instead of queueing another.
   */
  private Toast toast = null;
  /**
   * Tints for active and dimmed controls; applyThemeColors replaces both starting values with
   * colors from the toolbar theme or the swatch.
   */
  private int iconColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set when
   * bindService is called; checking both keeps onStart and playTrackAt from binding twice while a
   * connection is pending, and onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Feature switches for the context and options menus; nothing in this class changes them, so
   * every item they guard is offered.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility the next blink tick applies; flipped after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on the UI thread; the fetch callbacks
   * use it to remove and show dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read at the end of onCreate; -1 until then.
   */
  private int rotation = -1;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Stores the service, syncs the seek bar and blink state, then settles which playlist the
    // service holds before refreshing the mode icons.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio163924.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      Audio163924.this.serviceBound = true;
      Audio163924.this.updateSeekBar();
      // A service that is already paused when the bind completes starts the blink at once.
      if (Audio163924.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        Audio163924.this.startBlinking();
      }
      if ((Audio163924.this.playlist != null) && (Audio163924.this.audioService != null))
      {
        Playlist servicePlaylist = Audio163924.this.audioService.getPlaylist();
        // Three outcomes: the service holds the same non-empty playlist, so the activity adopts
        // the service's instance with its current index and state; the service holds none or an
        // empty one, so it receives the activity's list; or it holds a different non-empty list,
        // which is left untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio163924.this.playlist.isSameAs(servicePlaylist))
          {
            Audio163924.this.playlist = servicePlaylist;
            Audio163924.this.audioService.startIndex = 0;
            Audio163924.this.audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)Audio163924.this.playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio163924.this.audioService.setPlaylist(Audio163924.this.playlist);
          Audio163924.this.audioService.startIndex = 0;
          Audio163924.this.audioService.setAutoPlay(false);
        }
        // A refresh queued before the bind completed is honoured here, because refreshPlaylistView
        // cannot start playback without a service.
        if (Audio163924.this.pendingPlaylistRefresh)
        {
          Audio163924.this.playTrackAt(0);
          Audio163924.this.pendingPlaylistRefresh = false;
        }
      }
      // Repaints the shuffle and repeat icons from the stored modes once the service is available.
      Audio163924.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio163924.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // On connect it stores the cache service and queues loading of "Audio163924_cache.dat"; on
    // disconnect it drops the cache store reference along with the bound flag.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio163924.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      Audio163924.this.cacheServiceBound = true;
      Audio163924.this.audioCacheService.queueLoad("Audio163924_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio163924.this.cacheServiceBound = false;
      Audio163924.this.cacheStore = null;
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkRunner blinkTimer = new BlinkRunner(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick applies blinkVisible and then flips it, so the label alternates between shown
      // and hidden; stopBlinking forces it visible again.
      if (Audio163924.this.currentTimeView != null)
      {
        if (Audio163924.this.blinkVisible) {
          Audio163924.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio163924.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio163924.this.blinkVisible = !Audio163924.this.blinkVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable()
  {
    // Polls the service once a second: each run copies the position to the seek bar and time
    // label, then reposts itself only if isPlaying is still true, so the loop ends by itself when
    // playback pauses or stops.
    @Override
    public final void run()
    {
      if (Audio163924.this.audioService != null)
      {
        if (Audio163924.this.seekBar != null)
        {
          int position = Audio163924.this.audioService.getPosition();
          // -1 from getPosition means no position is known; the label then reads "0:00".
          if (position != -1)
          {
            Audio163924.this.seekBar.setProgress(position);
            Audio163924.this.setCurrentTimeText(Audio163924.formatTime(position));
          }
          else
          {
            Audio163924.this.seekBar.setProgress(position);
            Audio163924.this.setCurrentTimeText("0:00");
          }
          if (Audio163924.this.audioService.isPlaying()) {
            Audio163924.this.seekBar.postDelayed(Audio163924.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Fills the track info fields for a stream or for an asset that could not be read. A real
   * TrackInfo2 appends its stream title to the item title and builds a status block of online
   * state, listeners, peak, maximum and bitrate; null or the TrackInfo2.empty() result keeps the
   * bare title and no status. Artist, album and year are always blanked so onPrepareDialog hides
   * those rows, while the description comes from the playlist item.
   */
  static void fillTrackInfo(Audio163924 activity, AudioItem track, TrackInfo2 info)
  {
    if ((info != null) && (info != TrackInfo2.empty()))
    {
      String separator = System.getProperty("line.separator");
      // Example: title "Radio One" with stream title "Song X" gives "Radio One", two line
      // separators, then "Song X"; an empty stream title leaves "Radio One".
      if (info.getStreamTitle().length() > 0) {
        activity.trackTitle = (track.title + separator + separator + info.getStreamTitle());
      } else {
        activity.trackTitle = track.title;
      }
      StringBuilder sb = new StringBuilder();
      // Any non-zero online value is shown as online.
      if (info.online != 0) {
        sb.append(activity.getString(R.string.metadata_status_online));
      } else {
        sb.append(activity.getString(R.string.metadata_status_offline));
      }
      sb.append(separator);
      // The listener line takes two values, current and unique listeners.
      sb.append(activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }));
      sb.append(separator);
      sb.append(activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }));
      sb.append(separator);
      sb.append(activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }));
      sb.append(separator);
      sb.append(activity.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
      activity.trackShoutcast = sb.toString();
    }
    else
    {
      activity.trackTitle = track.title;
      activity.trackShoutcast = "";
    }
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackDescription = track.description;
  }

  /**
   * Builds share text inside the listening_to format. For example, title "Song", artist "A", no
   * album and year "1999" gives "Song (A, 1999)". Streams append a space and the URL. With no
   * title only the URL is used, and with neither the result is "".
   */
  private String buildNowPlayingText(AudioItem track)
  {
    String text;
    if (track != null)
    {
      text = track.title;
      if ((text != null) && (text.length() > 0))
      {
        String artistName = track.artist;
        String albumTitle = track.album;
        String trackYear = track.year;
        boolean hasArtist = (artistName != null) && (artistName.length() > 0);
        boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
        boolean hasTrackYear = (trackYear != null) && (trackYear.length() > 0);
        // Details keep the fixed order artist, album, year, joined by ", "; with only album "B"
        // and year "2001", title "Song" gives "Song (B, 2001)".
        if ((hasArtist) || (hasAlbum) || (hasTrackYear))
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artistName;
            if (hasAlbum) {
              details = details + ", " + albumTitle;
            }
            if (hasTrackYear) {
              details = details + ", " + trackYear;
            }
          }
          else if (hasAlbum)
          {
            details = details + albumTitle;
            if (hasTrackYear) {
              details = details + ", " + trackYear;
            }
          }
          else if (hasTrackYear)
          {
            details = details + trackYear;
          }
          text = details + ")";
        }
        if (track.shouldShowUri())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + track.uri;
        }
      }
      else
      {
        String url = track.uri;
        if ((url != null) && (url.length() > 0)) {
          text = track.uri;
        } else {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    // listening_to is applied only to non-empty text, so callers can test for "" and substitute
    // AppHelper's default title, as both share actions do.
    return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
  }

  private static String formatTime(int millisecs)
  {
    return TimeFormat.format(millisecs);
  }

  /**
   * Both fields go back to -1 together, which onActivityResult reads as nothing pending.
   */
  private void clearPendingRequest()
  {
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Second step of setting a sound. Type 1, 2 or 3 also serves as the permission request code, so
   * onRequestPermissionsResult knows which sound the grant was for. Already granted: setAsSound
   * runs at once and the pending pair is cleared. Not granted: either a rationale dialog whose OK
   * requests the permission, or a direct request; the pending pair stays set until the result
   * arrives.
   */
  private void requestWriteStorage(int type, int index)
  {
    this.pendingRequestCode = type;
    this.pendingItemIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any answer other than positive
            // drops the pending action, so a later grant cannot fire a stale request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio163924.this.clearPendingRequest();
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio163924.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio163924.this.pendingRequestCode);
              break;
            default: 
              Audio163924.this.clearPendingRequest();
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio163924.this.clearPendingRequest();
          }
        };
        showConfirmDialog(message, clickListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Any other type does nothing, but the pending pair is still cleared below.
      switch (type)
      {
      case 1: 
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default: 
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
    }
  }

  /**
   * Starts the playlist manager service to load Audio163924_playlist.json, passing maxAge as
   * MAX_AGE_MILLISECS. The answer arrives at PlaylistManagerReceiver, where PLAYLIST_LOADED
   * installs the list and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent svc = new Intent("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.LOAD", null, this, Audio163924_PlaylistManager.class);
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163924_playlist.json");
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(svc);
  }

  /**
   * Ends a stream info fetch: the fetch fields are cleared right away so a later
   * onSaveInstanceState no longer records it, and the swap from progress dialog 3 to info dialog 2
   * is posted to the handler so it runs on the UI thread.
   */
  private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo)
  {
    this.trackInfoTask = null;
    this.gettingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio163924.this.removeDialog(3);
          Audio163924.fillTrackInfo(Audio163924.this, track, trackInfo);
          Audio163924.this.trackInfoScrollY = 0;
          Audio163924.this.showingTrackInfo = true;
          Audio163924.this.showDialog(2);
          Audio163924.this.differsFromLastBad(track.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other mode
   * reset the shuffle drawable and apply the dimmed tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (mode)
      {
      case SEQUENTIAL: 
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to both the local and the service playlist, then persists it. The service
   * list is shuffled only when hasSameOrder says it differs from the local list, or when there is
   * no local list.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    // The local list is reshuffled on every switch to SHUFFLE; turning shuffle off only changes
    // the mode field here.
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist serviceList;
    if (this.audioService != null) {
      serviceList = this.audioService.getPlaylist();
    } else {
      serviceList = null;
    }
    if (serviceList != null)
    {
      serviceList.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!serviceList.hasSameOrder(this.playlist)))) {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // The mode is stored in the shared "AudioActivity" preferences that getShuffleMode reads
    // first; commit writes synchronously, so later reads see the new mode.
    SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF dims the plain repeat icon, ONE_TRACK switches to the repeat-one icon with the active
   * tint, and ALL_TRACKS shows the plain icon with the active tint; unknown modes look like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (mode)
      {
      case OFF: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to the service first and the local list second, repaints the icon, then
   * stores it under REPEAT_MODE for getRepeatMode; a null or empty message skips the toast, as the
   * options menu items do.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Both buttons share clickListener, which tells them apart by its which argument; cancelListener
   * covers a back press or a touch outside.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause appears only while playing our own playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean isActive = (isPlaying) && (isPlaylistActive());
    // Each button is looked up once and cached; a missing view is skipped.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (isActive) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (isActive) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False without a cache service or for a null or empty URI; otherwise true only if a file exists
   * at the path the cache service maps the URI to. CacheSyncTask uses it to find downloads whose
   * file is gone.
   */
  private boolean isCacheFilePresent(String uri)
  {
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.audioCacheService.getFilePath(uri)).exists());
  }

  /**
   * A null URI never counts as different, so no fetch starts for it; while lastBadStreamUri is
   * null any non-null URI differs. Example: after "s1" failed, "s1" gives false and "s2" gives
   * true.
   */
  private boolean differsFromLastBad(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadStreamUri));
  }

  /**
   * First step of setting a sound when canWriteSettings is false. OK opens the system screen for
   * this package's write-settings permission with request code 50; onActivityResult then checks
   * the permission again and, if now granted, continues to requestWriteStorage with the stored
   * type and row.
   */
  private void requestWriteSettings(int type, int index)
  {
    this.pendingRequestCode = type;
    this.pendingItemIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio163924.this.clearPendingRequest();
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          manageIntent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
          Audio163924.this.startActivityForResult(manageIntent, 50);
          break;
        default: 
          Audio163924.this.clearPendingRequest();
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio163924.this.clearPendingRequest();
      }
    };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Hands a freshly loaded or expanded list to the service while keeping playback in place;
   * callers assign newPlaylist to activity.playlist first. If the service list is not identical
   * but isSameAs the new one, the playing track's index is carried over; if it is a different
   * list, the method returns and the service keeps its own. When the service has no list, the new
   * one is installed directly.
   */
  static void applyServicePlaylist(Audio163924 activity, Playlist newPlaylist)
  {
    if ((activity.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.getSyncLock();
        if (!servicePlaylist.isIdentical(activity.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is kept when the item there is the one playing. Example:
          // service index 4 holds the playing item, so 4 is set on the new list. If the index is
          // -1 or holds another item, the playing item is looked up in the new list, first as an
          // item, then by URI; -1 from both leaves the new list's index unchanged.
          int matchingTrackIndex = servicePlaylist.getCurrentIndex();
          if ((matchingTrackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(matchingTrackIndex), activity.audioService.getCurrentItem())))
          {
            AudioItem item = activity.audioService.getCurrentItem();
            if (item != null)
            {
              matchingTrackIndex = newPlaylist.indexOf(item);
              if (matchingTrackIndex == -1) {
                matchingTrackIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              matchingTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(matchingTrackIndex)) {
            newPlaylist.setCurrentIndex(matchingTrackIndex);
          }
        }
        // The new list takes over the service's playback state, which savePosition later stores.
        newPlaylist.playbackState = activity.audioService.getPlaybackState();
      }
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no swatch color: the active color then comes from the toolbar theme's text color when
   * that theme attribute exists. The dimmed color is derived from the active one through the same
   * theme, or equals it if the attribute is missing. Shuffle and repeat start dimmed; the
   * indicator methods reapply the active tint for modes that are on when they next run.
   */
  private void applyThemeColors(int fontColor)
  {
    if (fontColor == -1)
    {
      int globalResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (globalResId != 0) {
        this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, globalResId));
      }
    }
    else
    {
      this.iconColor = fontColor;
    }
    this.inactiveColor = this.iconColor;
    int globalResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (globalResId != 0) {
      this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, globalResId), this.iconColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.iconColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.iconColor);
    }
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.iconColor);
    }
  }

  /**
   * Final step of the set-as-sound flow, after any permissions. It refuses, with a toast each,
   * when external storage is not mounted, there is no playlist, the row has no item, the item is a
   * live stream, or a ringtone is asked for on a device without telephony; otherwise it starts
   * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int index, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem selectedItem = null;
        if (this.playlist.isValidIndex(index)) {
          selectedItem = this.playlist.getItem(index);
        }
        if (selectedItem != null)
        {
          if (selectedItem.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setRingtoneIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            setRingtoneIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Plays one row: the playlist cursor moves first, the row's item is read through the adapter,
   * and only when that item exists and the service is set does the service receive this playlist
   * and a play intent with TRACK_INDEX. titleView is nulled so updateSeekBar refetches the
   * now-playing title. Without a bind, bindService is issued with the same intent and the seek bar
   * update waits for onServiceConnected.
   */
  private void playTrackAt(int selectedTrackIndex)
  {
    AudioItem selectedItem = null;
    if (this.playlist != null) {
      // The index is set even when nothing ends up playing, for example with no service yet.
      this.playlist.setCurrentIndex(selectedTrackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
    if (adapter != null) {
      selectedItem = adapter.getItem(selectedTrackIndex);
    }
    if ((selectedItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", selectedTrackIndex);
      startService(playIntent);
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Maps the three RingtoneManager types to their labels for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: 
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM: 
      return getString(R.string.alarm_sound);
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Asks the manager service to rebuild the list from the track resource arrays. A list built from
   * an expander holding the file name, the stored modes and this class name is placed in the
   * manager's static slot before the EXPAND intent starts, and the manager is told to save the
   * result to Audio163924_playlist.json. The spinner stays until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent svc = new Intent("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163924_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.fileName = "Audio163924/playlist_635539_417767_163924";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio163924_PlaylistManager.setPlaylist(builder.build());
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163924_track_files);
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163924_track_titles);
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163924_track_descriptions);
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163924_track_types);
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163924_playlist.json");
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svc);
    showProgressIndicator();
  }

  /**
   * statusText is updated even when the view is missing, so the text survives in saved state.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
   * "listIndex" from this activity's own preferences, written by savePosition. A pending refresh
   * starts track 0 when the service is stopped, or when it is paused on a different list; playing,
   * or paused on this list, leaves it alone, and the flag clears either way.
   */
  private void refreshPlaylistView()
  {
    if (this.playlistView != null)
    {
      if (this.playlistView.getAdapter() == null)
      {
        AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163924);
        this.playlistView.setAdapter(adapter);
      }
      else
      {
        AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        int index = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(index);
        }
      }
      if ((this.pendingPlaylistRefresh) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
        this.pendingPlaylistRefresh = false;
      }
    }
  }

  /**
   * The stored preference wins, with "OFF" as default name; Enum.valueOf throws
   * IllegalArgumentException if the stored string matches no constant. The playlist, service and
   * OFF fallbacks are reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Saves the first fully visible row as "listIndex", using 0 when none is fully visible, plus the
   * playlist's playback state name and current index when a playlist exists. Runs in onPause and
   * before a refresh, and refreshPlaylistView scrolls back to that row.
   */
  private void savePosition()
  {
    if (this.layoutManager != null)
    {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service's playlist isSameAs ours; the seek bar, prev/next and the service
   * receiver act on the service only then.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Below API level M there is no runtime write-settings permission, so true is returned.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports none,
   * which blocks ringtones.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With the menu item present the spinner replaces it and the flag is cleared; otherwise the flag
   * asks onCreateOptionsMenu to show the spinner later.
   */
  private void showProgressIndicator()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      this.progressStarted = false;
    }
    else
    {
      this.progressStarted = true;
    }
  }

  /**
   * Visibility is forced back so stopping mid-blink never leaves the time hidden.
   */
  private void stopBlinking()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void hideProgressIndicator()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
    }
    this.progressStarted = false;
  }

  /**
   * Re-finds the seek bar on every call. It is enabled only while our playlist is the service's;
   * then max becomes the track duration, the title is refreshed only when titleView is null,
   * position and total labels are set with -1 shown as "0:00", and progressUpdater is scheduled if
   * playing. The listener seeks only on user drags and only while the list is active, but the time
   * label follows the drag either way.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlaylistActive()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.titleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio163924.this.audioService != null))
            {
              if (Audio163924.this.isPlaylistActive()) {
                Audio163924.this.audioService.seekTo(progress);
              }
              Audio163924.this.setCurrentTimeText(Audio163924.formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The playlist travels through the manager's static slot, not the intent; the manager writes it
   * to Audio163924_playlist.json and answers with PLAYLIST_SAVED, which the receiver ignores.
   */
  private void savePlaylist()
  {
    Intent svc = new Intent("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.SAVE", null, this, Audio163924_PlaylistManager.class);
    svc.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163924_playlist.json");
    Audio163924_PlaylistManager.setPlaylist(this.playlist);
    startService(svc);
  }

  private void startBlinking()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * RecyclerView.NO_POSITION (-1) and other negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  /**
   * Each item's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
   * and its item id carries the row position, which onContextItemSelected reads back. The ringtone
   * entry also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareTrackEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 is the write-settings screen opened by requestWriteSettings. If the permission is now
   * granted and a request is pending, the flow continues to the storage permission; otherwise the
   * pending pair is dropped. Every result still reaches the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1)) {
          requestWriteStorage(this.pendingRequestCode, this.pendingItemIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play gives the service this playlist and starts it at the playlist's current index, or 0
   * without a list; pause and stop send the service's own actions. Prev and next drive the service
   * when our list is active, otherwise they move the local cursor and redraw the rows. Shuffle
   * toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
   * OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = 0;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent pauseServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseServiceIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent stopServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopServiceIntent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlaylistActive())
        {
          Intent previousServiceIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
          startService(previousServiceIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter playlistAdapter = this.playlistView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActive())
        {
          Intent nextServiceIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
          startService(nextServiceIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter playlistAdapter = this.playlistView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }

  /**
   * Decodes the group id set when the menu was built, with the item id as row position. Groups 1
   * to 3 set sounds, asking for write-settings first if needed, then storage; 4 shares, 6 opens
   * the info progress dialog, 11 and 12 download with and without autoplay, 13 cancels, 14 and 15
   * play, 16 and 17 pause or stop, 18 rewinds to 0, 19 deletes the cached file. Other groups and
   * item id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();
    boolean itemWasSelected;
    if (position != -1)
    {
      switch (menuItem.getGroupId())
      {
      case 1: 
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestWriteStorage(1, position);
            break;
          }
          requestWriteSettings(1, position);
        }
        break;
      case 2: 
        if (this.notificationSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestWriteStorage(2, position);
            break;
          }
          requestWriteSettings(2, position);
        }
        break;
      case 3: 
        if (this.alarmSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestWriteStorage(3, position);
            break;
          }
          requestWriteSettings(3, position);
        }
        break;
      case 4: 
        if (this.shareTrackEnabled)
        {
          Intent shareIntent;
          if (this.playlist != null)
          {
            AudioItem shareItem = this.playlist.getItem(position);
            if (shareItem != null)
            {
              String text = buildNowPlayingText(shareItem);
              // An item with neither title nor URI yields "", so the default app title is shared
              // instead.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppHelper.getDefaultTitle(this, this.themeId) }) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6: 
        if (this.playlist != null)
        {
          AudioItem selectedItem = this.playlist.getItem(position);
          if (selectedItem != null)
          {
            selectedItem.source.isLive();
            this.gettingTrackItem = selectedItem;
            showDialog(3);
          }
        }
        break;
      case 11: 
        if (this.playlist != null)
        {
          AudioItem selectedItem = this.playlist.getItem(position);
          // Only cacheable, non-live items are downloaded; with no bound cache service the request
          // goes out as a DOWNLOAD intent carrying the URI and the autoplay flag.
          if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.source.isLive()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(selectedItem.uri, false, true);
              break;
            }
            Intent svc = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            svc.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", selectedItem.uri);
            svc.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", true);
            startService(svc);
          }
        }
        break;
      case 12: 
        if (this.playlist != null)
        {
          AudioItem selectedItem = this.playlist.getItem(position);
          if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.source.isLive()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(selectedItem.uri, false, false);
              break;
            }
            Intent svc = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            svc.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", selectedItem.uri);
            svc.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false);
            startService(svc);
          }
        }
        break;
      case 13: 
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem selectedItem = this.playlist.getItem(position);
          if (selectedItem != null) {
            this.audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      case 14: 
        playTrackAt(position);
        break;
      case 15: 
        playTrackAt(position);
        break;
      case 16: 
        // Only the row that is the current index of the active list can be paused or stopped;
        // other rows do nothing.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          Intent pauseServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseServiceIntent);
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          Intent stopServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopServiceIntent);
        }
        break;
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean updated;
          // The playing row is also sought back to 0; any other row only has its cached progress
          // reset, and with no cache service nothing changes and the rows are not redrawn.
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
            }
            updated = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
            updated = true;
          }
          else
          {
            updated = false;
          }
          if (updated)
          {
            RecyclerView.Adapter playlistAdapter = this.playlistView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (this.playlist != null)
        {
          AudioItem selectedItem = this.playlist.getItem(position);
          if (selectedItem != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCachedFile(selectedItem.uri);
              break;
            }
            Intent svc = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            svc.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", selectedItem.uri);
            startService(svc);
          }
        }
        break;
      default: 
        return super.onContextItemSelected(menuItem);
      }
      itemWasSelected = true;
    }
    else
    {
      itemWasSelected = super.onContextItemSelected(menuItem);
    }
    return itemWasSelected;
  }

  /**
   * The controls stub is inflated before the buttons are looked up, and the RecyclerView and
   * layout manager exist before any refreshPlaylistView. Saved state is restored next, then the
   * playlist source is chosen: if the manager is not already loading, an expandable list is loaded
   * with a one-day limit, or a limit of 0 when the info dialog was open or being fetched, while a
   * fixed list is built from the resource arrays at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio163924_activity_title);
    ViewStub bottomViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (bottomViewStub != null)
    {
      bottomViewStub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id given in its own layout.
      bottomViewStub.setInflatedId(View.NO_ID);
      View inflated = bottomViewStub.inflate();
      if (inflated == null) {
        bottomViewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.playlistView = ((RecyclerView)findViewById(R.id.recycler));
    this.playlistView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.playlistView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = AppHelper.getThemeId(this);
    }
    boolean trackInfoWasShowing;
    if (savedInstanceState != null)
    {
      // The chained assignment restores the flag and keeps a copy for the test below.
      boolean wasShowing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A fetch stored in the state counts as the info dialog being wanted.
      trackInfoWasShowing = (this.gettingTrackItem != null) || (wasShowing);
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoWasShowing = false;
    }
    this.pendingPlaylistRefresh = false;
    if (!Audio163924_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163924_track_types, R.array.Audio163924_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours.
        long maxAge = (!this.showingTrackInfo) && (!trackInfoWasShowing) ? 86400000L : 0L;
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio163924/playlist_635539_417767_163924";
        builder.fromResources(this, R.array.Audio163924_track_files, R.array.Audio163924_track_titles, R.array.Audio163924_track_descriptions, R.array.Audio163924_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        this.playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // On a fresh start while the manager is loading, both flags are derived from the arrays;
        // after recreation they come from the saved state.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163924_track_types, R.array.Audio163924_track_files);
      }
      if (Audio163924_PlaylistManager.isExpanding(this)) {
        showProgressIndicator();
      }
    }
    // The volume keys adjust media volume while this screen is
    // in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout rootView = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, rootView);
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows the track info view, and both OK and cancel clear showingTrackInfo. Dialog 3 is
   * the indeterminate progress shown while info is fetched; cancelling it cancels the task and
   * removes the managed dialog so it is built fresh next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      LayoutInflater li = LayoutInflater.from(this);
      this.trackInfoView = li.inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio163924.this.showingTrackInfo = false;
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio163924.this.showingTrackInfo = false;
        }
      };
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio163924.this.trackInfoTask != null)
          {
            Audio163924.this.trackInfoTask.cancel(true);
            Audio163924.this.trackInfoTask = null;
            Audio163924.this.gettingTrackItem = null;
            Audio163924.this.removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * The share item is pinned as an action when enabled, else removed. The refresh item is kept and
   * remembered only when needRefreshAction is set, and a spinner requested before the menu existed
   * is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressStarted) {
        showProgressIndicator();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any info fetch and drops the fetch item and the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackItem = null;
    this.audioService = null;
  }

  /**
   * Share text prefers the service's now-playing text, unless it equals the no_track string, plus
   * the URI for items that ask for it; with no track in the service it uses the local current
   * item, and with nothing at all the default title. Refresh saves the scroll row, then expands.
   * Shuffle items return false so the base class also sees them; repeat items count as handled
   * only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;
    switch (item.getItemId())
    {
    case R.id.share: 
      String listeningTo = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          listeningTo = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem track = this.audioService.getCurrentItem();
        if ((track != null) && (track.shouldShowUri()))
        {
          if (listeningTo.length() > 0) {
            listeningTo = listeningTo + " ";
          }
          listeningTo = listeningTo + track.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = listeningTo.length() == 0 ? getString(R.string.listening_to, new Object[] { AppHelper.getDefaultTitle(this, this.themeId) }) : listeningTo;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      result = true;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent stopServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopServiceIntent);
      }
      result = true;
      break;
    case R.id.refresh: 
      savePosition();
      expandPlaylist();
      result = true;
      break;
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      result = false;
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      result = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
        break;
      }
      result = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
        break;
      }
      result = false;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
        break;
      }
      result = false;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;
    default: 
      result = false;
      break;
    }
    return (result) || (super.onOptionsItemSelected(item));
  }

  /**
   * Saves the scroll row and playback position each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePosition();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, each section (title, artist, album, year, stream status, description) is filled,
   * and its heading, rule and text are hidden when the value is null or empty; an empty title
   * shows track_has_no_title instead. The artist* locals are reused for the album and year rows.
   * For dialog 3 the fetch itself starts here, so each showDialog(3) begins a new one.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
            titleText.setText(this.trackTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        artistHeading = this.trackInfoView.findViewById(R.id.album_heading);
        artistLine = this.trackInfoView.findViewById(R.id.album_line);
        artistText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackAlbum);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        artistHeading = this.trackInfoView.findViewById(R.id.year_heading);
        artistLine = this.trackInfoView.findViewById(R.id.year_line);
        artistText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackYear);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        shoutcastHeading = this.trackInfoView.findViewById(R.id.description_heading);
        shoutcastLine = this.trackInfoView.findViewById(R.id.description_line);
        shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackDescription);
            shoutcastText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out; trackInfoScrollY
            // restores the offset kept across recreation.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio163924.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Three paths: live streams use MetadataFetchTask, assets an AssetTrackTask on an opened
      // asset descriptor, other items a FileTrackTask on the URI. Each path ends by removing
      // dialog 3 and showing dialog 2 through the handler; with no item, a toast appears instead
      // of the info dialog.
      final AudioItem trackItem = this.gettingTrackItem;
      if (trackItem != null)
      {
        if (trackItem.source.isLive())
        {
          // A fetch runs only when the stream URL differs from lastBadStreamUri. Otherwise the dialog is
          // shown at once with TrackInfo2.empty(), which fillTrackInfo treats as "no stream data".
          if (differsFromLastBad(trackItem.uri))
          {
            this.gettingTrackItem = trackItem;
            MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener()
            {
              @Override
              public void onLoaded(TrackInfo2 info)
              {
                Audio163924.this.showTrackInfo(trackItem, info);
              }

              // Only these codes keep the uri in lastBadStreamUri, so differsFromLastBad skips that stream
              // next time. Any other code is dropped without effect.
              @Override
              public void onStatus(String uri, int code)
              {
                if ((code == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (code == MetadataFetchTask.ERROR_CONNECTION)) {
                  Audio163924.this.lastBadStreamUri = uri;
                }
              }
            };
            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
            this.trackInfoTask = fetchTask;
            fetchTask.execute(new String[] { trackItem.uri });
          }
          else
          {
            showTrackInfo(trackItem, TrackInfo2.empty());
          }
        }
        else
        {
          this.gettingTrackItem = trackItem;
          InfoCallback listener = new InfoCallback()
          {
            // Clears the fetch first, then fills the dialog on the UI thread: the fetched title
            // wins when non-empty, otherwise the playlist title, and the stream status row stays
            // empty for files.
            @Override
            public void onTrackInfo(final TrackInfo info)
            {
              Audio163924.this.trackInfoTask = null;
              Audio163924.this.gettingTrackItem = null;
              if (Audio163924.this.handler != null) {
                Audio163924.this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio163924.this.removeDialog(3);
                    Audio163924.this.trackTitle = (info != null) && (info.title != null) && (info.title.length() > 0) ? info.title : trackItem.title;
                    // A null info blanks album, artist and year, so no values of an earlier track remain.
                    Audio163924.this.trackAlbum = info != null ? info.album : "";
                    Audio163924.this.trackArtist = info != null ? info.artist : "";
                    Audio163924.this.trackYear = info != null ? info.year : "";
                    Audio163924.this.trackShoutcast = "";
                    Audio163924.this.trackDescription = trackItem.description;
                    Audio163924.this.trackInfoScrollY = 0;
                    Audio163924.this.showingTrackInfo = true;
                    Audio163924.this.showDialog(2);
                  }
                });
              }
            }
          };
          if (trackItem.isAsset())
          {
            AssetTrackTask assetTask = new AssetTrackTask(listener);
            this.trackInfoTask = assetTask;
            try
            {
              String url = trackItem.uri;
              // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
              // opens the uri as it is.
              String folder = this.playlist != null ? this.playlist.folder : null;
              String assetFilePath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilePath) });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the dialog still appears, showing only the playlist
              // title and description through fillTrackInfo with null.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.gettingTrackItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio163924.this.removeDialog(3);
                    Audio163924.fillTrackInfo(Audio163924.this, trackItem, null);
                    Audio163924.this.trackInfoScrollY = 0;
                    Audio163924.this.showingTrackInfo = true;
                    Audio163924.this.showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            FileTrackTask fileTask = new FileTrackTask(listener);
            this.trackInfoTask = fileTask;
            fileTask.execute(new String[] { trackItem.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio163924.this.removeDialog(3);
            Toast.makeText(Audio163924.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * Ticks the sub-menu entries that match the stored shuffle and repeat modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        MenuItem subItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int subItemId;
        switch (mode)
        {
        case OFF: 
          subItemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          subItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          subItemId = R.id.repeat_mode_all;
          break;
        default: 
          subItemId = R.id.repeat_mode_off;
          break;
        }
        MenuItem subItem = repeatSubMenu.findItem(subItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from requestWriteStorage; a grant runs setAsSound for the stored row, while
   * a denial or an empty result array does nothing. The pending pair is cleared afterwards in
   * every case, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Only expandable lists are refreshed: the ad is refreshed and the manager's stored status picks
   * the next step, EXPANDED expanding again, SAVED reloading with a 24-hour limit, and any other
   * status nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio163924_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys mirror those read in onCreate. TrackInfoScrollY is written only while the info dialog is
   * open and its scroll view exists, otherwise onCreate reads the default 0; GettingTrackInfo is
   * written only during a fetch, so a restored null means none.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadStreamUri);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds to AudioService unless bound or already requested, and registers the three receivers,
   * each only if its field is null; onStop unregisters and nulls them, so the pairs stay balanced
   * across stop and start. The final updateSeekBar refreshes the controls when the service is
   * already bound.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED");
      filter.addAction("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.meldetec.musiksundamp3.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.meldetec.musiksundamp3.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Persists an expandable list unless a save is running, cancels the cache sync, unbinds if bound
   * or binding, and unregisters every receiver. titleView and seekBar are nulled so the next
   * updateSeekBar finds them again and refreshes the title, and the spinner is removed.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio163924_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if ((this.serviceBound) || (this.serviceBindRequested))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    hideProgressIndicator();
  }

  /**
   * A background of -1 keeps the default controls background; the font color is passed on as is,
   * where -1 makes applyThemeColors use the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchFontColor)
  {
    if (swatchBackgroundColor != -1)
    {
      this.toolbarColor = swatchBackgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(swatchFontColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    /**
     * LOADED and EXPANDED both take the list from the manager's static slot, stamp it with the
     * stored modes, reconcile it with the service and refresh rows and icons; LOADED also saves it
     * back, refreshes the seek bar and resumes blinking if paused, while EXPANDED clears the
     * spinner. NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING clears the spinner,
     * and SAVED changes nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean samePlaylist = true;
      String action = intent.getAction();
      if ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // samePlaylist is computed against the old list before replacement: false when there is no
        // service or the service holds a different list, true when it holds the same list or none.
        if ((Audio163924.this.audioService == null) || ((Audio163924.this.audioService.getPlaylist() != null) && (!Audio163924.this.audioService.getPlaylist().isSameAs(Audio163924.this.playlist)))) {
          samePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = Audio163924.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio163924.this.getShuffleMode();
        Playlist loadedPlaylist = Audio163924_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          Audio163924.this.playlist = loadedPlaylist;
          Audio163924.this.playlist.repeatMode = repeatMode;
          Audio163924.this.playlist.shuffleMode = shuffleMode;
          Audio163924.applyServicePlaylist(Audio163924.this, Audio163924.this.playlist);
          Audio163924.this.refreshPlaylistView();
          Audio163924.this.updateModeIndicators();
          Audio163924.this.savePlaylist();
          // When samePlaylist holds, the service gets the new list even in cases where
          // applyServicePlaylist returned early.
          if (samePlaylist)
          {
            Audio163924.this.audioService.setPlaylist(Audio163924.this.playlist);
            Audio163924.this.audioService.startIndex = 0;
          }
          Audio163924.this.updateSeekBar();
          if ((Audio163924.this.audioService != null) && (Audio163924.this.isPlaylistActive()) && (Audio163924.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Audio163924.this.startBlinking();
          }
        }
      }
      else if ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio163924.this.expandPlaylist();
      }
      else if ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio163924.this.audioService == null) || ((Audio163924.this.audioService.getPlaylist() != null) && (!Audio163924.this.audioService.getPlaylist().isSameAs(Audio163924.this.playlist)))) {
          samePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = Audio163924.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio163924.this.getShuffleMode();
        Playlist loadedPlaylist = Audio163924_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          Audio163924.this.playlist = loadedPlaylist;
          Audio163924.this.playlist.repeatMode = repeatMode;
          Audio163924.this.playlist.shuffleMode = shuffleMode;
          Audio163924.applyServicePlaylist(Audio163924.this, Audio163924.this.playlist);
          Audio163924.this.refreshPlaylistView();
          Audio163924.this.updateModeIndicators();
          if (samePlaylist)
          {
            Audio163924.this.audioService.setPlaylist(Audio163924.this.playlist);
            Audio163924.this.audioService.startIndex = 0;
          }
        }
        Audio163924.this.hideProgressIndicator();
      }
      else if ((!"com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusAsString = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");
        if (statusAsString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Audio163924.this.hideProgressIndicator();
            break;
          default: 
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every broadcast is ignored unless our playlist is the service's, so another list playing
      // never changes this screen.
      String action = intent.getAction();
      if (Audio163924.this.isPlaylistActive())
      {
        if ("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(action))
        {
          String stateExtra = intent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
          intent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
          // Preparing shows the new title, the pause button and a zeroed time; Stopped resets
          // progress and shows play; Playing refreshes the seek bar, which restarts the progress
          // loop; Paused shows play and starts blinking. Every state change redraws the rows.
          switch (AudioService.PlaybackState.valueOf(stateExtra))
          {
          case Preparing: 
            if (Audio163924.this.audioService != null) {
              Audio163924.this.setTrackTitle(Audio163924.this.audioService.getNowPlayingText());
            }
            Audio163924.this.updatePlayPauseButtons(true);
            Audio163924.this.stopBlinking();
            if (Audio163924.this.seekBar != null) {
              Audio163924.this.seekBar.setProgress(0);
            }
            Audio163924.this.setCurrentTimeText("0:00");
            break;
          case Stopped: 
            Audio163924.this.resetProgress();
            Audio163924.this.updatePlayPauseButtons(false);
            Audio163924.this.stopBlinking();
            // The title is blanked unless it already shows the no_track string.
            if ((Audio163924.this.statusText != null) && (!Audio163924.this.statusText.equals(Audio163924.this.getString(R.string.no_track)))) {
              Audio163924.this.setTrackTitle("");
            }
            break;
          case Playing: 
            Audio163924.this.updateSeekBar();
            Audio163924.this.updatePlayPauseButtons(true);
            Audio163924.this.stopBlinking();
            break;
          case Paused: 
            Audio163924.this.updatePlayPauseButtons(false);
            Audio163924.this.startBlinking();
            break;
          default: 
            break;
          }
          RecyclerView.Adapter playlistAdapter = Audio163924.this.playlistView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
          }
        }
        else if ("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio163924.this.seekBar != null)
          {
            int seekPosition = intent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
            Audio163924.this.seekBar.setProgress(seekPosition);
            Audio163924.this.setCurrentTimeText(Audio163924.formatTime(seekPosition));
          }
        }
        else if ("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingTextExtra = intent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track string; a non-empty text is blanked when the
          // service is stopped and the title is not already no_track, matching the Stopped case.
          if ((nowPlayingTextExtra != null) && (nowPlayingTextExtra.length() != 0))
          {
            if ((Audio163924.this.audioService != null) && (Audio163924.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio163924.this.statusText != null) && (!Audio163924.this.statusText.equals(Audio163924.this.getString(R.string.no_track)))) {
              nowPlayingTextExtra = "";
            }
          }
          else
          {
            nowPlayingTextExtra = Audio163924.this.getString(R.string.no_track);
          }
          Audio163924.this.setTrackTitle(nowPlayingTextExtra);
        }
        else if ((!"com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(action)) && ("com.meldetec.musiksundamp3.broadcast.ERROR".equals(action)))
        {
          String errorMessage = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Audio163924.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's records with the playlist and returns
   * whether any record changed; onPostExecute redraws the rows only for a true result when not
   * cancelled. The loops check isCancelled on each row, so the cancel in onStop ends them early.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio163924 owner;

    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean anythingUpdated;
      Audio163924 activity = this.owner;
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queuedDownloadEnabled = CacheSettings.isQueuedDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean sameAsServiceList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, currentItem is AudioItem.empty(), and each use of
          // isCurrentItem is paired with sameAsServiceList.
          AudioItem currentItem = sameAsServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          anythingUpdated = false;
          for (int position = 0; (position < count) && (!isCancelled()); position++)
          {
            AudioItem item = activity.playlist.getItem(position);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A record marked downloaded is reset when caching is off or its file is gone.
                // Example: downloaded, cache enabled, file missing gives setDownloaded(uri,
                // false).
                if ((cacheItem.downloaded) && (!((cacheEnabled) && (activity.isCacheFilePresent(uri)))))
                {
                  activity.audioCacheService.setDownloaded(uri, false);
                  anythingUpdated = true;
                }
                CacheItem.DownloadStatus status = cacheItem.status;
                // Queued records start downloading when queued downloads are enabled; otherwise a
                // PLAYING or STREAMING record is reset to STOPPED unless it is the current item of
                // the active list.
                if ((queuedDownloadEnabled) && (status == CacheItem.DownloadStatus.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.source.isLive())) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if (((status == CacheItem.DownloadStatus.PLAYING) || (status == CacheItem.DownloadStatus.STREAMING)) && ((!sameAsServiceList) || (!isCurrentItem)))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                  anythingUpdated = true;
                }
              }
              // The current item's status is then set from the service: STREAMING or PLAYING while
              // playing, PAUSED when paused; a stopped service leaves it as it is.
              if ((sameAsServiceList) && (isCurrentItem))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                    anythingUpdated = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                    anythingUpdated = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                  anythingUpdated = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are checked.
          int count = activity.playlist.size();
          anythingUpdated = false;
          for (int position = 0; (position < count) && (!isCancelled()); position++)
          {
            AudioItem item = activity.playlist.getItem(position);
            if (item != null)
            {
              String uri = item.uri;
              if ((activity.audioCacheService.contains(uri)) && (activity.audioCacheService.getItem(uri).downloaded) && (!((cacheEnabled) && (activity.isCacheFilePresent(uri)))))
              {
                activity.audioCacheService.setDownloaded(uri, false);
                anythingUpdated = true;
              }
            }
          }
        }
      }
      else
      {
        anythingUpdated = false;
      }
      return anythingUpdated;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Audio163924 activity = this.owner;
      // result is the Boolean returned by doInBackground.
      if ((!isCancelled()) && ((Boolean)result) && (activity.playlistView != null))
      {
        RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
