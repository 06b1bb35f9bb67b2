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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Playlist screen with transport controls. It binds AudioService for playback and
 * AudioCacheService for downloads, shows track info in managed dialogs 2 and 3, and routes
 * ringtone, notification and alarm requests through the write-settings and storage permission
 * steps before SetRingtoneService runs.
 */
public class Audio163927
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
  private static boolean autoPlayEnabled = true;
  private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  volatile String lastHtml;
  private boolean playlistExpandable;
  private boolean pendingPlaylistRefresh;
  private boolean retainingConfig;
  protected RecyclerView playlistRecycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean progressActive;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheStore playlistLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the theme has not been resolved yet; onCreate fills it from AppHelper.
   */
  int themeId = -1;
  /**
   * pendingRequestCode and pendingRequestAux hold the context-menu group (1 to 3) and the track
   * index while a permission prompt is open. -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestAux = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both tints are overwritten by applyThemeColors, which onCreate calls and onToolbarSwatchReady
   * calls again.
   */
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;
  /**
   * serviceBinding stays true from bindService until onStop, so onStart and playTrackAt do not
   * bind a second time before onServiceConnected arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareAsAction = true;
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Reconciles the activity's playlist with whatever the service already holds.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      serviceBound = true;
      updateSeekBar();
      // The blinker only runs while the service is busy. A paused service must not leave the time
      // text flashing.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.stop();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // When the service already holds an equivalent list, the activity adopts the service's
          // instance so both sides share one index and state. A non-empty list that is not the
          // same is left alone, and the service keeps playing its own list.
          if (playlist.isSameAs(localPlaylist))
          {
            playlist = localPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistRecycler.getAdapter();
            if (localAudioListAdapter != null) {
              localAudioListAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          // The service has no list, or an empty one, so it takes ours without starting playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // The auto-play request is consumed here so refreshPlaylistView does not start track 0 a
        // second time.
        if (pendingPlaylistRefresh)
        {
          playTrackAt(0);
          pendingPlaylistRefresh = false;
        }
      }
      // Indicators always show the stored preference, not the service's own mode.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      cacheBound = true;
      // Asks the bound cache service to read its index file as soon as the binding exists.
      cacheService.queueLoad("Audio163927_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      cacheBound = false;
      // The loader is tied to the cache binding and is dropped with it.
      playlistLoader = null;
    }
  };
  /**
   * Each run flips the elapsed-time text between shown and hidden. Hidden uses INVISIBLE (4), not
   * GONE, so the controls row keeps its width while blinking.
   */
  private BlinkRunner blinker = new BlinkRunner(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        blinkOn = (!blinkOn ? true : false);
      }
    }
  });
  /**
   * Reposts itself every 1000 ms only while the service reports playing. A pause or stop ends the
   * chain until updateSeekBar posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int localInt = audioService.getPosition();
        // The service reports -1 when it has no position, and the clock then shows 0:00.
        if (localInt != -1)
        {
          seekBar.setProgress(localInt);
          setCurrentTimeText(TimeFormat.format(localInt));
        }
        else
        {
          seekBar.setProgress(localInt);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item. Example: title "Song" with artist "A", no album and year
   * "2001" gives "Song (A, 2001)". Album "B" alone gives "Song (B)". If showsUri() is true, a
   * space and the uri follow.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String str1;
    String str2;
    String str3;
    if (paramAudioItem != null)
    {
      str1 = paramAudioItem.title;
      // An item with no title is described by its uri alone. In that case the uri is not appended
      // a second time.
      if ((str1 != null) && (str1.length() > 0))
      {
        str2 = paramAudioItem.artist;
        str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        int i = 0;
        int j = 0;
        int k = 0;
        if ((str2 != null) && (str2.length() > 0)) {
          j = 1;
        }
        if ((str3 != null) && (str3.length() > 0)) {
          k = 1;
        }
        if ((str4 != null) && (str4.length() > 0)) {
          i = 1;
        }
        if ((j != 0) || (k != 0) || (i != 0))
        {
          str1 = str1 + " (";
          if (j != 0)
          {
            str1 = str1 + str2;
            if (k != 0) {
              str1 = str1 + ", " + str3;
            }
            if (i != 0) {
              str1 = str1 + ", " + str4;
            }
          }
          else if (k != 0)
          {
            str1 = str1 + str3;
            if (i != 0) {
              str1 = str1 + ", " + str4;
            }
          }
          else if (i != 0)
          {
            str1 = str1 + str4;
          }
          str1 = str1 + ")";
        }
        if (paramAudioItem.shouldShowUri())
        {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + paramAudioItem.uri;
        }
      }
      else
      {
        str3 = paramAudioItem.uri;
        if ((str3 != null) && (str3.length() > 0)) {
          str1 = paramAudioItem.uri;
        } else {
          str1 = "";
        }
      }
    }
    else
    {
      // A null item yields "".
      str1 = "";
    }
    return str1.length() > 0 ? getString(R.string.listening_to, new Object[] { str1 }) : "";
  }
  
  /**
   * Group codes map to setAsMedia types: 1 gives 1 (ringtone), 2 gives 2 (notification) and 3
   * gives 4 (alarm). The group code also serves as the permission request code, so
   * onRequestPermissionsResult can apply the same mapping.
   */
  private void requestStoragePermission(int paramInt1, int paramInt2)
  {
    // Saved before any prompt because the track index comes back only through these fields.
    pendingRequestCode = paramInt1;
    pendingRequestAux = paramInt2;
    // 0 is PERMISSION_GRANTED. Any other value means the user must still be asked.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // -1 is the positive button and -2 the negative. Every path except the positive one
            // drops the pending request.
            switch (paramAnonymousInt)
            {
            case -2: 
              pendingRequestCode = -1;
              pendingRequestAux = -1;
              break;
            case -1: 
              ActivityCompat.requestPermissions(Audio163927.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            default: 
              pendingRequestCode = -1;
              pendingRequestAux = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            pendingRequestCode = -1;
            pendingRequestAux = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // Already granted, so the item is set at once and the pending state cleared.
      switch (paramInt1)
      {
      default: 
        break;
      case 1: 
        setAsMedia(paramInt2, 1);
        break;
      case 2: 
        setAsMedia(paramInt2, 2);
        break;
      case 3: 
        setAsMedia(paramInt2, 4);
      }
      pendingRequestCode = -1;
      pendingRequestAux = -1;
    }
  }
  
  /**
   * Asks the playlist manager to read the saved JSON playlist. Its age limit is given in
   * milliseconds, for example 86400000 for 24 hours. The result arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(long paramLong)
  {
    Intent localIntent = new Intent("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.LOAD", null, this, Audio163927_PlaylistManager.class);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163927_playlist.json");
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * Receives the result of a track-info task. Task and pending item are cleared first, so
   * onSaveInstanceState no longer saves a finished request. The dialog work is posted to the
   * handler, which was created on the UI thread with the activity.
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
          // TrackInfo2.empty() is compared by identity. Only a real result fills the listener and
          // bitrate block.
          if ((info != null) && (info != TrackInfo2.empty()))
          {
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" with description "News" becomes "Radio", two line separators,
            // then "News".
            if (info.getStreamTitle().length() > 0) {
              trackInfoTitle = (item.title + separator + separator + info.getStreamTitle());
            } else {
              trackInfoTitle = item.title;
            }
            String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = (status + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // These three fields are always cleared here. The artist, album and year rows of dialog
          // 2 therefore stay hidden for results shown through this path.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The progress dialog (3) is removed above, before the info dialog (2) is shown, so the
          // two never stack.
          showDialog(2);
          isDifferentHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SHUFFLE only retints the current drawable. Every other mode also resets the drawable to the
   * plain shuffle icon.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (paramShuffleMode)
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
   * Applies the mode to the activity's list and the service's list, then stores it under
   * PLAYLIST_MODE as the enum name. Renaming a ShuffleMode constant makes valueOf in
   * loadShuffleMode throw on values saved earlier.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service copy is reshuffled only when it does not hold the same tracks as playlist,
      // which was already shuffled just above.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !localPlaylist.hasSameOrder(playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit() writes synchronously, so loadShuffleMode, called right after, from onClick or
        // onPrepareOptionsMenu, sees the new value.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * ONE_TRACK is the only mode with its own drawable. ALL_TRACKS and ONE_TRACK take the active
   * tint, and everything else the inactive one.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode)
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
   * Pushes the mode to the service and the activity's list, then stores it under REPEAT_MODE as
   * the enum name. loadRepeatMode reads that name back with valueOf.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // One listener is given for both buttons, and it tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * The pause button shows only when the caller says playing and the service holds this activity's
   * playlist. Otherwise play shows. Exactly one of the two is visible.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    if ((paramBoolean) && (isPlayingCurrentPlaylist())) {
      paramBoolean = true;
    } else {
      paramBoolean = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (paramBoolean) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (paramBoolean) {
        pauseButton.setVisibility(0);
      } else {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  // True when the cached copy of the given track exists on disk.
  private boolean hasCachedFile(String paramString)
  {
    // False when the cache service is unbound or the uri is null or empty. The file check itself
    // touches the disk.
    return (cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(cacheService.getFilePath(paramString)).exists());
  }
  
  /**
   * A null uri always counts as not different.
   */
  private boolean isDifferentHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(lastHtml));
  }
  
  /**
   * Opens the system page where the user grants WRITE_SETTINGS. Request code 50 comes back in
   * onActivityResult, which continues with the storage permission step using the saved codes.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    pendingRequestCode = paramInt1;
    pendingRequestAux = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -2: 
          pendingRequestCode = -1;
          pendingRequestAux = -1;
          break;
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
          startActivityForResult(localIntent, 50);
          break;
        default: 
          pendingRequestCode = -1;
          pendingRequestAux = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        pendingRequestCode = -1;
        pendingRequestAux = -1;
      }
    });
  }
  
  // Hands the given playlist to the service, keeping the service's current track selected when the lists match.
  private void attachPlaylistToService(Playlist paramPlaylist)
  {
    // Does nothing until the service is bound. When the service holds no list, the new one is
    // handed over without any index matching.
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.getSyncLock();
        // The index is carried over only when the service list differs from playlist and the new
        // list is the same as the service list.
        if (!localPlaylist.isIdentical(playlist))
        {
          // The service holds an unrelated list, so it keeps it and the new one is not attached.
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          // The service list's own index is trusted only while it still points at the service's
          // current item. Otherwise the current item is looked up in the new list, first as an
          // item and then by uri.
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves that list's own index unchanged.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        paramPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * One Toast is reused so that a new message replaces the text on screen instead of queuing
   * behind the last one. Null or empty text is ignored.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null)
      {
        toast.setText(paramString);
        toast.show();
      }
    }
  }
  
  /**
   * -1 means "derive from the toolbar theme". If that theme attribute is absent (0), activeTint
   * keeps its previous value.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int i = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (i != 0) {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
      }
    }
    else
    {
      activeTint = paramInt;
    }
    // The inactive tint falls back to the active one when no toolbar theme exists.
    inactiveTint = activeTint;
    int j = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (j != 0) {
      inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, j), activeTint);
    }
    Object localObject;
    localObject = (ImageView)findViewById(R.id.play);
    if (localObject != null) {
      ((ImageView)localObject).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    localObject = (ImageView)findViewById(R.id.pause);
    if (localObject != null) {
      ((ImageView)localObject).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    localObject = (TextView)findViewById(R.id.track_title);
    if (localObject != null) {
      ((TextView)localObject).setTextColor(activeTint);
    }
    localObject = (TextView)findViewById(R.id.time_current);
    if (localObject != null) {
      ((TextView)localObject).setTextColor(activeTint);
    }
    localObject = (ImageView)findViewById(R.id.prev);
    if (localObject != null) {
      ((ImageView)localObject).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    localObject = (ImageView)findViewById(R.id.next);
    if (localObject != null) {
      ((ImageView)localObject).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    localObject = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localObject != null) {
      ((ImageView)localObject).setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    localObject = (ImageView)findViewById(R.id.indicator_repeat);
    if (localObject != null) {
      ((ImageView)localObject).setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    localObject = (TextView)findViewById(R.id.time_total);
    if (localObject != null) {
      ((TextView)localObject).setTextColor(activeTint);
    }
  }
  
  /**
   * type is 1 (ringtone), 2 (notification) or 4 (alarm), the values getRingtoneTypeName accepts.
   * External storage must be mounted, live streams are refused, and ringtones are refused on
   * devices without telephony.
   */
  private void setAsMedia(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = null;
        if (playlist.isValidIndex(paramInt1)) {
          localAudioItem = playlist.getItem(paramInt1);
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), 1).show();
          } else if ((!hasPhoneService()) && (paramInt2 == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          } else {
            // The work runs in SetRingtoneService. Its outcome is broadcast as RINGTONE_SET or
            // ERROR.
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), 1).show();
    }
  }
  
  private void setTotalTimeText(String paramString)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(paramString);
    }
  }
  
  /**
   * Selects the track on the playlist even when no service is bound. Playback starts only when
   * both the adapter row and the service exist.
   */
  private void playTrackAt(int paramInt)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(paramInt);
    }
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)playlistRecycler.getAdapter();
    AudioItem localAudioItem = null;
    if (localAudioListAdapter != null) {
      localAudioItem = (AudioItem)localAudioListAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", paramInt);
      // startService keeps playback alive after this activity unbinds. The binding that follows
      // only gives the UI a handle on the service.
      startService(localIntent);
      // Clearing titleView makes the next updateSeekBar fetch the title from the service again.
      titleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(localIntent, serviceConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }
  
  private void setCurrentTimeText(String paramString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(paramString);
    }
  }
  
  /**
   * Only 1, 2 and 4 are valid. Any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    switch (paramInt)
    {
    case 1: 
      return getString(R.string.ringtone);
    case 2: 
      return getString(R.string.notification_sound);
    case 4: 
      return getString(R.string.alarm_sound);
    default: 
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
  }
  
  /**
   * Rebuilds the playlist from the resource arrays in the background and saves it as JSON. The
   * base playlist is stored in the manager before the service starts, because the service reads it
   * from there. PLAYLIST_EXPANDED or an ERROR broadcast later hides the progress spinner.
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
   * statusText mirrors the title so onSaveInstanceState can restore it after rotation.
   */
  private void setTrackTitle(String paramString)
  {
    statusText = paramString;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(paramString);
    }
  }
  
  /**
   * The adapter is created once and afterwards only handed the new list. The scroll position comes
   * from listIndex, written by savePlaylistPosition.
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
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        int i = localSharedPreferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(i);
        }
      }
      if ((pendingPlaylistRefresh) && (playlist != null) && (audioService != null))
      {
        boolean bool = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts track 0 only if the service is idle, or paused on a different list. A
        // paused session on the same list is not restarted.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrackAt(0);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }
  
  /**
   * Missing key defaults to OFF. A stored name that is no longer a RepeatMode constant makes
   * valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", 0);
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
   * Missing key defaults to SEQUENTIAL. A stored name that is no longer a ShuffleMode constant
   * makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", 0);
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
   * and repeat modes. -1 (no row fully visible, for example an empty list) is stored as 0.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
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
   * Gate for most UI updates: the service must be bound and hold a list that is the same as this
   * activity's.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * From API 23 the user must grant WRITE_SETTINGS in system settings. Below that it is granted
   * with the app.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // 0 is PHONE_TYPE_NONE, as on wifi-only tablets. A missing TelephonyManager counts as having a
    // phone.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  /**
   * If the options menu does not exist yet, progressActive remembers the request, and
   * onCreateOptionsMenu shows the spinner once the refresh item is found.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressActive = false;
    }
    else
    {
      progressActive = true;
    }
  }
  
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    progressActive = false;
  }
  
  /**
   * The seek bar is looked up again on every call because onStop drops the reference. It is
   * enabled only while the service holds this activity's list.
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
          // The title is set from the service only when titleView has been cleared, for example by
          // playTrackAt or onStop.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int i = audioService.getPosition();
          if (i != -1)
          {
            seekBar.setProgress(i);
            setCurrentTimeText(TimeFormat.format(i));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          i = audioService.getDuration();
          if (i != -1) {
            setTotalTimeText(TimeFormat.format(i));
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
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            // Only user drags seek. Progress set by code also fires this callback and must not
            // loop back into seekTo.
            if ((paramAnonymousBoolean) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(paramAnonymousInt);
              }
              setCurrentTimeText(TimeFormat.format(paramAnonymousInt));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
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
   * The playlist travels to the manager through a static, so it must be set before the service
   * starts.
   */
  private void savePlaylistToFile()
  {
    Intent localIntent = new Intent("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.SAVE", null, this, Audio163927_PlaylistManager.class);
    localIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163927_playlist.json");
    Audio163927_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
    if (paramInt >= 0) {
      playTrackAt(paramInt);
    }
  }
  
  /**
   * The group id picks the action and the item id carries the track index. Both are decoded in
   * onContextItemSelected.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((playlist != null) && (playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is hidden on devices without telephony, matching the refusal in
      // setAsMedia.
      if ((ringtoneAllowed) && (hasPhoneService())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // 50 is the return from the write-settings page. The storage step runs only if the grant
    // happened and both pending values are still set.
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingRequestAux != -1)) {
          requestStoragePermission(pendingRequestCode, pendingRequestAux);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestAux = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      RecyclerView.Adapter localAdapter;
      switch (paramView.getId())
      {
      // Resumes at the playlist's current index, or at 0 when there is no list.
      case R.id.play: 
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int i = 0;
          if (playlist != null) {
            i = playlist.getCurrentIndex();
          }
          localIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", i);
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
        // While the service plays another list, prev and next only move the local selection and
        // redraw the rows.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          localAdapter = playlistRecycler.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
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
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        break;
      case R.id.indicator_shuffle: 
        // Toggles between the two shuffle modes, using the stored mode as the current one.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat: 
        // Cycle order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int j = paramMenuItem.getItemId();
    boolean bool = true;
    AudioItem localAudioItem;
    Intent localIntent;
    // The item id is the track index. -1 means the item did not come from the playlist menu and is
    // passed to the superclass.
    if (j != -1)
    {
      switch (paramMenuItem.getGroupId())
      {
      default: 
        bool = super.onContextItemSelected(paramMenuItem);
        return bool;
      case 1: 
        if (ringtoneAllowed)
        {
          // Groups 1 to 3 need WRITE_SETTINGS first, then storage. The write-settings path rejoins
          // the storage step in onActivityResult.
          if (canWriteSettings()) {
            requestStoragePermission(1, j);
          } else {
            requestWriteSettingsPermission(1, j);
          }
        }
        break;
      case 2: 
        if (notificationAllowed)
        {
          if (canWriteSettings()) {
            requestStoragePermission(2, j);
          } else {
            requestWriteSettingsPermission(2, j);
          }
        }
        break;
      case 3: 
        if (alarmAllowed)
        {
          if (canWriteSettings()) {
            requestStoragePermission(3, j);
          } else {
            requestWriteSettingsPermission(3, j);
          }
        }
        break;
      case 4: 
        if (shareAllowed)
        {
          localIntent = null;
          if (playlist != null)
          {
            localAudioItem = playlist.getItem(j);
            if (localAudioItem != null)
            {
              String str = buildNowPlayingText(localAudioItem);
              // Falls back to naming the app when the item produced no text.
              if (str.length() == 0) {
                str = getString(R.string.listening_to, new Object[] { AppHelper.getDefaultTitle(this, themeId) });
              }
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (localIntent != null) {
            startActivity(localIntent);
          }
        }
        break;
      case 6: 
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(j);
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
      // Groups 11 and 12 both download. 11 asks for playback when done and 12 does not. Without a
      // bound cache service the request goes through an intent instead.
      case 11: 
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(j);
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
          localAudioItem = playlist.getItem(j);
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
      // Stopping a download needs the bound cache service. With no binding the request is dropped.
      case 13: 
        if ((playlist != null) && (cacheService != null))
        {
          localAudioItem = playlist.getItem(j);
          if (localAudioItem != null) {
            cacheService.cancelDownload(localAudioItem.uri);
          }
        }
        break;
      case 14: 
        playTrackAt(j);
        break;
      case 15: 
        playTrackAt(j);
        break;
      // Pause (16) and stop (17) act only when the row is the active track of the list the service
      // is playing.
      case 16: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(j)))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(j)))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resets the stored progress to 0. The playing track is also sought to 0. Rows are redrawn
      // only if something changed.
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean bool1;
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(j)))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(j), 0);
            }
            bool1 = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(j), 0);
            bool1 = true;
          }
          else
          {
            bool1 = false;
          }
          if (bool1)
          {
            RecyclerView.Adapter localAdapter = playlistRecycler.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (playlist != null)
        {
          localAudioItem = playlist.getItem(j);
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
      bool = super.onContextItemSelected(paramMenuItem);
    }
    return bool;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    // super.onCreate runs first because the views looked up below must already exist.
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Audio163927_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID (-1) the inflated root keeps the id from its layout, which onToolbarSwatchReady
      // looks up as R.id.music_controls.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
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
    if (themeId == -1) {
      themeId = AppHelper.getThemeId(this);
    }
    boolean gettingInfo;
    // A restored bundle means a rotation or a process restart. The keys must match those written
    // in onSaveInstanceState.
    if (paramBundle != null)
    {
      showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      lastHtml = paramBundle.getString("LastBad7Html");
      pendingTrackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A saved pending item means a fetch was running. onPrepareDialog for dialog 3 starts it
      // again from that item.
      if (pendingTrackInfoItem != null) {
        gettingInfo = true;
      } else {
        gettingInfo = showingTrackInfo;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingInfo = false;
    }
    pendingPlaylistRefresh = false;
    // A playlist already loading or expanding in the manager is not started again. This instance
    // waits for its broadcast.
    if (!Audio163927_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio163927_track_types, R.array.Audio163927_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long l;
        // A saved playlist up to 86400000 ms (24 hours) old is accepted. When a track-info dialog
        // is involved the age limit passed is 0.
        if ((!showingTrackInfo) && (!gettingInfo)) {
          l = 86400000L;
        } else {
          l = 0L;
        }
        startPlaylistLoad(l);
      }
      else
      {
        // Playlists that cannot be expanded are built directly from the resource arrays, without a
        // manager round trip.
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
      if (paramBundle == null)
      {
        // Only a fresh start recomputes these flags. After a restore, the bundle values stand.
        boolean bool = Playlist.isExpandable(this, R.array.Audio163927_track_types, R.array.Audio163927_track_files);
        playlistExpandable = bool;
        needRefreshAction = bool;
      }
      if (Audio163927_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      lastRotation = localDisplay.getRotation();
    }
    // Runs last, after the control stub is inflated, so the buttons and labels it tints exist.
    applyThemeColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    default: 
      localDialog = super.onCreateDialog(paramInt);
      break;
    // Dialog 2 holds the track info. Its fields are filled in onPrepareDialog, which runs on every
    // showDialog. Closing it in either way clears showingTrackInfo.
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the progress dialog shown while track info is fetched. Cancelling it cancels the
    // running task and removes the dialog, so the next showDialog(3) builds a fresh one.
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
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
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (shareAsAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. A spinner requested before the menu
    // existed is applied here.
    if (needRefreshAction)
    {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (progressActive) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The task is cancelled so its result does not try to show a dialog on a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // j records whether the item was handled here. The shuffle items and unhandled repeat items
    // also fall through to the superclass.
    int j = 1;
    switch (paramMenuItem.getItemId())
    {
    default: 
      j = 0;
      break;
    case R.id.share: 
      String str = "";
      // A loaded service track wins over the playlist's selection. A title equal to no_track is
      // not shared.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String localTitle = audioService.getNowPlayingText();
        if ((localTitle != null) && (localTitle.length() > 0) && (!localTitle.equals(getString(R.string.no_track)))) {
          str = getString(R.string.listening_to, new Object[] { localTitle });
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.shouldShowUri()))
        {
          if (str.length() > 0) {
            str = str + " ";
          }
          str = str + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        str = buildNowPlayingText(playlist.getCurrentItem());
      }
      String localText = str;
      if (str.length() == 0) {
        localText = getString(R.string.listening_to, new Object[] { AppHelper.getDefaultTitle(this, themeId) });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", localText);
      startActivity(localIntent);
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // The list position is saved first, so the rebuilt list scrolls back to where the user was.
    case R.id.refresh: 
      savePlaylistPosition();
      startPlaylistExpand();
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      j = 0;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      j = 0;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        j = 0;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        j = 0;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        j = 0;
      }
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      break;
    }
    return (j != 0) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  @Override
  protected void onPause()
  {
    // Position is saved on every pause because the process may be killed after this point.
    super.onPause();
    savePlaylistPosition();
    retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    // Each optional section (artist, album, year, listener info, description) shows its heading,
    // divider and text only when the text is non-empty, and hides all three otherwise.
    if (paramInt == 2)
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
        View localView1 = trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = trackInfoView.findViewById(R.id.artist_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoArtist);
            localTextView.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView != null) {
            localTextView.setVisibility(8);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.album_heading);
        localView2 = trackInfoView.findViewById(R.id.album_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoAlbum);
            localTextView.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView != null) {
            localTextView.setVisibility(8);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.year_heading);
        localView2 = trackInfoView.findViewById(R.id.year_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoYear);
            localTextView.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView != null) {
            localTextView.setVisibility(8);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
        localView2 = trackInfoView.findViewById(R.id.shoutcast_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoShoutcast);
            localTextView.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView != null) {
            localTextView.setVisibility(8);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.description_heading);
        localView2 = trackInfoView.findViewById(R.id.description_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView != null)
          {
            localTextView.setText(trackInfoDescription);
            localTextView.setVisibility(0);
            final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // Posted so the scroll runs after the new text is laid out. Scrolling earlier would
              // be clamped to the old content height.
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
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView != null) {
            localTextView.setVisibility(8);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = pendingTrackInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.source.isLive())
        {
          // A live stream is fetched only when its uri differs from lastHtml. Otherwise empty info
          // is shown at once.
          if (isDifferentHtml(localAudioItem.uri))
          {
            pendingTrackInfoItem = localAudioItem;
            MetadataFetchTask.LoadListener localListener = new MetadataFetchTask.LoadListener()
            {
              @Override
              public final void onLoaded(TrackInfo2 paramAnonymousTrackInfo2)
              {
                showTrackInfo(localAudioItem, paramAnonymousTrackInfo2);
              }
              
              // Only codes -1 and -3 keep the stream uri as lastHtml. -2 and any other code are ignored.
              @Override
              public final void onStatus(String paramAnonymousString, int paramAnonymousInt)
              {
                if ((paramAnonymousInt == -1) || (paramAnonymousInt == -3)) {
                  lastHtml = paramAnonymousString;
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
            public final void onTrackInfo(TrackInfo paramAnonymousTrackInfo)
            {
              // Dialog 3 is removed and the finished request cleared before the fields are
              // refilled. With a null paramAnonymousTrackInfo, artist, album and year become empty.
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
              trackInfoTitle = localAudioItem.title;
              if (paramAnonymousTrackInfo != null) {
                trackInfoArtist = paramAnonymousTrackInfo.artist;
                trackInfoAlbum = paramAnonymousTrackInfo.album;
                trackInfoYear = paramAnonymousTrackInfo.year;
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
          if (localAudioItem.isAsset())
          {
            AssetTrackTask localAssetTrackTask = new AssetTrackTask(localListener);
            trackInfoTask = localAssetTrackTask;
            try
            {
              String str1 = localAudioItem.uri;
              String str2 = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder. For example, folder "music" and
              // uri "a.mp3" open "music/a.mp3". An empty or null folder uses the uri alone.
              String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
              localAssetTrackTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            }
            catch (IOException localIOException)
            {
              // A missing asset still closes the progress dialog, by showing empty info instead.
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
            FileTrackTask localFileTrackTask = new FileTrackTask(localListener);
            trackInfoTask = localFileTrackTask;
            localFileTrackTask.execute(new String[] { localAudioItem.uri });
          }
        }
      }
      else if (handler != null)
      {
        // Nothing is pending, so the progress dialog is closed. The removal is posted because it
        // must not happen inside onPrepareDialog.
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
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    SubMenu localSubMenu;
    int i;
    if (localMenuItem != null)
    {
      localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        // Checks the submenu entry that matches the stored mode, so the menu agrees with the
        // indicator buttons.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          i = R.id.shuffle_mode_off;
        } else {
          i = R.id.shuffle_mode_on;
        }
        localMenuItem = localSubMenu.findItem(i);
        if (localMenuItem != null) {
          localMenuItem.setChecked(true);
        }
      }
    }
    localMenuItem = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem != null)
    {
      localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = loadRepeatMode();
        switch (localRepeatMode)
        {
        case OFF: 
          i = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          i = R.id.repeat_mode_all;
          break;
        default: 
          i = R.id.repeat_mode_off;
        }
        localMenuItem = localSubMenu.findItem(i);
        if (localMenuItem != null) {
          localMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      // An empty result array means the request was interrupted. Only a grant (0) sets the item.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsMedia(pendingRequestAux, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsMedia(pendingRequestAux, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsMedia(pendingRequestAux, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }
    // The pending request is cleared for every request code, granted or not.
    pendingRequestCode = -1;
    pendingRequestAux = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return, the playlist is rebuilt or reloaded according to the last status the manager
    // recorded.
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
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // retainingConfig is true only between a configuration-change teardown and the next onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The pending item is saved only while a fetch is running, and onCreate uses its presence to
    // detect that.
    if (pendingTrackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    paramBundle.putString("LastBad7Html", lastHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo)
    {
      View localView = null;
      if (trackInfoView != null)
      {
        localView = trackInfoView.findViewById(R.id.scrollview);
        if (localView != null)
        {
          // The live scroll offset replaces the stored one so the description reopens at the same
          // place.
          int i = trackInfoScrollY;
          int k = localView.getScrollY();
          int j = i;
          if (k != i) {
            j = k;
          }
          trackInfoScrollY = j;
          paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", progressActive);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding also carries the START action and player type 0. serviceBinding blocks a second bind
    // until onStop resets it.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent localIntent = new Intent("com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
      bindService(localIntent, serviceConnection, 1);
    }
    IntentFilter localIntentFilter;
    // Each receiver is registered here and unregistered in onStop. The null checks keep a receiver
    // from being registered twice.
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
    // Syncs the bar at once, because state broadcasts sent while stopped were missed.
    updateSeekBar();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is written out unless the manager is already saving or expanding it.
    if ((playlistExpandable) && (!Audio163927_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding does not stop playback started with startService. Only the UI handle is dropped.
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
    // Views are cleared so the next updateSeekBar and setTrackTitle look them up again.
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means the swatch had no toolbar colour. The controls background then keeps its colour
    // while the tints are still reapplied.
    if (paramInt1 != -1)
    {
      toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(paramInt2);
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals(str);
      }
    }
  }
  
  /**
   * Applies playlists produced by the playlist manager service.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      int j;
      Playlist.RepeatMode localRepeatMode;
      Playlist.ShuffleMode localShuffleMode;
      Playlist localPlaylist;
      if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        // j is computed before playlist is replaced. It records whether the service was free or
        // already held the old list, so only then does the service take over the new one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          j = 0;
        } else {
          j = 1;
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
          // A loaded list is saved back at once. An expanded list is not saved here, because
          // expansion was started with SAVE_AFTER_EXPANDING.
          savePlaylistToFile();
          if (j != 0)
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
      else if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // No usable saved copy, so the list is rebuilt from resources.
        startPlaylistExpand();
      }
      else if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          j = 0;
        } else {
          j = 1;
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
          if (j != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
      }
      else if (!"com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str))
      {
        if ("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.ERROR".equals(str))
        {
          String localStatus = paramIntent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");
          if (localStatus != null)
          {
            // valueOf throws on a status name this build does not know. Only ERROR_EXPANDING needs
            // the spinner hidden.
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
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  /**
   * Mirrors service broadcasts onto the controls. Every broadcast is ignored while the service
   * plays a list other than this activity's.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (isPlayingCurrentPlaylist())
      {
        if ("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(str))
        {
          String localState = paramIntent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
          paramIntent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(localState))
          {
          default: 
            break;
          // Preparing resets the clock to 0:00 and starts the blinker until playback begins.
          case Preparing: 
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.start();
              currentTimeView.setVisibility(0);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing: 
            updateSeekBar();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null))
            {
              blinker.start();
              currentTimeView.setVisibility(0);
            }
            break;
          case Paused: 
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.stop();
            }
            break;
          // Stopped clears the title unless it already reads no_track, and leaves the time
          // blinking at 0:00.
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
              currentTimeView.setVisibility(0);
            }
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
          }
          RecyclerView.Adapter localAdapter = playlistRecycler.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else if ("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(str))
        {
          if (seekBar != null)
          {
            int i = paramIntent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
            seekBar.setProgress(i);
            setCurrentTimeText(TimeFormat.format(i));
          }
        }
        else if ("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
        {
          String localText = paramIntent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");
          // Null or empty text shows no_track. Non-empty text is blanked while the service is
          // stopped, unless the title already reads no_track.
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
        else if (!"com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(str))
        {
          if ("com.meldetec.musiksundamp3.broadcast.ERROR".equals(str))
          {
            String localMessage = paramIntent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
            if (localMessage != null) {
              setTrackTitle(localMessage);
            }
          }
        }
      }
    }
  }
  
  /**
   * Reconciles cache records with the files on disk and with playback state, in the background.
   * Returns true when any record changed, so onPostExecute redraws the rows. Cancellation is
   * checked before each item.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio163927 activity;
    
    @Override
    protected final Object doInBackground(Object... paramVarArgs)
    {
      boolean bool;
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        boolean deleteEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isQueuedDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // With a different list, the current item is AudioItem.empty(), and no row gets the
          // playing or paused status below.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int k = activity.playlist.size();
          bool = false;
          for (int i = 0; (i < k) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (activity.cacheService.contains(str))
              {
                CacheItem localCacheItem = activity.cacheService.getItem(str);
                // A downloaded flag survives only when deleteEnabled is on and hasCachedFile finds
                // the file. Otherwise it is reset.
                if ((localCacheItem.downloaded) && (!(deleteEnabled && activity.hasCachedFile(str))))
                {
                  activity.cacheService.setDownloaded(str, false);
                  bool = true;
                }
                CacheItem.DownloadStatus localDownloadStatus = localCacheItem.status;
                // Queued items are restarted only when queueEnabled is set, and never for live or
                // non-cacheable items.
                if ((queueEnabled) && (localDownloadStatus == CacheItem.DownloadStatus.QUEUED))
                {
                  if ((localAudioItem.isCacheable()) && (!localAudioItem.source.isLive())) {
                    activity.cacheService.download(localAudioItem.uri, false, false);
                  }
                }
                else if (((localDownloadStatus == CacheItem.DownloadStatus.PLAYING) || (localDownloadStatus == CacheItem.DownloadStatus.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // A PLAYING or STREAMING status left on any row other than the current one is
                  // reset to STOPPED.
                  activity.cacheService.setStatus(str, CacheItem.DownloadStatus.STOPPED);
                  bool = true;
                }
              }
              // The current row gets STREAMING, PLAYING or PAUSED from the service. An idle
              // service leaves its status unchanged.
              if ((samePlaylist) && (isCurrent))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(str, CacheItem.DownloadStatus.STREAMING);
                    bool = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(str, CacheItem.DownloadStatus.PLAYING);
                    bool = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(str, CacheItem.DownloadStatus.PAUSED);
                  bool = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the downloaded flags are reconciled. Playback
          // statuses are left alone.
          int k = activity.playlist.size();
          bool = false;
          for (int i = 0; (i < k) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              if ((activity.cacheService.contains(str)) && (activity.cacheService.getItem(str).downloaded) && (!(deleteEnabled && activity.hasCachedFile(str))))
              {
                activity.cacheService.setDownloaded(str, false);
                bool = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null) {
          AudioCacheService localAudioCacheService = activity.cacheService;
        }
        bool = false;
      }
      return new Boolean(bool);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // A cancelled task, or one that changed nothing, skips the redraw.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.playlistRecycler != null))
      {
        RecyclerView.Adapter localAdapter = activity.playlistRecycler.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
