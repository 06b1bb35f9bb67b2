/*
 * Runs an audio player screen that lists tracks and plays them through AudioService. The list is
 * either built at once from resource arrays or loaded, expanded and saved in the background by
 * Audio163929_PlaylistManager, whose broadcasts replace the playlist field. onStart binds the
 * service and registers three receivers, and onStop undoes all of it and saves the playlist.
 * Commands go to the service as start-service intents carrying an action and a track index. Its
 * broadcasts then drive the title, seek bar, play/pause buttons and blinking time. Shuffle and
 * repeat modes live in shared preferences and are pushed into both the UI playlist and the
 * service's playlist. A track can also be set as ringtone, notification or alarm sound after the
 * write-settings and storage permissions, shared as text, or shown with metadata fetched by
 * background tasks.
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

import com.meldetec.musiksundamp3.AudioService.PlaybackState;
import com.meldetec.musiksundamp3.Playlist.AdvanceReason;
import com.meldetec.musiksundamp3.Playlist.PlaylistExpander;
import com.meldetec.musiksundamp3.Playlist.RepeatMode;
import com.meldetec.musiksundamp3.Playlist.ShuffleMode;
import com.meldetec.musiksundamp3.Playlist.PlaylistSource;

import java.io.File;
import java.io.IOException;

/*
 * This is an audio file player.
 *
 * The user can also set an audio file as ringtone, notification sound or
 * alarm sound.
 */
public class Audio163929 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
    /**
     * -1 means not yet resolved. onCreate fills it from AppHelper.getThemeId, and the share
     * fallback passes it to AppHelper.getDefaultTitle.
     */
    int themeId = -1;
    /**
     * Background color from onToolbarSwatchReady, painted onto the music controls layout; it keeps
     * the default 0 until a swatch with a color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored as "StatusText", and the Stopped handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    // Selected item for pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode, where -1 in either means no request is waiting. Both survive
     * the permission dialog and the system settings screen so the ringtone request can resume.
     * Every exit path, granted or refused, puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Start playback from the first track once the playlist and service are ready
    private boolean startPlaybackPending;

    /**
     * Static, so it is shared by every instance of this activity in the process. onCreate allows a
     * saved playlist up to one day old only while it is true and no track info dialog is being
     * restored.
     */
    private static boolean firstRun = true;

    /**
     * Dropped to null when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;

    /**
     * The list shown in the RecyclerView and handed to AudioService. It is null until built from
     * resources or delivered by a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. It may be
     * swapped for the service's own instance when the two are the same list.
     */
    private Playlist playlist;
    /**
     * Static helper shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * True when Playlist.isExpandable says the resource tracks can be expanded. It switches on
     * loading from the saved JSON, saving in onStop and reloading in onRestart, and it survives
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so almost every use checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects. While it is null, the download and delete menu actions
     * fall back to start-service intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so its result cannot reach a stopped screen.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Set when the activity is retained for a configuration change and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Non-null only between onStart and onStop, which is how onStart knows not to register it
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Saved as "StartProgressWhenActionReady" so a spinner request made before the options menu
     * existed survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * The refresh item that shows the progress spinner as its action view. It is null before the
     * menu is built and when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;

    // Variables for showing track metadata
    TrackInfoTask trackInfoTask;
    /**
     * Item whose metadata is being fetched behind progress dialog 3. It is saved as a Parcelable
     * under "GettingTrackInfo" so the lookup can be shown again after recreation, and it is
     * cleared when a result arrives or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while dialog 2 with track info is up. The OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content of dialog 2, inflated once in onCreateDialog and reused by onPrepareDialog each time
     * the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, read back when the dialog is rebuilt after
     * recreation; fresh results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2. Each section is hidden when its string is
     * null or empty, and each is saved and restored under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener statistics block, filled only for a live stream with a non-empty metadata result
     * and empty otherwise.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * differsFromLastBad compares against this uri, and a matching live stream skips the stream lookup.
     * It is saved under the key "LastBad7Html", which must be spelled the same in save and
     * restore.
     */
    volatile String lastBadStreamUri;

    // Player state
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both icon colors start at the same fixed value and are replaced by applyColorTheme, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch text color.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared in onStop. onStop unbinds when either this or
     * serviceBound is set, so a bind still waiting for its connection is also released.
     */
    private boolean serviceBindRequested = false;
    /**
     * Registered in onStart for the service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts, and unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Menu item switches
    private boolean ringtoneMenuEnabled = true;
    /**
     * The menu switches are checked both when the context menu is built and when an item is
     * picked, so turning one off hides the entry and ignores a stale selection.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the options menu keeps its share item as an always-shown icon or removes it.
     */
    private boolean shareMenuVisible = true;


    /**
     * Cached title view. playTrackAt and onStop set it to null, and updateSeekBar then fetches the
     * now-playing text from the service again because it only does so while this is null.
     */
    private TextView trackTitleView;
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop, so handlers that find it
     * null skip their seek bar update.
     */
    private SeekBar seekBar;
    /**
     * Which visibility the next blink step applies; it flips on every run of the blink Runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity and used to post dialog work from metadata
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Assumed present in the layout. onCreate configures it without a null check, and several
     * handlers call getAdapter on it directly.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The play and pause buttons are found lazily and cached. Only one of the two is visible at a
     * time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Connection to AudioService. On connect it takes the service instance, syncs the seek bar and
     * modes, and reconciles the service's playlist with the one on screen.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cast requires the service's binder to be a ServiceBinder; the service itself is
            // reached through serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it sees the service's playlist as it was
            // when the binding connected.
            updateSeekBar();

            // A service already paused when the screen attaches starts the blinking time display,
            // matching what the Paused broadcast does.
            if(audioService.getPlaybackState() == PlaybackState.Paused)
            {
                if(blinkTimer != null)
                    blinkTimer.start();
            }

            if(playlist != null && audioService != null)
            {
                // Set same playlist in player, so that we can navigate the list from notification as well
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist gets the UI list. startIndex 0 and
                // auto-play off go with it, so handing the list over does not start a track.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Service has no playlist, use playlist from UI
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Service has a playlist
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // Playlists are the same, use the service playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A deferred start waits until both the playlist and the service exist. The first
                // track plays here and the flag is cleared so it happens once.
                if(startPlaybackPending)
                {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators read the modes from shared preferences, so they stay correct
            // whichever playlist won above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. The audioService reference stays set until onDestroy, so
            // calls on it still reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it keeps the service and asks it to load the
     * saved cache state file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // Load cache state from file
            cacheService.queueLoad("Audio163929_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // Losing the cache service also drops the cache store, since its contents came from
            // that service.
            cacheStore = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible, so repeated runs make it
     * blink. Paused starts the timer, while Preparing, Playing and Stopped stop it and force the
     * text visible.
     */
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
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

    /**
     * Polls the service position once a second. It sets the seek bar and the time text, showing
     * "0:00" when the position is -1, then reposts itself only while the service still reports
     * playing, so pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // Scheduled on the seek bar's own queue, so the loop also dies when the
                        // seek bar is gone or the service is missing at the next tick.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from only the parts present. For example, title "Song",
     * artist "Ann" and album "Live" give "Song (Ann, Live)". Link items also get their uri
     * appended after a space. With no title the uri alone is used, and with neither the empty
     * string. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if(item != null)
        {
            nowPlayingText = item.title;
            if(nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket part is added only when at least one of artist, album or year is
                // non-empty; otherwise the title stands alone, with no empty "()".
                if(haveArtist || haveAlbum || haveYear)
                {
                    nowPlayingText += " (";
                    if(haveArtist)
                    {
                        nowPlayingText += artist;
                        if(haveAlbum)
                            nowPlayingText += ", " + album;
                        if(haveYear)
                            nowPlayingText += ", " + year;
                    }
                    else if(haveAlbum)
                    {
                        nowPlayingText += album;
                        if(haveYear)
                            nowPlayingText += ", " + year;
                    }
                    else if(haveYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                // For items that ask to show their uri, the address follows the title and its
                // brackets after a space, for example "Song (Ann) http-uri".
                if(item.shouldShowUri())
                {
                    if(nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // A null title falls into this branch too, because the check above treats null
                // like empty.
                String url = item.uri;
                if(url != null && url.length() > 0)
                    nowPlayingText = item.uri;
                else
                    nowPlayingText = "";
            }
        }
        // An empty text stays empty instead of being wrapped, so callers can detect it and
        // substitute the app's default title.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /*
     * Handles the request to set a sound as ringtone, notification or alarm sound.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex)
    {
        // Stored first because the permission answer arrives later in onRequestPermissionsResult
        // or a dialog callback, which read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed on top of the write-settings check done by the caller.
        // Each of the three branches below ends by either setting the sound or leaving the pending
        // pair to the permission result.
        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request is made only after the user
            // accepts the explanation dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {       // OnClickListener

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult can tell ringtone
                                        // (1), notification (2) and alarm (3) apart.
                                        ActivityCompat.requestPermissions(Audio163929.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining or any other button abandons the request, so a
                                        // later permission result cannot act on a stale track
                                        // index.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }       // onClick
                        }, new DialogInterface.OnCancelListener()
                        {       // OnCancelListener

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }       // onCancel
                        }
                );  // new DialogInterface.OnCancelListener
            } else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // permission has been granted, continue as usual
            switch(requestCode)
            {
                // Request codes 1, 2 and 3 are the same numbers as the context menu groups for
                // ringtone, notification sound and alarm sound.
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is done once setRingtone has handed it off, so the pending pair is
            // reset.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Asks the service to load playlist from a file
     */
    private void loadPlaylist(long maxAgeInMillisecs)
    {
        // Asks the playlist manager service to read the saved JSON. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.LOAD", null, this, Audio163929_PlaylistManager.class);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163929_playlist.json");
        // onCreate passes one day (86400000 ms) on a first run without a restored track info
        // dialog and 0 otherwise; onRestart always passes one day.
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * False without a cache service or with a null or empty uri. Otherwise it reports whether the
     * file at the cache service's path for that uri exists on disk.
     */
    private boolean isCacheFilePresent(String uri)
    {
        boolean present = false;
        if(cacheService != null && uri != null && uri.length() > 0)
        {
            String cacheFilePath = cacheService.getFilePath(uri);
            File cacheFile = new File(cacheFilePath);
            present = cacheFile.exists();
        }
        return present;
    }

    /*
     * Called when track metadata is available.
     *
     * Updates the UI with received metadata or in the case of
     * empty result, with track properties from playlist file.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // The fetch is over, so the task and pending item are dropped at once, before the posted
        // UI work runs.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if(handler != null)
        {
            // The dialog work is posted to the handler, so it runs from the handler's queue
            // whichever thread delivered the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the "getting track info" progress dialog before the result dialog
                    // opens.
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by reference, so only that shared empty
                    // instance counts as no data and takes the else branch.
                    if(result != null && result != TrackInfo2.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        // A stream title is shown under the item title after a blank line, for
                        // example "Radio One", two line separators, then "Current Song".
                        if(result.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + result.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds one status line per figure: online or offline, current and unique
                        // listeners, peak, maximum and bitrate. Every line but the last ends with
                        // a separator.
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tags here, so artist, album and year are blanked and their
                    // sections hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog the first time through onCreateDialog. It
                    // calls onPrepareDialog every time, which copies these fields into the view.
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the dimmed color. SHUFFLE only
     * switches to the active color and keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the UI playlist, then to the service's playlist, then to the
     * indicator and preferences. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only if its order differs from the UI list's. When
            // both fields hold one shared object, it was already shuffled above and is not
            // shuffled a second time.
            if(shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // Same preferences file and "PLAYLIST_MODE" key that getShuffleMode reads. commit writes
        // synchronously, so the next getShuffleMode sees the new value.
        SharedPreferences preferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed. ONE_TRACK swaps to the repeat-one
     * icon, and both ONE_TRACK and ALL_TRACKS end in the active color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the UI playlist, redraws the indicator, stores the
     * mode under "REPEAT_MODE" and shows an optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * back-press or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing and its playlist is the same as the one on
     * screen. In every other case play is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Play or pause is visible on the selected track row
        boolean isPlayingThisPlaylist = false;
        if(isPlaying)
        {
            isPlayingThisPlaylist = isPlayingThisPlaylist();
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            // Hide play button if it's playing
            if(isPlayingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            // Show pause button if it's playing
            if(isPlayingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Returns true if the given URI is not the last one that failed.
     */
    private boolean differsFromLastBad(String uri)
    {
        // A null uri counts as not different, so callers treat it like the last failed stream.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /*
     * Sets current playback position (local per-track).
     */
    private void setCurrentTimeText(String currentTime)
    {
        // The view is looked up on first use and cached. If the layout has no such view, the text
        // is dropped.
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Used when the app cannot write system settings. It stores the pending request and offers to
     * open the system settings page. onActivityResult with code 50 checks again and resumes the
     * request through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {       // OnClickListener

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {       // Positive button
                                // Send user to the settings screen to enable permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings page
                                // opens on this app's write-settings switch.
                                intent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }   // Positive button

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {       // Negative button
                                // Declining ends the request here; onActivityResult is never
                                // called, so the pending pair must be reset now.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }   // Negative button
                        }
                    }       // onClick
                }, new DialogInterface.OnCancelListener()
                {       // OnCancelListener

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text is ignored. Otherwise the one cached Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
     * Sets total current playback time (local per-track).
     */
    private void setTotalTimeText(String totalTime)
    {
        // Looked up on first use and cached like the current-time view.
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /*
     * Applies the color theme to audio player UI.
     */
    private void applyColorTheme(int iconColor)
    {
        // -1 means no color was given, and the toolbar theme's text color is used. If the theme
        // attribute is missing, activeIconColor keeps its previous value.
        if(iconColor == -1)
        { // Set toolbar text color as default icon color
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                activeIconColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            activeIconColor = iconColor;
        }

        // Set disabled icon color as default icon color
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            inactiveIconColor = ThemeUtils.getDimmedColor(themedContext, activeIconColor);
        }

        // Play, pause, previous, next, the title and both time labels get the active color.
        // Shuffle and repeat start dimmed until their indicator update runs.
        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(activeIconColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(activeIconColor);

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if(previous != null)
            previous.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView mode = (ImageView) findViewById(R.id.indicator_shuffle);
        if(mode != null)
            mode.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null)
            totalTime.setTextColor(activeIconColor);
    }

    /*
     * Sets playlist item as a ringtone
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Check whether the storage is mounted
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if(audioItem != null)
                {
                    // Live streams can't be set as ringtones
                    if(!audioItem.source.isLive())
                    {
                        // Only the phone ringtone needs a phone radio. Notification and alarm
                        // sounds are allowed on devices without one, such as Wi-Fi-only tablets.
                        if(hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Start a service to accomplish the task on background
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the ringtone type travel as
                            // extras. SetRingtoneService does the work and reports back with
                            // RINGTONE_SET or ERROR broadcasts.
                            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Plays a track at specified index and updates playlist view
     */
    private void playTrackAt(int trackIndex)
    {
        // Update playlist position
        if(playlist != null)
        {
            // The current index is set before the list goes to the service, so the service and the
            // rows agree on which track is selected.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get audio item to play
        AudioItem audioItem = null;
        // The item comes from the adapter, so with no adapter yet nothing is played even though
        // the index was already updated.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        if(adapter != null)
            audioItem = adapter.getItem(trackIndex);
        if(audioItem != null && audioService != null)
        {
            // Every explicit play hands the UI playlist to the service, replacing whatever list it
            // had.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar fetch the new track's
            // now-playing text from the service.
            trackTitleView = null;

            // If not bound yet, the same play intent is used to bind. updateSeekBar then runs from
            // onServiceConnected instead of here.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = null;
        switch(ringtoneType)
        {
            case  RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used in this screen are named; anything
                // else throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void expandPlaylist()
    {
        // Start expanding playlist on a background service task
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163929_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        // Same playlist file name that onCreate uses for the static playlist, so both paths
        // identify the same list.
        expander.fileName = "Audio163929/playlist_635539_417767_163929";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist inputPlaylist = expander.build();
        Audio163929_PlaylistManager.setCurrentPlaylist(inputPlaylist);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163929_track_files);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163929_track_titles);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163929_track_descriptions);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163929_track_types);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163929_playlist.json");
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /*
     * Updates track title
     */
    private void setTrackTitle(String trackTitle)
    {
        // statusText is set even when the view is missing, so the text still gets saved and
        // restored.
        this.statusText = trackTitle;

        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /*
     * Updates the list view with the current playlist.
     */
    private void refreshPlaylistView()
    {
        if(playlistView != null)
        {
            // The adapter is created once. Later playlists are swapped into the existing adapter,
            // which keeps the view's scroll state and listeners.
            if(playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163929));
            } else
            {
                AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to last saved position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if(startPlaybackPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // The first track is started only if the service is stopped, or paused on a
                // different playlist. A paused track from this same playlist is left to resume.
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from shared preferences, where a missing key means OFF. The fallback
     * to the playlist, the service or OFF is reached only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            String repeatName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // The stored name must match an enum constant, since valueOf throws
            // IllegalArgumentException on any other string.
            repeatMode = RepeatMode.valueOf(repeatName);
        }

        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, reading "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            String shuffleName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleName);
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /*
     * Saves the first visible list position and the player state
     */
    private void savePlaylistState()
    {
        // Without a layout manager nothing is written, not even the playback state.
        if(layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION comes back when no row is fully visible. It is stored
            // as 0 so the restore scroll stays in range.
            if(itemIndex == RecyclerView.NO_POSITION)
                itemIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", itemIndex);

                    if(playlist != null)
                    {
                        // Playback state is stored by enum name, next to the current track index,
                        // in the activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /*
     * Hands a loaded playlist to the audio service, keeping the track it is playing.
     */
    private void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        if(audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.getSyncLock();
                // When the service does not already hold this list, it is replaced only by a list
                // that isSameAs its current one.
                if(!servicePlaylist.isIdentical(playlist))
                {
                    // A loaded list unrelated to what the service holds is not forced on it; the
                    // service keeps its own playlist.
                    if(!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // Keeps the playing track selected across the swap. If the service's index is
                    // -1 or no longer points at the item the service plays, the item is searched
                    // in the loaded list, first as an item and then by uri. For example, an item
                    // at 3 in the old list that sits at 5 in the loaded one makes 5 current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if(trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // If no position was found (-1), the loaded list keeps its own current index.
                    if(loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // The loaded list takes over the service's playback state before replacing the
                // service's list, and startIndex is reset to 0.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*
     * Receives results from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }   // class SetRingtoneReceiver extends BroadcastReceiver

    /**
     * True only when the service, the UI playlist and the service's playlist all exist and
     * describe the same list; the seek bar, buttons and service broadcasts all hinge on this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Assumes a phone radio when no TelephonyManager is returned. Otherwise any phone type but
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasCellularPhone()
    {
        boolean hasCellular = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
            hasCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }

    private void showProgressIndicator()
    {
        // Without the refresh item, the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu. Once the spinner is actually shown, the flag is cleared.
        if(refreshMenuItem != null)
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
     * Clears the action view and the pending flag together, so a spinner request cannot come back
     * when the menu is rebuilt.
     */
    private void hideProgressIndicator()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up afresh on each call. It enables and syncs it only while the service is
     * playing this screen's playlist, and disables it otherwise.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Without a loaded track the bar is reset to 0, and the time labels keep their old
                // text.
                if(audioService.hasTrack())
                {
                    int total = audioService.getDuration();
                    // The bar's range is the service duration, so progress and seek values use the
                    // same unit as getPosition and seekTo.
                    seekBar.setMax(total);

                    // The title is pulled from the service only when the cached view was cleared,
                    // as playTrackAt and onStop do.
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if(totalTime != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop; the loop ends by itself when
                    // playback stops.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act, so the setProgress calls from broadcasts and the
                        // progress loop do not seek.
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                // The seek goes to the service only for this screen's playlist,
                                // while the time label follows the drag in any case.
                                if(isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0)
                    {
                    }
                });

                // Set play button visibility depending on whether media player is running
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the list to the manager through its static slot, then starts the SAVE action. The
     * PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.SAVE", null, this, Audio163929_PlaylistManager.class);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163929_playlist.json");
        Audio163929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(final int index)
    {
        // Negative indexes from the adapter are ignored.
        if(index >= 0)
        {
            playTrackAt(index);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                // The header is the track title, and the track info entry (group 6) is offered
                // only when the item exists.
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1-4: ringtone, notification sound, alarm sound, share
            if(ringtoneMenuEnabled && hasCellularPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type string the base class asks for.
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
        // Class names of the parent screens come from a resource array.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean processed = false;

        switch(requestCode)
        {
            // Result of the system write-settings page opened by requestWriteSettingsPermission.
            // The check is made again, since the user may return without granting.
            case 50:    // Write settings permission
            {
                if(canWriteSettings())
                {
                    // Resumes the stored ringtone request, which continues with the storage
                    // permission check.
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else
                {
                    // Permission was not granted
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // Every result, including code 50, is also passed to the superclass.
        if(!processed)
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();

            // Play hands the UI playlist to the service and starts its current index, or 0 without
            // a playlist, with player type 0 in the intent.
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev)
            {
                // While the service plays this list, previous is a service rewind action.
                // Otherwise only the UI selection moves back and the rows are redrawn; nothing
                // starts playing.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next)
            {
                // Next mirrors previous: a skip action to the service, or a manual advance of the
                // UI selection.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes using the stored mode, not the playlist's, and
                // shows the matching toast.
                if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;

        // Find pressed list item index, previously saved in ID
        int id = item.getItemId();
        // Ids are track indexes set in onCreateContextMenu; -1 is passed on to super.
        if(id != -1)
        {
            // Get which menu was called
            int groupId = item.getGroupId();
            // Group ids 1 to 4 and 6 are added by onCreateContextMenu. Groups 11 to 19 are
            // download, playback and cache actions handled here as well.
            switch(groupId)
            {
                case 1:     // Set as ringtone
                {
                    // The switch is checked again, so a menu built before it was turned off does
                    // nothing.
                    if(ringtoneMenuEnabled)
                    {
                        // Without write-settings access the user goes through the system settings
                        // page first, and the ringtone flow resumes in onActivityResult.
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(1, id);
                        } else
                        {
                            requestWriteSettingsPermission(1, id);
                        }

                        processed = true;
                    }
                    break;
                }

                case 2:     // Set as notification sound
                {
                    if(notificationMenuEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(2, id);
                        } else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                        processed = true;
                    }
                    break;
                }

                case 3:     // Set as alarm sound
                {
                    if(alarmMenuEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setRingtoneWithPermission(3, id);
                        } else
                        {
                            requestWriteSettingsPermission(3, id);
                        }

                        processed = true;
                    }
                    break;
                }

                case 4:     // Share
                {
                    if(shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if(audioItem != null)
                            {
                                // Same share text as the options menu builds for a playlist item.
                                // An empty result falls back to the app's default title wrapped in
                                // listening_to.
                                String shareText = buildNowPlayingText(audioItem);

                                // Use alternative text if provided
                                if(shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            AppHelper.getDefaultTitle(this, themeId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6:     // Track info
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null)
                        {
                            audioItem.source.isLive();
                            // The item is parked in pendingTrackInfoItem. onPrepareDialog for
                            // dialog 3 starts the matching metadata fetch from it.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11:    // Download and play
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only cacheable items that are not live streams can be downloaded.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if(cacheService != null)
                            {
                                // The third download argument is true here and false for "download
                                // only", matching the AUTOPLAY extra of the intent fallback.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                // Queue downloading to service
                                Intent intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 12:    // Download only
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                // Queue downloading to service
                                Intent intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13:    // Cancel download
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 19:    // Delete from cache
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                // Queue deletion to service
                                Intent intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen track.
                case 14:
                {
                    playTrackAt(id);
                    break;
                }

                case 15:
                {
                    playTrackAt(id);
                    break;
                }

                case 16:    // Pause this track
                {
                    if(audioService != null && playlist != null)
                    {
                        // Pause acts only when the service plays this list and the chosen row is
                        // its current track.
                        boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                        if(thisPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:    // Stop this track
                {
                    if(audioService != null && playlist != null)
                    {
                        // Stop uses the same this-track test as pause.
                        boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                        if(thisPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18:    // Rewind this track to the start
                {
                    if(audioService != null && playlist != null)
                    {
                        // The playing track is sought to 0 and its cached progress reset. For any
                        // other track only the cached progress is reset, which needs the cache
                        // service. Rows are redrawn only if something changed.
                        boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean needUpdate = false;
                        if(thisPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(cacheService != null)
                            {
                                String fromUri = playlist.getUri(id);
                                cacheService.setProgress(fromUri, 0);
                            }
                            needUpdate = true;
                        }
                        else
                        {
                            if(cacheService != null)
                            {
                                String fromUri = playlist.getUri(id);
                                cacheService.setProgress(fromUri, 0);
                                needUpdate = true;
                            }
                        }
                        if(needUpdate)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to the superclass straight away.
                    return super.onContextItemSelected(item);
            }

            // Any handled group counts as processed, even when its checks skipped the work.
            processed = true;
        }

        return processed || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163929_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated view keeps the id
        // from its own layout, and if inflation yields nothing the stub is hidden.
        ViewStub playControlsView = (ViewStub) findViewById(R.id.music_controls);
        if(playControlsView != null)
        {
            playControlsView.setLayoutResource(R.layout.music_controls);
            playControlsView.setInflatedId(View.NO_ID);
            View inflated = playControlsView.inflate();
            if(inflated == null)
            {
                playControlsView.setVisibility(ViewStub.GONE);
            }
        }

        // Play/pause buttons
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if(previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Fixed-size mode is set because the rows do not change the RecyclerView's own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; later recreation reuses the field if it is already set.
        if(themeId == -1)
            themeId = AppHelper.getThemeId(this);

        boolean trackInfoIsShown = false;

        // Restore track info data if need be
        if(savedInstanceState != null)
        {
            // Whether we were showing track info dialog or track metadata progress dialog
            trackInfoIsShown = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                trackInfoIsShown = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; only explicit code sets a deferred first-track start.
        startPlaybackPending = false;

        // Get playlist for UI
        if(!Audio163929_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if playlist can be auto expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163929_track_types, R.array.Audio163929_track_files);

            if(playlistExpandable)
            {
                // Check whether saved playlist is usable or needs to be replaced
                needRefreshAction = true;

                // One day is 1000 ms x 60 x 60 x 24 = 86,400,000 ms. A first run without a
                // restored dialog accepts a saved file that old, and other cases pass 0.
                long maxAgeMillisecs = 0;
                if(firstRun && !trackInfoIsShown)
                    maxAgeMillisecs = 1000L * 60L * 60L * 24L;

                // Load saved playlist
                loadPlaylist(trackInfoIsShown ? 0 : maxAgeMillisecs);
            } else
            {
                // Use static playlist
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.fileName = "Audio163929/playlist_635539_417767_163929";
                expander = expander.fromResources(this, R.array.Audio163929_track_files, R.array.Audio163929_track_titles, R.array.Audio163929_track_descriptions, R.array.Audio163929_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else    //  (!Audio163929_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist manager is busy, reconnect to it

            if(savedInstanceState == null)
            {
                // First time
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163929_track_types, R.array.Audio163929_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its spinner back. It is deferred via
            // progressPending until the menu exists.
            if(Audio163929_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is recorded only when the window manager returns a display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // Apply default icon color until palette is ready
        applyColorTheme(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            // Dialog 2 is created once and reused. OK and cancel clear showingTrackInfo so the
            // dialog is not brought back after recreation.
            case 2:     // Show track info
            {
                // Show track info retrieved from metadata or if no metadata was
                // available, stream properties from playlist file
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }   // case 2

            // Indeterminate progress dialog shown while metadata loads. onPrepareDialog starts the
            // actual fetch for pendingTrackInfoItem.
            case 3:     // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }   // case 3

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is pinned to the action bar with the share icon; otherwise it is
        // removed from the menu.
        if(shareMenuVisible)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if(shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Use the share icon
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested earlier is
        // applied now that the item exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                // Progress was requested before the menu existed
                showProgressIndicator();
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
    protected void onDestroy()
    {
        super.onDestroy();

        // A running metadata task is cancelled and every reference to the service and pending item
        // is dropped with the activity.
        if(trackInfoTask != null)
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
        boolean processed = false;

        final int itemId = item.getItemId();

        switch(itemId)
        {
            // Share text comes first from the service's playing track, skipping the no_track
            // placeholder and adding the uri for items that want it. Next comes the playlist's
            // selected track, and last the app's default title.
            case R.id.share:
            {
                String shareText = "";

                // Get text from AudioService for currently playing track
                if(audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                            shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null)
                    {
                        if(audioItem.shouldShowUri())
                        {
                            if(shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Get text from playlist for currently selected track
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }

                // Use alternative text if provided
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            AppHelper.getDefaultTitle(this, themeId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            case R.id.stop:
            {
                // Stop is sent to the service whatever playlist it is playing.
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }

            // Saves the scroll position first so the list returns to it after the expanded
            // playlist replaces the adapter data.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                processed = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat items act only with a playlist present; without one they fall through
                // to the superclass.
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and playback state are saved on every pause, so they survive even if the
        // process is killed afterwards.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            // Copies the trackInfo fields into the reused view. Each section shows its heading,
            // divider and text only when its string is non-empty, and is hidden otherwise.
            case 2:     // Show track info
            {
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView;
                    TextView textView;

                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null)
                    {
                        // An empty title shows the "no title" string instead.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old height.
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
                    } else
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }   // case 2

            case 3:     // Getting track info
            {
                final AudioItem audioItem = pendingTrackInfoItem;
                if(audioItem != null)
                {
                    // A live stream is looked up from the stream itself, unless its uri equals
                    // lastBadStreamUri. In that case an empty result shows the playlist data at once.
                    if(audioItem.source.isLive())
                    {
                        // Live stream, get metadata from web stream
                        if(differsFromLastBad(audioItem.uri))
                        {
                            // The item stays pending during the fetch so a recreation can restart
                            // it.
                            pendingTrackInfoItem = audioItem;
                            MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener()
                            {
                                @Override
                                public void onLoaded(TrackInfo2 result)
                                {
                                    showTrackInfo(audioItem, result);
                                }

                                // A connection or not-SHOUTcast failure keeps the stream in lastBadStreamUri, so
                                // the next lookup of the same uri skips the fetch.
                                @Override
                                public void onStatus(String uri, int code)
                                {
                                    if(code == MetadataFetchTask.ERROR_CONNECTION || code == MetadataFetchTask.ERROR_NOT_SHOUTCAST)
                                        lastBadStreamUri = uri;
                                }
                            };

                            // MetadataFetchTask reads the stream for the uri and reports through
                            // onLoaded and onStatus.
                            trackInfoTask = new MetadataFetchTask(listener);
                            trackInfoTask.execute(new String[] {audioItem.uri});
                        }
                        else
                        {
                            // A stream that failed before is not tried again. The empty result
                            // makes showTrackInfo show only the playlist data.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        InfoCallback listener = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // The item's title and description, with the file's artist,
                                // album and year tags; null info leaves those blank.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Asset items read tags from the bundled file descriptor; other items read
                        // them from their uri.
                        if(audioItem.isAsset())
                        {
                            // Get metadata from local storage
                            AssetTrackTask trackInfoTask = new AssetTrackTask(listener);
                            this.trackInfoTask = trackInfoTask;

                            try
                            {
                                // Get full file path
                                String trackFile = audioItem.uri;
                                // A non-empty playlist folder is put in front of the uri, for
                                // example folder "music" and uri "a.mp3" give "music/a.mp3".
                                String musicFolderPath = playlist != null ? playlist.folder : null;
                                if(musicFolderPath != null && !"".equals(musicFolderPath))
                                    trackFile = musicFolderPath + "/" + trackFile;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened. The catch then shows the playlist data with no tags.
                                trackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(trackFile)});
                            }
                            catch (IOException io)
                            {
                                io.printStackTrace();
                                this.trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Get metadata from remote storage
                            FileTrackTask trackInfoTask = new FileTrackTask(listener);
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio163929.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }   // case 3
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select shuffle mode menu
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleModeMenu != null)
            {
                // Any mode other than SEQUENTIAL checks "shuffle on".
                ShuffleMode mode = getShuffleMode();
                int selectedModeId = R.id.shuffle_mode_off;
                if(mode != ShuffleMode.SEQUENTIAL)
                {
                    selectedModeId = R.id.shuffle_mode_on;
                } else
                {
                    selectedModeId = R.id.shuffle_mode_off;
                }

                MenuItem selectedModeItem = shuffleModeMenu.findItem(selectedModeId);
                if(selectedModeItem != null)
                {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        // Select repeat mode menu
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if(repeatModeMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int selectedModeId = R.id.repeat_mode_off;
                // Repeat modes map one-to-one onto the three radio items, and OFF is the default.
                switch(mode)
                {
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedModeItem = repeatModeMenu.findItem(selectedModeId);
                if(selectedModeItem != null)
                {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            // Codes 1 to 3 come from setRingtoneWithPermission. A grant sets the sound for the
            // stored track, and a denial does nothing.
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);        // Everything is ready to set ringtone
                }
                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);        // Everything is ready to set ringtone
                }
                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);        // Everything is ready to set ringtone
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is reset after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's stored status decides:
        // EXPANDED expands again, SAVED reloads with a one-day age limit, and other statuses do
        // nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();

            // Re-expand or reload the playlist depending on its saved status
            PlaylistStatus status = Audio163929_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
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
        // Activity is being recreated for a configuration change
        configChanging = true;

        // Marks the configuration change, then defers to the base class for the retained object.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Track info task, Parcelable AudioItem
        if(pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Metadata
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is up. Otherwise the key is not
        // written and the restore falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // UI
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested guards against a second bind before onServiceConnected runs.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Binding with the START action and player type 0 creates the service if needed. The
            // playlist is then reconciled in onServiceConnected.
            Intent startIntent = new Intent("com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, guarded by its null field. onStop
        // unregisters it and sets the field back to null, so the next onStart registers it again.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meldetec.musiksundamp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter2 = new IntentFilter("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.meldetec.musiksundamp3.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter2);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter3 = new IntentFilter("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter3);
        }

        // Syncs the seek bar at once. If the binding has not connected yet, onServiceConnected
        // runs the same sync again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist in a background service task when leaving
        if(playlistExpandable && !Audio163929_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds whenever a bind was requested, even before it connected, and clears both flags
        // so onStart binds again.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again and fetch a fresh
        // title.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means the swatch has no background color, so the controls keep their current
        // background.
        if(bgColor != -1)
        {
            // Apply background color
            toolbarColor = bgColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(playerLayout != null)
                playerLayout.setBackgroundColor(toolbarColor);
        }

        // The swatch text color becomes the active icon color for the controls.
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Nothing to do
    }

    @Override
    protected void setContentView()
    {
        // The content view is set from the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the playlist field and push it
     * to the service. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING status
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Playlist file has been loaded into memory, update user interface
            if("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Update media player if it's playing this playlist
                boolean setPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever the loaded list carries, so the user's last
                // shuffle and repeat choice wins.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio163929_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved straight after loading, so the file on disk matches the list now in
                    // memory.
                    savePlaylist();

                    // Set same playlist in player, so that we can navigate the list from notification as well
                    if(setPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Update play/pause button state only for current playlist
                    if(audioService != null && isPlayingThisPlaylist())
                    {
                        PlaybackState state = audioService.getPlaybackState();
                        if(state == PlaybackState.Paused)
                        {
                            if(blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file means the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Update media player if it's playing this playlist
                boolean setPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Expanded playlist is now in memory, fill listview with it
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio163929_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(setPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            }
            else if("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // The status must name a PlaylistStatus constant; valueOf throws on any other
                    // string. Only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this screen's playlist, so
     * another list's playback never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlayingThisPlaylist())
            {
                if("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
                    intent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, since valueOf throws on
                    // anything else, including null.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch(state)
                    {
                        // A track being prepared shows its title, switches to pause, stops any
                        // blinking and resets the bar and time to 0:00.
                        case Preparing:
                        {
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset seekbar to start (per-track) for new or replaying track
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused:
                        {
                            // Paused shows the play button and starts the blinking time display.
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }

                        case Stopped:
                        {
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before being reset.
                            if(seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if(blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no_track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        }
                    }

                    // Rows are redrawn after any state change so their per-track state matches the
                    // service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Playing position has changed, update per-track indicator
                    if(seekBar != null)
                    {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");
                    // Empty text is replaced by the no_track string. While stopped, real text is
                    // blanked unless the title already shows no_track.
                    if(nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if(audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                        {
                            // Clear the track text while stopped
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if("com.meldetec.musiksundamp3.broadcast.ERROR".equals(action))
                {
                    // A service error message replaces the title; a null message is ignored.
                    String errorMessage = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache records in line with the files on
     * disk and the player state. It returns a Boolean telling whether any record changed.
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio163929 activity;

        protected final Object doInBackground(Object[] params)
        {
            boolean needRefresh = false;

            if(activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass. A disabled cache marks every downloaded
                // record as not downloaded.
                boolean unlockedCache = CacheSettings.isCacheEnabled();
                boolean autocache = CacheSettings.isQueuedDownloadEnabled();

                if(activity.audioService != null)
                {
                    boolean matchCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current track, so no row matches it.
                    AudioItem trackAudioItem = matchCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean current = audioItem.isSameAs(trackAudioItem);
                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is kept only if the cache is enabled
                                // and the file still exists.
                                if(cacheItem.downloaded)
                                {
                                    if(!unlockedCache || !activity.isCacheFilePresent(uri))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }

                                CacheItem.DownloadStatus downloadStatus = cacheItem.status;
                                // Queued records are downloaded only when auto-caching is on, and
                                // only for cacheable items that are not live streams.
                                if(autocache && downloadStatus == CacheItem.DownloadStatus.QUEUED)
                                {
                                    if(audioItem.isCacheable() && !audioItem.source.isLive())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if((downloadStatus == CacheItem.DownloadStatus.PLAYING || downloadStatus == CacheItem.DownloadStatus.STREAMING) &&
                                        (!matchCurrentTrack || !current))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, or PAUSED.
                            if(matchCurrentTrack && current)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                { // this is just for initialization
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    if(!unlockedCache || !activity.isCacheFilePresent(uri))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if(activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return needRefresh;
        }       // doInBackground

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object result)
        {
            // The Boolean result triggers a redraw only when something changed and the view still
            // exists.
            if(!isCancelled() && (Boolean) result &&
                    activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
