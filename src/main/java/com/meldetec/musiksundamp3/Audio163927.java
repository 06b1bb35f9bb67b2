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

public class Audio163927
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
  private static boolean autoPlayEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
  /**
   * Set by onToolbarSwatchReady whenever it receives a background color other than -1, and painted
   * onto the music controls row.
   */
  private int toolbarColor;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
   * as "StatusText" and re-applied in onCreate, and the Stopped and now-playing handlers compare
   * it with the no_track string.
   */
  private String statusText;
  /**
   * Set by serviceConnection when binding completes and cleared in onDestroy. Almost every caller
   * checks it for null first, because the binding starts in onStart and completes later.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBound and cacheService are set by cacheConnection. While cacheService is null, the cache
   * context actions start AudioCacheService with intents instead of calling it directly.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * A running cache reconciliation pass; onStop cancels it and clears this field.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated when dialog 2 is first created. onPrepareDialog fills its sections, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * The fields from here through trackInfoDescription hold the text dialog 2 shows. showTrackInfo
   * or the file-info callback fills them, and onSaveInstanceState and onCreate save and restore
   * them so the dialog can be rebuilt.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is non-null from the context action until the fetch
   * reports back, so a non-null value at save time means a fetch was still running; it is saved as
   * "GettingTrackInfo".
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The fetch task started when dialog 3 is prepared. Cancelling dialog 3 or destroying the
   * activity cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Written from the metadata task's onStatus callback and read when dialog 3 is prepared. It is
   * volatile so a write from any thread is seen by the main thread.
   */
  volatile String lastBadStreamUri;
  /**
   * True when the track resources need expansion by the playlist manager. It decides whether
   * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves the
   * list to file.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
   * the flag.
   */
  private boolean pendingPlaylistRefresh;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView playlistRecycler;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only after onCreateOptionsMenu has run with needRefreshAction set;
   * showRefreshProgress and hideRefreshProgress swap its action view.
   */
  private MenuItem refreshMenuItem;
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
   * and carried across recreation in instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen; its OK button and cancel both clear it.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. After onServiceConnected adopts the service's matching list, this
   * field and the service refer to the same object.
   */
  private Playlist playlist;
  private AudioCacheStore cacheStore;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppHelper, and the share paths pass it to
   * AppHelper.getDefaultTitle.
   */
  int themeId = -1;
  /**
   * pendingRequestCode and pendingTrackIndex hold the context-menu group (1 to 3) and the track
   * index while a permission prompt is open. -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused, so each new shuffle or repeat message
   * replaces the text of the previous toast.
   */
  private Toast toast = null;
  /**
   * activeTint colors the transport icons and time texts and marks an enabled shuffle or repeat
   * indicator; inactiveTint marks a disabled one. applyThemeColors replaces both initial values.
   */
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;
  /**
   * serviceBinding is set before bindService is called and serviceBound when the connection
   * completes. onStop unbinds if either is true, so a binding that has not completed yet is
   * released as well.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These four flags decide which system-sound and share items onCreateContextMenu adds, and
   * onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When true, the share item is forced into the action bar with an icon; when false, it is
   * removed from the menu.
   */
  private boolean shareAsAction = true;
  /**
   * Flipped on every blink; true means the next run shows the elapsed time again.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so runnables posted to it run on the main thread; dialog changes
   * from fetch callbacks go through it.
   */
  private final Handler handler = new Handler();
  /**
   * The display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Reconciles the activity's list with the service's as soon as the binding completes, then
   * brings the seek bar and indicators up to date.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service instance, which is unwrapped here rather
      // than talked to through IPC.
      audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      serviceBound = true;
      // audioService is only now available, so the seek bar, title and buttons are refreshed from
      // it at once.
      updateSeekBar();
      // A service that is already paused must not keep the elapsed time blinking.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.stop();
        }
      }
      // If the service already has a non-empty list that matches ours, its instance is adopted so
      // both sides share one current index. If it has none or an empty one, ours is handed over. A
      // non-empty list that does not match is left in place.
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSameAs(localPlaylist))
          {
            playlist = localPlaylist;
            // Each hand-over resets startIndex to 0 and switches auto-play off, the same pair
            // playTrackAt and the per-track pause and stop actions use.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The adapter is pointed at the adopted instance, so the rows reflect the service's
            // state.
            AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistRecycler.getAdapter();
            if (localAudioListAdapter != null) {
              localAudioListAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A refresh that was waiting for the service plays the first track now that there is one,
        // and runs only once.
        if (pendingPlaylistRefresh)
        {
          playTrackAt(0);
          pendingPlaylistRefresh = false;
        }
      }
      // Indicators are redrawn from the stored preferences, not from either list object.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Binding to the cache service; on connect it queues a load of the cache data file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      cacheBound = true;
      cacheService.queueLoad("Audio163927_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The cache store is tied to the cache binding and is dropped with it.
      cacheStore = null;
    }
  };
  /**
   * Each run flips the elapsed-time text between shown and hidden. Hidden uses INVISIBLE, not
   * GONE, so the controls row keeps its width while blinking.
   */
  private BlinkRunner blinker = new BlinkRunner(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Reschedules itself every 1000 ms only while the service reports playing, so the updates stop
   * by themselves on pause or stop. updateSeekBar and the Playing broadcast start it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getPosition();
        // getPosition returns -1 when no position is available; in that case the time text is
        // reset to 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds "title (artist, album, year)" with any empty part left out. For example, title "Song",
   * artist "A", no album and year "1999" give "Song (A, 1999)". If the title is empty, the uri
   * alone is used, and the result is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text;
    String artist;
    String album;
    if (item != null)
    {
      text = item.title;
      if ((text != null) && (text.length() > 0))
      {
        artist = item.artist;
        album = item.album;
        String year = item.year;
        boolean hasYear = false;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = true;
        }
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = true;
        }
        if ((year != null) && (year.length() > 0)) {
          hasYear = true;
        }
        // The parentheses appear only if at least one of artist, album or year is present. A lone
        // album gives "Song (Album)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          text = text + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasYear)
          {
            text = text + year;
          }
          text = text + ")";
        }
        // The uri is appended after a space only on the titled path, and only when the item says
        // it should be shown.
        if (item.shouldShowUri())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        // An item without a title falls back to its uri, or to "" when that is empty too.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    }
    else
    {
      // A null item yields "".
      text = "";
    }
    // An empty result stays "" rather than producing the listening_to string with nothing in it.
    // Callers test for "" and then fall back to the default title.
    return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
  }
  
  /**
   * The second step of setting a system sound. It records the request, then asks for
   * WRITE_EXTERNAL_STORAGE, with a rationale dialog when the platform asks for one. The
   * context-menu group is used as the permission request code, so onRequestPermissionsResult can
   * tell which sound was meant.
   */
  private void requestStoragePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Anything but PERMISSION_GRANTED means the user must still be asked.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // After an earlier refusal the rationale is explained first, and the request is sent only if
      // the user presses OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Every path except the positive button
            // drops the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              // pendingRequestCode is read here, not requestCode, because this runs later from the
              // dialog; it still holds the value stored above.
              ActivityCompat.requestPermissions(Audio163927.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            default: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // The request code is the menu group (1 to 3), and onRequestPermissionsResult switches on
        // the same numbers.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // When the permission is already held, the action runs at once. Groups 1, 2 and 3 become
      // types 1, 2 and 4, the only values getRingtoneTypeName accepts.
      switch (requestCode)
      {
      default: 
        break;
      case 1: 
        setAsMedia(trackIndex, 1);
        break;
      case 2: 
        setAsMedia(trackIndex, 2);
        break;
      case 3: 
        setAsMedia(trackIndex, 4);
      }
      // The request is complete, so nothing is left pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
   * maximum-age extra. Callers pass 86400000 (24 hours) or 0. The outcome arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.LOAD", null, this, Audio163927_PlaylistManager.class);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163927_playlist.json");
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }
  
  /**
   * Reports a stream fetch: it clears the finished request, then, on the main thread, swaps
   * progress dialog 3 for dialog 2 filled from the stream details. A null info and
   * TrackInfo2.empty() both lead to the title alone.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          // empty() is compared by identity, so only that exact object or null takes the
          // title-only branch.
          if ((info != null) && (info != TrackInfo2.empty()))
          {
            String separator = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line, made of two
            // line separators.
            if (info.getStreamTitle().length() > 0) {
              trackInfoTitle = (item.title + separator + separator + info.getStreamTitle());
            } else {
              trackInfoTitle = item.title;
            }
            // The listener summary is five lines: online or offline status, current and unique
            // listeners, peak, maximum, and bitrate.
            String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = (status + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Streams carry no artist, album or year, so those sections are emptied and
          // onPrepareDialog hides them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new result always opens scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBad(item.uri);
        }
      });
    }
  }
  
  /**
   * Only SHUFFLE gets the active tint. SEQUENTIAL and any other value reload the plain shuffle
   * icon and dim it.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (mode)
      {
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        localImageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Applies the mode to the activity's list and to the service's list, and shuffles both when
   * switching to SHUFFLE. Then it redraws the indicator, stores the mode name under PLAYLIST_MODE,
   * and shows the message if there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = mode;
      // The service's list is shuffled again only when there is no own list or hasSameOrder
      // reports that it differs from the freshly shuffled own list; this covers the case where
      // both fields hold one object.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !localPlaylist.hasSameOrder(playlist))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // commit writes synchronously, so loadShuffleMode sees the new value immediately afterwards.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", mode.name());
        localEditor.commit();
      }
    }
    // The options-menu paths pass null and get no toast, while the indicator buttons pass a
    // message.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF and unknown values show the plain repeat icon dimmed. ALL_TRACKS shows the same icon in
   * the active tint, and ONE_TRACK switches to the repeat-one icon in the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (mode)
      {
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Pushes the mode to the service and to the own list, redraws the indicator, and stores the name
   * under REPEAT_MODE in the same shared file as the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", mode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument.
   * Cancelling the dialog any other way goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The pause button shows only when playing is true and the service is playing this screen's
   * list; otherwise the play button shows. Exactly one of the two is visible once both views are
   * found.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    if ((playing) && (isPlayingCurrentPlaylist())) {
      playing = true;
    } else {
      playing = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  // True when the cached copy of the given track exists on disk.
  private boolean hasCachedFile(String uri)
  {
    return (cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getFilePath(uri)).exists());
  }
  
  /**
   * False for a null uri, and false when the uri equals the last stream that failed to give
   * metadata.
   */
  private boolean differsFromLastBad(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadStreamUri));
  }
  
  /**
   * The first step of setting a system sound when settings cannot be written. It records the
   * request and, on OK, opens the system write-settings screen for this package with request code
   * 50; onActivityResult picks it up from there.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
          startActivityForResult(localIntent, 50);
          break;
        default: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the given playlist to the service, keeping the service's current track selected when the lists match.
  private void attachPlaylistToService(Playlist newPlaylist)
  {
    // Does nothing without a service or a new list. If the service has a list that is not this
    // activity's object, the new list is handed over only when it matches the service's list. Its
    // current index is then moved to the service's track, and the service's playback state is
    // copied in.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.getSyncLock();
        if (!localPlaylist.isIdentical(playlist))
        {
          if (!localPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service list's own index is trusted only if its item is the service's current
          // item. Otherwise the service's current item is searched for in the new list, first as
          // an item and then by uri. For example, if the track is found at position 5, the new
          // list's current index becomes 5.
          int index = localPlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(localPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              index = newPlaylist.indexOf(localAudioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one past the end leaves the new list's own current index untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // When the service had no list at all, the new list is handed over directly, with startIndex
      // reset.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored, so callers may pass an optional message straight through.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * A textColor of -1 means the active tint is taken from the toolbar theme; otherwise the given
   * color is used. The inactive tint is a dimmed version derived from the same theme and equals
   * the active tint when no toolbar theme is set. The indicators start dimmed and are re-tinted by
   * their own update methods.
   */
  private void applyThemeColors(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    }
    else
    {
      activeTint = textColor;
    }
    inactiveTint = activeTint;
    int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeTint);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeTint);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(activeTint);
    }
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(activeTint);
    }
  }
  
  /**
   * Refuses with a long toast when external storage is not mounted, there is no list, the index is
   * invalid, the track is a live stream, or a ringtone is asked for on a device without phone
   * service. Otherwise SetRingtoneService receives the item, the list's folder and the type.
   */
  private void setAsMedia(int trackIndex, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          localAudioItem = playlist.getItem(trackIndex);
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.source.isLive()) {
            // getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers must pass
            // only those.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
          } else if ((!hasPhoneService()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", type);
            startService(localIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The view is looked up lazily and the reference kept; onStop does not clear this one.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Moves the list to trackIndex and asks the service to play it there. Without an adapter item or
   * a bound service, only the list's index changes.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistRecycler.getAdapter();
    AudioItem localAudioItem = null;
    if (localAudioListAdapter != null) {
      localAudioItem = localAudioListAdapter.getItem(trackIndex);
    }
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The play action and TRACK_INDEX go through startService, so the service keeps running
      // after this screen unbinds.
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", trackIndex);
      startService(localIntent);
      // Dropping titleView makes the next updateSeekBar look the view up again and reload the
      // now-playing text.
      titleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(localIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Gives the localized label used in the failure toasts. The three types are the ones setAsMedia
   * is called with.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type)
    {
    case 1: 
      return getString(R.string.ringtone);
    case 2: 
      return getString(R.string.notification_sound);
    case 4: 
      return getString(R.string.alarm_sound);
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
  
  /**
   * Puts an empty builder-made list into the manager's static slot, then asks the manager to
   * expand the four track resource arrays and save the result as the JSON file. The refresh
   * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
   */
  private void startPlaylistExpand()
  {
    Intent localIntent = new Intent("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163927_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.fileName = "Audio163927/playlist_635539_417767_163927";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = loadShuffleMode();
    localPlaylistExpander.repeatMode = loadRepeatMode();
    localPlaylistExpander.className = getClass().getName();
    Audio163927_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163927_track_files);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163927_track_titles);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163927_track_descriptions);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163927_track_types);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163927_playlist.json");
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshProgress();
  }
  
  /**
   * statusText is updated even when the view is not found, so the text survives recreation.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
  
  /**
   * Creates the adapter on the first call and swaps its list on later calls, then scrolls to the
   * row stored by savePlaylistPosition.
   */
  private void refreshPlaylistView()
  {
    if (playlistRecycler != null)
    {
      if (playlistRecycler.getAdapter() == null)
      {
        playlistRecycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163927));
      }
      else
      {
        AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistRecycler.getAdapter();
        if (localAudioListAdapter != null) {
          localAudioListAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        int listIndex = localSharedPreferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh starts track 0 only if the service is stopped, or paused on a different
      // list; a service playing or paused on the same list is left alone. The flag is cleared
      // either way.
      if ((pendingPlaylistRefresh) && (playlist != null) && (audioService != null))
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }
  
  /**
   * Reads REPEAT_MODE with a default of OFF. The fallbacks below run only when no preferences
   * object comes back, since valueOf never returns null; a stored name that is not a constant
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null) {
      if (playlist != null) {
        localRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        localRepeatMode = audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  /**
   * Same scheme as loadRepeatMode, reading PLAYLIST_MODE with a default of SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (localShuffleMode == null) {
      if (playlist != null) {
        localShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        localShuffleMode = audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }
  
  /**
   * Uses the activity's private preferences, separate from the shared file that holds the shuffle
   * and repeat modes. NO_POSITION (no row fully visible, for example an empty list) is stored as 0.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            localEditor.putString("playerState", playlist.playbackState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * The test used throughout to decide whether service state belongs on this screen. It is false
   * while the service is unbound or holds a different list.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * Before API 23 the write-settings right is granted at install time, so only newer systems need
   * the settings screen.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // PHONE_TYPE_NONE is reported on wifi-only tablets. A missing TelephonyManager counts as having a
    // phone.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * If the options menu does not exist yet, progressPending remembers the request, and
   * onCreateOptionsMenu shows the spinner once the refresh item is found.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }
  
  /**
   * Also clears progressPending, so a menu created later does not start the spinner again.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    progressPending = false;
  }
  
  /**
   * Looks the seek bar up again on each call, since onStop drops it. The bar is enabled and wired
   * only when the service plays this list: its max becomes the duration, the position and total
   * time texts are set, and progress updates start if playing.
   */
  private void updateSeekBar()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is reloaded only when titleView was cleared, for example by playTrackAt or
          // onStop, so broadcast titles are not overwritten on every refresh.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              // A drag while another list plays moves only the text, not the playback position.
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * The manager reads the list from its static slot, so setCurrentPlaylist must come before the
   * SAVE intent; the result arrives as PLAYLIST_SAVED.
   */
  private void savePlaylistToFile()
  {
    Intent localIntent = new Intent("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.SAVE", null, this, Audio163927_PlaylistManager.class);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163927_playlist.json");
    Audio163927_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }
  
  /**
   * Each item's group id names the action and its item id carries the track index, and
   * onContextItemSelected decodes the pair. Track info (group 6) is offered only for a non-null
   * item, and ringtone only on devices with phone service.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem localAudioItem = playlist.getItem(position);
      if (localAudioItem != null)
      {
        menu.setHeaderTitle(localAudioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneAllowed) && (hasPhoneService())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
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
    // Delegates to the shared static resolver with the "material" key.
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 comes back from the write-settings screen. If the right is now held and a
   * request is pending, it continues to the storage permission step; otherwise the pending request
   * is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    // The superclass sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the control row's taps. Prev and next drive the service when it plays this list, and
   * otherwise only move this list's cursor and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      RecyclerView.Adapter localAdapter;
      switch (view.getId())
      {
      // Play hands the list to the service and starts it at the list's current index, or at 0 when
      // there is no list.
      case R.id.play: 
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          localIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", trackIndex);
          localIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
          startService(localIntent);
        }
        break;
      case R.id.pause: 
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.stop: 
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.prev: 
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          localAdapter = playlistRecycler.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next: 
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          localAdapter = playlistRecycler.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Toggles between SEQUENTIAL and any other stored mode, reading the stored value rather than
      // the list's field.
      case R.id.indicator_shuffle: 
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast
      // for each step.
      case R.id.indicator_repeat: 
        Playlist.RepeatMode localRepeatMode = loadRepeatMode();
        switch (localRepeatMode)
        {
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }
        break;
      }
    }
  }
  
  /**
   * The item id holds the track index set in onCreateContextMenu. An id of -1 and unknown groups
   * go to the superclass, and every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    boolean handled = true;
    AudioItem localAudioItem;
    Intent localIntent;
    if (trackIndex != -1)
    {
      switch (item.getGroupId())
      {
      default: 
        handled = super.onContextItemSelected(item);
        return handled;
      // Groups 1 to 3 share one path: the write-settings right is checked first, then the storage
      // permission; each step stores the group and index so the later callbacks can finish the
      // action.
      case 1: 
        if (ringtoneAllowed)
        {
          if (canWriteSettings()) {
            requestStoragePermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
        break;
      case 2: 
        if (notificationAllowed)
        {
          if (canWriteSettings()) {
            requestStoragePermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
        }
        break;
      case 3: 
        if (alarmAllowed)
        {
          if (canWriteSettings()) {
            requestStoragePermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
        break;
      // The share text comes from buildNowPlayingText, or from the default app title when that is
      // empty. A missing list or item gets an error toast instead of an intent.
      case 4: 
        if (shareAllowed)
        {
          localIntent = null;
          if (playlist != null)
          {
            localAudioItem = playlist.getItem(trackIndex);
            if (localAudioItem != null)
            {
              String shareText = buildNowPlayingText(localAudioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[] { AppHelper.getDefaultTitle(this, themeId) });
              }
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", shareText);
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
          if (localIntent != null) {
            startActivity(localIntent);
          }
        }
        break;
      // The item is stored before showDialog(3), because onPrepareDialog for dialog 3 reads
      // pendingTrackInfoItem to decide which fetch to start.
      case 6: 
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(trackIndex);
          if (localAudioItem != null)
          {
            if (localAudioItem.source.isLive()) {
              pendingTrackInfoItem = localAudioItem;
            } else {
              pendingTrackInfoItem = localAudioItem;
            }
            showDialog(3);
          }
        }
        break;
      // Groups 11 and 12 download a cacheable, non-live track with AUTOPLAY true or false, either
      // through the bound cache service or through a DOWNLOAD intent when it is not bound.
      case 11: 
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(trackIndex);
          if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.source.isLive())) {
            if (cacheService != null)
            {
              cacheService.download(localAudioItem.uri, false, true);
            }
            else
            {
              localIntent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", localAudioItem.uri);
              localIntent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", true);
              startService(localIntent);
            }
          }
        }
        break;
      case 12: 
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(trackIndex);
          if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.source.isLive())) {
            if (cacheService != null)
            {
              cacheService.download(localAudioItem.uri, false, false);
            }
            else
            {
              localIntent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", localAudioItem.uri);
              localIntent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false);
              startService(localIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13: 
        if ((playlist != null) && (cacheService != null))
        {
          localAudioItem = playlist.getItem(trackIndex);
          if (localAudioItem != null) {
            cacheService.cancelDownload(localAudioItem.uri);
          }
        }
        break;
      case 14: 
        playTrackAt(trackIndex);
        break;
      case 15: 
        playTrackAt(trackIndex);
        break;
      // Pause and stop (16 and 17) act only when the service plays this list and the chosen row is
      // its current track.
      case 16: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Rewinds to 0: a current track is also seeked in the service, while any other track only
      // has its stored progress reset, which needs the cache service. The rows are redrawn only
      // when something changed.
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean changed;
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(trackIndex), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            RecyclerView.Adapter localAdapter = playlistRecycler.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy, directly or through a DELETE intent when the cache service is not
      // bound.
      case 19: 
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(trackIndex);
          if (localAudioItem != null) {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(localAudioItem.uri);
            }
            else
            {
              localIntent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", localAudioItem.uri);
              startService(localIntent);
            }
          }
        }
        break;
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Inflates the control row, wires the buttons and the list, restores the saved state, then
   * obtains the list. An expandable list is loaded through the manager unless the manager is
   * already busy; otherwise the list is built here from resources. Theme colors come last, once
   * all views exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio163927_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its layout, which onToolbarSwatchReady
      // looks up as R.id.music_controls.
      localViewStub.setInflatedId(View.NO_ID);
      // If the stub produces no view, it is hidden so it takes no space.
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton = (ImageButton)findViewById(R.id.prev);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.next);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    playlistRecycler = ((RecyclerView)findViewById(R.id.recycler));
    playlistRecycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistRecycler.setLayoutManager(layoutManager);
    // themeId may already be set, so it is resolved only while it is still -1.
    if (themeId == -1) {
      themeId = AppHelper.getThemeId(this);
    }
    boolean gettingInfo;
    if (savedInstanceState != null)
    {
      // gettingInfo is true if a fetch was running or dialog 2 was showing when the state was
      // saved. It is used below to choose the playlist's maximum age.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackInfoItem != null) {
        gettingInfo = true;
      } else {
        gettingInfo = showingTrackInfo;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingInfo = false;
    }
    // Refresh requests never carry over a recreation.
    pendingPlaylistRefresh = false;
    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the list.
    if (!Audio163927_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio163927_track_types, R.array.Audio163927_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAgeMillis;
        // Normally a saved list up to 86400000 ms (24 hours) old is accepted. With a track-info
        // dialog being restored, 0 is passed instead.
        if ((!showingTrackInfo) && (!gettingInfo)) {
          maxAgeMillis = 86400000L;
        } else {
          maxAgeMillis = 0L;
        }
        startPlaylistLoad(maxAgeMillis);
      }
      else
      {
        // The non-expandable path builds the list synchronously from the four track resource
        // arrays, with the stored modes applied.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.fileName = "Audio163927/playlist_635539_417767_163927";
        localPlaylistExpander = localPlaylistExpander.fromResources(this, R.array.Audio163927_track_files, R.array.Audio163927_track_titles, R.array.Audio163927_track_descriptions, R.array.Audio163927_track_types);
        localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander.shuffleMode = loadShuffleMode();
        localPlaylistExpander.repeatMode = loadRepeatMode();
        localPlaylistExpander.className = getClass().getName();
        playlist = localPlaylistExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a recreation these flags came from the saved state, so they are recomputed only on a
      // fresh start.
      if (savedInstanceState == null)
      {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio163927_track_types, R.array.Audio163927_track_files);
        playlistExpandable = expandable;
        needRefreshAction = expandable;
      }
      if (Audio163927_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The volume keys change music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      lastRotation = localDisplay.getRotation();
    }
    // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
   * fetched. Dialog 2 is built once and refilled by onPrepareDialog each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog localDialog;
    switch (id)
    {
    default: 
      localDialog = super.onCreateDialog(id);
      break;
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the fetch and removes the dialog, so the next request
      // builds it fresh and prepares a new fetch.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
    }
    return localDialog;
  }
  
  /**
   * The share item is kept and pinned to the action bar, or removed, depending on shareAsAction.
   * The refresh item exists only when needRefreshAction is set, and a spinner requested before the
   * menu existed is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareAsAction)
    {
      MenuItem localMenuItem = menu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, menu, false);
  }
  
  /**
   * The fetch is cancelled so its callback does not try to show dialogs on a destroyed activity.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handled records whether the item was handled here. The shuffle items and unhandled repeat items
    // also fall through to the superclass.
    boolean handled = true;
    switch (item.getItemId())
    {
    default: 
      handled = false;
      break;
    // Prefers the service's now-playing text, skipping the no_track text, and appends the uri when
    // the current item asks for it. Otherwise the text is built from the list's current item, with
    // the default title as the last fallback.
    case R.id.share: 
      String shareText = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String localTitle = audioService.getNowPlayingText();
        if ((localTitle != null) && (localTitle.length() > 0) && (!localTitle.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, new Object[] { localTitle });
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.shouldShowUri()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, new Object[] { AppHelper.getDefaultTitle(this, themeId) });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // The scroll row is saved first, so refreshPlaylistView can return to it when the expanded
    // list arrives.
    case R.id.refresh: 
      savePlaylistPosition();
      startPlaylistExpand();
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;
    // This entry always reports that there is no current track.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  /**
   * Saves the scroll row, current track and state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistPosition();
    retainingConfig = false;
  }
  
  /**
   * For dialog 2, each of five sections (title, artist, album, year, stream details, description)
   * is shown with its heading and divider when its text is non-empty and hidden otherwise; the
   * title falls back to track_has_no_title. For dialog 3, a fetch matching the item kind is
   * started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView localTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (localTextView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            localTextView.setText(trackInfoTitle);
          } else {
            localTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoArtist);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoAlbum);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoYear);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoShoutcast);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoDescription);
            localTextView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its text; earlier, the
            // offset would have nothing to scroll.
            final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // The item is copied to a final local so the callbacks keep it after the field is cleared.
      final AudioItem localAudioItem = pendingTrackInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.source.isLive())
        {
          // A live stream is fetched only when its uri differs from lastBadStreamUri. Otherwise empty info
          // is shown at once.
          if (differsFromLastBad(localAudioItem.uri))
          {
            pendingTrackInfoItem = localAudioItem;
            MetadataFetchTask.LoadListener localListener = new MetadataFetchTask.LoadListener()
            {
              @Override
              public final void onLoaded(TrackInfo2 info)
              {
                showTrackInfo(localAudioItem, info);
              }
              
              // Only ERROR_CONNECTION and ERROR_NOT_SHOUTCAST keep the stream uri as lastBadStreamUri. Other codes are ignored.
              @Override
              public final void onStatus(String uri, int code)
              {
                if ((code == MetadataFetchTask.ERROR_CONNECTION) || (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST)) {
                  lastBadStreamUri = uri;
                }
              }
            };
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(localListener);
            trackInfoTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.uri });
          }
          else
          {
            showTrackInfo(localAudioItem, TrackInfo2.empty());
          }
        }
        else
        {
          pendingTrackInfoItem = localAudioItem;
          InfoCallback localListener = new InfoCallback()
          {
            @Override
            public final void onTrackInfo(TrackInfo info)
            {
              // Dialog 3 is removed and the finished request cleared before the fields are
              // refilled. With a null info, artist, album and year become empty.
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
              trackInfoTitle = localAudioItem.title;
              if (info != null) {
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
              } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
              }
              trackInfoShoutcast = "";
              trackInfoDescription = localAudioItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          // Asset tracks are opened as file descriptors from the app's assets, under the list's
          // folder when it is non-empty. For example, folder "music" with uri "a.mp3" opens
          // "music/a.mp3".
          if (localAudioItem.isAsset())
          {
            AssetTrackTask localAssetTrackTask = new AssetTrackTask(localListener);
            trackInfoTask = localAssetTrackTask;
            try
            {
              String uri = localAudioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              localAssetTrackTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException localIOException)
            {
              localIOException.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    showTrackInfo(localAudioItem, TrackInfo2.empty());
                  }
                });
              }
            }
          }
          else
          {
            // Other tracks are read by their uri on the file task.
            FileTrackTask localFileTrackTask = new FileTrackTask(localListener);
            trackInfoTask = localFileTrackTask;
            localFileTrackTask.execute(new String[] { localAudioItem.uri });
          }
        }
      }
      else if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            Toast.makeText(Audio163927.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }
  
  /**
   * Checks the submenu entry that matches each stored mode; an unknown repeat mode checks OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem localMenuItem = menu.findItem(R.id.shuffle_mode);
    SubMenu localSubMenu;
    int checkedId;
    if (localMenuItem != null)
    {
      localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        } else {
          checkedId = R.id.shuffle_mode_on;
        }
        localMenuItem = localSubMenu.findItem(checkedId);
        if (localMenuItem != null) {
          localMenuItem.setChecked(true);
        }
      }
    }
    localMenuItem = menu.findItem(R.id.repeat_mode);
    if (localMenuItem != null)
    {
      localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = loadRepeatMode();
        switch (localRepeatMode)
        {
        case OFF: 
          checkedId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          checkedId = R.id.repeat_mode_off;
        }
        localMenuItem = localSubMenu.findItem(checkedId);
        if (localMenuItem != null) {
          localMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Codes 1 to 3 finish the stored request with pendingTrackIndex, mapping group 3 to type 4. A
   * refusal just drops it, and any code clears the pending pair afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      // An empty result array means the request was interrupted. Only a grant sets the item.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsMedia(pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsMedia(pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsMedia(pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * For expandable lists, reads the manager's status when the screen comes back. An EXPANDED
   * status leads to a new expansion, and a SAVED status leads to a reload with the 24-hour maximum
   * age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio163927_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  /**
   * Records that the activity is being recreated with retained state; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll offset of dialog 2 is read from the live view only while that dialog is showing;
   * otherwise the last stored value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadStreamUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo)
    {
      View localView = null;
      if (trackInfoView != null)
      {
        localView = trackInfoView.findViewById(R.id.scrollview);
        if (localView != null)
        {
          trackInfoScrollY = localView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the service unless it is bound or a binding is already under way, and registers the
   * three receivers. Each receiver is created only when its field is null, and onStop unregisters
   * and clears it, so start and stop stay paired. The seek bar refresh at the end uses whatever
   * service is already known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent localIntent = new Intent("com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
      bindService(localIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter localIntentFilter;
    if (audioServiceReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    updateSeekBar();
  }
  
  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * pass, unbinds the service, and unregisters every receiver. The cached title and seek bar views
   * are dropped so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio163927_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
  
  /**
   * A background of -1 leaves the controls row as it is; the text color is always passed on, and
   * applyThemeColors treats -1 as taking the tints from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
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
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Turns the playlist manager's outcomes into the screen's list: a loaded or expanded list
   * replaces `playlist`, keeps the stored modes and goes to the service, a missing list triggers
   * an expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean samePlaylist;
      Playlist.RepeatMode localRepeatMode;
      Playlist.ShuffleMode localShuffleMode;
      Playlist localPlaylist;
      if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // samePlaylist is computed before playlist is replaced. It records whether the service was free or
        // already held the old list, so only then does the service take over the new one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          samePlaylist = false;
        } else {
          samePlaylist = true;
        }
        // The stored modes override whatever modes the loaded list carries.
        localRepeatMode = loadRepeatMode();
        localShuffleMode = loadShuffleMode();
        localPlaylist = Audio163927_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          attachPlaylistToService(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // A freshly loaded list is written back to the file right away.
          savePlaylistToFile();
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.stop();
            }
          }
        }
      }
      else if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved list, so it is rebuilt from the resource arrays.
        startPlaylistExpand();
      }
      else if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          samePlaylist = false;
        } else {
          samePlaylist = true;
        }
        localRepeatMode = loadRepeatMode();
        localShuffleMode = loadShuffleMode();
        localPlaylist = Audio163927_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          attachPlaylistToService(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops after an expansion even when no list came back.
        hideRefreshProgress();
      }
      else if (!"com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String localStatus = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");
          if (localStatus != null)
          {
            // The STATUS extra must hold a PlaylistStatus name; valueOf throws for any other text.
            PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(localStatus);
            switch (localPlaylistStatus)
            {
            case ERROR_EXPANDING: 
              hideRefreshProgress();
              break;
            default: 
              break;
            }
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors the service's broadcasts onto the controls, but only while the service plays this
   * screen's list; broadcasts about any other list are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist())
      {
        if ("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(action))
        {
          String localState = intent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
          intent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState; valueOf throws for other text, including
          // null.
          switch (AudioService.PlaybackState.valueOf(localState))
          {
          default: 
            break;
          // Preparing shows the new title, switches to the pause button and resets the bar and the
          // time to zero.
          case Preparing: 
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Playing runs updateSeekBar, which sets the new duration and restarts the one-second
          // progress updates.
          case Playing: 
            updateSeekBar();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused: 
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.stop();
            }
            break;
          // Stopped resets the bar and the time, and clears the title unless it already shows
          // no_track.
          case Stopped: 
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
          }
          // Rows are redrawn after every state change so their playback markers follow the
          // service.
          RecyclerView.Adapter localAdapter = playlistRecycler.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else if ("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
        }
        else if ("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // An empty text becomes no_track. A non-empty text is replaced with "" while the service
          // is stopped and the title shows something other than no_track.
          String localText = intent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");
          if ((localText != null) && (localText.length() != 0))
          {
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              localText = "";
            }
          }
          else
          {
            localText = getString(R.string.no_track);
          }
          setTrackTitle(localText);
        }
        else if (!"com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(action))
        {
          // Error broadcasts put their message in the title line.
          if ("com.meldetec.musiksundamp3.broadcast.ERROR".equals(action))
          {
            String localMessage = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
            if (localMessage != null) {
              setTrackTitle(localMessage);
            }
          }
        }
      }
    }
  }
  
  /**
   * A background pass that brings the cache records in line with files on disk and with the
   * player. It clears downloaded flags whose files are gone and restarts queued downloads; it also
   * marks which track is playing, streaming or paused. It returns whether anything changed, and
   * `activity` must be set before it is executed.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio163927 activity;
    
    @Override
    protected final Object doInBackground(Object... params)
    {
      boolean changed;
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isQueuedDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays a different list, currentItem is AudioItem.empty(), and the
          // PLAYING and STREAMING reset below already holds for every row because samePlaylist is
          // false.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked on each item, so onStop's cancel ends the pass early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (activity.cacheService.contains(uri))
              {
                CacheItem localCacheItem = activity.cacheService.getItem(uri);
                // A downloaded flag survives only when cacheEnabled is on and hasCachedFile finds
                // the file. Otherwise it is reset.
                if ((localCacheItem.downloaded) && (!(cacheEnabled && activity.hasCachedFile(uri))))
                {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.DownloadStatus localDownloadStatus = localCacheItem.status;
                // Queued entries are restarted only when queued downloads are enabled and the
                // track is cacheable and not live.
                if ((queueEnabled) && (localDownloadStatus == CacheItem.DownloadStatus.QUEUED))
                {
                  if ((localAudioItem.isCacheable()) && (!localAudioItem.source.isLive())) {
                    activity.cacheService.download(localAudioItem.uri, false, false);
                  }
                }
                else if (((localDownloadStatus == CacheItem.DownloadStatus.PLAYING) || (localDownloadStatus == CacheItem.DownloadStatus.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track's status follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused, and unchanged otherwise.
              if ((samePlaylist) && (isCurrent))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service, only the downloaded flags are checked.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if ((activity.cacheService.contains(uri)) && (activity.cacheService.getItem(uri).downloaded) && (!(cacheEnabled && activity.hasCachedFile(uri))))
              {
                activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        changed = false;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // The rows are redrawn only for a pass that was not cancelled and reported a change.
      if ((!isCancelled()) && (((Boolean)result).booleanValue()) && (activity.playlistRecycler != null))
      {
        RecyclerView.Adapter localAdapter = activity.playlistRecycler.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
