/*
 * Runs playlist jobs on the worker thread of an IntentService: LOAD reads a saved playlist file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist. Each result is sent as a broadcast. Every status change is also committed to
 * SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * query progress from other components. EXPAND and SAVE work on the static currentPlaylist, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL is caught in
 * onStartCommand, which sets flags that the worker checks after its read or expansion returns.
 */
package com.meldetec.musiksundamp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163922_PlaylistManager extends IntentService 
{
  /**
   * Static, so it outlives any single service instance while the process lives. It is null until a
   * LOAD or EXPAND succeeds or setCurrentPlaylist is called.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * These fields are volatile because the worker thread writes them in onHandleIntent, while
   * onStartCommand and onDestroy read them on the main thread to cancel work in flight.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the value last committed to preferences; broadcastError sends this field, so callers
   * set the status before broadcasting.
   */
  private volatile PlaylistStatus        status    = PlaylistStatus.UNKNOWN;
  private volatile boolean               cancelled;

  public Audio163922_PlaylistManager() 
  {
    super("Audio163922_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns a playlist only when the read neither fails nor is cancelled and the saved timestamp
   * is young enough. With maxAge 86400000 and a file saved two hours ago, elapsed is 7200000, so
   * the status becomes FRESH. A file saved 25 hours ago, or with a timestamp in the future
   * (negative elapsed), gives STALE and null.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    
    // Kept in the field rather than a local so a CANCEL arriving during the read can set its
    // cancel mode.
    playlistStore = new Playlist.PlaylistFile();
    if (playlistStore != null)
    {
      try
      {
        // Taken before the read, so time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        playlistStore.read(this, filename);
        // A cancelled read returns null and leaves the status as the caller set it; a failed one
        // sets ERROR_LOADING.
        if (!playlistStore.isCancelled() && !playlistStore.isFailed())
        {
          long elapsed = now - playlistStore.timestamp;
          if (maxAge <= 0) 
          {
            // -- no limit on saved list age
            playlist = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else if ((elapsed >= 0) && (elapsed <= maxAge)) 
          {
            // -- loaded before maximum age expired
            playlist = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistStore.isFailed())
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
    
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException for
   * a string that names no constant; setStatus only ever stores name(), which always matches.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences("com.meldetec.musiksundamp3.Audio163922.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS"))
    {
      result = 
        PlaylistStatus.valueOf(
          prefs.getString("STATUS", 
                          PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }
  
  /**
   * Lets other components supply the playlist that later EXPAND and SAVE intents will use.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    Audio163922_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast
   * carrying that filename. A successful write broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      
      playlistStore = new Playlist.PlaylistFile(playlist);
      if (playlistStore != null)
      {
        try
        {
          playlistStore.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          Intent intent = new Intent();
          intent.setAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
          
          sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    SharedPreferences prefs = getSharedPreferences("com.meldetec.musiksundamp3.Audio163922.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value. Blocking is acceptable here because this runs on the worker thread.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String listId)
  {
    Intent intent = new Intent();
    intent.setAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
    }
    if (listId != null)
    {
      intent.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", listId);
    }
    
    sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING also counts as loading here, and isSaving counts it as saving, because an EXPAND
   * request can end in a save.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A read still pending or running is cancelled, but not while the status is SAVING, so a write
    // in progress can finish.
    if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && 
        (playlistStore.isPending() || playlistStore.isRunning()))
    {
      playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) 
  {
    boolean saveAfterExpanding = false;

    if (intent != null) 
    {
      final String action = intent.getAction();
      if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
        // -- default maximum age is one day
        long maxAge = intent.getLongExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                         86400000L);
        // A missing or empty filename skips the read and reports ERROR_LOADING.
        if ((filename != null) && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked before the null test because a cancelled read also returns null; this way it
          // is reported as CANCELLED_LOADING rather than as not loaded.
          if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || 
              ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) 
          {
            if (playlist != null) 
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending, so receivers that call getCurrentPlaylist see the new list.
              currentPlaylist = playlist;
              broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          } 
          else
          {
            // The status here is NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
      else if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.EXPAND".equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the playlist left by an earlier LOAD or setCurrentPlaylist; if there is none,
        // the result is ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) 
        {
          // Captured here so later error broadcasts still carry the id of the source playlist.
          final String listId = playlist.id;

          Playlist expandedPlaylist = null;
          // A missing extra defaults to 0, and getStringArray throws Resources.NotFoundException
          // for that id.
          final int filesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descRes = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId = intent.getIntExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
          // A null filename also passes this test; savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra(
              "com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          // A CANCEL processed before expansion begins ends the request here without building
          // anything.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) 
          {
            final Resources res = getResources();
            if (res != null) 
            {
              expander = 
                new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) 
              {
                String[] fileNames 	= res.getStringArray(filesResId);
                String[] trackTitles = res.getStringArray(titlesResId);
                String[] trackDescs = res.getStringArray(descRes);
                String[] trackTypes = res.getStringArray(typesResId);
                      
                // The expander constructor takes only the id and name, so the remaining metadata
                // is copied from the source playlist before expand runs.
                Playlist.PlaylistExpander builder = expander;
                builder.source = playlist.source;
                builder.author = playlist.author;
                builder.description = playlist.description;
                builder.version = playlist.version;
                expandedPlaylist = 
                  builder.expand(fileNames, trackTitles, trackDescs, trackTypes).build();
              }
            }
          }
          // A cancel during expansion takes precedence over any result, and the partly built
          // playlist is discarded.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, listId);
          }
          else if (expandedPlaylist != null) 
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) 
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers read the expanded list.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          } 
          else 
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, listId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME");
        // A null currentPlaylist or filename makes this report ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.CANCEL".equals(action))
      {
        // -- cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches the store and
   * expander while the worker is still busy with an earlier intent. The CANCEL intent itself is
   * still passed to super and does nothing in onHandleIntent. stopSelf leads to onDestroy, which
   * applies the same cancellation to any work still pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && 
        "com.meldetec.musiksundamp3.Audio163922.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistStore != null)
      {
        playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
