/*
 * Runs playlist work on the service's worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it to a file. Each outcome is reported
 * to other components as a broadcast. The static currentPlaylist is what ties the actions
 * together: LOAD sets it only when the file is fresh enough, EXPAND replaces it with the expanded
 * playlist (optionally saving that), and SAVE writes it out. Each status change is stored both in
 * a field and in SharedPreferences, so the static readStatus helpers can query progress from any
 * context. CANCEL is handled in onStartCommand on the main thread, because queued intents reach
 * onHandleIntent one at a time and a CANCEL handled there would run only after the work it should
 * stop.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163927_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives this service instance and stays visible to other components
     * through the static accessors; it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
     * while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by a CANCEL intent and never cleared, so once set it stays true for the rest of
     * this instance's life and makes later LOAD and EXPAND requests end as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * broadcastError reads this field, so callers must call setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio163927_PlaylistManager() {
        super("Audio163927_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status
     * becomes NOT_FOUND, ERROR_LOADING, STALE or FRESH. A cancelled read leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can flag
        // this read as cancelled while it is in progress.
        loader = new Playlist.PlaylistFile();

        if(loader == null)
            return null;

        try {
            // The time is taken before the read, so the time spent reading does not add to the
            // playlist's measured age.
            long now = System.currentTimeMillis();

            loader.read(Audio163927_PlaylistManager.this, filename);

            if(loader.isCancelled() || loader.isFailed()) {
                if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // The file's age in milliseconds. For example, a timestamp 1000 ms before now with a
            // max age of 86400000 gives 1000, which is FRESH. A timestamp in the future gives a
            // negative delta, which is STALE unless the max age is non-positive.
            long delta = now - loader.timestamp;
            // a non-positive max age accepts a playlist of any age
            if(maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
                playlist = loader.toPlaylist(Audio163927_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                setStatus(PlaylistStatus.STALE);
            }

        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Looks up the key that setStatus writes, so it works from any component without a service
     * instance; the value is UNKNOWN until the first setStatus call.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.meldetec.musiksundamp3.Audio163927.PlaylistManager", MODE_PRIVATE);

        if(prefs == null) {
            return status;
        }

        if(prefs.contains("STATUS")) {
            // setStatus stores the enum name, so valueOf maps it back to the same constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Reports failure with ERROR_SAVING and an ERROR broadcast carrying the filename. On success
     * it sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if((p == null) || (filename == null) || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the writer is created so that onDestroy, which checks for SAVING,
        // does not flag this write as cancelled.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(p);
        if(loader == null)
            return;

        try {
            loader.write(Audio163927_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);

        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit() writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.Audio163927.PlaylistManager", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /* use this only when an error occurs */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
            broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
        if(playlistID != null)
            broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        sendBroadcast(broadcast);
    }


    /**
     * These checks use the stored status rather than the field, so they reflect the most recent
     * setStatus from any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A pending or running load is flagged as cancelled, but a save is left alone. An active
        // expansion is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();

            /*****************/
            /* Load Playlist */
            /*****************/

            if("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.LOAD".equals(action)) {
                // LOAD has a default max age of 86400000 ms, which is 24 hours. A max age of 0 or
                // less accepts a file of any age.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if(filename != null && !filename.equals("")) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Also catches a CANCEL that arrived during the read. In that case the result
                    // is discarded and a CANCELLED_LOADING error is broadcast instead.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                    if(playlist == null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcast);
                    } else {
                        if(playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on this path; a failed or stale load
                            // keeps the previous playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without any read being
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            /*******************/
            /* Expand Playlist */
            /*******************/

            } else if("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist. With none loaded, it reports
                // ERROR_EXPANDING with a null playlist ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                String playlistID = null;

                if(p != null) {
                    playlistID = p.id;

                    // Callers must supply all four array resource IDs, because 0 is not a valid
                    // resource ID for getStringArray.
                    int filesResID = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The source playlist's metadata is copied onto the expander
                                // before expand().build(), so the expanded playlist keeps the same
                                // id, name, description, author, source and version.
                                currentExpander.description = p.description;
                                currentExpander.author = p.author;
                                currentExpander.source = p.source;
                                currentExpander.version = p.version;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion discards any result already built, and
                    // currentPlaylist keeps the unexpanded playlist.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the current playlist means a later SAVE writes the
                            // expanded version.
                            currentPlaylist = expanded;

                            broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see the status
                        // move from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if(save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            /*****************/
            /* Save Playlist */
            /*****************/

            } else if("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            /**********/
            /* Cancel */
            /**********/

            } else if("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel already handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued. That is why a CANCEL can flag the
     * running loader or expander straight away. The intent is still passed to super, so it is also
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.meldetec.musiksundamp3.Audio163927.PlaylistManager.action.CANCEL".equals(action)) {
               cancelled = true;
               if(loader != null)
                   loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
               if(expander != null)
                   expander.cancel();
               // Asks the service to stop; onDestroy then cancels anything still pending or
               // running.
               stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
