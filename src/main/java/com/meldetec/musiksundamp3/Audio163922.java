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

import com.meldetec.musiksundamp3.Playlist.AdvanceReason;
import com.meldetec.musiksundamp3.Playlist.PlaylistExpander;
import com.meldetec.musiksundamp3.Playlist.PlaylistSource;
import com.meldetec.musiksundamp3.Playlist.RepeatMode;
import com.meldetec.musiksundamp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio163922 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnContextMenuListener
{
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one resolver; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Background color from the last onToolbarSwatchReady call that did not pass -1; it is painted
     * onto the music controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists yet. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy, so every method that uses it checks
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheServiceConnection connects. The cache and delete context actions fall back to
     * startService intents for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciles cache flags with the playlist in the background; onStop cancels it before
     * unbinding so it cannot run against a released service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. It decides whether onCreate loads through the manager, whether onStop
     * saves and whether onRestart reloads, and it survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView that can play starts index
     * 0 and then clears it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only non-null after onCreateOptionsMenu found the refresh item with needsRefreshAction set;
     * while it is null, spinner requests are remembered in progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from "NeedRefreshAction".
     */
    private boolean needsRefreshAction;

    /**
     * The playlist this screen shows. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's current playlist when a load or expand broadcast
     * arrives, so other code must not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore pendingSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppHelper, and the share paths use it to
     * pick the default title.
     */
    int themeId = -1;
    /**
     * Permission request code of a sound request waiting for a grant, or -1 when none is waiting.
     * It is set and cleared together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row that the waiting sound request applies to, or -1. onActivityResult resumes only
     * when both this and permissionRequestCode differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * The starting values of both colors are replaced by applyToolbarColors, which onCreate calls
     * with -1 and onToolbarSwatchReady calls again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAtIndex do not bind twice. onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the current time; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on that thread; task callbacks use it to
     * open and close dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService binder and reconciles the service's playlist with this screen's
     * before refreshing the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object, which is read out and cast.
            // audioService must be assigned before setupSeekBar runs, because that method reads
            // it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            setupSeekBar();
            // A service already paused when the screen connects makes the elapsed time blink,
            // matching the Paused branch of the broadcast receiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // Three cases follow: the service has nothing, the service plays content that
                // isSameAs ours, or it plays another playlist, which is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist yet, so hand it ours without auto-advancing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // The service already plays our playlist, so adopt its instance
                    playlist = servicePlaylist;
                    // After adopting the service's instance, the adapter is pointed at it too, so
                    // list rows and playback share one object and the same current index.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An autoplay requested before the connection existed is carried out here, once.
                if (autoPlayPending)
                {
                    playTrackAtIndex(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the saved preferences.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder and starts loading the cache data for this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The load is queued under the file name that belongs to this screen, so each audio
            // screen keeps its own cache data.
            audioCacheService.queueLoad("Audio163922_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            pendingSnapshot = null;
        }
    };

    /**
     * Scroll offset of the track info text, restored after recreation and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo", and its
     * presence on recreation forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed with a non-Shoutcast or connection error.
     * volatile makes a write from the callback's thread visible to later reads on other threads.
     */
    volatile String lastBadStreamUri;
    /**
     * True while dialog 2 (track info) is meant to be shown. OK and Back clear it, and it survives
     * recreation so onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Each tick flips the current time label between visible and invisible; startBlinking and
     * stopBlinking drive it for the paused state.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // The label may not exist yet or may have been dropped, so a tick without it does
            // nothing.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn =! blinkOn;
            }
        }
    });


    /**
     * Moves the seek bar and time label to the service position once a second, and stops
     * rescheduling itself when the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the label shows 0:00
                    // instead of a formatted -1.
                    if (seekPosition != -1) // -1 indicates invalid position
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The repost keeps the loop going only while playing; a pause or stop ends
                        // it until setupSeekBar starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The cached field is null after onStop clears views or before the layout has the label; the
     * lookup is retried here.
     */
    private void setCurrentTimeText(String msg)
    {
        // The view is looked up again after it has been recreated, e.g. on rotation
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(msg);
        }
    }

    private void setTotalTimeText(String msg)
    {
        // The view is looked up again after it has been recreated, e.g. on rotation
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(msg);
        }
    }

    /**
     * statusText is updated before the view check, so the text survives even when no title view is
     * found.
     */
    private void setTrackTitle(String msg)
    {
        statusText = msg;

        // The view is looked up again after it has been recreated, e.g. on rotation
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Puts the bar and the elapsed label back to zero, looking the bar up again when onStop has
     * cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, then either enables and fills it from the service or
     * disables it. It is called on start, on connect, on the Playing state, after a playlist swap
     * and after a second tap on a track.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only when the service plays this screen's playlist; another
            // screen's playback leaves it disabled here.
            if (audioService != null && isPlaybackActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, so progress and seek values use the same
                    // unit as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference has been
                    // dropped, which playTrackAtIndex and onStop do on purpose, so a rebuilt view
                    // is filled once.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) // -1 indicates invalid position
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total rather than a formatted negative
                    // value.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop; when the service is paused the bar
                    // shows a fixed position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call, replacing the earlier one on the
                // same bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the progress loop also changes progress, and
                        // reacting to it would make the service seek to where it already is.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // When this screen's playlist is not the one playing, a drag moves
                                // only the label, not the service.
                                if (isPlaybackActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // The buttons follow the service's real state rather than the last broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without the service neither duration nor position are known
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadStreamUri. Null is reported as
     * unchanged.
     */
    private boolean differsFromLastBad(String uri)
    {
        // An example: if lastBadStreamUri is "u1", then "u2" gives true and "u1" gives false.
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    /**
     * True only when a service is bound, this screen has a playlist, and the service's playlist
     * isSameAs it. Receivers, buttons and the seek bar all use it to ignore playback started
     * elsewhere.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. Both callers have already stored the new playlist in the playlist field, so
     * the identity test below compares the service's playlist with that new one.
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
        // Called from onReceive() when we get a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast

        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                AudioItem nextItem = null;
                Playlist.getSyncLock();

                // A service playlist that is not this very object gets special handling: if its
                // content differs from the new playlist the method returns without touching the
                // service; otherwise the current index is carried over.
                if (servicePlaylist.isIdentical(playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                    {
                        return; // the service plays another playlist, so ignore it
                    }

                    // The service playlist's own index is trusted only when the item at that index
                    // is the one the service is playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the index is unusable, the service's current item is looked up in the
                    // new playlist, first as an item and then by uri. For example, a track at
                    // index 3 of the old list that now sits at index 5 gives index 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        nextItem = audioService.getCurrentItem();
                        if (nextItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(nextItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(nextItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, from no current item or no match, leaves the new playlist's
                    // own current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state so rows and buttons
                // show the right status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new playlist is handed over even when the service had none; only the early
            // return above keeps the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs the time label, because it must be left visible; stopping mid-blink could otherwise
     * leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Both indicators are drawn from the values getShuffleMode and getRepeatMode read from the
     * global preferences.
     */
    private void refreshIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with the files on
     * disk and the service's playback. owner must be set before execute; each loop checks
     * isCancelled so onStop can end the walk early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio163922 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true when any cache entry was changed, so onPostExecute refreshes the list
            // only when needed.
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // With the cache setting off, the existence check below is skipped, fileExists
                // stays false and every entry marked downloaded is marked not downloaded.
                boolean checkLocalFiles = CacheSettings.isCacheEnabled();
                boolean queuedDownloadEnabled = CacheSettings.isQueuedDownloadEnabled();

                if (owner.audioService != null)
                {
                    // Service-based statuses are only trusted when the service plays content that
                    // isSameAs this playlist.
                    boolean checkAgainstServiceItem = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another playlist an empty item is used as the comparison item;
                    // isCurrentTrack is then never acted on, because every branch that uses it
                    // also requires checkAgainstServiceItem.
                    AudioItem serviceItem = (checkAgainstServiceItem)? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = owner.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(serviceItem);

                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is missing is cleared, so the row
                                // offers the download again.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists= false;
                                    if (checkLocalFiles && owner.audioCacheService != null && uri != null && uri.length() > 0)
                                    {
                                        String filePath = owner.audioCacheService.getFilePath(uri);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }

                                    if (fileExists == false)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.DownloadStatus downloadStatus = cacheItem.status;
                                // An entry left in the QUEUED state has its download started
                                // again, but only for cacheable items that are not live streams.
                                if (queuedDownloadEnabled && downloadStatus == CacheItem.DownloadStatus.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLive())
                                    {
                                        owner.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if (downloadStatus == CacheItem.DownloadStatus.PLAYING || downloadStatus == CacheItem.DownloadStatus.STREAMING)
                                {
                                    if (!checkAgainstServiceItem || !isCurrentTrack)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Turn on the now playing status
                            if (checkAgainstServiceItem && isCurrentTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    boolean isStreamingFromUrl = owner.audioService.isStreaming();
                                    if (isStreamingFromUrl)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // AudioService is not running
                {
                    int playlistLength = owner.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (checkLocalFiles && owner.audioCacheService != null && uri != null && uri.length() > 0)
                                    {
                                        String filePath = owner.audioCacheService.getFilePath(uri);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }

                                    if (fileExists == false)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread after the walk; a cancelled task or an unchanged cache leaves
            // the list alone.
            if (!isCancelled() && (Boolean)result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls, but only while isPlaybackActive, so
     * playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaybackActive())
            {
                if ("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text is shown as the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (Audio163922.this.statusText != null && !Audio163922.this.statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.meldetec.musiksundamp3.broadcast.ERROR".equals(action))
                {
                    String errorText = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
                else if ("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                }
                else if ("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateExtra = intent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
                    intent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                    // The sender must put the name of a PlaybackState constant in the STATE extra,
                    // because Enum.valueOf accepts nothing else.
                    switch (AudioService.PlaybackState.valueOf(stateExtra))
                    {
                        case Stopped:
                            // Stopped resets time and bar, shows Play, ends the blink, and blanks
                            // the title unless it already reads no_track.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            // Preparing shows the service's title and the Pause button at once,
                            // and restarts the time from 0:00 while the track loads.
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // setupSeekBar reads the new duration and starts the once-a-second
                            // progress loop.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            // Paused shows Play and makes the elapsed time blink until playback
                            // resumes or stops.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change refreshes the rows so their status markers follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone service results, but neither result changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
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
     * Applies the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Work out whether the service is playing this playlist before it is replaced
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The modes come from the preferences, not from the loaded file, so the user's
                // latest choice wins over what was saved with the playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static field rather than the
                // broadcast; null means there is nothing to apply.
                Playlist newPlaylist = Audio163922_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated first, then the adapter and the indicators, and
                    // finally the playlist is saved so the stored copy carries the current modes.
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    refreshIndicators();
                    savePlaylist();

                    // If the service was playing this playlist then replace it with ours
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is rebuilt after the swap because isPlaybackActive now compares
                    // against the new playlist.
                    setupSeekBar();
                    if (audioService != null && isPlaybackActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A saved playlist that could not be loaded, for example one older than the
                // allowed age, is rebuilt from the resources instead.
                expandPlaylist();
            }
            else if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Work out whether the service is playing this playlist before it is replaced
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as for a loaded playlist, but without saving here, since the expand
                // request itself asks the manager to save afterwards.
                Playlist newPlaylist = Audio163922_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    refreshIndicators();

                    // If the service was playing this playlist then replace it with ours
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started, whether or not a playlist came
                // back.
                hideRefreshProgress();
            }
            else if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must hold a PlaylistStatus name. Only ERROR_EXPANDING needs
                    // action, because it is the case that leaves the spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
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

    /**
     * If the options menu does not exist yet, the request is remembered in progressPending.
     * onCreateOptionsMenu then shows the spinner, and the flag survives recreation as
     * "StartProgressWhenActionReady".
     */
    private void showRefreshProgress()
    {
        // Shows the indeterminate progress view in place of the refresh action; without the item
        // the request is kept for the menu's creation.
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
     * Clears the pending flag in both cases, so a later menu creation does not show a spinner for
     * a finished refresh.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file of this screen.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.SAVE", null, this, Audio163922_PlaylistManager.class);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163922_playlist.json");
        Audio163922_PlaylistManager.setCurrentPlaylist(playlist);  // startService() is asynchronous, so hand the playlist over directly
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON playlist if it is not older than ageMilliSecs; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMilliSecs)
    {
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.LOAD", null, this, Audio163922_PlaylistManager.class);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163922_playlist.json");
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
        startService(intent);
    }

    /**
     * Starts a full rebuild of the playlist in the manager service: a base playlist with the
     * current modes is handed over first, and the track resource ids travel in the intent. The
     * manager saves the result and replies with PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163922_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.fileName = "Audio163922/playlist_635539_417767_163922";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name records which screen the playlist belongs to.
        expander.className = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio163922_PlaylistManager.setCurrentPlaylist(newPlaylist);   // startService() is asynchronous, so hand the playlist over directly

        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163922_track_files);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163922_track_titles);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163922_track_descriptions);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163922_track_types);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163922_playlist.json");
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner appears now, or is deferred until the options menu exists.
        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * scroll position saved by savePlaybackPrefs, and carries out a pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163922);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                // Replace the old list of tracks in the adapter with the new list of tracks
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // The index comes from this activity's private preferences, written on pause and
                // before a refresh; 0 is the top of the list.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean audioServiceIsUsingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or paused on another playlist; a
                // pause on this playlist is kept as it is. Either way the request is used up.
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceIsUsingOurPlaylist))
                {
                    playTrackAtIndex(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the given row current and asks the service to play it, binding first when no binding
     * exists yet. Without a service, or without an item at that row in the adapter, only the
     * playlist index moves.
     */
    private void playTrackAtIndex(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            // The playlist is set on the service before the play intent is sent, so the
            // TRACK_INDEX extra refers to this screen's order.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The same intent starts the service and, if needed, binds to it, so a service created
            // by the bind receives the play action too.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title view to be looked up again
            trackTitleView = null;
            // An existing binding only needs the controls refreshed; otherwise onServiceConnected
            // refreshes them later.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                setupSeekBar();
            }
        }
    }

    /**
     * Shows Pause while this screen's playlist is playing and Play otherwise, so exactly one of
     * the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only show the pause button when this player is the active one
        if (isPlaying && isPlaybackActive())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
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
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator and stores the mode in the global preferences.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg)
    {
        // Shuffle both our playlist and the service's playlist when the mode changes

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled only when there is no local playlist or its order
            // still differs from the local one; when the service holds the same instance, that
            // instance was already shuffled above.
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_GLOBAL_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE"; commit writes synchronously, so getShuffleMode
                // reads the new value right away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Icon and tint per mode: ONE_TRACK uses the repeat-one icon in the active color, ALL_TRACKS
     * the plain repeat icon in the active color, and OFF the plain icon in the dimmed color.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, redraws the indicator and stores it
     * under "REPEAT_MODE" so every audio screen reads the same value.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_GLOBAL_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * The stored preference is the source of truth, with OFF when nothing is stored. Since valueOf
     * never returns null, the playlist and service fallbacks apply only when no preferences object
     * is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_GLOBAL_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_GLOBAL_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean canWriteSettings()
    {
        // From API 23 (M) writing system settings needs the user's explicit approval, which
        // Settings.System.canWrite reports; older versions grant it with the install.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the share text for one item. Title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". For a url item, a space and the uri are appended. An item with no title
     * uses its uri alone, without metadata, and a null item gives "". A non-empty result is
     * wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            result = item.title;
            if (result == null || result.length() == 0)
            {
                result = item.uri;
                if (result == null || result.length() == 0)
                {
                    result = "";
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For example, no artist with album "B" and year "2001" gives " (B, 2001)"; with
                // no artist, album or year, nothing is appended.
                if (hasArtist || hasAlbum || hasYear) // if we have some metadata
                {
                    result += " (";
                    if (hasArtist)
                    {
                        result += artist;
                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }

                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += album;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                }

                if (item.shouldShowUri()) // including stream URLs but not local assets
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        // Only a non-empty result is wrapped, so callers can test for length 0 and choose their
        // own fallback.
        if (result.length() > 0)
            result = getString(R.string.listening_to, result);
        return result;

    }

    /**
     * Maps a RingtoneManager type to its display name for the messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String result = null;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is available: it needs external
     * storage write permission too. The menu group is the permission request code, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int position)
    {
        // Here we are assured that we have WRITE_SETTINGS
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for an explanation, a confirm dialog comes first; OK requests the
            // permission, Cancel or Back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored code is used here because the dialog callback
                                    // runs later; it equals the requestCode of this call.
                                    ActivityCompat.requestPermissions(Audio163922.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear the request code since permission is being denied
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Clear the request code since permission is being denied
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // Without a rationale the system request is made directly, and the outcome arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission is granted, so set the sound right away
            switch (requestCode)
            {
                case MENU_GROUP_SET_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Always clear the permission request code since it has been used
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage, the row and the track, then asks SetRingtoneService to install the track as
     * a sound of the given type. Each failed check shows a toast and starts nothing.
     */
    private void setTrackAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An invalid position leaves item null, which leads to the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
            }
            else
            {
                Toast.makeText(Audio163922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null)
            {
                // Live streams have no file to install, and ringtones are refused on devices
                // without a phone radio.
                if (item.source.isLive())
                {
                    Toast.makeText(Audio163922.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (hasPhoneRadio() == false && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Audio163922.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(Audio163922.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", item);
            // The playlist folder goes along because the item's uri may be relative to it.
            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        }
        else
        {
            Toast.makeText(Audio163922.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code 50 ties the settings screen's result to onActivityResult. The package uri must
     * name this app's package for the right settings page to open.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // Stored before the dialog so that onActivityResult can resume the same request after the
        // settings screen returns.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear the request code since permission is being denied
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Clear the request code since permission is being denied
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * SHUFFLE only tints the current icon with the active color; SEQUENTIAL also restores the
     * plain shuffle icon and dims it.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the list's first fully visible row and, when there is a playlist, its playback state
     * name and current index in the activity's private preferences. Nothing is stored before the
     * layout manager exists.
     */
    private void savePlaybackPrefs()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and that is stored as the top of the list.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the track info fields from a stream item and its fetched Shoutcast data. The test
     * compares references, so only the very object returned by TrackInfo2.empty() counts as no
     * data.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 trackInfo)
    {
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String lineSep = System.getProperty("line.separator");
            // With a stream title the two parts are joined by a blank line; for example "Radio"
            // and "Live now" become "Radio", an empty line, then "Live now".
            if (trackInfo.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines in the local line separator: online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = ((trackInfo.online != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Streams carry no artist, album or year here, so those sections of the dialog are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A device that returns no TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Sets the control bar colors: -1 takes the text color of the toolbar theme, any other value
     * is used as given, and the inactive color is a dimmed version of the active one.
     */
    private void applyToolbarColors(int activeColor)
    {
        // -1 means the color is taken from the toolbar theme
        if (activeColor == -1)
        {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute is missing when -1 is passed, the active color keeps its
            // previous value.
            if (theme != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            this.activeColor = activeColor;
        }

        // Now set the inactive color
        inactiveColor = this.activeColor;

        // The inactive color starts equal to the active one and is dimmed only when a toolbar
        // theme exists.
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.activeColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive color; refreshIndicators later turns an enabled
        // mode to the active one.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Empty or null messages are ignored, and the single Toast is created on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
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
     * Both buttons share one listener, which tells them apart by the which argument; Back goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which adapters use for rows not bound, are ignored.
        if (position >= 0)
        {
            playTrackAtIndex(position);
        }
    }

    /**
     * Builds the row's context menu. Each item's id is the row position and its group is the
     * action, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setTrackAsSound.
            if (ringtoneMenuEnabled && hasPhoneRadio())    // not shown on devices without a phone radio
            {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Preferences file shared by the audio screens for the shuffle and repeat modes, separate from
     * the activity-private file that holds the list position.
     */
    private static final String PREFS_GLOBAL_NAME = "com.meldetec.musiksundamp3.AudioActivity";

    /**
     * The three sound groups also serve as permission request codes, which
     * setTrackAsSoundWithPermission, onRequestPermissionsResult and onActivityResult match
     * against.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;

    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_PLAY_IMMEDIATELY = 14;
    private static final int MENU_GROUP_PLAY_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_CACHE_TRACK_AND_AUTOPLAY = 11;
    private static final int MENU_GROUP_CACHE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_TRACK_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateContextMenu.
        int position = item.getItemId();
        if (position != -1)
        {
            // The three sound actions only set these flags; the WRITE_SETTINGS dialog is shown
            // after the switch with the stored code and row.
            boolean showWriteSettingsConfirmation = false;
            Intent intent = null;
            int requestCode = -1;

            switch (item.getGroupId())
            {
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String msg = formatNowPlaying(audioItem);
                                // A track without title or uri falls back to the app's default
                                // title.
                                if (msg.length() == 0)
                                {
                                	msg = getString(R.string.listening_to, AppHelper.getDefaultTitle(this, themeId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(Audio163922.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio163922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // With WRITE_SETTINGS already allowed the storage step starts at once;
                        // otherwise the user is asked to open the settings screen first.
                        if (canWriteSettings())
                        {
                            setTrackAsSoundWithPermission(MENU_GROUP_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestCode = MENU_GROUP_SET_RINGTONE;
                            showWriteSettingsConfirmation = true;
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSoundWithPermission(MENU_GROUP_SET_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestCode = MENU_GROUP_SET_ALARM_SOUND;
                            showWriteSettingsConfirmation = true;
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSoundWithPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestCode = MENU_GROUP_SET_NOTIFICATION_SOUND;
                            showWriteSettingsConfirmation = true;
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Both branches store the item and open dialog 3; onPrepareDialog then
                            // chooses the stream or file fetch from item.source.isLive().
                            if (audioItem.source.isLive())
                            {
                                pendingTrackItem = audioItem;
    
                                showDialog(3);
                            }
                            else
                            {
                                pendingTrackItem = audioItem;
    
                                showDialog(3);
                            }
                        }
                    }
                   break;

                case MENU_GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        boolean audioItemChanged = false;
                        // Only the track that is current in the service's copy of this playlist is
                        // sought back to zero.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // this track is currently being played so reset the service position to zero
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            audioItemChanged = true;
                        }

                        if (audioCacheService != null)
                        {
                            // The cached playback progress for the track's uri is reset too, so
                            // the row shows the track as unplayed.
                            audioItemChanged = true;
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        if (audioItemChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_IMMEDIATELY:
                    playTrackAtIndex(position);
                    break;

                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop reach the service only for the row it is playing; other
                        // rows are ignored.
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_NEXT:
                    playTrackAtIndex(position);
                    break;

                case MENU_GROUP_CACHE_TRACK_AND_AUTOPLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            // A connected cache service takes the download directly; otherwise an
                            // intent starts the service with the same uri and an autoplay flag of
                            // true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                // We need to start the service for the download
                                intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_TRACK:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                        {
                            // Same as above, but the fallback intent asks for no autoplay.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                // We need to start the service for the download
                                intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_TRACK_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // The deletion is done by the connected service or, without one,
                                // by starting it with a DELETE intent.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                // We need to start the service for the deletion
                                intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class, which can then handle menus it added
                    // itself.
                    return super.onContextItemSelected(item);
            }

            if (showWriteSettingsConfirmation)
            {
                requestWriteSettingsPermission(requestCode, position);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * The type name the base class reports for this screen to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected void setContentView()
    {
        // Called by the base class to set the layout that holds the control stub, the list and the
        // ad area.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the layout before the lookups below, which all expect its views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163922_activity_title);

        // The control bar is inflated into the stub here; with NO_ID the inflated view keeps the
        // id from its own layout.
        ViewStub payloadStub = (ViewStub)findViewById(R.id.music_controls);
        if (payloadStub != null)
        {
            payloadStub.setLayoutResource(R.layout.music_controls);
            payloadStub.setInflatedId(View.NO_ID);
            View payloadChild = payloadStub.inflate();
            if (payloadChild == null)
            {
                payloadStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must provide the recycler; setHasFixedSize lets it skip relayout when row
        // content changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppHelper.getThemeId(this);
        }

        boolean trackInfoPending = false;
        // Restores the dialog, spinner and playlist state written by onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // If the manager is already loading, no second load starts; its broadcast will deliver the
        // playlist.
        boolean loadSavedPlaylist = !Audio163922_PlaylistManager.isLoading(this);
        if (loadSavedPlaylist)
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio163922_track_types, R.array.Audio163922_track_files);
            if (playlistIsExpandable)
            {
                needsRefreshAction = true;

                // Force a reload while track info is showing, otherwise accept a playlist up to one day old
                long maxageMs = (showingTrackInfo || trackInfoPending)? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxageMs);
            }
            else
            {
                // The playlist is built directly from the track resources
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.fileName = "Audio163922/playlist_635539_417767_163922";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio163922_track_files, R.array.Audio163922_track_titles, R.array.Audio163922_track_descriptions, R.array.Audio163922_track_types);
                playlistExpander.source = PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode(); // pull from preferences or default to SEQUENTIAL
                playlistExpander.repeatMode = getRepeatMode(); // pull from preferences or default to OFF
                playlistExpander.className = getClass().getName();

                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else // if isLoading
        {
            // The flags are computed only on a fresh start; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio163922_track_types, R.array.Audio163922_track_files);
                needsRefreshAction = playlistIsExpandable;
            }

            // An expansion already running keeps showing the spinner on the new instance.
            if (Audio163922_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Resumes a pending sound request when the user returns from the WRITE_SETTINGS screen
     * (request code 50).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the WRITE_SETTINGS screen: continue with the pending request
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Both values must still be set; they are cleared whenever the request was
                    // cancelled.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setTrackAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Without the permission the pending request is dropped, so a later result
                    // cannot act on it.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;

            // remove this menu item when we don't want a refresh
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base method finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        switch (id)
        {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The view is stored because onPrepareDialog and onSaveInstanceState read it
                    // later.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    };

                    return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // dismiss the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(cancelListener) // this is called if you press Back button
                        .create();
                }

            case 3:
                {
                    final ProgressDialog progressDlg = new ProgressDialog(this);
                    progressDlg.setMessage(getString(R.string.getting_track_info));
                    progressDlg.setIndeterminate(true);

                    // this is called if you press Back button
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling the progress dialog cancels the fetch and drops the
                            // stored dialog, so the next showDialog(3) builds it again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                removeDialog(3);
                            }
                        }
                    };

                    progressDlg.setOnCancelListener(cancelListener);
                    return progressDlg;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog: for 2 it fills the info view from the stored fields, and for 3 it
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Without showingTrackInfo the view is left as it was.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            // An empty title is shown as the track_has_no_title string.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together when there
                    // is text and hidden together otherwise; album, year, Shoutcast and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that restores a saved scroll offset.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // scrollTo() has to be posted to take effect after layout
                                scrollView.post(new Runnable()
                                {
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
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item is copied into a final local because the callbacks below run after the
            // field has been cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A uri equal to lastBadStreamUri skips the network fetch and shows the
                    // dialog without stream data. A null uri also takes that branch.
                    if (differsFromLastBad(item.uri))
                    {
                        // The stream metadata fetch reports either a result, which opens the info
                        // dialog, or a status code.
                        pendingTrackItem = item;

                        MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener()
                        {
                            @Override
                            public void onLoaded(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onStatus(String uri, int code)
                            {
                                switch (code)
                                {
                                    // Only these two codes keep the uri; every other code leaves lastBadStreamUri
                                    // unchanged.
                                    case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
                                    // ERROR_NOT_SHOUTCAST and ERROR_CONNECTION record the uri so a
                                    // later request for the same stream skips the network.
                                    case MetadataFetchTask.ERROR_CONNECTION:
                                        lastBadStreamUri = uri;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // The task is stored so a cancel of dialog 3 or onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // A stream recorded as bad shows the dialog with its title and description
                        // only.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    // Both file tasks report through this callback: it clears the pending state
                    // and posts to the handler to close dialog 3, fill the fields with the tag
                    // data or empty strings, and open dialog 2.
                    InfoCallback callback = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    if (info != null)
                                    {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    else
                                    {
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };

                    // Assets are opened through the AssetManager under the playlist folder; for
                    // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while no folder
                    // keeps "a.mp3".
                    if (item.isAsset())
                    {
                        AssetTrackTask task = new AssetTrackTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws IOException for a missing asset; the catch then shows
                            // the dialog with title and description only.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Every other local item is read by uri.
                        FileTrackTask task = new FileTrackTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // closed and an error toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio163922.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running metadata task is cancelled so it cannot report into a destroyed screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Clears the pending fetch, then on the handler's thread closes dialog 3, fills the fields
     * from the stream data and opens dialog 2 with the scroll reset.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    setTrackInfoFields(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu submenu;
        MenuItem checkThis;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL checks the off entry; any other mode checks the on entry.
                checkThis = submenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkThis != null)
                {
                    checkThis.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                checkThis = submenu.findItem(id);
                if (checkThis != null)
                {
                    checkThis.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasHandled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // after the expansion.
                savePlaybackPrefs();
                expandPlaylist();
                wasHandled = true;
                break;

            case R.id.share:
                    String message = "";
                    // With a track in the service, the message is the service's now-playing text
                    // plus the uri for items that show it; otherwise it is the playlist's current
                    // track formatted by formatNowPlaying.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        {
                        	message = getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.shouldShowUri())
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = formatNowPlaying(audioItem);
                    }

                    // An empty message falls back to the app's default title.
                    if (message.length() == 0)
                    {
                    	message = getString(R.string.listening_to, AppHelper.getDefaultTitle(this, themeId));
                    }

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    wasHandled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                wasHandled = true;
                break;

            // The shuffle entries leave wasHandled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio163922.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when there is a playlist; without one they go to the
                // base class.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
        }

        if (wasHandled == false)
        {
            return super.onOptionsItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are stored every time the screen loses focus.
        savePlaybackPrefs();

        configChanging = false;
    }

    /**
     * The request code is the menu group of the sound action; a grant installs the track stored in
     * pendingTrackIndex, and in every case both pending values are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist: an EXPANDED status expands again, a SAVED status
     * reloads the saved copy if it is at most one day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio163922_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

    /**
     * Handles the control bar. Prev and next go to the service only while it plays this playlist;
     * otherwise they only move the local index.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service and starts at the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", ((playlist != null)? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Not playing: only move the playlist position and refresh the list
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio163922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Not playing: only move the playlist position and refresh the list
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio163922.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                RepeatMode mode = getRepeatMode();
                switch (mode)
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the player type, binds to AudioService once, registers the three receivers that onStop
     * removes, and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Without the bindRequested guard a restart before the connection arrives would bind a
        // second time.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running, and the START action
            // tells it which screen asked.
            Intent start = new Intent("com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.musiksundamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.musiksundamp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives this disables the bar; onServiceConnected runs it again
        // with the service.
        setupSeekBar();
    }

    /**
     * Releases everything onStart acquired, in reverse dependency order: the sync task is stopped
     * before the service it reads is unbound.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistIsExpandable && !Audio163922_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Stop the background sync task before we unbind from the background service
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs when a bind was only requested too, since bindService already
        // registered the connection.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next lookup finds the current ones, and setupSeekBar takes the
        // title from the service again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden and the pending flag cleared. A new onCreateOptionsMenu does not
        // bring it back unless progressPending is set again.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no swatch background; the foreground color is applied in either case.
        if (backgroundColor != -1)
        {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, spinner and playlist state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved so the new instance knows info was being fetched and forces
        // a fresh playlist load.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // The current scroll position is read from the live view, since the field only
                    // holds the last restored value.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
}
