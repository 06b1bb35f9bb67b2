/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome as a broadcast. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading-style checks can read progress from any
 * context without holding the service. Results go through the static currentPlaylist, which LOAD
 * and EXPAND replace and SAVE writes out. A CANCEL intent is acted on in onStartCommand, flagging
 * the active loader or expander so the running work can notice.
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

public class Audio163921_PlaylistManager extends IntentService
{

	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist callers in the same process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL intent sets this, nothing in this class clears it, so it holds for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelRequested = false;
	
	
	public Audio163921_PlaylistManager()
	{
		super("Audio163921_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the file into a fresh loader, then either builds the playlist or records why not; only
	 * the FRESH path returns non-null. If the loader reports cancelled without failing, no status
	 * is set here, and LOADING stays until the caller checks for cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				long curTimeMillis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// A non-positive max age means the saved playlist never goes stale
					long age = curTimeMillis - loader.timestamp;
					// With the default one-day max of 86400000, a file stamped 3600000 ms ago
					// loads as FRESH; one stamped 90000000 ms ago, or stamped in the future so age
					// is negative, is STALE and yields null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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
		
		return ret;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException for a
	 * name matching no constant; setStatus only ever stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.meldetec.musiksundamp3.Audio163921.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast;
	 * otherwise the file is written, status becomes SAVED and PLAYLIST_SAVED is sent with the
	 * filename. Used both by SAVE and after EXPAND.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			try
			{
				if (loader == null)
				{
					return;
				}
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call right after sees the new value. The
	 * field copy is what broadcastError and the PLAYLIST_NOT_LOADED extra send, so status must be
	 * set before those intents are built.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.Audio163921.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, which is why every caller sets the status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left unflagged so a write under way is not marked cancelled;
		// the expander is flagged regardless.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread, one intent at a time, in arrival order.
		Playlist newPlaylist = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename != null && !"".equals(filename))
				{
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over a result: even a built playlist is dropped
					// here and currentPlaylist keeps its old value.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// source partway through the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					String sourceId = sourcePlaylist.id;
					// All four resource ids must be supplied: the default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId =intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
					// A missing (null) filename passes the empty-string test, so a save can still
					// be requested; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename)
							&& intent.getBooleanExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								// Metadata is carried from the source onto the expander before
								// build(); id and name went in through the constructor.
								expander.description = sourcePlaylist.description;
								expander.source = sourcePlaylist.source;
								expander.author = sourcePlaylist.author;
								expander.version = sourcePlaylist.version;
								
								newPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Checked after expand() returns, so a cancel that arrived mid-expansion
					// discards the result and reports CANCELLED_EXPANDING with the source id.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}

					else
					{
						if (newPlaylist != null)
						{
							// With saveAfterExpand the status moves on from EXPANDED to SAVING and
							// then SAVED or ERROR_SAVING, after the EXPANDED broadcast has gone
							// out.
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(broadcast);
							}

							if (saveAfterExpand)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.SAVE".equals(action))
			{
				// With no current playlist, savePlaylist ends this in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.CANCEL".equals(action))
			{
				// This should be caught in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here so it takes effect while a queued intent is still being processed
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flags are set before super.onStartCommand queues this intent, so the intent
				// already being handled sees them now instead of after it finishes; the queued
				// CANCEL then does nothing in onHandleIntent.
				cancelRequested = true;
				if (loader != null)
				{
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping leads to onDestroy, which flags any pending or running loader and
				// expander once more.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
