package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results through broadcasts.<br/>
 * Clients send requests through Context.startService(Intent) calls;
 * the service is started as needed,
 * handles each Intent in turn using a worker thread, and stops itself when it runs out of work.
 * The current status is kept in the shared preferences.
 */
@SuppressWarnings("static-method")
public class Audio163929_PlaylistManager extends IntentService
{

// Instance variables:

    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. During a save this holds the saver created in savePlaylist, not a loader.
     */
    private volatile Playlist.PlaylistFile     loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean                   cancelled;
    /**
     * Static, so it is shared with other components in the process. It is replaced only after a
     * successful load or expansion.
     */
    private static Playlist                    currentPlaylist;

// Constructors:

    public Audio163929_PlaylistManager()
    {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super(Audio163929_PlaylistManager.class.getSimpleName());
    }

// Static methods:

/**
 * @return the current playlist
 */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

/**
 * Sets the current playlist
 * @param   playlist    playlist
 */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

/**
 * Reads the status from preferences
 * @param   activity    calling context
 * @return status current status
 */
    static PlaylistStatus readStatus(ContextWrapper activity)
    {
        PlaylistStatus status;
        SharedPreferences prefs;

        status = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so activities can query it without binding to the
        // service. It changes only through setStatus, so the last value outlives the service and
        // the process.
        prefs = activity.getSharedPreferences("com.meldetec.musiksundamp3.Audio163929.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name. setStatus only ever writes names.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

/**
 * Determines if a playlist is being expanded
 * @param   activity    calling context
 * @return true if a playlist is being expanded; false otherwise
 */
    static boolean isExpanding(ContextWrapper activity)
    {
        return (readStatus(activity) == PlaylistStatus.EXPANDING);
    }

/**
 * Determines if a playlist is being loaded or expanded
 * @param   activity    calling context
 * @return true if a playlist is being loaded or expanded; false otherwise
 */
    static boolean isLoadingOrExpanding(ContextWrapper activity)
    {
        PlaylistStatus status;

        status = readStatus(activity);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

/**
 * Determines if a playlist is being saved or expanded
 * @param   activity    calling context
 * @return true if a playlist is being saved or expanded; false otherwise
 */
    static boolean isSavingOrExpanding(ContextWrapper activity)
    {
        PlaylistStatus status;

        status = readStatus(activity);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

// Overriding methods:

/**
 * Performs the action denoted by an intent
 * @param   intent  intent describing the action
 */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent         broadcastIntent;
        Playlist       playlist;
        String         action;
        String         filename;

        if (intent == null) return;
        action = intent.getAction();
        if ("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.LOAD".equals(action) == true)
        {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms is 24 hours. A file stamped 25 hours ago is reported as
            // STALE, and a value of zero or less turns the age check off.
            long maxAge = intent.getLongExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename != null) && ("".equals(filename) == false))
            {
                playlist = loadPlaylist(filename, maxAge);
                // broadcast errors
                if ((cancelled == true) ||
                    ((loader != null) && loader.isCancelled() == true) ||
                    ((expander != null) && expander.isCancelled() == true))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                else
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadPlaylist has already set the reason, NOT_FOUND, STALE or ERROR_LOADING,
                    // so receivers can tell these cases apart.
                    broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if ("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.EXPAND".equals(action) == true)
        {
            boolean        saveAfterExpanding;
            int            filesResId;
            int            titlesResId;
            int            descriptionsResId;
            int            trackTypesResId;
            Playlist       source;
            Playlist       expanded;
            Resources      resources;
            String         playlistID;
            String[]       files;
            String[]       titles;
            String[]       descriptions;
            String[]       trackTypes;

            setStatus(PlaylistStatus.EXPANDING);
            source = currentPlaylist;
            if (source != null)
            {
                // Kept for the error broadcasts below, which report the id of the playlist that
                // was being expanded.
                playlistID = source.id;
                // All four ids must name string-array resources. With the default of 0,
                // getStringArray throws Resources.NotFoundException.
                filesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
                // A null filename still passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                saveAfterExpanding = (("".equals(filename) == false) &&
                             intent.getBooleanExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled == true)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    expanded = null;
                    return;
                }
                else
                {
                    resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null)
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.source = source.source;
                            expander.author = source.author;
                            expander.description = source.description;
                            expander.version = source.version;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else expanded = null;
                    }
                    else expanded = null;
                }

                // broadcast errors
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    sendBroadcast(broadcastIntent);
                    // Saving runs only after PLAYLIST_EXPANDED has been sent. The status then
                    // moves on to SAVING and SAVED, or ERROR_SAVING.
                    if (saveAfterExpanding == true) savePlaylist(expanded, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.SAVE".equals(action) == true)
        {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.CANCEL".equals(action) == true)
        {
            // cancelling is handled in onStartCommand
        }
    }

/**
 * Called by the system every time a client explicitly starts the service
 * @param  intent  intent
 * @param  flags  flags
 * @param  startId  start id
 */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This runs on the main thread as soon as the intent arrives, while the worker thread
            // may still be loading or expanding. The flags set here are read by that thread.
            if ("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.action.CANCEL".equals(intent.getAction()) == true)
            {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Keeps IntentService queueing behaviour, including for CANCEL, which then does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

/**
 * Called by the system when the service is first created
 */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

/**
 * Called by the system to notify a Service that it is no longer used and is being removed
 */
    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted, because during SAVING the loader field holds the
        // saver. An expansion is always cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) &&
                (loader.isPending() || loader.isRunning()))
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

// Others:

/**
 * Loads a playlist from a file unless it is older than the given age
 * @param   filename    filename
 * @param   maxAge      maximum age in milliseconds; no limit if not positive
 * @return the playlist, or null if it could not be loaded
 */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        long           currentTime;
        long           ageMillis;
        Playlist       result;

        result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                currentTime = System.currentTimeMillis();
                loader.read(this, filename);
                if ((loader.isCancelled() == true) ||
                    (loader.isFailed() == true))
                {
                    // nothing to return
                    if (loader.isFailed() == true) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Worked example: a timestamp 2 hours in the future gives a negative age. Like
                    // an age above maxAge, this is treated as stale when maxAge is positive.
                    ageMillis = currentTime - loader.timestamp;
                    if ((maxAge > 0L) && ((ageMillis < 0L) || (ageMillis > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // A playlist is returned only when the status is FRESH. Every other
                        // outcome returns null with a status that explains why.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

/**
 * Saves a playlist to storage
 * @param   playlist    playlist
 * @param   filename    filename
 */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent intent;

        // Null or empty arguments, and I/O failures, both fall through to the ERROR_SAVING
        // broadcast below.
        if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                if (intent != null)
                {
                    intent.setAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                }
                // Returning here skips the error path that follows the if block.
                return;
            }
            catch (IOException except)
            {
                except.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

/**
 * Sets the status and saves it to preferences
 * @param   stat    status
 */
    private void setStatus(PlaylistStatus stat)
    {
        SharedPreferences.Editor editor;
        SharedPreferences prefs;

        // The field is set first because broadcastError and the broadcasts in onHandleIntent put
        // status.name() into their intents. Callers therefore set the status before broadcasting.
        status = stat;
        prefs = getSharedPreferences("com.meldetec.musiksundamp3.Audio163929.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", stat.name());
                // commit() writes synchronously, so a later readStatus from another component sees
                // the new value.
                editor.commit();
            }
        }
    }

/**
 * Broadcasts an error
 * @param   filename    filename for which an error occurred
 * @param   playlistID  playlist id for which an error occurred
 */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.meldetec.musiksundamp3.Audio163929.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, which is how receivers learn the kind of
        // error.
        intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null)
        {
            intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

} // Audio163929_PlaylistManager
