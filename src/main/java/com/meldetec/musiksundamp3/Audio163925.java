package com.meldetec.musiksundamp3;

import android.Manifest;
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * row-click and context-menu listener, so every button press, row tap and long-press ends up in
 * methods of this class: onClick, onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Audio163925
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
    // Context menu groups (the sound type groups also serve as permission request codes)
    private static final int CONTEXT_MENU_GROUP_RINGTONE            = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION        = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM               = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE               = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO          = 6;
    /**
     * onContextItemSelected has cases for the download, stop-download, play, stream, pause, stop,
     * rewind and delete groups, while onCreateContextMenu adds items only for the track info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_NORMAL     = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_HIPRIORITY = 12;
    private static final int CONTEXT_MENU_GROUP_STOPDOWNLOAD        = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY                = 14;
    private static final int CONTEXT_MENU_GROUP_STREAM              = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE               = 16;
    private static final int CONTEXT_MENU_GROUP_STOP                = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND              = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE              = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO          = 2;
    /**
     * Both ids go through the activity's managed dialog calls: showDialog builds the dialog once
     * in onCreateDialog and then runs onPrepareDialog, and for the progress id it is
     * onPrepareDialog that starts the track info fetch.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean initialized = true;
    /**
     * One resolver shared by every instance of this activity; isParentReachable passes it this
     * activity and the fixed key "material".
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * The activity's own playlist. It can be null until onCreate builds it or a playlist manager
     * broadcast delivers it. When the bound service already holds a matching playlist,
     * onServiceConnected replaces this reference with the service's object, so both sides then
     * edit the same instance.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing-text handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * When true, the next service connection or playlist view refresh restarts playback at track 0
     * and then clears the flag; onCreate sets it to false.
     */
    private boolean needsReload;

    /**
     * Flipped on every run of the blinker runnable; it decides whether the next run shows or hides
     * the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the first showToast call and reused afterwards, so a new message replaces the
     * text of the toast already on screen.
     */
    private Toast toast = null;

    /**
     * Set in onCreate from AppHelper.getThemeId while still -1, and passed to
     * AppHelper.getDefaultTitle to build share text when nothing better is known.
     */
    int fallbackNameId = -1;

    /**
     * Sound group (1 ringtone, 2 notification, 3 alarm) and row position waiting for a permission
     * outcome; -1 means nothing is pending. setSoundWithPermission and
     * requestWriteSettingsPermission fill them, onActivityResult and onRequestPermissionsResult
     * read them, and every completion, refusal or cancel sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg  = -1;


    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Background color from the toolbar swatch, set in onToolbarSwatchReady and applied to the
     * music controls layout.
     */
    private int toolbarColor;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and to false in onPause.
     */
    private boolean retainingInstance;

    // Bound to the service
    private boolean                   serviceBound;
    /**
     * Set as soon as bindService is called and cleared in onStop. Together with serviceBound it
     * stops onStart from binding twice and makes onStop unbind even if onServiceConnected has not
     * arrived yet.
     */
    private boolean                   serviceBindRequested;
    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy; most methods
     * check it for null because it stays null until the connection callback runs.
     */
    private AudioService              audioService;
    private AudioServiceReceiver      audioServiceReceiver;
    private SetRingtoneReceiver       ringtoneReceiver;
    private PlaylistManagerReceiver   playlistReceiver;

    // Bound to the cache service
    private boolean                   cacheServiceBound;
    /**
     * When this is set, the download, cancel, progress and delete actions call the cache service
     * directly; when it is null, the download and delete handlers start AudioCacheService with an
     * intent instead.
     */
    private AudioCacheService         cacheService;
    private AudioCacheStore           cacheStore;

    // Options
    private boolean ringtoneMenuEnabled      = true;
    /**
     * Menu switches: onCreateContextMenu adds an item only for an enabled option, and
     * onContextItemSelected checks the same flag again before acting on the item.
     */
    private boolean notificationMenuEnabled  = true;
    private boolean alarmMenuEnabled         = true;
    private boolean shareMenuEnabled         = true;
    /**
     * Controls the share item in the options menu: when true it is always shown in the toolbar
     * with the share icon, and when false it is removed.
     */
    private boolean shareOptionEnabled       = true;

    /**
     * True when the track resources must be expanded by the playlist manager. In that case
     * onCreate loads the playlist through the manager instead of building it, onRestart reloads or
     * re-expands it, and onStop saves it.
     */
    private boolean playlistIsExpandable;

    /**
     * showRefreshProgress can run before the options menu exists. It then sets
     * startProgressWhenReady, and onCreateOptionsMenu shows the spinner as soon as it finds
     * refreshMenuItem. needRefreshAction decides whether the refresh item stays in the menu at
     * all; all three flags survive recreation through the instance state bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Tints for the controls. applyThemeColors sets both; the shuffle and repeat icons use
     * activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor   = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Used to post UI work to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * This {@link ServiceConnection} lets us communicate directly
     * with {@link AudioService}.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // Takes the service object out of the binder and marks it bound before anything below
            // reads audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Done here because the seek bar stays disabled until a service exists and plays this
            // activity's playlist.
            setupSeekBar();

            // Blink the current time while playback is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // If the service has no playlist or an empty one, it takes this one with start index 0
            // and auto-play off, so binding alone does not start sound. If its playlist matches
            // this one (isSameAs), the activity adopts the service's object and the adapter is
            // pointed at it so rows reflect the service's state. A different non-empty service
            // playlist is left playing untouched.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                        servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;

                            // Use the service's playlist and clear the track position
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }

                // A reload requested before the service was bound is carried out here, starting
                // from track 0.
                if (needsReload)
                {
                    playTrackAt(0);
                    needsReload = false;
                }
            }

            // The icons are redrawn once the service is known, because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it keeps the service and queues loading of this
     * activity's cache file; on disconnect it clears the flag and drops cacheStore.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.queueLoad("Audio163925_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Creates a text string for the "Now playing" notification based on
     * the information in the given {@link AudioItem}.
     *
     * @param audioItem
     */
    private String getNowPlayingText(final AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" with only the parts that are present, adds the URI
        // when shouldShowUri allows it, and wraps the result in the listening_to string. Example:
        // title "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)"; if the
        // URI "u" should show, it becomes "Song (Band, 1999) u".
        String nowPlayingText = "";

        // Assemble the now playing information
        if (audioItem != null)
        {
            nowPlayingText = audioItem.title;

            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String albumText =  audioItem.album;
                String artistText =  audioItem.artist;
                String yearText =  audioItem.year;

                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                hasAlbum = (albumText != null && albumText.length() > 0);
                hasArtist = (artistText != null && artistText.length() > 0);
                hasYear = (yearText != null && yearText.length() > 0);

                // Parentheses appear only if at least one of album, artist or year is non-empty.
                // The parts keep the order album, artist, year, joined by ", ".
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Add album, artist, and/or year to the now playing text
                    nowPlayingText += " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += albumText;
                        if (hasArtist)
                        {
                            nowPlayingText += ", " + artistText;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else
                        if (hasArtist)
                        {
                            nowPlayingText += artistText;
                            if (hasYear)
                            {
                                nowPlayingText += ", " + yearText;
                            }
                        }
                        else
                            if (hasYear)
                            {
                                nowPlayingText += yearText;
                            }
                    nowPlayingText += ")";
                }

                // Add the item's URI, if it should be shared
                if (audioItem.shouldShowUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else
            {
                // With no title, the URI alone is used and shouldShowUri is not consulted; with
                // neither a title nor a URI the text stays empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
                else
                {
                    nowPlayingText = "";
                }
            }
        }

        // A null item, or one with neither title nor uri, yields "".
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }


    /**
     * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted. The
     * group and position are stored first so the dialog callback, onRequestPermissionsResult and
     * onActivityResult can pick them up. The group number itself is the runtime permission request
     * code. If the permission is already held, the sound is set at once and the pending pair is
     * cleared.
     */
    private void setSoundWithPermission(final int soundType, final int position)
    {
        pendingRequestCode = soundType;
        pendingRequestArg = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown (the user refused before), a dialog
            // explains the request first, and only OK actually asks; Cancel or dismissing the
            // dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than soundType, so the request
                                // code is whatever group is pending when the user presses OK.
                                ActivityCompat.requestPermissions(Audio163925.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else
        {
            // Groups 1, 2 and 3 map to the matching RingtoneManager types. Any other group sets
            // nothing but still clears the pending pair.
            switch (soundType)
            {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }


    /**
     * Asks the playlist manager service to read the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     * maxAge is in milliseconds: onCreate passes 0 while track info is shown or pending and
     * 24*60*60*1000 = 86,400,000 otherwise, and onRestart passes 86,400,000.
     */
    private void loadPlaylist(final long maxAge)
    {
        // Load an existing audio playlist for the activity
        Intent loadIntent = new Intent(
            "com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.LOAD",
            null,
            Audio163925.this,
            Audio163925_PlaylistManager.class
        );

        // Pass the filename of the playlist and its maximum age
        loadIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163925_playlist.json");
        loadIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }


    /**
     * Contents of the track info dialog. They live in fields so onPrepareDialog can fill the view
     * whenever it is shown, and onSaveInstanceState can carry them across recreation;
     * trackInfoScrollY restores the description's scroll offset.
     */
    int  trackInfoScrollY;
    private View trackInfoView;

    /**
     * True while the info dialog should be on screen. OK and cancel set it false, onPrepareDialog
     * fills the view only while it is true, and onCreate uses it to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * If we're currently getting the track information, this is the
     * {@link com.meldetec.musiksundamp3.AudioItem} that we're getting info about.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch: a metadata, asset or file task. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared when results arrive or the fetch
     * fails.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last stream URI whose metadata fetch reported no connection or no stats page. It is volatile
     * so a write made in a listener callback is visible to readers on other threads.
     */
    volatile String lastBadStreamUri;

    /**
     * Fixed answers to the superclass's configuration hooks: a toolbar is shown, custom window
     * color is not handled here, analytics type is "Audio", and this is not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Finds the view the first time and caches it; if the layout has no time_total view the call
     * does nothing.
     */
    private void setTotalTimeText(final String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Takes a RingtoneManager type, not a context menu group. setRingtone passes the type it was
     * given, and any value other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType)
    {
        String settingName;

        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            settingName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            settingName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            settingName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return settingName;
    }

    /**
     * The playlist object goes to the manager through a static setter, not inside the intent, so
     * it must be set before startService runs; the intent carries only the file name. Called from
     * onStop and after each PLAYLIST_LOADED broadcast.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Intent saveIntent = new Intent(
            "com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.SAVE",
            null,
            Audio163925.this,
            Audio163925_PlaylistManager.class
        );

        // Pass the filename of the playlist
        saveIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163925_playlist.json");

        // Hand the playlist to the playlist manager
        Audio163925_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }


    /**
     * A swatchRgb of -1 means no swatch: activeColor then comes from the toolbar theme's text
     * color if such a theme exists, and otherwise keeps its previous value (0xDFFFFFFF at first).
     * Opaque white, 0xFFFFFFFF, is also the int -1, so it takes the same theme branch.
     */
    private void applyThemeColors(final int swatchRgb)
    {
        if (swatchRgb == -1)
        {
            // Use theme colors
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                // Toolbar theme has a different color scheme than the main theme
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            activeColor = swatchRgb;
        }

        // inactiveColor is a dimmed activeColor when a toolbar theme exists, and equals
        // activeColor otherwise. Shuffle and repeat get it here until their update methods retint
        // them by mode.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            // Toolbar theme has a different color scheme than the main theme
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Set the current track's name view from a "Now playing" string.
     */
    private void setTrackTitle(final String nowPlayingText)
    {
        // statusText is updated even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = nowPlayingText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Looks up the seek bar again on each call, because onStop sets it to null. The bar is enabled
     * only when the service exists and plays this activity's playlist. Max is the service duration
     * and progress the current position, in the units the service returns. A value of -1 from the
     * service is shown as 0:00.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is copied from the service only while trackTitleView is null,
                    // which happens after playTrackAt or onStop cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // The updater is posted only while playing. It reposts itself every 1000 ms
                    // until isPlaying turns false, and a later Playing broadcast calls
                    // setupSeekBar, which starts it again.
                    if (audioService.isPlaying())
                    {
                        // Kick off the progress updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // No current track
                    seekBar.setProgress(0);
                }

                // Watch for seeks from the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only drags by the user seek. Progress set from code arrives with
                        // fromUser false and is ignored. If another playlist is playing, only the
                        // label moves and the service keeps its position.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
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

                // The service is known to be non-null here, since this branch requires
                // isPlayingCurrentPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Modifies the play and pause buttons' state as appropriate,
     * based on whether the player is currently playing this activity's playlist.
     *
     * @param isPlaying Whether the player is currently playing media.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Playback of some other playlist counts as not playing here, so the play button stays
        // visible, and pressing it switches the service to this activity's playlist.
        boolean isMyTrackPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isMyTrackPlaying == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isMyTrackPlaying == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the current time text next to the seek bar.
     */
    private void setCurrentTimeText(final String currentTime)
    {
        // Finds the view on first use and caches it; the blinker runnable also relies on this
        // cached currentTimeView.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Makes the refresh button show a spinner (Progress Indicator).
     */
    private void showRefreshProgress()
    {
        // refreshMenuItem is null until onCreateOptionsMenu has run, or when the menu keeps no
        // refresh item. The flag lets onCreateOptionsMenu show the spinner later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner (Progress Indicator).
     */
    private void hideRefreshProgress()
    {
        // The deferred flag is also cleared, so a later menu creation does not bring the spinner
        // back.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The first call creates the AudioListAdapter with this activity as context, click listener
     * and context-menu listener; later calls only swap in the current playlist. The list then
     * scrolls to the first visible row that savePlaylistState stored under "listIndex", or to row
     * 0 if nothing was stored.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // Show the playlist
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio163925
                ));
            }
            else
            {
                final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restore the last scrolling position
                int firstVisibleIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // If the playlist was flagged as "needs reload"
            if (needsReload && playlist != null && audioService != null)
            {
                // Because && binds tighter than ||, playback restarts at track 0 when the service
                // is stopped, or when it is paused on another playlist. If it is playing, or
                // paused on this playlist, nothing restarts. needsReload is cleared either way.
                boolean samePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylistPlaying)
                {
                    // Restart from the beginning
                    playTrackAt(0);
                }

                needsReload = false;
            }
        }
    }

    /**
     * Return the active shuffle mode, by first checking
     * shared preferences, getting playlist information
     * from the current playlist and the service or
     * taking the default value if all else fails.
     *
     * @return The desired shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The mode is stored under PLAYLIST_MODE in the shared "AudioActivity" preferences file,
        // which setShuffleMode writes. A default name is always supplied, and valueOf throws on an
        // unknown name rather than returning null, so the playlist and service fallback runs only
        // when no preferences object was returned.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // If the preferences are accessible, get the shuffle mode from them
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            // Could not retrieve it from the preferences, get it from the current playlist or the service
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the activity playlist and on the service playlist, which may be the same
     * object after onServiceConnected. SHUFFLE reshuffles, then the mode is stored so
     * getShuffleMode returns it later. A non-empty toastMessage is shown; the menu path passes
     * null and shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is reshuffled only when hasSameOrder reports a difference.
                // With no activity playlist it is always reshuffled.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the current state in shared preferences in case the service gets bounced later
        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so a service restart right
                // afterwards already sees the new mode in preferences.
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Change the icon of the shuffle indicator to match the
     * current state.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        // Get the indicator ImageView
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle state shows mainly through the tint: SEQUENTIAL and any other value reset the
        // image and use inactiveColor, while SHUFFLE keeps the current image and uses activeColor.
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Return the active repeat mode, by first checking
     * shared preferences, getting playlist information
     * from the current playlist and the service or
     * taking the default value if all else fails.
     *
     * @return The desired repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Mirrors getShuffleMode: the value comes from REPEAT_MODE in the same preferences file
        // with default OFF, and the playlist or service fallback runs only when no preferences
        // object was returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // If the preferences are accessible, get the repeat mode from them
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            // Could not retrieve it from the preferences, get it from the current playlist or the service
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        // Unlike shuffle, the service is told through setRepeatMode rather than by editing its
        // playlist object, while the activity playlist gets the field set directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the current state in shared preferences in case the service gets bounced later
        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Show a toast message, if one is given
            showToast(toastMessage);
        }
    }

    /**
     * Change the icon of the repeat indicator to match the
     * current state.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        // Get the indicator ImageView
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // OFF uses the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
        // and ALL_TRACKS the plain icon in activeColor, so on-states are told apart by icon and
        // off by tint.
        if (repeatIndicator != null)
        {
            // Update the indicator image with the current repeat mode
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Play a track at a position.
     *
     * @param position The index of the position in the playlist to advance to.
     */
    private void playTrackAt(final int position)
    {
        // Move to the requested track
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Get a reference to the new track
        AudioItem audioItem = null;

        // The item is read through the adapter to confirm the position exists. Nothing is sent
        // when the adapter is missing, returns no item, or audioService is null. recyclerView is
        // used without a null check, so it must already be set, as onCreate does.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }

        // If an audio item is returned, send it to the service
        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The service takes this playlist with start index 0 and auto-play off. The track
                // to play travels as TRACK_INDEX in the play intent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next setupSeekBar copy the service's
                // now-playing text into the title.
                trackTitleView = null;
                // Without a binding, the same play intent is used to bind, and onServiceConnected
                // later sets up the seek bar; with a binding the seek bar is refreshed now.
                if (serviceBound == false)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    setupSeekBar();
                }
            }
        }
    }


    /**
     * Sets the track at the given position as ringtone, notification sound
     * or alarm sound, or shows a {@link Toast} message explaining why it can't.
     *
     * @param position The index of the track in the playlist.
     * @param soundType The {@link RingtoneManager} type of the sound to set.
     */
    private void setRingtone(final int position, final int soundType)
    {
        // The checks run in order: external storage mounted, playlist present, item at the
        // position, not a live stream, and, for ringtones only, a phone radio. The first failing
        // check shows a long toast and nothing else happens. Otherwise the work is handed to
        // SetRingtoneService, whose result comes back as a broadcast for SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(position))
                {
                    itemToSet = playlist.getItem(position);
                }

                if (itemToSet != null)
                {
                    if (itemToSet.source.isLive())
                    {
                        // Live stream item
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on devices that report PHONE_TYPE_NONE.
                        if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // Display an error that we can't set a ringtone
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        else
                        {
                            // Set the ringtone, notification sound, or alarm sound
                            Intent newIntent = new Intent(this, SetRingtoneService.class);

                            // The whole AudioItem travels as an extra, together with the playlist
                            // folder, which the service needs to locate the file.
                            newIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", itemToSet);
                            newIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            newIntent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(newIntent);
                        }
                    }
                }
                else
                {
                    // Could not get the current audio item!
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                // No playlist!
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            // Display a Toast message indicating that we can't set a ringtone
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Expand a playlist. This will be called when the playlist fails to load
     * or needs to be refreshed.
     */
    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the track resources. The answer
        // comes as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; both stop the
        // spinner started at the end of this method.
        Intent intent = new Intent(
            "com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio163925_PlaylistManager.class
        );

        // Unlike onCreate, the builder is not given fromResources here; it carries only the file
        // name, source, current modes and class name, and the track array resource ids travel in
        // the intent for the manager to use.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio163925/playlist_635539_417767_163925";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Handed over statically before startService, because the manager reads this playlist when
        // it handles the EXPAND intent.
        Audio163925_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio163925_track_files);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio163925_track_titles);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163925_track_descriptions);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio163925_track_types);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163925_playlist.json");

        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Set the refresh action view to indeterminate
        // and animate it
        showRefreshProgress();
    }

    /**
     * Shows the given message in a reused {@link Toast}.
     *
     * @param toastMessage The message to display.
     */
    private void showToast(final String toastMessage)
    {
        // Empty or null messages are dropped. One Toast instance is reused, so rapid toggles
        // replace its text instead of queueing several toasts.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                // Show the new toast
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Returns TRUE unless the device has no telephony, since
     * ringtones can't be set on WiFi-only devices.
     */
    private boolean hasCellularService()
    {
        // Starts as true, so a missing TelephonyManager or a phone type not listed below (for
        // example SIP) counts as cellular; only PHONE_TYPE_NONE gives false.
        boolean hasCellular = true;

        // Determine whether the device has cellular telephony capability
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType)
            {
            case TelephonyManager.PHONE_TYPE_NONE:
                hasCellular = false;
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_GSM:
                hasCellular = true;
                break;
            }
        }

        return hasCellular;
    }

    /**
     * Whether the app may change system settings (always true before API 23).
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so the version test must come first
        // and short-circuit on older devices.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }


    private void showPermissionDialog(
        final String msg,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener
    )
    {
        // One listener serves both buttons, and callers tell them apart by the which value
        // (BUTTON_POSITIVE for OK). Back or an outside tap goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Example: after a fetch of stream "x" failed and set lastBadStreamUri to "x",
     * differsFromLastBad("x") is false and the info dialog opens empty without fetching, while
     * differsFromLastBad("y") is true.
     */
    private boolean differsFromLastBad(final String uri)
    {
        // A null value is never new, and a value equal to lastBadStreamUri is not new either.
        if (uri != null &&
            uri.equals(lastBadStreamUri) == false)
        {
            return true;
        }

        return false;
    }

    @Override
    protected void setContentView()
    {
        // recyclerView is later used without null checks, so this layout must contain the recycler
        // view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * On API 23 and later, changing system sounds needs the write-settings grant, which has no
     * runtime dialog. OK opens the system page for this package with request code 50, and
     * onActivityResult continues from the stored pending pair. Cancel or dismissing clears the
     * pair.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position)
    {
        pendingRequestCode = soundType;
        pendingRequestArg = position;

        // Ask the user to allow changing system settings
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Uses Playlist.isSameAs rather than ==, so a separately built playlist can match the one
        // the service plays. The result is false when either side is null.
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaylistState()
    {
        // Writes to the activity's private preferences (getPreferences), which is a separate file
        // from the shared mode preferences. Called in onPause and before a refresh;
        // refreshPlaylistView reads "listIndex" back. Nothing is saved while layoutManager is
        // null.
        if (layoutManager != null)
        {
            // Save the scroll position as a preference
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list, so it is
            // stored as 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
            {
                // NO_POSITION is -1; storing 0 keeps scrollToPosition on a valid row.
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Both callers assign playlist = newPlaylist first, so the identity test compares with the
        // new list. If the service list is not identical and does not match newPlaylist, the
        // method returns early and the service keeps its own list. Example: the service index 3
        // now holds a different item than the one playing; indexOf finds the playing item at 5, so
        // newPlaylist's current index becomes 5.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getSyncLock();
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Get the index of the playing item from the service
                    int position = servicePlaylist.getCurrentIndex();
                    // A service index of -1, or one pointing at a different item than the service
                    // is playing, triggers a lookup of the playing item in the new list, first by
                    // item and then by URI.
                    if (position == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        // Try to look up the current item in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Take over the playback state of the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or after the sync above; the service then
            // takes the new list, so it plays from the object this activity shows.
            audioService.setPlaylist(newPlaylist);
            // No seek position
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Cleared at once so a cancel or rotation no longer treats a fetch as pending. The dialog
        // work is posted to the handler, which runs it on the thread that created the activity.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // TrackInfo2.empty() is compared by identity. Any other instance, even one with
                    // no data, takes the metadata branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // With a stream title, the dialog title is the item title, a blank line,
                        // then the stream title; otherwise it is just the item title.
                        if (trackInfo.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds one line each for online or offline (online != 0), current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                            (
                                trackInfo.online != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate
                        );
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog reuses a dialog created earlier and runs onPrepareDialog, which
                    // copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        // Each item's id is the row position and its group id the action; onContextItemSelected
        // reads both back. Track info is offered only when the item exists, and the ringtone item
        // also requires a phone radio. Invalid positions get an empty menu.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    // We couldn't get the audio item, so set the title to something generic
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Display options based on which options were enabled
                // and the services that the device has (in this case,
                // cellular telephone service, since ringtones can
                // only be set on cell phones.)
                if (ringtoneMenuEnabled)
                {
                    if (hasCellularService())
                    {
                        // Allow the user to set the ringtone
                        menu.add(
                            CONTEXT_MENU_GROUP_RINGTONE,
                            position,
                            0, R.string.audio_context_menu_ringtone
                        );
                    }
                }
                if (notificationMenuEnabled)
                {
                    // Allow the user to set the notification sound
                    menu.add(
                        CONTEXT_MENU_GROUP_NOTIFICATION,
                        position,
                        0, R.string.audio_context_menu_notification_sound
                    );
                }
                if (alarmMenuEnabled)
                {
                    // Allow the user to set the alarm sound
                    menu.add(
                        CONTEXT_MENU_GROUP_ALARM,
                        position,
                        0, R.string.audio_context_menu_alarm_sound
                    );
                }
                if (shareMenuEnabled)
                {
                    // Allow the user to share the track
                    menu.add(
                        CONTEXT_MENU_GROUP_SHARE,
                        position,
                        0, R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get the shuffle mode submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored modes: any shuffle mode other than
        // SEQUENTIAL checks "on".
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleModeChoice = shuffleSubMenu.findItem(
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on)
                );
                if (shuffleModeChoice != null)
                {
                    shuffleModeChoice.setChecked(true);
                }
            }
        }

        // Get the repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts as off, so an unexpected repeat mode checks the off entry.
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF:
                    optionId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    optionId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    optionId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem repeatModeChoice = repeatSubMenu.findItem(optionId);
                if (repeatModeChoice != null)
                {
                    repeatModeChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // Items that leave consumed false go to super.onOptionsItemSelected. This includes the
        // shuffle entries, which never set it, and the repeat entries when there is no playlist.
        boolean consumed = false;

        int id = menuItem.getItemId();
        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }

                consumed = true;
                break;

            // The scroll position is saved first because the expanded playlist replaces the list,
            // and refreshPlaylistView then restores "listIndex".
            case R.id.refresh:
                // Save the current playlist state
                savePlaylistState();

                // Re-expand the playlist, which should reinitialize it
                expandPlaylist();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();
                consumed = true;

                break;
            }

            // Prefers the service's now-playing text unless it equals no_track, then adds the
            // current item's URI when shouldShowUri allows. Without a service track it formats the
            // playlist's current item with getNowPlayingText; with nothing at all it uses the
            // default title. Example: service text "Song" with the URI hidden gives
            // listening_to("Song").
            case R.id.share:
            {
                // Share what is playing via common methods (e-mail, text, etc.)
                String nowPlayingText = "";

                // Check to see whether the service has a current track
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();

                    // Assemble the now playing information
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0)
                    {
                        if (nowPlayingTitle.equals(getString(R.string.no_track)) == false)
                        {
                            nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        if (item.shouldShowUri())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText += " ";
                            }

                            // Add the item's URI
                            nowPlayingText += item.uri;
                        }
                    }
                }
                else
                {
                    // No current track in the service, use the playlist's current item
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppHelper.getDefaultTitle(this, fallbackNameId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                consumed = true;
                break;
            }
        }

        return (consumed || super.onOptionsItemSelected(menuItem));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Load the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is set to always show twice, the second time together with its icon.
        if (shareOptionEnabled)
        {
            MenuItem actionBarShareItem = menu.findItem(R.id.share);
            if (actionBarShareItem != null)
            {
                actionBarShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionBarShareItem != null)
                {
                    actionBarShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionBarShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the menu option
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Finding it here is the
        // first moment a deferred spinner (startProgressWhenReady) can be shown.
        if (needRefreshAction)
        {
            // Get a reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                // Set the refresh action view to indeterminate
                // and animate it
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, and -1 goes straight to super. Each listed group
        // returns true after its case, even when a check inside stopped the action; unknown groups
        // go to super.
        boolean contextItemSelected;

        // The item id holds the position of the track in the playlist
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
            // Only stores the pending item and opens the progress dialog; the fetch itself starts
            // in onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem linkedItem = playlist.getItem(menuItemIndex);
                    if (linkedItem != null)
                    {
                        linkedItem.source.isLive();

                        // The progress dialog starts getting the track information
                        pendingTrackInfoItem = linkedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
            break;

            // The write-settings grant is checked first; without it, the system page opens with
            // request code 50. The storage permission is then checked inside
            // setSoundWithPermission, which onActivityResult calls when the page returns.
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, menuItemIndex);
                    }

                }
            }
            break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, menuItemIndex);
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_ALARM:
            {
                // Allow the user to set the alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(CONTEXT_MENU_GROUP_ALARM, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, menuItemIndex);
                    }
                }
            }
            break;
            // Shares the same text getNowPlayingText builds for this row, falling back to the
            // default title; a missing playlist or item shows a toast instead.
            case CONTEXT_MENU_GROUP_SHARE:
            {
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    // Share the track's now playing text
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        // If an item was returned
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppHelper.getDefaultTitle(this, fallbackNameId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            // Could not get the audio item!
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else
                    {
                        // No playlist!
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // Only cacheable, non-live items are downloaded. The direct call passes true as its
            // last argument, and the intent path sends AUTOPLAY true.
            case CONTEXT_MENU_GROUP_DOWNLOAD_NORMAL:

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            // If the cache service is bound, download through it
                            if (cacheService != null)
                            {
                                // The high-priority case below passes false in both places.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                // Otherwise start the cache service with a download request
                                Intent downloadIntent = new Intent(
                                    "com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_HIPRIORITY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            // If the cache service is bound, download through it
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                // Otherwise start the cache service with a download request
                                Intent downloadIntent = new Intent(
                                    "com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback here.
            case CONTEXT_MENU_GROUP_STOPDOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and stream both go through playTrackAt.
            case CONTEXT_MENU_GROUP_PLAY:
                // Play the selected track
                playTrackAt(menuItemIndex);
                break;

            case CONTEXT_MENU_GROUP_STREAM:
                playTrackAt(menuItemIndex);
                break;

            // Acts only when the row is the current track of the playlist the service plays; other
            // rows do nothing but still count as handled.
            case CONTEXT_MENU_GROUP_PAUSE:
            {
                boolean isCurrentTrack = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex))
                    {
                        isCurrentTrack = true;
                    }
                }

                if (isCurrentTrack)
                {
                    // The selected track is the current one, pause it
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio163925.this,
                        audioService.getClass()
                    ));
                }
            }
            break;

            case CONTEXT_MENU_GROUP_STOP:
            {
                boolean isCurrentTrack = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex))
                    {
                        isCurrentTrack = true;
                    }
                }

                if (isCurrentTrack)
                {
                    // The selected track is the current one, stop it
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio163925.this,
                        audioService.getClass()
                    ));
                }
            }
            break;

            // For the current track, the service seeks to 0 and cached progress resets if the
            // cache service is bound. For other tracks only the cached progress resets, which
            // needs the cache service. The list redraws only when one of these happened.
            case CONTEXT_MENU_GROUP_REWIND:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex))
                    {
                        // The selected track is the current one, go back to its start
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file for the row's URI, directly or through a DELETE intent when
            // the cache service is not bound.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                "com.meldetec.musiksundamp3.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            } // End of outer switch()

            contextItemSelected = true;
        }
        else
        {
            contextItemSelected = super.onContextItemSelected(item);
        }

        return contextItemSelected;
    }


    /**
     * Cancelled and cleared in onStop so its onPostExecute does not touch a stopped activity's
     * list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Copies the service position to the seek bar and label, then reposts itself after 1000 ms
     * while the service reports playing. It stops once the service or seek bar is null, and onStop
     * sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        // A -1 position is passed to setProgress, which clamps it to 0, and the
                        // label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Trigger the next update again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run toggles the current-time label between visible and invisible. The Paused handlers
     * start the blinker; the Stopped, Playing and Preparing handlers stop it and force the label
     * visible again.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio163925_activity_title);

        // Hook up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub. setInflatedId(View.NO_ID) keeps the inflated layout's
        // own id, and if inflation returns null the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                // The music controls could not be displayed
                stub.setVisibility(View.GONE);
            }
        }

        // Wire the play and pause buttons to call the onClick()
        // method below
        if (playButton == null)
        {
            // The play and pause fields are filled here and reused later by
            // updatePlayPauseButtons.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Hook up the previous, next, shuffle and repeat buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Fixed size is declared so item changes do not force the RecyclerView itself to be
        // remeasured.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once, from the app theme, for use as the fallback share title.
        if (fallbackNameId == -1)
        {
            fallbackNameId = AppHelper.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        // If we're re-inflating after rotating or changing dpi
        if (savedInstanceState != null)
        {
            // These keys must match the ones onSaveInstanceState writes, or the restored dialog
            // and menu state will be blank.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is shown or about to be shown
            gettingTrackInfo = (pendingTrackInfoItem != null || showingTrackInfo);

            trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY      = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText            = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction       = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any reload wish from an earlier instance is dropped; only onServiceConnected and
        // refreshPlaylistView act on the flag.
        needsReload = false;

        // If the manager is idle, the playlist source is decided now. If a load or expansion is
        // already running, its result arrives by broadcast, and only the menu flags and spinner
        // are refreshed here.
        if (!Audio163925_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check to see if the current playlist is expandable
            playlistIsExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio163925_track_types,
                    R.array.Audio163925_track_files
                );
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // The day limit is 24*60*60*1000 = 86,400,000 ms; 0 is passed while track info is
                // showing or pending.
                long expirationTime = 0;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    // The track info is being or about to be displayed
                    expirationTime = 0;
                }
                else
                {
                    // By default, the playlist should expire in 1 day
                    expirationTime = 24*60*60*1000;
                }

                // Load a playlist
                loadPlaylist(expirationTime);
            }
            else
            {
                // Build the playlist right away
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Non-expandable tracks are read straight from the resource arrays, so the list
                // appears without a broadcast round trip.
                builder.fileName = "Audio163925/playlist_635539_417767_163925";
                builder = builder.fromResources(this, R.array.Audio163925_track_files, R.array.Audio163925_track_titles, R.array.Audio163925_track_descriptions, R.array.Audio163925_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                // Show the playlist
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null)
            {
                // Update the needRefreshAction flag and the playlistIsExpandable flag
                playlistIsExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio163925_track_types,
                        R.array.Audio163925_track_files
                    );
                needRefreshAction = playlistIsExpandable;
            }

            // If the playlist is being loaded
            boolean expanding =
                Audio163925_PlaylistManager.isExpanding(this);
            // Turns the refresh button into a spinner while an expansion that is still running
            // finishes.
            if (expanding)
            {
                // Turn the refresh button into a spinner
                showRefreshProgress();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog call for an id, after onCreateDialog on the first. For track
        // info it fills trackInfoView from the fields; for the progress dialog it starts the
        // fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo)
            {
                // Each section (artist, album, year, stream statistics, description) is shown with
                // its heading and divider line when its text is non-empty, and hidden entirely
                // otherwise.
                if (trackInfoView != null)
                {
                    // Configure the track info view
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title falls back to the track_has_no_title string.
                    if (tv != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Hide the heading if there is no artist information
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            // Show the artist information
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the section
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Hide the heading if there is no album information
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            // Show the album information
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the section
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Hide the heading if there is no year information
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            // Show the year information
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the section
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Hide the heading if there is no shoutcast information
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            // Show the shoutcast information
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide the section
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Hide the heading if there is no description
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            // Show the description information
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out
                                // and the content height includes it.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Hide the section
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO_PROGRESS:
        {
            final AudioItem audioItem = pendingTrackInfoItem;
            // No pending item, for example after recreation without one, dismisses the progress
            // dialog and tells the user that no track info could be had.
            if (audioItem != null)
            {
                // Live streams fetch station metadata by URI. Other items read tags through an
                // asset or file task, and both paths end by showing DIALOG_TRACK_INFO.
                if (audioItem.source.isLive())
                {
                    final String streamUri = audioItem.uri;
                    // A null URI is never new, so such a stream shows empty info without a fetch.
                    // Only a URI differing from lastBadStreamUri is fetched.
                    if (differsFromLastBad(streamUri))
                    {
                        pendingTrackInfoItem = audioItem;

                        // onLoaded comes back through showTrackInfo, which posts the dialog work
                        // to the handler.
                        MetadataFetchTask.LoadListener metadataListener =
                            new MetadataFetchTask.LoadListener()
                        {
                            @Override
                            public void onLoaded(final TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onStatus(String uri, int code)
                            {
                                // A stream that had no connection or no 7.html page is
                                // remembered, so the next request shows empty info without a fetch.
                                if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_CONNECTION)
                                {
                                    lastBadStreamUri = uri;
                                }
                            }
                        };
                        // Stored in trackInfoTask so that cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(streamUri);
                    }
                    else
                    {
                        // A repeat of the last failed URI, or a null URI, shows the dialog with
                        // only the item's title and description.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    InfoCallback fileListener =
                        new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo)
                        {
                            // Tags go to the artist, album and year sections; without tags they
                            // are blank. Title and description always come from the item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    pendingTrackInfoItem = audioItem;

                    // Packaged assets are opened through the AssetManager.
                    if (audioItem.isAsset())
                    {
                        AssetTrackTask assetTrackTask = new AssetTrackTask(fileListener);
                        trackInfoTask = assetTrackTask;

                        try
                        {
                            // Get the path to the asset file
                            String assetPath = audioItem.uri;
                            // The playlist folder is prefixed when set; example: folder "a" and
                            // uri "t.mp3" open "a/t.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                assetPath = playlist.folder + "/" + audioItem.uri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            // Read the track info from the asset file
                            assetTrackTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // A missing or unreadable asset still opens the info dialog with just
                            // title and description instead of an error.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset, non-live items are passed by URI string to the file task.
                        FileTrackTask fileTrackTask = new FileTrackTask(fileListener);
                        trackInfoTask = fileTrackTask;
                        fileTrackTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Audio163925.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called once per id until removeDialog discards it. The info dialog inflates
        // trackInfoView here, which onPrepareDialog and onSaveInstanceState then read.
        Dialog dialogBox;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            dialogBox = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog and onPrepareDialog stops filling it.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }

        case DIALOG_TRACK_INFO_PROGRESS:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog builds a fresh one. With no task running, the cancel only closes
            // it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });

            dialogBox = progressDialog;
            break;
        }

        default:
            dialogBox = super.onCreateDialog(id);
            break;
        }

        return dialogBox;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses. If the grant is now present
        // and a request is pending, the flow continues with the storage permission step; otherwise
        // the pending pair is cleared.
        switch (requestCode)
        {
        case 50:
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingRequestArg != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults
    )
    {
        // The request codes are the sound groups 1 to 3 set by setSoundWithPermission, and the
        // position comes from pendingRequestArg. A refusal or an empty result array sets nothing.
        switch (requestCode)
        {
        case CONTEXT_MENU_GROUP_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case CONTEXT_MENU_GROUP_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case CONTEXT_MENU_GROUP_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every request code, including ones passed to super, so a stale pair never
        // carries into a later request.
        pendingRequestCode = -1;
        pendingRequestArg  = -1;
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor)
    {
        // A background of -1 means no swatch, so the controls keep their current background.
        boolean validColor = (backgroundColor != -1);
        if (validColor)
        {
            toolbarColor = backgroundColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // titleTextColor goes through unchanged, and -1 selects the theme colors in
        // applyThemeColors.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status triggers another expansion,
        // SAVED reloads with a one-day limit (86,400,000 ms), and any other status does nothing.
        if (playlistIsExpandable)
        {
            AdManager.refresh();

            // Check the playlist status
            PlaylistStatus playlistStatus =
                Audio163925_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            // Otherwise just load the playlist
            else
            {
                if (playlistStatus == PlaylistStatus.SAVED)
                {
                    // The playlist expires after one day
                    final long maxAge = (24*60*60*1000);

                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running; onCreate treats its presence
        // like a visible dialog when it picks the playlist max age.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // lastBadStreamUri is persisted because differsFromLastBad uses it to decide whether to
        // fetch a stream again.
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Lets the activity know a configuration change is under way; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved at every pause so that refreshPlaylistView can return to the same row later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        // The player type is refreshed from preferences each time the activity becomes visible.
        super.onStart();

        // Get the latest player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding here and unbinding in onStop keeps the connection only while the activity is
        // visible. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound &&
            !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Bind to the service
            Intent intent = new Intent(
                "com.meldetec.musiksundamp3.audio.action.START",
                null,
                this,
                AudioService.class
            );
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the service and ringtone receivers
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, so a start never registers one twice.
            IntentFilter intentFilter =
                new IntentFilter("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                Audio163925.this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // Register to receive updates from the Set Ringtone Service
            IntentFilter ringtoneFilter =
                new IntentFilter("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.meldetec.musiksundamp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                Audio163925.this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Register to receive updates from the playlist manager
            IntentFilter playlistFilter =
                new IntentFilter("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                Audio163925.this.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Called again because onStop cleared the seek bar; without a service yet, the bar stays
        // disabled until onServiceConnected.
        setupSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which avoids
        // two writes of the same file at once.
        if (playlistIsExpandable)
        {
            // Save the playlist unless it is being saved already
            boolean isSaving = Audio163925_PlaylistManager.isSavingOrExpanding(this);
            if (isSaving == false)
            {
                savePlaylist();
            }
        }

        // The sync task is cancelled so its result does not redraw a stopped activity's list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If bound to the service
        if (serviceBound || serviceBindRequested)
        {
            // Unbind from the service
            unbindService(audioServiceConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unregister the receivers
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

        // The cached views are dropped so setupSeekBar and the title updates look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh progress indicator
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any track info fetch still running.
        super.onDestroy();

        // Cancel any outstanding asynchronous tasks
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Callbacks arriving later find no service and skip their work.
        audioService = null;
    }

    // View.OnClickListener implementation
    @Override
    public void onClick(View v)
    {
        int id = 0;

        if (v != null)
        {
            id = v.getId();

            // Play hands the service this activity's playlist and starts at its current index, or
            // 0 without a playlist. Pressing play while another playlist plays therefore switches
            // to this one.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio163925.this,
                        audioService.getClass()
                    );
                    // Without a playlist the index is 0, and the service is given a null playlist.
                    playIntent.putExtra(
                        "com.meldetec.musiksundamp3.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0)
                    );
                    playIntent.putExtra(
                        "com.meldetec.musiksundamp3.extra.PLAYER_TYPE",
                        0
                    );
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio163925.this,
                        audioService.getClass()
                    ));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio163925.this,
                        audioService.getClass()
                    ));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous goes to it as a rewind action.
                // Otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(
                        audioService.getRewindAction(),
                        null,
                        Audio163925.this,
                        audioService.getClass()
                    ));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null)
                        {
                            ra.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // No current playlist
                        Toast.makeText(
                            Audio163925.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next works the same way: the service gets a skip action while it plays this
                // playlist, and otherwise the playlist advances locally with reason MANUAL.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(
                        audioService.getSkipAction(),
                        null,
                        Audio163925.this,
                        audioService.getClass()
                    ));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null)
                        {
                            ra.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // No current playlist
                        Toast.makeText(
                            Audio163925.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Process the shuffle mode toggle event
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between two states and shows a toast naming the new one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Process the repeat mode toggle event
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
                switch (repeatMode)
                {
                case OFF:
                    // off -> single
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // single -> all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // all -> off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }


    /**
     * Background pass that reconciles the cache service's entries with the playlist. It clears
     * downloaded flags whose files are gone, resumes queued downloads, marks the service's current
     * item as streaming, playing or paused, and sets other playing marks to stopped. The Boolean
     * result tells onPostExecute whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio163925 owner;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean cacheChanged = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean cacheOnStorage = CacheSettings.isCacheEnabled();

                // Check the resume caching preference as well
                boolean resumeCaching = CacheSettings.isQueuedDownloadEnabled();

                // If the audio service is running
                if (owner.audioService != null)
                {
                    // With another playlist playing, currentItem is AudioItem.empty(), so no row
                    // matches as current.
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem currentItem = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = owner.playlist.size();

                    // Synchronize the cache with the playlist, and the
                    // playlist with the cache
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(currentItem);

                            // If the current item is in the cache
                            if (owner.cacheService.contains(fileName))
                            {
                                CacheItem item = owner.cacheService.getItem(fileName);
                                boolean markedDownloaded = item.downloaded;

                                // If the item is marked downloaded but the file is
                                // missing, clear the flag in the cache
                                boolean playable =
                                    (cacheOnStorage) && (owner.cacheService != null) && (
                                        fileName != null && fileName.length() > 0
                                    ) && (new File(owner.cacheService.getFilePath(fileName)).exists());
                                // A file counts as playable only when storage caching is enabled,
                                // the URI is non-empty and the cached file exists. With caching
                                // disabled, every downloaded flag is cleared.
                                if (markedDownloaded && !playable)
                                {
                                    owner.cacheService.setDownloaded(fileName, false);
                                    cacheChanged = true;
                                }

                                CacheItem.DownloadStatus status = item.status;
                                // If caching should resume and the file is queued for
                                // caching
                                if (resumeCaching && status == CacheItem.DownloadStatus.QUEUED)
                                {
                                    // Queued items resume only when queued downloads are enabled,
                                    // and only for cacheable, non-live items.
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    {
                                        owner.cacheService.download(
                                            audioItem.uri,
                                            false,
                                            false
                                        );
                                    }
                                }
                                // Otherwise, if the item is marked as playing or streaming
                                else
                                    if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                    {
                                        // If an audio item is not current, then make sure it is stopped
                                        if (!isCurrentPlaylist || !itemIsCurrent)
                                        {
                                            // A PLAYING or STREAMING mark on anything but the
                                            // service's current item is set to STOPPED.
                                            owner.cacheService.setStatus(fileName, CacheItem.DownloadStatus.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                            }

                            // If the item is the service's current item
                            if (isCurrentPlaylist && itemIsCurrent)
                            {
                                // And the audio is playing
                                if (owner.audioService.isPlaying())
                                {
                                    // The current item is marked STREAMING or PLAYING while sound
                                    // plays, and PAUSED when paused; a stopped service leaves its
                                    // mark unchanged.
                                    if (owner.audioService.isStreaming())
                                    {
                                        // Set the "streaming" flag
                                        owner.cacheService.setStatus(
                                            fileName,
                                            CacheItem.DownloadStatus.STREAMING
                                        );
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        // Set the current song to "playing"
                                        owner.cacheService.setStatus(
                                            fileName,
                                            CacheItem.DownloadStatus.PLAYING
                                        );
                                        cacheChanged = true;
                                    }

                                }
                                else
                                {
                                    if (owner.audioService.isPaused())
                                    {
                                        // Mark the current song as paused
                                        owner.cacheService.setStatus(
                                            fileName,
                                            CacheItem.DownloadStatus.PAUSED
                                        );
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // If the audio service is not running
                else
                {
                    // Just synchronize the cache with the downloads
                    int numItems = owner.playlist.size();

                    // Without a service, only downloaded flags are reconciled; play marks keep
                    // their stored values.
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            // If the current item is in the cache
                            if (owner.cacheService.contains(fileName))
                            {
                                CacheItem curItem = owner.cacheService.getItem(fileName);
                                boolean markedDownloaded = curItem.downloaded;

                                // If the item is marked downloaded but the file is
                                // missing, clear the flag in the cache
                                boolean playable =
                                    ((cacheOnStorage) && (owner.cacheService != null) && (
                                        fileName != null && fileName.length() > 0
                                    ) && (new File(owner.cacheService.getFilePath(fileName)).exists()));
                                if (markedDownloaded && !playable)
                                {
                                    owner.cacheService.setDownloaded(fileName, false);
                                    cacheChanged = true;
                                }

                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // A cancelled task skips the redraw, which matters because onStop cancels it.
            if (!isCancelled())
            {
                // If the cache changed, update the UI
                if ((Boolean)result && owner.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    // Receives messages from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Set up a {@link BroadcastReceiver} to listen for specific internal messages
     * from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback started from another screen does not change these controls.
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(action))
                {
                    // Audio status
                    String extraState = intent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
                    intent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);

                    // valueOf throws on a missing or unknown state string.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(extraState);

                    // Depending on the state sent by the service
                    switch (state)
                    {
                    // Stopped resets the bar and label, shows play, stops blinking, and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        // Reset the seek bar and update the UI
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // If the blinker is still running, turn it off
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null)
                        {
                            if (statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // setupSeekBar refreshes max and position and restarts the one-second updater.
                    case Playing:
                    {
                        setupSeekBar();

                        updatePlayPauseButtons(true);

                        // If the blinker is still running, turn it off
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    // Preparing takes the title from the service, shows pause and resets the time
                    // to 0:00 before playback begins.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // If the blinker is still running, turn it off
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }
                    default:
                        break;
                    } // End of "switch (state)"

                    // Redraw visible list items via the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows show each track's state, so every state change redraws the list.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    if ("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(action))
                    {
                        if (seekBar != null)
                        {
                            // Position in the same units as getPosition, defaulting to 0 when the
                            // extra is missing.
                            int seekPosition = intent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);

                            setCurrentTimeText(TimeFormat.format(seekPosition));
                        }
                    }
                    else
                        if ("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                            // Extract the now playing text that AudioService sent
                            String nowPlayingText = intent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");

                            // While stopped, a non-empty text is blanked unless the title
                            // currently shows no_track; an empty or missing text becomes no_track.
                            // Example: stopped with title "Song" gives an empty title.
                            if (nowPlayingText != null && nowPlayingText.length() != 0)
                            {
                                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                {
                                    if (statusText != null)
                                    {
                                        if (statusText.equals(getString(R.string.no_track)) == false)
                                        {
                                            nowPlayingText = "";
                                        }
                                    }
                                }
                            }
                            else
                            {
                                nowPlayingText = getString(R.string.no_track);
                            }

                            setTrackTitle(nowPlayingText);
                        }
                        else
                            if ("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(action))
                            {
                                // Nothing to do
                            }
                            else
                                if ("com.meldetec.musiksundamp3.broadcast.ERROR".equals(action))
                                {
                                    // Show the error message as the track title
                                    String error = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
                                    // A non-null error message replaces the track title.
                                    if (error != null)
                                    {
                                        setTrackTitle(error);
                                    }
                                }
            } // End of "Stick with the current playlist"
        }
    }

    /**
     * This receiver gets the results of {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // End of SetRingtoneReceiver

    /**
     * This broadcast receiver receives messages from {@link Audio163925_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Whether the service plays this activity's list is worked out before the playlist
            // field is replaced: true if the service has no playlist or one matching the old list,
            // false without a service. The new list takes the stored modes, is synced into the
            // service, shown, and saved again.
            if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service is playing this activity's playlist (or has none)
                boolean nowPlaying = false;

                if (audioService != null)
                {
                    nowPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has an active playlist
                    if (servicePlaylist != null)
                    {
                        nowPlaying = servicePlaylist.isSameAs(playlist);
                    }
                }

                // Get the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list back through its static getter; a null result
                // leaves the current playlist and view as they are.
                Playlist newPlaylist = Audio163925_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the playlist
                    refreshPlaylistView();

                    // Set the shuffle and repeat mode icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // The service is switched to the new object only when it was playing the old
                    // list or had none.
                    if (nowPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar and the play and pause buttons
                    setupSeekBar();

                    // Resumes the blinking label if playback of this list is paused.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        // Blink the current time while playback is paused
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else
                if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // Could not load a saved Audio playlist, so expand a new one
                    expandPlaylist();
                }
                else
                    if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // Same steps as a load, minus savePlaylist, because the expand request
                        // asked the manager to save; the spinner is hidden even when no playlist
                        // comes back.
                        Playlist newPlaylist = null;

                        boolean nowPlaying = false;

                        if (audioService != null)
                        {
                            nowPlaying = true;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // If the service has an active playlist
                            if (servicePlaylist != null)
                            {
                                nowPlaying = servicePlaylist.isSameAs(playlist);
                            }
                        }

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        // If the playlist was successfully expanded
                        newPlaylist = Audio163925_PlaylistManager.getLoadedPlaylist();
                        if (newPlaylist != null)
                        {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            // Show the playlist
                            refreshPlaylistView();

                            // Set the shuffle and repeat mode icons
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());

                            if (nowPlaying)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        hideRefreshProgress();
                    }
                    else
                        if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            // Get the status of the playlist manager
                            String playlistStatus = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");

                            if (playlistStatus != null)
                            {
                                // valueOf throws on an unknown status name; only ERROR_EXPANDING
                                // stops the spinner.
                                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                                switch (status)
                                {
                                case ERROR_EXPANDING:
                                    // The playlist could not be expanded, stop the refresh spinner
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
