/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of music controls, and plays
 * them through a bound AudioService that it drives with action intents and watches through
 * broadcasts. A playlist that is not expandable is built straight from resource arrays. Otherwise
 * Audio163919_PlaylistManager is asked to load, expand or save it, and PlaylistManagerReceiver
 * swaps the new instance into the playlist field, the adapter and, when it matches what the
 * service holds, the service. The playlist field, the audioService reference, statusText and the
 * pending request code and track index are shared by the receivers, the service connection, the
 * menus and the dialogs. onCreate builds the views and starts the first load, onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters them
 * again. Context menu entries carry the action in their group id and the track number in their
 * item id.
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
 * Registers itself as the click listener of the control buttons, and refreshList passes it three
 * times to AudioListAdapter: as context, as item-click listener and as context-menu listener.
 */
public class Audio163919 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Passed as the maximum age of the saved playlist file on a normal start and in onRestart;
     * onCreate passes 0 instead while a track info dialog is open or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;           // One day
    /**
     * Only onActivityResult looks for this code; the storage permission requests reuse the
     * ringtone type codes 1 to 3 as their request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;                // Request code for the write settings screen
    /**
     * Managed dialog ids: showDialog creates them through onCreateDialog, and onPrepareDialog
     * fills or starts them before each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Replaced whole by PlaylistManagerReceiver when a load or expansion finishes, and by the
     * service's own instance in onServiceConnected when the two are the same playlist, so code
     * must not hold on to an older reference.
     */
    private Playlist playlist;                                           // This playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it about the material parent.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, so it stays set between
     * onStop's unbind and the next bind; callers check it for null because broadcasts and clicks
     * can arrive before the first connection.
     */
    private AudioService audioService;                                   // Global audio service
    /**
     * bindRequested keeps onStart from calling bindService a second time while a connection is
     * pending; onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;                               // Set this when we bind the service
    private boolean serviceBound = false;                                // Set this when we've established connection with the service
    private AudioServiceReceiver audioServiceReceiver;                   // Listens for broadcasts from AudioService
    private AudioCacheService cacheService;                              // Global audio caching service
    private boolean cacheBound;                                          // Set this when we've established connection with the service
    private AudioCacheStore cacheStore;
    private SetRingtoneReceiver ringtoneReceiver;                        // Listens for broadcasts from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;                    // Listens for broadcasts from the playlist manager

    /**
     * Looked up lazily by setTitleText and reset to null in onStop and playTrackAt, which makes
     * updateSeekBar write the now-playing title again the next time it runs.
     */
    private TextView titleView;                                          // The view that displays the title of the audio
    /**
     * Play and pause share one spot: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;                                      // The Play button
    private ImageButton pauseButton;                                     // The Pause button
    private TextView currentTimeView;                                    // The view that displays the current time of the audio
    private TextView totalTimeView;                                      // The view that displays the total time of the audio
    /**
     * Fetched again at the start of every updateSeekBar and nulled in onStop; its maximum is the
     * service's track duration and its progress the service position, both in the units those
     * methods return.
     */
    private SeekBar seekBar;                                             // The seekbar that corresponds to the audio progress

    // Pending audio when running a request code
    private int pendingRequestCode = -1;                                 // Request code
    /**
     * Both pending values are set before any dialog, permission request or settings screen opens,
     * read back when the answer arrives, and reset to -1 on each path that ends the flow,
     * including cancel and denial.
     */
    private int pendingTrackIndex = -1;                                  // Track index

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;                   // Player type read from the podcast preferences

    /**
     * Mirrors the title view text, including values set before the view exists; it is saved as
     * StatusText and compared with the no_track string, so a stop clears playback titles but
     * leaves that message in place.
     */
    private String statusText;                                           // Current status text
    private Toast toast = null;                                          // Toast used for short status messages
    private Audio163919.CacheCleanupTask cacheTask;                      // Our cache cleanup task
    /**
     * Computed once from AppHelper.getThemeId, since the field starts at -1, and passed to
     * AppHelper.getDefaultTitle for the share text used when no track text can be built.
     */
    int listeningToDefault = -1;                                         // Default text to be used when sharing
    private MenuItem refreshItem;                                        // Refresh menu item
    /**
     * Saved across recreation as StartProgressWhenActionReady, so a spinner requested before the
     * options menu existed is shown once onCreateOptionsMenu finds the refresh item.
     */
    private boolean progressPending;                                     // Session variable that keeps track of the progress bar
    /**
     * Read by onCreateOptionsMenu to keep or remove the refresh item; it is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;                                   // Flag that tells us whether or not we should add the refresh action to the action bar
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;                                    // identifies when we're reloading the activity using a retained instance (restoring configuration)
    /**
     * Checked by both onServiceConnected and refreshList, since either the service or the list may
     * become ready last; whichever one acts clears it, so track 0 is started at most once per
     * request.
     */
    private boolean refreshPending;                                      // When set, the first track is played once the service and the list are ready

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163919_activity_title);

        // Get the music controls view stub and inflate it
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is null once it has been inflated, because inflating replaces it in the view
        // tree; setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            // A stub that produced no view is hidden so it takes no space.
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Configure individual control
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause are kept in fields for updatePlayPauseButtons; prev, next, shuffle and
        // repeat only need this activity as listener, and each is skipped when the layout lacks
        // it.
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Set the RecyclerView & layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the size of the list itself, so RecyclerView can skip relaying
        // itself out on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToDefault == -1) listeningToDefault = AppHelper.getThemeId(this);

        boolean restoringTrackInfo;
        // On recreation, restore the track info dialog state, the refresh spinner flags and the
        // title before deciding whether the playlist must be reloaded.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring the last bad stream keeps onPrepareDialog from fetching metadata again for
            // a stream that already failed.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // Item that is being retrieved
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pendingItem means a track info fetch was running when the state was
            // saved; either case makes the load below, if one is sent, pass an age of 0 instead of
            // one day.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

            // Track info dialog fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);

            // Refresh action button progress
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist settings
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else restoringTrackInfo = false;

        refreshPending = false;

        // If the manager is already loading or expanding, for example for a request sent before a
        // rotation, no new request is sent; the running one ends in a PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast that fills the list.
        if (!Audio163919_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Initialise variables
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163919_track_types, R.array.Audio163919_track_files);

            // An expandable playlist is only read asynchronously: the LOAD request answers with
            // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is missing or too old,
            // after which the receiver starts an expansion.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MS : 0L); // Reload the playlist if it is older than a day
            }
            else
                // Build the playlist from resources
            {
                // A plain playlist is built synchronously from the four resource arrays with the
                // saved shuffle and repeat modes, so the list can be shown at once without any
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio163919/playlist_635539_417767_163919";
                expander = expander.fromResources(this, R.array.Audio163919_track_files, R.array.Audio163919_track_titles, R.array.Audio163919_track_descriptions, R.array.Audio163919_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
            // Playlist is being loaded or expanded
        {
            // Only a fresh instance recomputes these; a recreated one keeps the values it just
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163919_track_types, R.array.Audio163919_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet at this point, so showRefreshProgress only sets
            // progressPending. onCreateOptionsMenu shows the spinner once the refresh item is
            // there.
            if (Audio163919_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save rotation too
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case lastRotation stays at -1.
        if (display != null) lastRotation = display.getRotation();

        // -1 means no title color is known yet, so the theme's toolbar text color is used;
        // onToolbarSwatchReady calls this again with the real color.
        applyToolbarColors(-1);
    }

    /**
     * Registered in onStart for the five audio broadcast actions and unregistered in onStop. Every
     * broadcast is dropped unless the service's playlist isSameAs this activity's, so playback
     * started from another playlist never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            // Process broadcast from the audio service
            if ("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the intent fields
                String stateText = intent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
                intent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other value, including null.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // The Pause button already shows while preparing, the blinking stops and the
                    // time starts again from 0:00 for the new track.
                    case Preparing:
                        // Set the title view to the current title
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    // updateSeekBar reads duration and position again and restarts the one-second
                    // progressUpdater, which stops itself once playback is no longer running.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused leaves the seek position as it is and makes the current time blink
                    // until another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Let the adapter know the playlist has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are bound again after any state change so they show the new playback state.
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(action))
                // Something about the playback position changed
            {
                // Position broadcasts move the bar and the time text directly, without asking the
                // service; a missing extra reads as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            else if ("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");
                // Example: a non-empty text that arrives while the service is stopped and the
                // title is not the no_track message becomes an empty title; a null or empty text
                // shows no_track instead.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // Don't show the text once playback has stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                    // No message, display the no track instead
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTitleText(nowPlaying);
            }

            else if ("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here
            }

            else if ("com.meldetec.musiksundamp3.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title alone.
                String errorMessage = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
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
    }

    /**
     * Completes the asynchronous playlist requests: a LOAD ends in PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter starts an expansion, and an expansion ends in
     * PLAYLIST_EXPANDED or in an ERROR whose status is ERROR_EXPANDING. PLAYLIST_SAVED is
     * registered but gets no handling.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            // Decided before the playlist field is replaced: it stays true only when a service is
            // connected and holds either no playlist or one that isSameAs the old field, and only
            // then is the new playlist pushed into the service outright. A missing service makes
            // it false, so that push never runs without a service.
            boolean isMatchingPlaylist = true;

            if ("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                // A playlist was loaded from file
            {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isMatchingPlaylist = false;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // For files loaded from json, we need to set the repeat & shuffle modes manually
                newPlaylist = Audio163919_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The preference modes override whatever the loaded file carried, so the
                    // indicators, menus and playback agree with the user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylist keeps the service's current track and playback state when the
                    // new list holds the same tracks; for an unrelated service playlist it returns
                    // without touching the service.
                    attachPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Saving right after a load hands this instance, now carrying the preference
                    // modes, to the manager's SAVE action.
                    savePlaylist();

                    if (isMatchingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Enables and refills the seek bar now that the playlist field may match the
                    // service's playlist, and resumes blinking if that playback is paused.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }

            else if ("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                // Either the expanded playlist doesn't exist yet, or it's too old
            {
                // expandPlaylist also shows the refresh spinner, which PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status hides again.
                expandPlaylist();
            }

            else if ("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isMatchingPlaylist = false;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio163919_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    // Same swap as for a loaded playlist but with no save here, because the
                    // expansion request asks the manager to save after expanding.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshList();
                    updateIndicators();

                    if (isMatchingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }

            else if (!"com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.ERROR".equals(action))
                // An error occurred
            {
                // Reached only for the ERROR action: an action equal to ERROR can never equal
                // PLAYLIST_SAVED, so a SAVED broadcast falls through with nothing done.
                String statusName = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on, by hiding the spinner that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Update the indeterminate progress
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, preserving the currently-playing track if it's part of it
    private void attachPlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is attached directly. If it has one, the new one is attached only when the
        // service's list is identical to the playlist field or isSameAs the new one, and in the
        // latter case the current track index is carried over. Both attach paths copy the playback
        // state and reset startIndex to 0.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();     // Currently-attached playlist
            if (currentPlaylist != null)
            {
                Playlist.getSyncLock();
                if (!currentPlaylist.isIdentical(playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist)) return;

                    // Current track is the same, just set the index
                    int trackNumber = currentPlaylist.getCurrentIndex();
                    // Example: if the service list's current index is 3 and its item 3 is the item
                    // the service plays, index 3 is used as it stands; if the index is -1 or
                    // points at another item, the played item is looked up in the new list, first
                    // as an item and then by its URI, and a miss gives -1.
                    if (trackNumber == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackNumber), audioService.getCurrentItem()))
                    {
                        // Identify the currently-playing track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackNumber = newPlaylist.indexOf(item);
                            if (trackNumber == -1)
                                trackNumber = newPlaylist.indexOfUri(item.uri);
                        }
                        else trackNumber = -1;
                    }

                    // An index that does not fit the new list, such as -1 from a failed lookup,
                    // leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(trackNumber))
                        // Safe to set the current index
                    {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }

                // Copy playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 wherever this activity hands a playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Walks every track of activity.playlist in the background and brings the cache service's
     * records in line with the cache settings and the service's playback. doInBackground returns a
     * Boolean that is true when any record changed, and onPostExecute then binds the list again.
     * The activity field must be set before execute, since doInBackground dereferences it
     * directly.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        Audio163919 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // A downloaded record is kept only when caching is enabled and its file still
                // exists at the cache service's path; otherwise it is marked as not downloaded.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueuedDownloadEnabled();

                if (activity.audioService != null)
                {
                    // isPlaying here means the service is on this playlist, not that audio is
                    // running; when it is not, AudioItem.empty() is the item each track is
                    // compared against.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    boolean isCurrentItem;
                    CacheItem cacheItem;
                    int count = activity.playlist.size();
                    CacheItem.DownloadStatus status;

                    // isCancelled is tested before each track, so cancel(true) from onStop ends
                    // the walk between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri))
                            {
                                cacheItem = activity.cacheService.getItem(uri);

                                // Example: with caching disabled, every downloaded record of this
                                // playlist is reset; with caching enabled, only the records whose
                                // file has gone missing are reset.
                                if (cacheItem.downloaded && !(keepCachedFiles && Audio163919.isCachedFile(activity, uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }

                                status = cacheItem.status;
                                // With queued downloading enabled, a QUEUED record starts
                                // downloading without auto-play, but only for cacheable, non-live
                                // items.
                                if (autoDownload && status == CacheItem.DownloadStatus.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                        activity.cacheService.download(audioItem.uri, false, false);
                                }

                                else if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED,
                                    // so at most the current track keeps a playing status.
                                    if (!isPlaying || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track then gets STREAMING, PLAYING or PAUSED from the
                            // service's state; this runs whether or not the URI was already in the
                            // cache, and a stopped service sets nothing.
                            if (isPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service only the downloaded flags are checked, and
                    // statuses are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && !(keepCachedFiles && Audio163919.isCachedFile(activity, uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean, so the cast holds; the list is bound again only
            // after a run that completed and changed something.
            if (!isCancelled())
                if ((Boolean)result)
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkRunner blinkHelper = new BlinkRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the current time's visibility. blinkVisible starts false, so the
            // first tick hides the time and the second shows it; stopBlinking forces it visible
            // afterwards, since the last tick may have left it hidden.
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Communication manager between the activity and the global audio service
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder is a ServiceBinder whose serviceReference yields the running AudioService.
        // After the controls are refreshed, the playlists are reconciled: a missing or empty
        // service playlist is replaced by this one, a playlist that isSameAs this one is adopted
        // so both sides share one instance, and any other is left alone. A pending refresh then
        // starts track 0.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Link to the service using the singleton instance
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Set the playing view
            updateSeekBar();

            // Resumes the blinking time when the service connects in a paused state.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) startBlinking();

            // Init playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play is turned off whenever a playlist is handed over here, so connecting
                // does not start sound by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // No current playlist, so the one we've loaded here can safely replace it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                    // A current playlist exists
                    if (playlist.isSameAs(servicePlaylist))
                        // Same as the current playlist
                    {
                        // Adopting the service's instance means later index and mode changes on
                        // the playlist field act on the list the service plays.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the available playlist
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        // The adapter has to point at the adopted instance too, or it would keep
                        // drawing the old copy.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }

                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update the indicators
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService and bindRequested keep their values until
            // onStop or onDestroy.
            serviceBound = false;
        }
    };

    // Communication manager between the activity and the global audio caching service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Keeps the cache service reference and asks it to queue loading this activity's cache
        // data file; disconnecting clears the flag and cacheStore but not cacheService.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Link to the service using the singleton instance
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio163919_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Creates the listview that will represent the playlist and displays all entries
    private void refreshList()
    {
        // The adapter is created once, with this activity as its listeners, and afterwards only
        // given the new playlist, so the RecyclerView keeps one adapter across reloads.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                // Set up the adapter
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163919));
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Restores the row that saveListPosition stored under listIndex; 0 is used when
            // nothing was saved.
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // Example: with the service stopped, or paused on another playlist, track 0 starts;
            // when it is paused on this playlist the paused track is kept. Either way the flag is
            // cleared once service and playlist exist.
            if (refreshPending && playlist != null && audioService != null)
            {
                // Start playing right away, if there's no current audio playing
                // or we're playing a different playlist
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    // Updates the seek bar position every second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Runs through seekBar.postDelayed, so on the UI thread, and reposts itself every 1000 ms
        // while the service reports playing, which makes it stop on its own after a pause or stop.
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getPosition();

            // A position of -1 shows 0:00 as text while the bar is given -1 itself.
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

            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    // Sets up the seekbar according to the audio service's state
    private void updateSeekBar()
    {
        // The bar is looked up again on every call because onStop drops the reference; with no bar
        // in the layout nothing else is done.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // No service, or playback from another playlist, disables the bar and returns before the
        // listener and buttons are touched.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        // Without a loaded track the progress is set to 0 and the maximum stays as it was.
        if (!audioService.hasTrack()) seekBar.setProgress(0);
        else
        {
            // Set the maximum
            seekBar.setMax(audioService.getDuration());

            // Set the title if it hasn't been set yet
            if (titleView == null) setTitleText(audioService.getNowPlayingText());

            // Set the current progress, and text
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

            // Set the total time text appropriately
            int duration = audioService.getDuration();
            // A duration of -1 shows as 0:00.
            if (duration != -1) setTotalTimeText(TimeFormat.format(duration));
            else setTotalTimeText("0:00");

            // Update the seek bar
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
        }

        // Handle changes to the seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Only user drags seek, and only while this playlist is the one playing; the time text
            // follows the thumb either way as long as a service exists.
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!fromUser) return;

                if (audioService != null)
                {
                    if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // Set the correct state on the buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Sets the correct state and visibility on the Play and Pause buttons
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The Pause button is only shown when playing this playlist
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // Example: isPlaying true while the service plays another playlist still shows Play,
        // because showPause also needs isPlayingThisPlaylist.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // Sets the total time text of the seekbar
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    // Sets the current time text of the seekbar
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    // Sets the title text of the seekbar
    private void setTitleText(String titleText)
    {
        // Save the new status text
        statusText = titleText;

        // statusText is stored first, so a title set before the view exists is still saved and
        // restored.
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(titleText);
    }

    // Starts blinking the current time
    private void startBlinking()
    {
        if (blinkHelper != null) blinkHelper.start();
    }

    // Stops blinking the current time and leaves it visible
    private void stopBlinking()
    {
        // Stops only once the current time view has been looked up; the view is then made visible
        // because the last blink may have hidden it.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Resets the seekbar and the current time
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Updates the shuffle and repeat indicators
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Shows a toast with the specified parameter string
    private void showToast(String text)
    {
        // Null or empty text shows nothing. One Toast is reused, so quick repeated toggles change
        // the text of a single toast rather than creating new ones.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Returns the text that represents the name of the selected ringtone type
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        // Maps the three RingtoneManager types to their display strings; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    // Asks for the storage permission if needed, then sets the track as ringtone, notification or alarm sound
    private void checkPermissionThenSetAudio(int requestCode, int trackIndex)
    {
        // Request codes 1, 2 and 3 select ringtone, notification and alarm, match the context menu
        // group ids, and also serve as the permission request code so onRequestPermissionsResult
        // can map the answer back. The choice is stored first because the answer arrives in
        // another callback.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the user refused once before, a confirm dialog explains the request; OK asks
            // again with the stored code, while Cancel, any other button or dismissing the dialog
            // clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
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
                                    ActivityCompat.requestPermissions(Audio163919.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
        else
        {
            // Permission already granted: act at once and clear the pending choice, since no
            // callback will follow.
            switch (requestCode)
            {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow this app to modify the system settings
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Stores the choice and asks for confirmation; OK opens the system screen for modifying
        // system settings for this app's package with REQUEST_WRITE_SETTINGS, and onActivityResult
        // continues from the stored values when the user returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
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
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Starts the service that sets the given track as ringtone, notification or alarm sound
    private void setAudioAs(int trackIndex, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist, a valid index, a non-live track
        // and, for ringtones only, telephony; each failure shows its own toast and stops. Example:
        // a device without a phone can still set a notification or alarm sound but not a ringtone.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        else
        {
            // SetRingtoneService receives the item, the playlist folder and the type, and reports
            // back through the RINGTONE_SET and ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    // Returns whether this app may modify the system settings
    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime grant for this, so the check passes outright.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // Returns whether the device has a phone
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Event listener for the actual audio tracks
    @Override
    public void onItemClick(int trackNumber)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackNumber < 0) return;
        playTrackAt(trackNumber);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackNumber)
    {
        // Make sure title and track exist
        if (playlist == null || !playlist.isValidIndex(trackNumber)) return;
        // An invalid position or a missing playlist produces no entries at all. Each entry uses
        // the action code as group id and the track number as item id, which onContextItemSelected
        // decodes; track info is offered only for a non-null item, and ringtone also needs
        // telephony.
        AudioItem item = playlist.getItem(trackNumber);
        if (item == null)
            // Generic menu title
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else
            // Item title
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
        }

        if (ringtoneEnabled && hasTelephony()) menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled) menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled) menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
    }

    // Event listener for the context menu, do the selected item here
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Returns true for every recognised group, even when that action's own checks did nothing;
        // unknown groups and item id -1 go to the superclass.
        AudioItem selectedItem;

        // ID of the selected item is the track number
        int trackNumber = item.getItemId();
        if (trackNumber == -1) return super.onContextItemSelected(item);

        // The group id encodes the action and the item id the track number, as set up in
        // onCreateContextMenu. Groups 1 to 4 and 6 come from that menu; 11 to 19 are handled
        // here as well.
        switch (item.getGroupId())
        {
            case 1:
                // Set the ringtone
                if (!ringtoneEnabled) break;
                // Write access to system settings comes first; only after it is granted is the
                // storage permission checked.
                if (canWriteSettings()) checkPermissionThenSetAudio(1, trackNumber);
                else requestWriteSettingsPermission(1, trackNumber);

                break;

            case 2:
                // Set the notification sound
                if (!notificationSoundEnabled) break;
                if (canWriteSettings()) checkPermissionThenSetAudio(2, trackNumber);
                else requestWriteSettingsPermission(2, trackNumber);

                break;

            case 3:
                // Set the alarm
                if (!alarmSoundEnabled) break;
                if (canWriteSettings()) checkPermissionThenSetAudio(3, trackNumber);
                else requestWriteSettingsPermission(3, trackNumber);

                break;

            case 4:
                // Share the selected item
                if (!shareEnabled) break;
                String shareText;
                Intent intent = null;
                // Share sends the track text through ACTION_SEND; buildNowPlayingText returns an
                // empty string when the track has neither title nor URI, and the default title is
                // used instead.
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem == null)
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    else
                    {
                        shareText = buildNowPlayingText(selectedItem);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppHelper.getDefaultTitle(this, listeningToDefault));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);

                break;

            case 6:
                // Show track info
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem != null)
                    {
                        selectedItem.source.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Case 11 downloads with auto-play; when no cache service is connected the same
            // request goes to AudioCacheService as a DOWNLOAD intent carrying the URI and the
            // auto-play flag. Live or non-cacheable items are skipped.
            case 11:
                // Cache and play the track
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem != null)
                        if (selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            // Add it to the service's queue
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, true);
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", true);

                                // and start the download service
                                startService(cacheIntent);
                            }
                        }
                }
                break;

            // Same as case 11, but the download is queued without auto-play.
            case 12:
                // Cache the track without playing it
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem != null)
                        if (selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            // Add it to the service's queue
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, false);
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                }
                break;

            // Cancelling needs a connected cache service; there is no intent fallback for it.
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null)
                {
                    selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;

            // Cases 14 and 15 both call playTrackAt.
            case 14:
                // Play the selected track
                playTrackAt(trackNumber);
                break;

            case 15:
                // Resume playing the selected track
                playTrackAt(trackNumber);
                break;

            case 16:
                // Pause the selected track
                if (audioService != null && playlist != null)
                    if (playlist.isSameAs(audioService.getPlaylist()))
                        if (playlist.isCurrentIndex(trackNumber))
                        {
                            // Pause and stop act on whatever the service is playing. They run only
                            // when this playlist is the active one and the chosen track is
                            // the current one, and the track number itself is not sent.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }

                break;

            case 17:
                // Stop the selected track
                if (audioService != null && playlist != null)
                    if (playlist.isSameAs(audioService.getPlaylist()))
                        if (playlist.isCurrentIndex(trackNumber))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }

                break;

            // Example: for the current track of this playlist the service seeks to 0 and, if a
            // cache service is connected, the stored progress is reset; for another track only the
            // stored progress is reset, and without a cache service nothing changes and the list
            // is not bound again.
            case 18:
                // Rewind the selected track and reset its cached progress
                if (audioService != null && playlist != null)
                {
                    boolean updated;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) cacheService.setProgress(playlist.getUri(trackNumber), 0);
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackNumber), 0);
                        updated = true;
                    }
                    else updated = false;

                    // Update the list
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Deletion goes to the connected cache service, or as a DELETE intent to
            // AudioCacheService when none is connected.
            case 19:
                // Delete the cached file of the selected track
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem != null)
                        if (cacheService != null)
                            cacheService.deleteCachedFile(selectedItem.uri);
                        else
                        {
                            Intent cacheIntent = new Intent(
                                "com.meldetec.musiksundamp3.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Use this method to play any of the tracks listed within this activity
    private void playTrackAt(int trackNumber)
    {
        // The local cursor moves even when no service is connected, so the list can show the
        // chosen track.
        if (playlist != null) playlist.setCurrentIndex(trackNumber);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so trackNumber must be a position in the list the
        // adapter shows.
        AudioItem item = adapter != null ? adapter.getItem(trackNumber) : null;

        // If the track was clicked and we have a valid global audio service, then play it
        if (item != null && audioService != null)
        {
            // The service is given this playlist and told not to auto-play before the explicit
            // play action with TRACK_INDEX is sent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", trackNumber);
            startService(audioIntent);

            // Clearing titleView makes the next updateSeekBar write the new now-playing title.
            titleView = null;
            // If no connection exists yet, the same intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise the seek bar is refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                // Updates the seekbar programmatically
                updateSeekBar();
        }
    }

    // Saves the scroll position in the list, in case we minimize the app
    private void saveListPosition()
    {
        if (layoutManager == null) return;

        // NO_POSITION means no row is fully visible, for example while the list is empty. It is stored as
        // 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        // Stores the list row, the playlist's playback state name and its current index in this
        // activity's private preferences; commit writes them synchronously before onPause returns.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs == null) return;
        if ((editor = prefs.edit()) == null) return;
        editor.putInt("listIndex", listIndex);

        // Save the playlist's playback state too
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    // Shows a dialog with the given message and listeners
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; back or a touch outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Returns whether or not this playlist is the one the AudioService instance is playing
    private boolean isPlayingThisPlaylist()
    {
        // Uses isSameAs rather than identity, so a reloaded copy of this playlist still counts as
        // the one playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starting value of activeColor and inactiveColor until applyToolbarColors assigns theme or
     * toolbar colors.
     */
    private static final int DEFAULT_SWATCH_COLOR = -536870913;     // Default swatch color (aka no color)
    /**
     * Changes only when onToolbarSwatchReady gets a background color other than -1.
     */
    private int toolbarSwatch;                                      // Color of the swatch that is used as background of the music controls
    private int activeColor = DEFAULT_SWATCH_COLOR;                 // Color of the active controls
    private int inactiveColor = DEFAULT_SWATCH_COLOR;               // Color of the inactive indicators
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        // -1 means no background swatch, so the control panel keeps its color; the title color
        // still goes to applyToolbarColors.
        if (backgroundColor != -1)
        {
            // Color the swatch
            toolbarSwatch = backgroundColor;

            // Set the color of the control panel
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarSwatch);
        }

        // Set the global colors
        applyToolbarColors(titleColor);
    }

    /**
     * Active controls take the title color, or the toolbar theme's text color when titleColor is
     * -1, and the shuffle and repeat indicators take a dimmed version of it. If the theme
     * attribute resolves to 0, the previous activeColor is kept and inactiveColor equals it.
     * updateShuffleIndicator and updateRepeatIndicator later color the indicators by mode.
     */
    private void applyToolbarColors(int titleColor)
    {
        // Global
        if (titleColor == -1)
        {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        }
        else activeColor = titleColor;
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    // Inflate the menu and dynamically configure menu options
    private boolean shareEnabled = true;
    /**
     * shareMenuOption controls the toolbar share item; shareEnabled and the three sound flags gate
     * the matching context menu entries, both when the menu is built and again when an entry is
     * chosen.
     */
    private boolean shareMenuOption = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu option
        if (shareMenuOption)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // Refresh action button
        if (!needRefreshAction)
        {
            // Without an expandable playlist there is nothing to refresh. The item is removed and
            // refreshItem stays null, which makes later spinner calls only set progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            // Keeping the item lets showRefreshProgress put the spinner on it; a spinner requested
            // earlier is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshProgress();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Shows this activity's refresh progress
    private void showRefreshProgress()
    {
        // Before the menu is inflated refreshItem is null. The request is then remembered in
        // progressPending and replayed by onCreateOptionsMenu. Once the spinner sits on the item,
        // the flag is cleared.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else progressPending = true;
    }

    // Hides this activity's refresh progress indicator action item
    private void hideRefreshProgress()
    {
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View)null);
        progressPending = false;
    }

    // User clicked on any of the options from the menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                String listeningTo = "";

                // Share text prefers what the service is playing, from any playlist: the
                // now-playing text unless it is empty or the no_track message, plus the URI when
                // the item allows it. Without a loaded track the local playlist's current item is
                // used, and the default title when all of this is empty.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                        if (currentItem.shouldShowUri())
                        {
                            // listeningTo becomes the listening_to string for the title, then a
                            // space and the URI; with no usable title it is the URI alone.
                            if (listeningTo.length() > 0) listeningTo += " ";
                            listeningTo += currentItem.uri;
                        }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppHelper.getDefaultTitle(this, listeningToDefault));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are passed to the superclass
                // unchanged.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This action only tells the user with a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) return handled;
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu items matching the saved shuffle and repeat modes each time the menu
        // is about to show, so they follow changes made with the control buttons.
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int modeId;
                switch (getRepeatMode())
                {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Builds the default message that will appear when sharing
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Song", artist "A" and album "B" give "Song (A, B)"; with only the album
        // it is "Song (B)". The URI is added after a space when the item allows it. Without a
        // title the URI alone is used, and a non-empty result is wrapped in the listening_to
        // string.
        String shareText = "";
        String artist;
        String album;
        String year;

        if (item != null)
        {
            shareText = item.title;
            if (shareText != null && shareText.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts are joined with a comma and a space in artist, album, year order; for
                // example, title 'Song' with only the year '1999' gives 'Song (1999)'.
                if (hasArtist || hasAlbum || hasYear)
                {
                    shareText += " (";
                    if (hasArtist)
                    {
                        shareText += artist;
                        if (hasAlbum) shareText += ", " + album;
                        if (hasYear) shareText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        shareText += album;
                        if (hasYear) shareText += ", " + year;
                    }
                    else if (hasYear) shareText += year;
                    shareText += ")";
                }

                if (item.shouldShowUri())
                {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                shareText = item.uri;
            else
                shareText = "";
        }

        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    // Indicates whether this playlist is expandable or not
    private boolean playlistExpandable;

    // Saves the playlist to storage
    private void savePlaylist()
    {
        // The SAVE intent carries only the file name; the playlist itself goes through the
        // manager's static setPlaylist, which must happen before the service starts.
        Intent playlistIntent = new Intent("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.action.SAVE", null, this, Audio163919_PlaylistManager.class);
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163919_playlist.json");
        Audio163919_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    // Long-running operation that expands the tracks of this playlist
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163919_PlaylistManager.class);

        // Unlike the plain build in onCreate, the expander gets no resource arrays here; the array
        // resource ids travel in the intent, and the manager broadcasts PLAYLIST_EXPANDED and
        // saves because of SAVE_AFTER_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio163919/playlist_635539_417767_163919";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio163919_PlaylistManager.setPlaylist(expander.build());

        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163919_track_files);
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163919_track_titles);
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163919_track_descriptions);
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163919_track_types);
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163919_playlist.json");

        // Upon expansion, save the playlist to storage right away
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner is shown right away, or only remembered when the menu does not exist yet.
        startService(playlistIntent);

        // Update the indeterminate progress
        showRefreshProgress();
    }

    // Loads the playlist file from storage, unless it is older than the given age
    private void loadPlaylistFromFile(long maxAge)
    {
        // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; maxAge is in milliseconds.
        Intent playlistIntent = new Intent("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.action.LOAD", null, this, Audio163919_PlaylistManager.class);
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163919_playlist.json");
        playlistIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start the service
        startService(playlistIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // Indicates whether this activity is handling a custom window color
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
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Returns the saved repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // The preferences file is not named after this activity, so any activity reading the same
        // file shares these modes. A missing key reads as OFF, and a stored name that is not a
        // RepeatMode constant makes valueOf throw.
        SharedPreferences settings = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if (settings != null) repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    // Returns the saved shuffle mode
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        // Same scheme as getRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
        if (settings != null) shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Sets the shuffle mode to the specified mode for both the global audio service's and the local playlist instance
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist currentPlaylist = null;
        // Turning shuffle on reshuffles the local playlist; turning it off only changes the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        if (audioService != null) currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the local one,
            // so a list already matching the freshly shuffled local order is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
                    currentPlaylist.shuffle();
        }

        // Update indicator
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor;

        // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads back for every
        // later decision.
        if (settings != null && (editor = settings.edit()) != null)
        {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        // Only the control button passes a message; the menu items pass null and show no toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Sets the repeat mode, for both the global audio service's and the local playlist instance
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service gets the mode through its setter, the local playlist through its field, and
        // REPEAT_MODE in the preferences keeps it for getRepeatMode.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Update indicator
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (settings != null && (editor = settings.edit()) != null)
        {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Update the repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        // OFF shows the plain repeat icon in the dimmed color; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both in the active color.
        if (view != null)
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    // Update the shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever drawable is set and only changes its color.
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    // Binds the audio service and registers the receivers
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read the player type in case the preferences changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0 and BIND_AUTO_CREATE, so the service is
        // created if needed; the flags keep a second bind from being made while one is pending or
        // established.
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent audioIntent = new Intent("com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register the notification receiver from the global audio service
        if (audioServiceReceiver == null)
        {
            // Receivers are registered only when their field is null, and onStop unregisters and
            // nulls them, so each start registers each receiver once.
            IntentFilter audioFilter = new IntentFilter("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.meldetec.musiksundamp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioFilter);
        }

        // Register receiver for the SetRingtoneService
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.meldetec.musiksundamp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Register receiver for the PlaylistManager service
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, playlistFilter);
        }

        // The seek bar is refreshed here too, but stays disabled until the service connection
        // arrives.
        updateSeekBar();
    }

    /**
     * Set by setTrackInfo or the tag reader callback, saved and restored with the instance state,
     * and read by onPrepareDialog when the track info dialog is shown; the dialog's OK and cancel
     * handlers clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a fetch is running; onCreate treats its presence as a
        // dialog being restored.
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position in the track info view
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the dialog view only while it is showing; otherwise
            // the key is not written and restores as 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the fields we need to display the track info again
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save title
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean blinkVisible = false;
    @Override
    protected void onStop()
    {
        // Saves the playlist unless the manager is already saving or expanding, cancels the cache
        // task, unbinds the service, unregisters the three receivers, drops the seek bar and title
        // views and hides the spinner. audioService itself is kept until onDestroy.
        super.onStop();

        // Save the playlist
        if (playlistExpandable)
            if (!Audio163919_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        // Interrupt any long-running task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister our AudioService notification receiver
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister our SetRingtoneService receiver
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister our PlaylistManager receiver
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dispose the local view references
        titleView = null;
        seekBar = null;

        // Dispose the refresh progress
        hideRefreshProgress();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. Status EXPANDED starts a new expansion and
        // SAVED reloads the file with the one-day limit; any other status leaves the list as it
        // is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio163919_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylistFromFile(PLAYLIST_MAX_AGE_MS);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a running track info fetch and drops the item and service references held by
        // this instance.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system settings screen: if write access is now granted and a choice is
        // pending, the flow continues with the storage permission; otherwise the pending choice is
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkPermissionThenSetAudio(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request was interrupted.
                // pendingTrackIndex is not part of the saved state. After the
                // activity is recreated it is -1, and setAudioAs then shows the could-not-get-item
                // toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Display rotation when the activity was created
    int lastRotation = -1;

    // Handles the music control buttons
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();

        Intent audioIntent;

        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist, so it also switches the service away from any other playlist.
        if (id == R.id.play)
        {
            // Activate the playlist
            if (audioService != null)
            {
                // set playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Start play action
                audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }

        else if (id == R.id.prev)
        {
            // While this playlist is playing, prev and next go to the service as rewind and skip
            // actions; otherwise only the local cursor moves and the list is bound again, with no
            // playback started.
            if (isPlayingThisPlaylist())
            {
                audioIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }

            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                audioIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }

            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggle the shuffle
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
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

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // saveListPosition runs on every pause so refreshList can restore the row after the
        // activity is recreated or the list is reloaded.
        super.onPause();

        // Save the current scroll position
        saveListPosition();

        // Reset this flag since we're leaving this activity
        retainedInstance = false;
    }

    // URI of the last stream whose metadata could not be read
    volatile String lastBadStreamUri;

    // Returns TRUE if the specified URI is different from the last bad one
    private boolean differsFromLastBad(String uri)
    {
        // A null URI counts as not different, so no fetch is started for it; any other URI differs
        // unless it equals lastBadStreamUri.
        if (uri == null) return false;
        if (uri.equals(lastBadStreamUri)) return false;
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Closing the dialog either way clears showingTrackInfo, which stops
                            // onPrepareDialog from filling it and onSaveInstanceState from saving
                            // its scroll.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request builds a fresh one; it does nothing while no task is
                        // stored.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Fills in the dialogs before they are shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The track info dialog is filled from the saved fields, hiding the heading, line and text
        // of each optional section that is empty; the progress dialog instead starts the fetch for
        // pendingItem.
        if (id == DIALOG_TRACK_INFO)
        {
            if (!showingTrackInfo) return;
            if (trackInfoView == null) return;

            TextView textView;
            View heading;
            View separator;

            // Set the title
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or null title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
                else textView.setText(getString(R.string.track_has_no_title));
            }

            // Artist info
            heading = trackInfoView.findViewById(R.id.artist_heading);
            separator = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Same for the album info
            heading = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Same for the year info
            heading = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Same for the shoutcast info
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Same for the track description info
            heading = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the text has been laid out; ScrollView
                        // clamps a scroll to its current content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            // Without a pending item, the dialog is removed and a toast shown from a posted
            // runnable rather than during preparation.
            if (item == null)
            {
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio163919.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                return;
            }

            // Live streams read stream metadata through MetadataFetchTask unless the URI is the
            // last one that failed, in which case the basic dialog appears at once.
            if (item.source.isLive())
            {
                // Don't read the metadata again if we already know the URI is bad
                if (differsFromLastBad(item.uri))
                {
                    pendingItem = item;
                    MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadListener()
                    {
                        @Override
                        public void onLoaded(TrackInfo2 metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        // A connection or not-shoutcast error records the URI, so the next request
                        // for that URI skips the fetch and shows only the basic dialog.
                        @Override
                        public void onStatus(String uri, int code)
                        {
                            // After a failed fetch the next request shows only the basic dialog
                            if (code == MetadataFetchTask.ERROR_CONNECTION || code == MetadataFetchTask.ERROR_NOT_SHOUTCAST) lastBadStreamUri = uri;
                        }
                    });
                    // Storing the task lets the progress dialog's cancel handler and onDestroy
                    // cancel it.
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                else
                    // Just display the basic dialog
                {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            }
            else
                // Stream is not live, so read the track's tags
            {
                pendingItem = item;
                InfoCallback listener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        // The callback clears the task and the item first, then posts the UI work
                        // to the handler so it runs on the handler's thread.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // Tag values win over the item's own data except for an empty
                                    // title, which falls back to item.title; a null info leaves
                                    // artist, album and year empty, and file tracks get no stream
                                    // details.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                    }
                };
                // Asset tracks are read through an asset file descriptor, other tracks through
                // their URI string.
                if (item.isAsset())
                {
                    AssetTrackTask task = new AssetTrackTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        // Asset paths are relative to the playlist's folder
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder 'music' and URI 'a.mp3' open 'music/a.mp3'; a null or
                        // empty folder opens 'a.mp3' as it stands.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened the dialog still appears, showing only the
                        // item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                    }
                }
                else
                {
                    FileTrackTask task = new FileTrackTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }

    // Task that reads the track info
    TrackInfoTask trackInfoTask;

    // Track whose info is being read
    AudioItem pendingItem;
    View trackInfoView;

    // Fills in the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // A null info or the TrackInfo2.empty() instance gives the basic view: the item's title
        // and no stream details.
        if (info != null && info != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0)
            {
                // Example: item title 'Station' and stream title 'Song' give 'Station', two line
                // separators, then 'Song'.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
            }
            else trackInfoTitle = item.title;

            // Builds five lines of stream details: online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from its format
            // string.
            StringBuilder sb = new StringBuilder();
            sb.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
            trackInfoShoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, and the description always comes from
        // the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows the track info dialog for the given item
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // May be called from the fetch task's listener, so the UI work is posted to the handler;
        // the progress dialog is removed before the filled track info dialog is shown.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
    }

    /**
     * Created with the activity on the thread that constructs it, so posted runnables run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    // Returns whether the cached file of the given URI exists
    private static boolean isCachedFile(Audio163919 activity, String url)
    {
        // False without a connected cache service or for a null or empty URL; otherwise true
        // exactly when a file exists at the cache service's path for that URL.
        if (activity.cacheService == null) return false;
        if (url == null || url.length() <= 0) return false;
        File file = new File(activity.cacheService.getFilePath(url));
        if (file.exists()) return true;
        return false;
    }
}
