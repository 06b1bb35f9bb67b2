/*
 * Runs playlist load, expand and save requests, one at a time, on the IntentService worker thread,
 * each chosen by the intent action. Every step writes its status both to a volatile field and to
 * private SharedPreferences under "STATUS", so other components can poll it through the static
 * readers. A loaded or expanded playlist goes into the static currentPlaylist before the matching
 * broadcast is sent. Expand and save both read currentPlaylist, so one must have been set first.
 * CANCEL is handled at once in onStartCommand on the main thread, and the worker checks the
 * volatile flags once its work returns.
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

/**
 * Loads, expands and saves playlists in the background. The progress of an operation
 * can be followed with {@link #readStatus(ContextWrapper)} while it is running, and the
 * resulting playlist is available from {@link #getCurrentPlaylist()} afterwards.
 * 
 * Broadcast actions sent by instances of this class are the following:
 * <ul>
 * <li>PLAYLIST_LOADED: playlist loaded</li>
 * <li>PLAYLIST_NOT_LOADED: playlist not loaded</li>
 * <li>PLAYLIST_EXPANDED: playlist expanded</li>
 * <li>PLAYLIST_SAVED: playlist saved</li>
 * <li>ERROR: an operation failed or was cancelled; the status is sent as an extra</li>
 * </ul>
 */
public class Audio163918_PlaylistManager extends IntentService {
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio163918_PlaylistManager() {
		super("Audio163918_PlaylistManager");
	}

    /**
     * Static, so it is shared by every service instance and by callers, and it outlives a stopped
     * service while the process lives; load and expand overwrite it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf needs an exact constant name,
     * which setStatus always writes via name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.meldetec.musiksundamp3.Audio163918.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
    	
		return status;
    }

    /**
     * EXPANDING counts as saving here and as loading in isLoading, so during an expand both
     * methods return true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.meldetec.musiksundamp3.Audio163918.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}    	
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.meldetec.musiksundamp3.Audio163918.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}    	
    	
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.meldetec.musiksundamp3.Audio163918.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		    	
    	return (status == PlaylistStatus.EXPANDING);
    }
    
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only CANCEL sets this, and nothing in this class clears it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// an unfinished load is cancelled, a running save is left to complete
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
			}
		}
		
		// Unlike the file, a running expander is cancelled whatever the status is.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxAge = intent.getLongExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist = null;
				
				// A null filename sends ERROR with no FILENAME extra; an empty one is not null, so
				// it is still put as "".
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// && binds tighter than ||, so each null check guards only its own call; a
					// cancel wins even if a playlist was read, and nothing is published.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending so receivers calling getCurrentPlaylist already
							// see the new playlist.
							Audio163918_PlaylistManager.setCurrentPlaylist(playlist);
							loadedIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// status holds whatever loadPlaylist last set.
						notLoadedIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}

			} else if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist srcPlaylist = Audio163918_PlaylistManager.getCurrentPlaylist();
				
				Playlist playlist = null;
				
				boolean saveAfterExpanding = false;
				
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;
					
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesId =  intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
					// A missing filename is null, and "".equals(null) is false, so the flag is
					// still read; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// A cancel that arrived before the expander exists ends the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (playlistExpander != null) {
								final String[] uris = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] trackDescriptions = res.getStringArray(trackDescriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);

								// The expander starts from the source's id and name, and these
								// copies carry its other metadata into the built playlist.
								playlistExpander.source = srcPlaylist.source;
								playlistExpander.author = srcPlaylist.author;
								playlistExpander.description = srcPlaylist.description;
								playlistExpander.version = srcPlaylist.version;
								
								playlist = playlistExpander.expand(uris, titles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}

					// The playlist id was captured up front, so the error broadcast can name the
					// source playlist even when nothing was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio163918_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							sendBroadcast(expandedIntent);
						}
						
						// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
					
				} else {
					// With no current playlist, the ERROR broadcast has neither a FILENAME nor a
					// PLAYLIST_ID extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				
			} else if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist srcPlaylist = Audio163918_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");

				savePlaylist(srcPlaylist, filename);
				
			} else if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a load or expand already running on the worker.
			if ("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// The intent is still handed to super below, and onHandleIntent ignores CANCEL.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit() writes synchronously, so the new value is stored by the time setStatus returns.
		SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.Audio163918.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel this read.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Age is now minus timestamp. With the one-day default, a file written two days
				// ago is STALE. A date in the future is also STALE, and a maxAge of zero or less
				// turns the check off.
				final long now = System.currentTimeMillis();

				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				playlistFile.read(this, filename);
				// An empty or malformed file returns null with ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long age = now - playlistFile.timestamp;

					// With maxAge 3600000 (one hour) and age 1800000, neither bound is crossed, so
					// the file converts and the status becomes FRESH.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = playlistFile.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = true;

		// A null playlist, or a null or empty filename, skips writing and goes straight to
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			saved = false;
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field points cancel and onDestroy at the writer; onDestroy leaves it
			// alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
				} catch (IOException e) {
					saved = false;
					
					e.printStackTrace();
				}
			}
			
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
		} else {
			final Intent savedIntent = new Intent();
			savedIntent.setAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			savedIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
			
			sendBroadcast(savedIntent);
		}
	}
	
	/**
	 * STATUS comes from the field, so callers set the failure status before calling; FILENAME and
	 * PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.meldetec.musiksundamp3.Audio163918.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(errorIntent);
	}
}
