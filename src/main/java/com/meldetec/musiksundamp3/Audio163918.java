/*
 * Shows a list of audio tracks with player controls and drives three services: a bound playback
 * service, a bound audio cache service and a playlist manager service reached by intents. The
 * playlist is either built straight from resource arrays or, when expandable, loaded from a saved
 * file or expanded by the playlist manager. The manager answers with broadcasts that replace
 * currentPlaylist, line it up with the playback service and rebuild the list. Playback changes
 * come back as broadcasts that update the title, seek bar, blinking time and play or pause
 * buttons. Context-menu choices set system sounds after permission round trips, share text, manage
 * cached downloads and open track info through two managed dialogs. onStart binds and registers
 * receivers and onStop undoes both, so those two methods must stay paired.
 */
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

import java.io.File;
import java.io.IOException;

public class Audio163918 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	/**
	 * -1 until onCreate asks AppHelper for the theme id.
	 */
	int themeId = -1;
	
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The resolver is a static field, so one instance is shared by every instance of this
		// activity.
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
		// -1 means the swatch has no vibrant color. In that case the controls bar keeps its
		// background and only the text color is applied.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
        }
        // This runs even without a vibrant color, so play, pause, title and time views always take
        // the swatch's text color, and shuffle and repeat take its dimmed form.
        applyToolbarColor(textColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Cancelled and cleared in onStop so a running pass stops when the screen is no longer
     * visible.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    
    /**
     * The seek bar is looked up again by refreshControls and by the Stopped broadcast, and it is
     * cleared in onStop. It can therefore be null between onStop and the next refreshControls, and
     * position broadcasts are dropped during that time.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * pendingType and pendingPosition hold a set-sound request (type 1 ringtone, 2 notification, 3
     * alarm, plus the list position) across the write-settings screen or the storage permission
     * dialog. -1 in either means nothing is pending, and every exit path of that flow resets both
     * to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private TextView totalTimeView;
    
    /**
     * The content view of the track info dialog, inflated in onCreateDialog and filled on each
     * show by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold the track info dialog's contents. They
     * are saved in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt
     * with the same text and scroll after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it. It is saved with
     * the instance state, so a fetch that was in progress can start again when the managed dialog
     * is restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live stream uri that the metadata fetch reported as not shoutcast or unreachable. A
     * later info request for the same uri skips the network and shows empty info. volatile makes a
     * write from the fetch callback visible to any thread that reads it.
     */
    volatile String lastBadStreamUri;
    
    private static boolean firstRun = true;
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when showRefreshing ran before the refresh menu item existed. onCreateOptionsMenu then
     * shows the spinner. The flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. In onCreate it is set true only when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist must be loaded or expanded by the playlist manager, rather than built
     * from resources in onCreate. It controls saving in onStop and reloading in onRestart.
     */
    private boolean expandable;
    /**
     * When true, the first of updateList or onServiceConnected that finds both a playlist and a
     * bound service plays track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The playlist the list shows. Playlist manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own object when that object holds the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * The last text given to setTitle. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    
    /**
     * True while the track info dialog should be visible. Its OK button and cancel clear it, and
     * onSaveInstanceState saves the dialog's scroll only while it is true.
     */
    boolean showingTrackInfo;
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the playlist file. A playlist built from the expander's settings, with the stored
     * shuffle and repeat modes and this class name, is handed over through the manager's static
     * setCurrentPlaylist before the service starts. The reply is PLAYLIST_EXPANDED or an ERROR
     * broadcast, and both hide the spinner shown here.
     */
    private void startExpand()
    {
        Playlist.PlaylistExpander expander;
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163918_PlaylistManager.class);
        
        expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio163918/playlist_635539_417767_163918";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.className = this.getClass().getName();
        Audio163918_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163918_track_files);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163918_track_titles);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163918_track_descriptions);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163918_track_types);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163918_playlist.json");
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        showRefreshing();
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file, passing maxPlaylistAge in the
     * MAX_AGE_MILLISECS extra. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * the receiver fall back to startExpand.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent intent = new Intent("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.LOAD", null, this, Audio163918_PlaylistManager.class);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163918_playlist.json");
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }
    
    /**
     * Pushes currentPlaylist into the list. The adapter is created the first time and only has its
     * playlist swapped afterwards. The scroll position stored by savePrefs is then restored. The
     * method also uses up autoPlayPending: track 0 plays only if the service is stopped, or paused
     * on a different playlist, so a paused run of this same playlist is not restarted from the
     * top.
     */
    private void updateList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The adapter takes this activity as both its item-click and its context-menu
                // listener, and uses this activity's own row layout.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio163918));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    // listIndex is the first fully visible row saved in onPause. It is 0 when
                    // nothing was stored.
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            if (autoPlayPending)
            {
                if (currentPlaylist != null && audioService != null)
                {
                    boolean playingCurrentPlaylist;
                    
                    playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false))
                    {
                        playTrack(0);
                    }
                    // The flag is cleared only once both the playlist and the service exist,
                    // whether or not playback started, so auto-play is tried at most once after
                    // that point.
                    autoPlayPending = false;
                }
            }
        }
    }
    
    /**
     * Reads the shuffle mode from a named preferences file, unlike getPreferences, which is
     * private to this activity. The default is SEQUENTIAL when nothing is stored. A stored string
     * that is not a ShuffleMode name makes valueOf throw IllegalArgumentException. The later
     * fallbacks to the playlist, the service and SEQUENTIAL run only when the lookup yields null.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;
        
        shuffleMode = null;
        prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Uses the same lookup as getShuffleModePref, but for REPEAT_MODE, with OFF as the stored
     * default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;
        
        repeatMode = null;
        prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences. Nothing at all is written while the layout
     * manager does not exist. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void savePrefs()
    {
        int listIndex = 0;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example in an empty list.
            // It is stored as 0, so updateList scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service is bound and holds the same playlist as the one shown here. Most
     * controls and every playback broadcast handler act only in that case.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * The cached track title view. playTrack and onStop set it to null, so the next
     * refreshControls looks it up again and rewrites the now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The bound playback service. It is null until onServiceConnected, and null again after
     * onDestroy.
     */
    private AudioService audioService;
    
    /**
     * cacheBound and cacheService are set when the cache service connects. On disconnect only the
     * flag and cacheStore are cleared, so cacheService keeps its last reference.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;
    
    /**
     * Reread from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One reused Toast, so quick repeated messages replace each other's text instead of queueing.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * activeColor tints the controls in use. The literal is only the starting value until
     * applyToolbarColor runs. inactiveColor starts equal to it and then becomes the toolbar
     * theme's dimmed version.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = activeColor;
    
    /**
     * serviceConnected and bindRequested guard the bind calls. onStart binds only when both are
     * false, and onStop unbinds when either is true and then clears both, so each bind is matched
     * by one unbind.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop. The null
     * check in onStart keeps each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * These flags choose which context menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    
    /**
     * When true the share item is forced into the toolbar. When false it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;
    
    /**
     * Flipped on every blink tick. The current time view is shown when it was true and hidden when
     * it was false, so it alternates each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * The runnable handed to BlinkRunner. Each run toggles the current time view's visibility and
     * does nothing while that view has not been looked up.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable()
    {
        @Override
        public final void run()
        {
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
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Starts the "blinking" of the current time.
     */
    private void startBlinking()
    {
        // The view is made visible at once, so blinking starts from the shown state whatever the
        // last tick left.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Stops the "blinking" of the current time.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Copies the service position to the seek bar and time text once. It schedules itself again
     * after 1000 ms only while the service is playing, so the loop ends by itself on pause or
     * stop. refreshControls starts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position;
                
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    // -1 means the service reports no position, so the time reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year
     * follow in parentheses. For example, title "Song", artist "A" and album "B" give "Song (A,
     * B)". The uri is added only when the item shows it. Without a title the uri alone is used, or
     * "" when it is empty too. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText;
        
        nowPlayingText = "";
        if (audioItem != null)
        {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist;
                String album;
                String year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // Parts are joined with ", " in artist, album, year order. For example, title
                // "Song" with album "B" and year "Y" but no artist gives "Song (B, Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlayingText += album;
                            if (hasYear)
                            {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                // The uri follows the text after one space, for example "Song (A) uri". When the
                // item has a title, the uri is never used alone.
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
                nowPlayingText = audioItem.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0)
                {
                    nowPlayingText = "";
                }
            }
        }
        
        // listening_to is applied only here. An empty result stays empty, so the share handlers
        // can substitute the app's default title.
        if (nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
    
    /**
     * Runs a background pass over the playlist that brings cache entries in line with the files on
     * disk and with what the playback service is doing. activity must be assigned before execute,
     * because doInBackground dereferences it without a null check. doInBackground returns Boolean
     * true when any entry changed, and onPostExecute then redraws the list unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio163918 activity;
    	
    	@Override
    	protected final void onCancelled()
    	{
    	}
    	
    	@Override
    	protected final Object doInBackground(Object... args)
    	{
    		boolean updateAdapter = false;
    		
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.currentPlaylist != null && activity.cacheService != null)
            {
                boolean cacheEnabled;
                boolean autoQueue;
                
                cacheEnabled = CacheSettings.isCacheEnabled();
                autoQueue = CacheSettings.isQueuedDownloadEnabled();
                if (activity.audioService != null)
                {
                    AudioItem currentItem;
                    boolean linkedToService;
                    
                    // currentItem comes from the service only when it plays this playlist.
                    // Otherwise AudioItem.empty() is used, and each use of isCurrentTrack below is
                    // also guarded by linkedToService.
                    linkedToService = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = (linkedToService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    
                    int size = activity.currentPlaylist.size();
                    // isCancelled is checked on every step, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < size && isCancelled() == false; i++)
                    {
                        AudioItem audioItem;
                        boolean isCurrentTrack;
                        
                        audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri;
                            
                            uri = audioItem.uri;
                            isCurrentTrack = audioItem.isSameAs(currentItem);
                            // Entries unknown to the cache service skip these checks. The current
                            // track's status below is still set for them.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // An entry marked downloaded is unmarked when caching is off
                                    // or its file no longer exists on disk, as checked by
                                    // isCachedFile.
                                    if ((cacheEnabled && activity.isCachedFile(uri)) == false)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // With queued downloads enabled, a QUEUED entry is started here,
                                // but only for a cacheable, non-live item. The status is the one
                                // read before this step.
                                if (autoQueue && status == CacheItem.DownloadStatus.QUEUED)
                                {
                                    if (audioItem.isCacheable() && audioItem.source.isLive() == false)
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any entry other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (linkedToService == false || isCurrentTrack == false)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            // The current track's status is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the status as it is.
                            if (linkedToService && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                        updateAdapter = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                        updateAdapter = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the downloaded marks are checked, and play
                    // statuses are left alone.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && isCancelled() == false; i++)
                    {
                        AudioItem audioItem;
                        
                        audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri;
                            
                            uri = audioItem.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                if (activity.cacheService.getItem(uri).downloaded)
                                {
                                    if ((cacheEnabled && activity.isCachedFile(uri)) == false)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
			return updateAdapter;
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result)
    	{
    		if (isCancelled() == false)
    		{
    			// result is the Boolean returned by doInBackground. false leaves the list
    			// untouched.
    			if ((Boolean)result && activity.recyclerView != null)
    			{
    			    RecyclerView.Adapter adapter;
    	    		
    	    		adapter = activity.recyclerView.getAdapter();
    	    		if (adapter != null)
    	    		{
                        adapter.notifyDataSetChanged();
    	    		}
    			}
    		}
    	}
    	
    }
    
    /**
     * Looks the view up lazily on first use and does nothing when the layout has no such view.
     */
    private void setTotalTime(String text)
    {
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView)this.findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(text);
    	}
    }
    
    /**
     * Stores the pending set-sound request and asks the user to open the system screen that grants
     * permission to modify system settings. OK starts that screen with request code 50, which
     * onActivityResult handles by retrying requestSetSound. Any other button, or cancelling the
     * dialog, drops the pending request.
     */
    private void requestWriteSettings(int type, int position)
    {
        this.pendingType = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app directly instead of
                        // the list of all apps.
                        intent.setData(Uri.parse("package:com.meldetec.musiksundamp3"));
                        Audio163918.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio163918.this.pendingType = -1;
                        Audio163918.this.pendingPosition = -1;
                        break;
                    default:
                        Audio163918.this.pendingType = -1;
                        Audio163918.this.pendingPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio163918.this.pendingType = -1;
                    Audio163918.this.pendingPosition = -1;
                }
            });
    }
    
    /**
     * Uses the same lazy lookup as setTotalTime. The blink runner reads the view this caches, so
     * blinking does nothing until the first call.
     */
    private void setCurrentTime(String text)
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)this.findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(text);
    	}
    }
    
    /**
     * True only when the cache service is bound and a file exists at the path it gives for uri. A
     * null or empty uri returns false without asking the service.
     */
    private boolean isCachedFile(String uri)
    {
        boolean cached = false;
        if (cacheService != null && uri != null && uri.length() > 0)
        {
            File file = new File(cacheService.getFilePath(uri));
            cached = file.exists();
        }
        return cached;
    }
    
    /**
     * A null uri returns false. A live item without a uri is therefore treated like a known bad
     * stream and gets empty info without a fetch.
     */
    private boolean differsFromLastBad(String uri)
    {
        return (uri != null && uri.equals(lastBadStreamUri) == false);
    }
    
    /**
     * The connection to the playback service. The binder carries a reference to the service, which
     * is stored in audioService, and the controls are redrawn at once from its state.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder;
            
            binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceConnected = true;
            refreshControls();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
            }
            
            if (currentPlaylist != null && audioService != null)
            {
                Playlist serviceList;
                
                serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // the service list is empty, so we load it and reset the track index
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object, so both share one current index and playback state, and
                    // the adapter is pointed at it. A different non-empty playlist in the service
                    // is left untouched.
                    if (currentPlaylist.isSameAs(serviceList))
                    {
                        currentPlaylist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        AudioListAdapter adapter;
                        
                        adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Playback starts only after the playlist has been handed over above, so track 0
                // refers to this playlist.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // The indicators are drawn from the stored preferences, not from the service's own
            // modes.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };
    
    /**
     * The connection to the cache service. On connect it asks the service to queue loading of this
     * activity's cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder;
            
            binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio163918_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };
    
    /**
     * Plays track newTrack of currentPlaylist. It moves the playlist's current index, hands the
     * whole playlist to the service and sends the play action with the index as TRACK_INDEX. The
     * item is fetched from the adapter only to check that the position holds one. If it does not,
     * or there is no service, only the index moves.
     */
    private void playTrack(int newTrack)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(newTrack);
        }
        
        AudioListAdapter adapter;
        AudioItem audioItem;
        
        adapter = (AudioListAdapter)recyclerView.getAdapter();
        audioItem = (adapter != null ? adapter.getItem(newTrack) : null);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", newTrack);
            startService(intent);
            
            // Clearing titleView makes the next refreshControls rewrite the title from the
            // service's now-playing text.
            titleView = null;
            if (serviceConnected == false)
            {
                bindRequested = true;
                // When the service is not connected yet, the same play intent is used to bind it,
                // and onServiceConnected refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }
    
    /**
     * Points a newly loaded playlist at the track the service is on, then gives it to the service.
     * If the service holds a different playlist (isSameAs false), the method returns early and
     * hands nothing over. Otherwise the service's current index is kept when it still names the
     * service's current item. If not, the item is searched in the new playlist, first as an item
     * and then by uri. An index that is not valid in the new playlist leaves that playlist's index
     * unchanged.
     */
    private void matchPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist serviceList;
            
            serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.getSyncLock();
                // When the service's playlist is identical to currentPlaylist, which is also the
                // argument in both callers, no index search is needed and only the playback state
                // is copied.
                if (serviceList.isIdentical(currentPlaylist) == false)
                {
                    int index;
                    
                    if (serviceList.isSameAs(playlist) == false)
                    {
                        return;
                    }
                    index = serviceList.getCurrentIndex();
                    if (index == -1 || AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem;
                        
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whether or not its index was
                // moved.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the early return above is not taken, including when the service had
            // no playlist. Every setPlaylist call in this class is followed by resetting
            // startIndex to 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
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
     * Mirrors the playback service's broadcasts in the controls, but only while the service plays
     * this activity's playlist. Broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            
            action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String data;
                    
                    data = intent.getStringExtra("com.meldetec.musiksundamp3.extra.STATE");
                    intent.getIntExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                    // STATE carries a PlaybackState constant name. A missing extra or an unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(data))
                    {
                    // Playing redraws everything through refreshControls, which also restarts the
                    // progress loop. It then shows pause and starts the time blinker.
                    case Playing:
                    {
                        Audio163918.this.refreshControls();
                        Audio163918.this.updatePlayButtons(true);
                        if (Audio163918.this.blinker != null && Audio163918.this.currentTimeView != null)
                        {
                            Audio163918.this.blinker.start();
                            Audio163918.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        Audio163918.this.updatePlayButtons(false);
                        Audio163918.this.stopBlinking();
                        break;
                    }
                    // Stopped resets the seek bar and time to zero and shows play. It blanks the
                    // title unless the title shows the no_track message.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        Audio163918.this.updatePlayButtons(false);
                        if (Audio163918.this.blinker != null && Audio163918.this.currentTimeView != null)
                        {
                            Audio163918.this.blinker.start();
                            Audio163918.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && statusText.equals(Audio163918.this.getString(R.string.no_track)) == false)
                        {
                            Audio163918.this.setTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and it resets the position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            Audio163918.this.setTitle(audioService.getNowPlayingText());
                        }
                        Audio163918.this.updatePlayButtons(true);
                        if (Audio163918.this.blinker != null && Audio163918.this.currentTimeView != null)
                        {
                            Audio163918.this.blinker.start();
                            Audio163918.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                    }
                    
                    RecyclerView.Adapter adapter;
                    
                    // Every state change rebinds all rows, so the list follows the service's
                    // state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    int position;
                    
                    // Position updates are dropped while seekBar is null, that is, between onStop
                    // and the next refreshControls.
                    if (seekBar != null)
                    {
                        position = intent.getIntExtra("com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText;
                    
                    nowPlayingText = intent.getStringExtra("com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text while the service is
                    // stopped blanks the title, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && statusText.equals(Audio163918.this.getString(R.string.no_track)) == false)
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTitle(nowPlayingText);
                }
                else if ("com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.meldetec.musiksundamp3.broadcast.ERROR".equals(action))
                {
                    String errorMessage;
                    
                    errorMessage = intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            
            action = intent.getAction();
            if ("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Handles the playlist manager's replies and moves the activity through the load, expand and
     * save sequence. LOADED and EXPANDED take the new playlist from the manager's static
     * getCurrentPlaylist, apply the stored shuffle and repeat modes, line it up with the service
     * through matchPlaylist and rebuild the list. NOT_LOADED falls back to startExpand. An ERROR
     * with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            
            action = intent.getAction();
            if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist playlist;
                boolean playingCurrentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                
                // This is decided before currentPlaylist is replaced. It is false without a
                // service, true when the service has no playlist, and otherwise whether the
                // service plays the old currentPlaylist. It can be true only with a service, so
                // the audioService calls guarded by it need no null check.
                if (audioService == null)
                {
                    playingCurrentPlaylist = false;
                }
                else if (audioService.getPlaylist() != null)
                {
                    playingCurrentPlaylist = audioService.getPlaylist().isSameAs(Audio163918.this.currentPlaylist);
                }
                else
                {
                    playingCurrentPlaylist = true;
                }
                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();
                
                playlist = Audio163918_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    // The stored preferences override whatever modes the loaded playlist carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    matchPlaylist(currentPlaylist);
                    
                    updateList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    
                    // Only the LOADED path asks the manager to save again. That write carries the
                    // modes and index applied above.
                    savePlaylist();
                    
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    
                    refreshControls();
                    
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            // This matches the Paused handling in AudioServiceReceiver, so a
                            // paused track's time stays still after a reload.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                stopBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file could not be used, so the playlist is expanded from the resource
                // arrays instead and the spinner is shown.
                startExpand();
            }
            else if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingCurrentPlaylist;
                Playlist playlist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                
                if (audioService == null)
                {
                    playingCurrentPlaylist = false;
                }
                else if (audioService.getPlaylist() != null)
                {
                    playingCurrentPlaylist = audioService.getPlaylist().isSameAs(Audio163918.this.currentPlaylist);
                }
                else
                {
                    playingCurrentPlaylist = true;
                }
                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();
                
                playlist = Audio163918_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    matchPlaylist(currentPlaylist);
                    
                    updateList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshing();
            }
            else if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String data;
                PlaylistStatus status;
                
                data = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS");
                if (data != null)
                {
                    // STATUS holds a PlaylistStatus name, and only ERROR_EXPANDING is acted on. An
                    // unknown name makes valueOf throw.
                    status = PlaylistStatus.valueOf(data);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Shows text in the controls' track title. It also stores the text in statusText even when the
     * view is missing, so the text survives recreation through the saved state.
     */
    private void setTitle(String newStatusText)
    {
        statusText = newStatusText;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(newStatusText);
        }
    }
    
    /**
     * Sets the sound at once if WRITE_EXTERNAL_STORAGE is granted. Otherwise it requests that
     * permission, using the type as the request code so onRequestPermissionsResult can tell which
     * sound to set. When the system says a rationale should be shown, a confirm dialog comes first
     * and OK makes the request. The pending fields are cleared here when the sound is set
     * directly. After a request they stay until the result arrives.
     */
    private void requestSetSound(int type, int position)
    {
        this.pendingType = type;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when OK is pressed and still holds the type
                                // stored above.
                                ActivityCompat.requestPermissions(Audio163918.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio163918.this.pendingType = -1;
                                Audio163918.this.pendingPosition = -1;
                                break;
                            default:
                                Audio163918.this.pendingType = -1;
                                Audio163918.this.pendingPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio163918.this.pendingType = -1;
                            Audio163918.this.pendingPosition = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
            // Any other type does nothing.
            switch (type)
            {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }
    
    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
     * mounted external storage, a playlist, and a valid position that holds an item. Live streams
     * are refused.
     */
    private void setRingtone(int position, int type)
    {
        String state;
        
        state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
            if (currentPlaylist != null)
            {
                AudioItem audioItem;
                
                audioItem = null;
                if (currentPlaylist.isValidIndex(position))
                {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without a phone radio refuse only the ringtone type.
                        // Notification and alarm sounds are still set.
                        if (hasPhoneRadio() == false && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService. SetRingtoneReceiver is registered for that
                            // service's result and error broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Returns true when no TelephonyManager is available, so the ringtone entry stays in that
     * case. Otherwise the phone type decides, and PHONE_TYPE_NONE means no radio.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasRadio;
        TelephonyManager manager;
        
        hasRadio = true;
        manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            hasRadio = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasRadio;
    }
    
    /**
     * Gives the sound name used in the no-storage and live-stream toasts. Any value other than the
     * three RingtoneManager types throws IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String result;
        
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Ids of the managed dialogs. DIALOG_TRACK_INFO shows the info. DIALOG_GETTING_TRACK_INFO is
     * the progress dialog whose onPrepareDialog starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Builds the screen, restores the saved track info and flags, and starts getting the playlist.
     * When the playlist manager is idle, an expandable playlist is requested with loadPlaylist,
     * while a fixed one is built synchronously from the resource arrays and shown at once. When
     * the manager is already loading, no new request is sent: the spinner is shown if it is
     * expanding, and its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean gettingTrackInfo;
        
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163918_activity_title);
        
        // The music controls are inflated from a stub. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Play and pause are kept in fields because updatePlayButtons switches their visibility.
        // The other buttons only need this activity as click listener.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeId == -1)
        {
            themeId = AppHelper.getThemeId(this);
        }
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was in progress. Either that or an open info
            // dialog makes the playlist load below pass a maximum age of 0 instead of 86400000 ms
            // (24 hours).
            gettingTrackInfo = (trackInfoItem != null || showingTrackInfo);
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
                setTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }
        
        // autoPlayPending starts false on every creation, including recreation.
        autoPlayPending = false;
        if (Audio163918_PlaylistManager.isLoading(this) == false)
        {
            expandable = Playlist.isExpandable(this, R.array.Audio163918_track_types, R.array.Audio163918_track_files);
            if (expandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander;
                Playlist.PlaylistExpander loaded;
                
                expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio163918/playlist_635539_417767_163918";
                // The fixed playlist is built from the files, titles, descriptions and types
                // resource arrays.
                loaded = expander.fromResources(this, R.array.Audio163918_track_files, R.array.Audio163918_track_titles,
                    R.array.Audio163918_track_descriptions, R.array.Audio163918_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleModePref();
                loaded.repeatMode = getRepeatModePref();
                loaded.className = getClass().getName();
                currentPlaylist = loaded.build();
                updateList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes expandable and refreshNeeded. A recreated activity
                // keeps the values read from the bundle.
                refreshNeeded = expandable = Playlist.isExpandable(this, R.array.Audio163918_track_types, R.array.Audio163918_track_files);
            }
            if (Audio163918_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }
        
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor use the toolbar theme's text color until a swatch arrives.
        applyToolbarColor(-1);
    }
    
    /**
     * Tints the player controls. A color of -1 takes the toolbar theme's text color, and any other
     * value is used directly. Play, pause, prev, next and the time and title texts get
     * activeColor. The shuffle and repeat icons get inactiveColor, the theme's dimmed version, and
     * the indicator updates switch them to active as needed. Without a toolbar theme,
     * inactiveColor equals activeColor.
     */
    private void applyToolbarColor(int color)
    {
        int toolbarTheme;
        
        if (color == -1)
        {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }
    
    /**
     * Handles the player buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop send the service's actions. Prev and next
     * control the service only when it plays this playlist. Otherwise they only move the shown
     * playlist's current track and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id;
            
            id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play intent also carries player type 0, as the bind intent in onStart
                    // does.
                    intent.putExtra("com.meldetec.musiksundamp3.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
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
                Playlist.RepeatMode repeatMode;
                
                repeatMode = getRepeatModePref();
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
    }
    
    /**
     * Below VERSION_CODES.M no runtime grant exists for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        
        canWrite = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * The grant is read through canWriteSettings rather than from resultCode. If the grant is
     * present, the pending request is retried, and that retry may still ask for storage
     * permission. If not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    requestSetSound(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Dispatches context menu choices. The group id selects the action and the item id carries the
     * list position. Groups 1 to 3 set a sound, first sending the user to the write-settings
     * screen when that access is missing. Group 4 shares the item's text, 14 and 15 play, and 16
     * to 18 pause, stop or rewind. Groups 11, 12, 13 and 19 download with auto-play, download,
     * cancel or delete through the cache service, and 6 opens track info. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        int position;
        
        result = true;
        position = item.getItemId();
        // An item id of NO_POSITION carries no list position, so the choice goes straight to the
        // superclass.
        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
            case 1:
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
            {
                if (showShareMenu)
                {
                    AudioItem audioItem;
                    String nowPlaying;
                    Intent intent = null;
                    
                    if (currentPlaylist != null)
                    {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null)
                        {
                            nowPlaying = buildNowPlayingText(audioItem);
                            // An item with neither title nor uri still shares listening_to text
                            // built from the app's default title.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppHelper.getDefaultTitle(this, themeId));
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
                break;
            case 14:
                // Groups 14 and 15 both play the chosen row through playTrack.
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            case 16:
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean playingCurrentPlaylist;
                    
                    // Pause and stop (16, 17) act only when the service plays this playlist and
                    // the position is the current track. They then reset startIndex and turn off auto-play
                    // before sending the action.
                    playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    if (playingCurrentPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
                break;
            case 17:
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean playingCurrentPlaylist;
                    
                    playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    if (playingCurrentPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
                break;
            case 18:
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean playingCurrentPlaylist;
                    boolean updateAdapter;
                    
                    updateAdapter = false;
                    // Rewind: on the current track of this playlist it seeks the service to 0 and
                    // also zeroes the cached progress. For any other track only the cached
                    // progress is zeroed, and only when the cache service is bound. The list is
                    // redrawn only when something changed.
                    playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    if (playingCurrentPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            updateAdapter = true;
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                    }
                    if (updateAdapter)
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
            
            case 12:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem;
                    
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.source.isLive() == false)
                    {
                        // Download needs a cacheable, non-live item. With the cache service bound
                        // it is called directly; otherwise a DOWNLOAD intent starts the service.
                        // The last argument is false here and true for group 11, matching the
                        // AUTOPLAY extra sent when unbound.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
                break;
            case 19:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem;
                    
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        // Delete works bound or unbound, as download does, but without the
                        // cacheable and live checks.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
                break;
            case 11:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem;
                    
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.source.isLive() == false)
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
            }
                break;
            case 13:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem;
                    
                    // Cancel acts only with the cache service bound. No intent is sent when it is
                    // not.
                    if (cacheService != null)
                    {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
                break;
            case 6:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem;
                    
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        // Live and stored items take the same path here, and onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO picks the fetch. trackInfoItem is set before
                        // showDialog because that prepare step reads it during the call.
                        if (audioItem.source.isLive())
                        {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else
                        {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
            }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    
    /**
     * Ends a live-stream fetch by clearing the task and item. On the main thread it then closes
     * the progress dialog, copies the results into the trackInfo fields and shows
     * DIALOG_TRACK_INFO scrolled to the top. Posting through the handler defers that work until
     * the current call has returned.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
    	trackInfoTask = null;
    	trackInfoItem = null;
    	if (handler != null)
    	{
        	handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                	Audio163918.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                	
                	applyTrackInfo(item, trackInfo);
                	trackInfoScrollY = 0;
                	showingTrackInfo = true;
                	showDialog(DIALOG_TRACK_INFO);
                }
            });
    	}
    }
    
    /**
     * Fills the dialog fields for a live stream. With real metadata, the title becomes the item
     * title, two line separators and the stream title, or just the item title when the stream
     * title is empty. The shoutcast text then lists online status, current and unique listeners,
     * peak, maximum and bitrate on five lines. For null or the TrackInfo2.empty() instance, only
     * the title and description are set. Artist, album and year are always emptied, so those
     * sections are hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String lineSeparator;
        
        lineSeparator = System.getProperty("line.separator");
    	if (trackInfo != null && trackInfo != TrackInfo2.empty())
    	{
            if (trackInfo.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
    	}
    	else
    	{
    		trackInfoTitle = item.title;
            trackInfoShoutcast = "";
    	}
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
		trackInfoDescription = item.description;
    }
    
    /**
     * Creates the two managed dialogs. Later showDialog calls reuse each one until removeDialog,
     * and onPrepareDialog fills it on every show. Cancelling the progress dialog cancels the
     * running fetch and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog result;
        
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            // The dialog is cancelable, so back dismisses it. Both OK and cancel clear
            // showingTrackInfo, which stops onSaveInstanceState from saving the scroll.
            builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                    	showingTrackInfo = false;
                    }
                });
            builder.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                    	showingTrackInfo = false;
                    }
                });
            result = builder.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // The progress dialog is indeterminate because the fetch reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            result = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                	if (trackInfoTask != null)
                	{
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                    	trackInfoItem = null;
                        Audio163918.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                	}
                }
            });
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }
    
    /**
     * When the screen returns from the stopped state, an expandable playlist is refreshed from the
     * manager's last status. EXPANDED leads to a fresh expand, and SAVED to a reload that accepts
     * a file up to 86400000 ms old. Other statuses do nothing. The content ad is refreshed only
     * for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (expandable)
        {
            PlaylistStatus status;
            
            AdManager.refresh();
            status = Audio163918_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Saves the list position and playback index every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePrefs();
        retainingConfig = false;
    }
    
    /**
     * Cancels a running info fetch, forgets its item and drops the service reference.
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
        trackInfoItem = null;
        audioService = null;
    }
    
    /**
     * Saves what onCreate reads back: the fetch item, the last bad stream uri, the dialog's texts
     * and scroll, the title, and the spinner, refresh and expandable flags. The scroll is read
     * from the dialog only while it is showing. Otherwise no scroll is stored and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * retainingConfig is set true here and false in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Binds the playback service and registers the three receivers each time the screen becomes
     * visible, and onStop undoes both. Binding uses the START action with player type 0 and
     * happens only when the service is neither bound nor pending. refreshControls at the end draws
     * the controls from whatever service state is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceConnected == false && bindRequested == false)
        {
            Intent intent;
            
            bindRequested = true;
            intent = new Intent("com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            
            filter = new IntentFilter("com.meldetec.musiksundamp3.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            
            filter = new IntentFilter("com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.musiksundamp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter;
            
            filter = new IntentFilter("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }
    
    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * cache pass is cancelled, the service unbound and the receivers unregistered. The cached
     * title and seek bar views are dropped so the next start looks them up again, and the spinner
     * is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (expandable && Audio163918_PlaylistManager.isSaving(this) == false)
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected || bindRequested)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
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
        hideRefreshing();
    }
    
    /**
     * Hands currentPlaylist to the manager through its static slot and then starts a SAVE. The
     * playlist is set before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent;
        
        intent = new Intent("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.SAVE", null, this, Audio163918_PlaylistManager.class);
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163918_playlist.json");
        Audio163918_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }
    
    /**
     * Shows an indeterminate progress view in place of the refresh item. If the options menu does
     * not exist yet, progressPending records the request so onCreateOptionsMenu applies it later.
     */
    private void showRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    
    /**
     * Restores the refresh item's normal look and clears any pending request, so a spinner
     * requested before the menu existed is not shown afterwards.
     */
    private void hideRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        progressPending = false;
    }
    
    /**
     * Builds the options menu. The share item is either forced into the toolbar with its icon or
     * removed. The refresh item is kept only when refreshNeeded is true, and then any spinner
     * requested earlier is applied. Without the refresh item, refreshItem is null and
     * showRefreshing only sets progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction)
        {
            MenuItem shareMenuItem;
            
            shareMenuItem = menu.findItem(R.id.share);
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
        
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Returns true for handled items. Any item left false also goes to the superclass, including
     * the shuffle items, and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result;
        Intent intent;
        
        result = false;
        switch (menuItem.getItemId())
        {
        case R.id.stop:
            result = true;
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.share:
        {
            // The share text comes from the first source that gives any: the service's now-playing
            // text when it has a track, plus the uri when the item shows it; then the shown
            // playlist's current item through buildNowPlayingText; then the app's default title.
            // Service text equal to no_track counts as empty.
            String nowPlaying;
            
            result = true;
            nowPlaying = "";
            if (audioService != null && audioService.hasTrack())
            {
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying == null
                    || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                else
                {
                    nowPlaying = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShowUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                if (currentPlaylist != null)
                {
                    if (currentPlaylist.getCurrentIndex() != -1)
                    {
                        nowPlaying = buildNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }
            }
            if (nowPlaying.length() == 0)
            {
                nowPlaying = AppHelper.getDefaultTitle(this, themeId);
                nowPlaying = getString(R.string.listening_to, nowPlaying);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;
        }
        // Refresh saves the list position first, then expands the playlist again from the resource
        // arrays.
        case R.id.refresh:
            result = true;
            savePrefs();
            startExpand();
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (currentPlaylist != null)
            {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null)
            {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (currentPlaylist != null)
            {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        // Going to the current track only shows the no_current_track toast.
        case R.id.goto_current_track:
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
        return (result || super.onOptionsItemSelected(menuItem));
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Checks the shuffle and repeat submenu items that match the stored preferences each time the
     * menu is prepared, so changes made with the indicator buttons show up. A repeat mode outside
     * the three known ones checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        
        // shuffle_mode submenu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode;
                
                shuffleMode = getShuffleModePref();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        // repeat_mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode;
                int id;
                
                repeatMode = getRepeatModePref();
                switch (repeatMode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Applies a repeat mode to the service and the shown playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE. A null or empty message shows no toast, which is how the
     * options menu calls this method.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The named file is used, not getPreferences, because getShuffleModePref and
        // getRepeatModePref read the modes from that file.
        SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument. Back
     * or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Applies a shuffle mode to the shown playlist and the service's playlist, redraws the
     * indicator and stores the mode under PLAYLIST_MODE. Turning shuffle on shuffles the shown
     * playlist, and the service's playlist only when hasSameOrder reports that its order differs
     * from the freshly shuffled one. Turning shuffle off changes only the mode; this method does
     * not restore any order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        
        Playlist servicePlaylist;
        
        servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle;
                
                shuffle = true;
                if (currentPlaylist != null)
                {
                    shuffle = servicePlaylist.hasSameOrder(currentPlaylist) == false;
                }
                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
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
     * OFF, and any other unexpected mode, show the plain repeat icon in inactiveColor. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view;
        
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
            default:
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
            }
        }
    }
    
    /**
     * SHUFFLE only changes the tint to activeColor and keeps the drawable already set. Every other
     * mode resets the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button;
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO it copies the trackInfo
     * fields into the view, showing a section's heading, line and text only when its text is
     * non-empty. For DIALOG_GETTING_TRACK_INFO it starts the fetch for trackInfoItem: live streams
     * query stream metadata, while assets and other files read their tags. Without an item, it
     * closes the dialog and shows a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
        	if (showingTrackInfo && trackInfoView != null)
        	{
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                	// An empty or null title shows track_has_no_title.
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                	{
                        textView.setText(trackInfoTitle);
                	}
                	else
                	{
                        textView.setText(getString(R.string.track_has_no_title));
                	}
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                    	artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                    	artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                    	albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                    	albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                    	yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                    	yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                    	shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                    	shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                    	descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                    	descriptionText.setText(trackInfoDescription);
                    	descriptionText.setVisibility(View.VISIBLE);
                    	// The saved scroll is restored only in the description branch. The restore
                    	// is posted so it runs after the view has been laid out.
                    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    	if (scrollView != null)
                    	{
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
                    if (descriptionHeading != null)
                    {
                    	descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                    	descriptionText.setVisibility(View.GONE);
                    }
                }
        	}
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
        	final AudioItem audioItem = trackInfoItem;
        	
            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    // For a live stream, a uri equal to lastBadStreamUri skips the network fetch and
                    // shows empty info at once.
                    if (differsFromLastBad(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        MetadataFetchTask shoutcastInfoTask;
                        
                        shoutcastInfoTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener()
                        {
                            @Override
                            public void onLoaded(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            /**
                             * Only ERROR_NOT_SHOUTCAST and ERROR_CONNECTION store the stream uri as the last bad one; ERROR_HTTP and any other code are ignored.
                             */
                            @Override
                            public void onStatus(String uri, int code)
                            {
                                if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_CONNECTION)
                                {
                                    lastBadStreamUri = uri;
                                }
                            }
                        });
                        trackInfoTask = shoutcastInfoTask;
                        // The task is stored before execute, so cancelling the progress dialog can
                        // stop it.
                        shoutcastInfoTask.execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                    	// showTrackInfo posts its work to the handler, so it runs after this
                    	// prepare call has returned.
                    	showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackInfoItem = audioItem;
                    InfoCallback listener;
                    
                    // Assets and plain files share this callback. It fills artist, album and year
                    // from the file's tags, or empties them for a null result, and it clears the
                    // shoutcast text.
                    listener = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Dialog 3 is removed before dialog 2 is shown with the file's tags.
                            Audio163918.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = audioItem.title;
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened here through the AssetManager, with the playlist folder as
                    // prefix when it is non-empty. For example, folder "music" and uri "a.mp3"
                    // give "music/a.mp3". If opening fails, the info dialog is shown with empty
                    // info.
                    if (audioItem.isAsset())
                    {
                        AssetTrackTask assetTrackInfoTask;
                        
                        assetTrackInfoTask = new AssetTrackTask(listener);
                        trackInfoTask = assetTrackInfoTask;
                        try
                        {
                            String uri;
                            String folder;
                            
                            uri = audioItem.uri;
                            folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && folder.equals("") == false)
                            {
                                uri = folder + "/" + uri;
                            }
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                                    
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items pass their uri string to FileTrackTask.
                        FileTrackTask fileTrackInfoTask;
                        
                        fileTrackInfoTask = new FileTrackTask(listener);
                    	trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // a toast reports the failure.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio163918.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio163918.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Request codes 1, 2 and 3 are the set-sound types from requestSetSound. On a grant, the sound
     * is set for pendingPosition. A denial, or an empty result as for an interrupted request, sets
     * nothing. The pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }
        
    /**
     * Redraws the seek bar, times, title and play buttons from the service. The controls are
     * enabled only while the service plays this playlist; otherwise the seek bar is disabled and
     * nothing else changes. With a track, the bar's maximum is the duration, and the progress loop
     * starts if the service is playing. A new seek listener is installed on each call and replaces
     * the previous one.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration;
                    int position;
                    
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only after titleView has been cleared, as playTrack
                    // and onStop do. Text already shown in the title, such as an error message, is
                    // therefore not overwritten by every refresh.
                    if (titleView == null)
                    {
                        setTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    // -1 means the duration is unknown, so 0:00 is shown.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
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
                        // Only drags by the user seek, because setProgress calls from code arrive
                        // with fromUser false. The time text follows the thumb even when the
                        // service no longer plays this playlist.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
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
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * plays this playlist, and play shows otherwise.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        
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
     * A tap plays the row. Negative positions such as NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
        }
    }
    
    /**
     * Each item uses the action as its group id and the list position as its item id;
     * onContextItemSelected reads both back. The ringtone item is added only when hasPhoneRadio
     * returns true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
    	if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
    	{
            AudioItem audioItem;
            
            audioItem = currentPlaylist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // An item that cannot be read still gets a generic header and the sound and share
                // entries, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu)
            {
                if (hasPhoneRadio())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
}
