/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent takes queued LOAD, EXPAND and SAVE intents one
 * at a time. LOAD reads a file through Playlist.PlaylistFile and checks its age, EXPAND builds a
 * new playlist from four string-array resources through Playlist.PlaylistExpander, and SAVE writes
 * the current playlist. The static currentPlaylist is the state these steps share with callers.
 * Each setStatus call also writes the status to private preferences, so the static queries can
 * read it from any component.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163919_PlaylistManager extends IntentService {
	/**
	 * setStatus stores the status name under this file and key, and getStatus turns it back into a
	 * PlaylistStatus with valueOf.
	 */
	private static final String PREFS_NAME = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Intent actions this service accepts: CANCEL is acted on in onStartCommand, and the other
	 * three in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED carry the status
	 * name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.meldetec.musiksundamp3.Audio163919.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so a loaded or expanded playlist outlives this service instance, which an
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last status set by this instance. onDestroy checks it for SAVING, and broadcasts
	 * copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. cancelled is never reset here, so later intents
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistFile loadSaveTask;


	public Audio163919_PlaylistManager() {
		super("Audio163919_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the file's
	 * timestamp lies within maxAge of now. Otherwise it returns null with status STALE, NOT_FOUND
	 * or ERROR_LOADING. A cancelled read returns null and leaves the status as it was, and
	 * onHandleIntent detects it through isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		// Kept in a field so onStartCommand and onDestroy can set its cancelMode.
		loadSaveTask = new Playlist.PlaylistFile();
		if (loadSaveTask == null)
			return null;
		
		try {
			long now = System.currentTimeMillis();
			loadSaveTask.read(this, filename);
			if (!loadSaveTask.isCancelled() && !loadSaveTask.isFailed()) {
				long age = now - loadSaveTask.timestamp;
				// A negative age, meaning a timestamp after now, also counts as stale. Example:
				// with maxAge 86400000 and a file written 25 hours ago, age is 90000000, so the
				// status is STALE.
				if (maxAge > 0 // Age is not checked if maxAge <= 0
						&& (age < 0 || age > maxAge)) { 
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = loadSaveTask.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (loadSaveTask.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}
	/**
	 * Reads the persisted status, so callers get a result whether or not the service is running.
	 * It is UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
        			PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	/**
	 * Replaces the shared playlist that a later EXPAND or SAVE works on.
	 */
	static void setPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	/**
	 * Broadcasts SAVED with the filename only if write returns without an exception. A null
	 * playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and
	 * broadcasts ERROR.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean ok = false;

		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadSaveTask = new Playlist.PlaylistFile(pl);
			if (loadSaveTask == null)
				return;
			try {
				loadSaveTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				ok = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (ok) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field is set before the preference, so a broadcast built right after the call carries
	 * the new value. commit writes synchronously, so getStatus agrees by the time this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
  	}

	/**
	 * Sends whatever status was set last, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is left to finish. A pending or running load is flagged CANCELLED through
	 * cancelMode, and a pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING 
				&& loadSaveTask != null
				&& (loadSaveTask.isPending() || loadSaveTask.isRunning())) {
			loadSaveTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		} 

		if (expandTask != null
				&& (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// A missing or empty filename fails at once, with no read attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so the null returned by a
					// cancelled read is reported as CANCELLED_LOADING rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled
							|| loadSaveTask != null && loadSaveTask.isCancelled()
							|| expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getPlaylist see the new playlist.
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					boolean saveAfterExpand = false;
					Playlist expandedPlaylist = null;
					// The id is captured now so error broadcasts can name the playlist being
					// expanded.
					String expandingPlaylistId = playlist.id;
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers supply
					// all four ids.
					int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still
					// attempts a save, which savePlaylist then reports as ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpand = true;
					}
					Resources res;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((res = getResources()) != null) {
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expandTask != null) {
							String[] files = res.getStringArray(fileRes);
							String[] titles = res.getStringArray(titleRes);
							String[] descs = res.getStringArray(descRes); 
							String[] types = res.getStringArray(typeRes);
							// The source playlist's metadata is copied onto the expander so the
							// built playlist keeps it.
							expandTask.description = playlist.description;
							expandTask.source = playlist.source;
							expandTask.author = playlist.author;
							expandTask.version = playlist.version;

							expandedPlaylist = expandTask.expand(files, titles, descs, types).build();
						}
					}
					// A cancelled expansion is reported as CANCELLED_EXPANDING even if a playlist
					// was built.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so receivers get EXPANDED
						// before SAVED or ERROR.
						if(saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment, which may be the result of
				// an earlier LOAD, EXPAND or setPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// This gets processed by onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadSaveTask != null) 
					loadSaveTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
