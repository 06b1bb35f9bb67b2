/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a file through Playlist.PlaylistFile
 * and, if the file is fresh enough, makes it the static current playlist. EXPAND rebuilds the
 * current playlist from four string-array resources through Playlist.PlaylistExpander and may then
 * save it, while SAVE writes the current playlist to a file. Each step records its PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through the static readStatus helpers. A CANCEL intent is caught in onStartCommand, outside the
 * worker thread, and flags whichever task is running.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163924_PlaylistManager extends IntentService {
    /**
     * Task of the latest load or save. It is volatile because onStartCommand and onDestroy set its
     * cancel mode from outside the worker thread that uses it.
     */
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * Expander of the latest EXPAND. It is volatile for the same reason as fileTask.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance and by the static getPlaylist and setPlaylist. A successful LOAD or
     * EXPAND replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last value passed to updateStatus. Error and not-loaded broadcasts read it to report why a
     * step ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent. Nothing in this class clears it, so every later LOAD or EXPAND this
     * instance handles reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread.
     */
    public Audio163924_PlaylistManager() {
        super("Audio163924_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh enough. Status becomes NOT_FOUND, STALE or
     * ERROR_LOADING. If the task is cancelled without throwing, status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // now is taken before the read, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileTask.read(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // Example with maxAge 86,400,000: a timestamp of 1,000 and a now of 90,001,000
                    // give an age of 90,000,000, which is over the limit, so the result is STALE.
                    // A timestamp later than now gives a negative age, which also fails unless
                    // maxAge is non-positive.
                    long age = (now-fileTask.timestamp);
                    // A non-positive maxAge disables the staleness check.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        loadedPlaylist = fileTask.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignore) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN until updateStatus has stored a status. It reads the stored enum name, so it
     * works from any context even when no service instance is running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.meldetec.musiksundamp3.Audio163924.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Accepts only a non-null playlist and a non-empty filename. Success sends PLAYLIST_SAVED with
     * the filename and returns early. Every other path, including a logged IOException, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.write(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows, and a receiver calling readStatus sees it.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.Audio163924.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure or cancellation occurred. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A task running while the status is SAVING is left to finish. Any other pending or
        // running file task is marked cancelled, and an active expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null)) {
            if (fileTask.isPending() || fileTask.isRunning()) fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
                // maxAge defaults to 86,400,000 ms, one day, when the extra is absent.
                final long maxAge = intent.getLongExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel during the read
                    // reports CANCELLED_LOADING even if a playlist came back. A cancelled expander
                    // left over from an earlier EXPAND also counts.
                    if (cancelled
                            || ((fileTask != null) && fileTask.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist recorded, such as NOT_FOUND or
                        // STALE, so receivers know why nothing loaded.
                        broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is treated as a load error without touching any
                    // file.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expand works on one playlist even if
                // setPlaylist is called meanwhile.
                final Playlist cPlaylist = currentPlaylist;
                if (cPlaylist != null) {
                    final String playlistId = cPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesArrayId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
                    // The save needs the flag to be true and the filename not to be empty. A null
                    // filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;
                    // Checked before any resources are read, so a prior CANCEL skips the expand
                    // entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cPlaylist.id);
                        return;
                    } else if (cPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and name, then copies description, source,
                            // author and version from the current playlist before building the new
                            // one from the four arrays.
                            expander = new Playlist.PlaylistExpander(cPlaylist.id, cPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(typesArrayId);
                                expander.description = cPlaylist.description;
                                expander.source = cPlaylist.source;
                                expander.author = cPlaylist.author;
                                expander.version = cPlaylist.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in LOAD.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so no id can be reported.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.SAVE".equals(action)) {
                // For valid input, savePlaylist sets SAVING again itself.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME"));
            } else if ("com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs outside the worker thread before the intent is queued, so it can flag cancellation
        // while onHandleIntent is still busy with an earlier intent. The CANCEL intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing. stopSelf
        // requests the service stop, which leads to onDestroy.
        if ((intent != null) && "com.meldetec.musiksundamp3.Audio163924.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
