/*
 * Runs playlist work (load, expand, save) one intent at a time on an IntentService worker thread,
 * and sends each outcome as a broadcast. A LOAD reads a file into the static loadedPlaylist. An
 * EXPAND rebuilds that playlist from string-array resources and can chain into a save. A SAVE
 * writes loadedPlaylist to a file. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, so static helpers can query progress from other components. CANCEL is caught
 * in onStartCommand on the main thread, which flags the running tasks and stops the service.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163925_PlaylistManager
extends IntentService
{
	/**
	 * Static, so it outlives this service instance; a successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist reuses this field for the write task.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by CANCEL and never cleared, so every later check in this instance sees a cancelled
	 * state.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio163925_PlaylistManager() {
		super("Audio163925_PlaylistManager");
	}

	/**
	 * Returns null until a load or expand succeeds or setLoadedPlaylist assigns a value.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns null if the file doesn't exist, is older than maxAgeMs,
	 * or an error occurs while loading it.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMs) {
		Playlist pl = null;
		
		loadTask = new Playlist.PlaylistFile();
		if (loadTask != null) {
			try	{
				final long startMs = System.currentTimeMillis();
				loadTask.read(this, path);
				// A cancelled read that did not fail sets no status here, so the status stays as
				// the caller left it and null is returned.
				if (!loadTask.isCancelled()
						&& !loadTask.isFailed())
				{
					// With the default one-day limit of 86,400,000 ms, a file stamped two days
					// before startMs has ageMs 172,800,000, so it is marked STALE and not
					// converted. A negative age (a timestamp after the start) is also stale, and
					// maxAgeMs <= 0 turns the check off.
					final long ageMs = startMs - loadTask.timestamp;
					if (maxAgeMs > 0
							&& (ageMs < 0 || ageMs > maxAgeMs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loadTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.meldetec.musiksundamp3.Audio163925.PlaylistManager",
				Context.MODE_PRIVATE
		);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored value is always written by setStatus with name(), so valueOf maps it
				// back to the same constant.
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
				));
			}
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a
	 * null or empty path, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist pl, String path) {
		if (pl != null		
				&& path != null
				&& !"".equals(path)
		) {
			setStatus(PlaylistStatus.SAVING);
			
			// Sharing loadTask lets CANCEL reach the write, while onDestroy skips it when the
			// status is SAVING.
			loadTask = new Playlist.PlaylistFile(pl);
			if (loadTask != null) {
				try {
					loadTask.write(this, path);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bc_intent = new Intent();
					bc_intent.setAction(
							"com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
					bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
					bc_intent.putExtra(
							"com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME",
							path
					);
					sendBroadcast(bc_intent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.meldetec.musiksundamp3.Audio163925.PlaylistManager",
				Context.MODE_PRIVATE
		);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						new_status.name()
				);
				// commit() writes synchronously, so getStatus in another component sees the new
				// value before any broadcast sent afterwards.
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, because the STATUS extra is read from the field at send time.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent bc_intent = new Intent();
		bc_intent.setAction(
				"com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.ERROR"
		);
		bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
		bc_intent.putExtra(
				"com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS",
				status.name()
		);
		
		if (filename != null) {
			bc_intent.putExtra(
					"com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME",
					filename
			);
		}
		
		if (playlist_id != null) {
			bc_intent.putExtra(
					"com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID",
					playlist_id
			);
		}
		
		sendBroadcast(bc_intent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (
				status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (
				status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
		);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A write in progress is left to finish when the service is destroyed; only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null) {
			if (loadTask.isRunning() || loadTask.isPending()) {
				loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.LOAD".equals(action)) {
				// Load
				
				setStatus(PlaylistStatus.LOADING);
				
				final String path = intent.getStringExtra(
						"com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME"
				);	
				// If the sender gives no max age, a file older than one day is treated as stale.
				final long max_age = intent.getLongExtra(
						"com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS
				);
				
				if (path != null && !"".equals(path)) {
					Playlist pl = loadPlaylist(path, max_age);
					// The result is dropped if the cancelled flag is set or if either task reports
					// cancellation, including an expandTask left over from an earlier intent in
					// this instance.
					if (!cancelled
							&& !(loadTask != null && loadTask.isCancelled())
							&& !(expandTask != null && expandTask.isCancelled())) 
					{
						if (pl != null) {
							if (pl != null) {
								Intent bc_intent = new Intent();
								bc_intent.setAction(
										"com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_LOADED"
								);
								bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is assigned before the broadcast, so receivers can
								// call getLoadedPlaylist at once.
								loadedPlaylist = pl;
								bc_intent.putExtra(
										"com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME",
										path
								);
								sendBroadcast(bc_intent);
							}
						}
						else {
							// The STATUS extra gives the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent bc_intent = new Intent();
							bc_intent.setAction(
									"com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							);
							bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
							bc_intent.putExtra(
									"com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS",
									status.name()
							);
							bc_intent.putExtra(
									"com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME",
									path
							);
							sendBroadcast(bc_intent);
						}
					}
					else {
						// Reached only after a cancel, so the outcome is reported as an error
						// broadcast rather than PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				}
				else {
					// A missing or empty filename is reported as a load error without reading
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			}
			else if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand
				
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				
				// A local snapshot, so the whole expansion works on one playlist even if the
				// static changes.
				final Playlist pl = loadedPlaylist;
				String playlist_id = null;
				
				if (pl != null) {
					playlist_id = pl.id;
						
					// Each of the four ids is passed to getStringArray, so each must name a
					// string-array resource.
					final int items_res_id = intent.getIntExtra(
							"com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID",
							0
					);
					
					final int titles_res_id = intent.getIntExtra(
							"com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID",
							0
					);
					final int descriptions_res_id = intent.getIntExtra(
							"com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
					);
					final int track_types_res_id = intent.getIntExtra(
							"com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
					);
					
					final String filename = intent.getStringExtra(
							"com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME"
					);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false
								);
					
					Playlist newpl = null;
					if (!cancelled) {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								// The new playlist keeps the source playlist's id, name,
								// description, author, source and version; only its items come
								// from the resources.
								expandTask = new Playlist.PlaylistExpander(
										pl.id,
										pl.name
								);
								if (expandTask != null) {			
									expandTask.description = pl.description;
									expandTask.author = pl.author;
									expandTask.source = pl.source;
									expandTask.version = pl.version;
									newpl = expandTask.expand(
											res.getStringArray(items_res_id),
											res.getStringArray(titles_res_id),
											res.getStringArray(descriptions_res_id),
											res.getStringArray(track_types_res_id)
									).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					
					// Cancellation is checked before newpl, so a result built during a cancel is
					// never published.
					if (expandTask != null
							&& expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (newpl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newpl != null) {
							Intent bc_intent = new Intent();
							bc_intent.setAction(
									"com.meldetec.musiksundamp3.Audio163925.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// which carries its id.
							loadedPlaylist = newpl;
							bc_intent.putExtra(
									"com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID",
									newpl.id
							);
							sendBroadcast(bc_intent);
						}
						
						// The save runs after EXPANDED is broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (save) {
							// Save after expanding
							savePlaylist(newpl, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					// EXPAND with nothing loaded is an error with no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.SAVE".equals(action)) {
				// Save
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left in the static.
				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra(
								"com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME"
						)
				);
			}
			else if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel
				// Do nothing here; see below
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL can reach work already
		// running on the worker thread; super still queues the intent, and onHandleIntent ignores
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.meldetec.musiksundamp3.Audio163925.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel
				
				cancelled = true;
				if (loadTask != null) {
					loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any task that is still
				// running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
