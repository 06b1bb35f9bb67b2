/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with transport buttons and a seek bar kept current by a self-rescheduling runnable and by
 * service broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio163921_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist synced with the service's. onStart binds the
 * service and registers three receivers, and onStop saves, unbinds and unregisters them. Shuffle
 * and repeat modes persist in a named preferences file, and the scroll position in activity
 * preferences. Context menu actions show track info, share, drive AudioCacheService or set
 * ringtones after permission steps.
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
import android.support.v7.app.AlertDialog;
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

/**
 * The class is the click listener for every transport and indicator button, and the adapter's
 * row-tap and context-menu listener. All user input on the list and the controls therefore lands
 * in onClick, onItemClick and onCreateContextMenu here.
 */
public class Audio163921 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
   /**
    * Ringtone kinds are sent to SetRingtoneService as the RINGTONE_TYPE extra and named by
    * getRingtoneTypeName. Their values are 1, 2 and 4, unlike the context-menu groups and
    * permission request codes 1, 2 and 3, so code that switches on one set must not be fed the
    * other. saveTrackWithPermission and onRequestPermissionsResult do the mapping, for example 3
    * to RINGTONE_TYPE_ALARM.
    */
   protected static final int RINGTONE_TYPE_RINGTONE = 1;
   protected static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
   protected static final int RINGTONE_TYPE_ALARM = 4;
   /**
    * Request code for the system write-settings screen opened by requestSettingsPermission;
    * onActivityResult acts only on this code.
    */
   private static final int REQUEST_ENABLE_RINGTONE_SETTINGS = 50;
   /**
    * These equal the context-menu group ids 1 to 3. saveTrackWithPermission passes its type
    * argument straight to requestPermissions as the request code, and onRequestPermissionsResult
    * reads it back through these names.
    */
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
   /**
    * Named preferences file that holds only the shuffle and repeat mode names. The list position
    * goes to getPreferences, which is a different file.
    */
   private static final String AUDIO_PREFS_NAME = "com.meldetec.musiksundamp3.AudioActivity";
   private static final String REPEAT_MODE = "REPEAT_MODE";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   /**
    * Written by saveListState into the activity preferences next to the list position, as the
    * playlist's playback state name and its current index.
    */
   private static final String PLAYER_STATE = "playerState";
   private static final String CURRENT_TRACK_INDEX = "currentTrack";
   /**
    * 86,400,000 ms is 24 hours. It is sent as the max-age extra when loading the saved playlist
    * JSON, and onCreate sends 0 instead while a track info dialog is showing or its fetch is
    * pending.
    */
   private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
   /**
    * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Bundle keys written by onSaveInstanceState. onCreate reads the same keys through equal string
    * literals rather than through these constants, so renaming a key means changing both places.
    */
   private static final String STATUS_TEXT = "StatusText";
   private static final String TRACK_INFO_Y = "TrackInfoScrollY";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String BAD7 = "LastBad7Html";
   private static final String TRACK_INFO_GETTING = "GettingTrackInfo";
   private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
   private static final String START_PROGRESS = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH = "NeedRefreshAction";
   private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   /**
    * Key in getPreferences for the first fully visible row index. saveListState stores it and
    * refreshTrackList scrolls back to it.
    */
   private static final String PLAYLIST_INDEX = "listIndex";
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * True while the track info dialog is on screen. It is set just before
    * showDialog(DIALOG_TRACK_INFO) and cleared by the OK button or by cancelling. It is kept in
    * the Bundle so onPrepareDialog can refill the dialog after recreation, and it makes onCreate
    * load the playlist with max age 0.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info is being fetched. Context-menu group 6 sets it before showing the progress
    * dialog, onPrepareDialog reads it to start the fetch, and each completion path sets it back to
    * null. A non-null value is saved as a parcelable so a recreated activity knows a fetch was
    * under way.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info fetch, which is one of MetadataFetchTask, AssetTrackTask or FileTrackTask.
    * Cancelling the progress dialog or destroying the activity cancels it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Texts shown by the track info dialog. For any that is null or empty, onPrepareDialog hides
    * its heading, divider and value.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the info dialog. onSaveInstanceState captures it, and it is posted
    * back after the description is set.
    */
   int trackInfoScrollY;
   int themeId;
   /**
    * Live stream URI whose metadata fetch last ended with a not-shoutcast or connection error.
    * differsFromLastBad makes later info requests for that URI skip the network. The field is
    * volatile, so a write from any thread is seen by later reads, and it is kept in the Bundle
    * under BAD7.
    */
   volatile String lastBadStreamUri;
   private static boolean sStartupFlag;
   /**
    * One resolver shared by all instances, used by isParentReachable.
    */
   private static AndromoActivity.ParentResolver sParentResolver;
   /**
    * The activity's playlist. Once onServiceConnected finds the service on an equal playlist, this
    * field points at the service's own object, so index and order changes made here also reach the
    * service.
    */
   private Playlist playlist;
   private int swatchColor;
   /**
    * Last text passed to setTrackTitle. It is saved and restored so the title survives recreation,
    * and it is compared against the no_track string when playback stops.
    */
   private String statusText;
   private AudioService audioService;
   /**
    * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
    * soon as bindService is called. Together they keep onStart from binding twice and let onStop
    * unbind even before the connection callback has run.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * A ringtone request waiting for a permission answer, held as a context-menu type 1 to 3 and a
    * track position; -1 in both means none. They carry the request across the rationale dialog,
    * the permission prompt and the settings screen.
    */
   private int pendingPermissionType;
   private int pendingTrackIndex;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
    * saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * A spinner request made before the menu existed; onCreateOptionsMenu honours it once
    * refreshItem is found.
    */
   private boolean progressPending;
   private MenuItem refreshItem;
   private boolean playlistExpandable;
   /**
    * When true, the first track plays as soon as both a playlist and the service are present.
    * onServiceConnected and refreshTrackList check it and reset it after one check, and onCreate
    * sets it false.
    */
   private boolean autoPlayPending;
   private boolean retainingConfig;
   /**
    * Visibility to apply to the time label on the next blink step.
    */
   private boolean blinkVisible;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private PlayerType playerType;
   private Toast toast;
   /**
    * Holds a default until applyThemeColors replaces it. accentColor tints buttons, labels and
    * active indicators, and iconColor tints inactive indicators.
    */
   private int accentColor = -536870913;
   private int iconColor = -536870913;

   /**
    * Menu switches. Each is checked both when the context menu is built and again when its entry
    * is chosen.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareItemVisible = true;
   /**
    * Bound to the looper of the thread that constructs the activity, so posted dialog and toast
    * work runs on that thread.
    */
   private final Handler handler = new Handler();
   private View trackInfoView;
   /**
    * Screen rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private AudioCacheStore cacheStore;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheRefreshTask cacheTask;
   private BlinkRunner blinkTask;
   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;
   /**
    * Rereads the service position each second while the service plays, and stops rescheduling
    * itself once it does not; updateSeekBar starts it again.
    */
   private Runnable progressUpdater;

   /**
    * Builds the blink runnable, both service connections and the progress updater once per
    * instance. They reach the activity through Audio163921.this, so the fields they use are read
    * when they run, not at construction.
    */
   public Audio163921() {
      // -1 means the theme id is not resolved yet. onCreate fills it from AppHelper.
      this.themeId = -1;
      // -1 in both means no ringtone request is waiting for a permission answer.
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
      this.blinkVisible = false;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      // Each run applies blinkVisible to the time label and then flips it, so a label hidden on
      // one run is shown on the next. Before the label has been looked up, a run changes nothing.
      // blinkTask.start follows a paused state, and stop follows a playing, preparing or stopped
      // one.
      this.blinkTask = new BlinkRunner( new Runnable() {
         public final void run() {
            boolean nextVisible = false;
            if( Audio163921.this.timeCurrentView != null ) {
               if( Audio163921.this.blinkVisible ) {
                  Audio163921.this.timeCurrentView.setVisibility( View.VISIBLE );
               } else {
                  Audio163921.this.timeCurrentView.setVisibility( View.INVISIBLE );
               }
               if( !Audio163921.this.blinkVisible ) {
                  nextVisible = true;
               }
               Audio163921.this.blinkVisible = nextVisible;
            }
         }
      }
      );
      // Takes the service object from the binder's serviceReference and refreshes the seek bar. It
      // starts blinking when the service is paused, then reconciles the playlists before updating
      // the indicators.
      this.audioConnection = new ServiceConnection() {
         public final void onServiceConnected( ComponentName name, IBinder service ) {
            Audio163921.this.audioService = (AudioService)( ( ServiceBinder )service ).serviceReference.get();
            Audio163921.this.serviceBound = true;
            Audio163921.this.updateSeekBar();
            if( Audio163921.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
               if( Audio163921.this.blinkTask != null ) {
                  Audio163921.this.blinkTask.start();
               }
            }
            if( Audio163921.this.playlist != null ) {
               Playlist servicePlaylist;
               if( Audio163921.this.audioService != null ) {
                  servicePlaylist = Audio163921.this.audioService.getPlaylist();
                  // A service with no playlist, or an empty one, receives this activity's playlist
                  // without auto-play.
                  if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                     Audio163921.this.audioService.setPlaylist(Audio163921.this.playlist );
                     Audio163921.this.audioService.startIndex = ( 0 );
                     Audio163921.this.audioService.setAutoPlay( false );
                  } else if( Audio163921.this.playlist.isSameAs( servicePlaylist ) ) {
                     Audio163921.this.playlist = servicePlaylist;
                     Audio163921.this.audioService.startIndex = ( 0 );
                     Audio163921.this.audioService.setAutoPlay( false );
                     AudioListAdapter adapter = (AudioListAdapter)Audio163921.this.trackList.getAdapter();
                     if( adapter != null ) {
                        adapter.setPlaylist( servicePlaylist );
                     }
                  }
               }
               // Plays index 0 once a playlist and the service exist. The flag is then cleared so
               // a reconnection does not start playback again.
               if( Audio163921.this.autoPlayPending ) {
                  Audio163921.this.playTrackAt( 0 );
                  Audio163921.this.autoPlayPending = false;
               }
            }
            // The indicators follow the stored modes, not the service's playlist.
            Audio163921.this.updateShuffleIndicator( Audio163921.this.getShuffleMode() );
            Audio163921.this.updateRepeatIndicator( Audio163921.this.getRepeatMode() );
         }

         // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
         public final void onServiceDisconnected( ComponentName name ) {
            Audio163921.this.serviceBound = false;
         }
      };
      // On connect, the cache service is asked to load this screen's cache record file. A
      // disconnect clears the flag and drops cacheStore.
      this.cacheConnection = new ServiceConnection() {
         public final void onServiceConnected( ComponentName name, IBinder service ) {
            Audio163921.this.cacheService = ( AudioCacheService)( ( ServiceBinder )service ).serviceReference.get();
            Audio163921.this.cacheServiceBound = true;
            Audio163921.this.cacheService.queueLoad( "Audio163921_cache.dat" );
         }

         public final void onServiceDisconnected( ComponentName name ) {
            Audio163921.this.cacheServiceBound = false;
            Audio163921.this.cacheStore = null;
         }
      };
      this.progressUpdater = new Runnable() {
         public final void run() {
            if( Audio163921.this.audioService != null ) {
               if( Audio163921.this.seekBar != null ) {
                  int position = Audio163921.this.audioService.getPosition();
                  // -1 means the service reports no position, and the label then shows 0:00.
                  if( position != -1 ) {
                     Audio163921.this.seekBar.setProgress( position );
                     Audio163921.this.setTimeCurrent( TimeFormat.format( position ) );
                  } else {
                     Audio163921.this.seekBar.setProgress( position );
                     Audio163921.this.setTimeCurrent( "0:00" );
                  }
                  // Reschedules only while playing, so pausing or stopping ends the chain after
                  // one more read.
                  if( Audio163921.this.audioService.isPlaying() ) {
                     Audio163921.this.seekBar.postDelayed( Audio163921.this.progressUpdater, 1000L );
                  }
               }
            }
         }
      };
   }

   static {
      sStartupFlag = true;
      sParentResolver = new AndromoActivity.ParentResolver();
   }

   /**
    * Parent activity class names come from the activity_000_classes string array.
    */
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray( R.array.activity_000_classes );
   }

   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Asks the shared resolver whether the parent can be reached, passing "material" as its
    * argument.
    */
   protected boolean isParentReachable() {
      return Audio163921.sParentResolver.isReachable( this, "material" );
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * This builds "Title (artist, album, year)" with only the parts present, then optionally
    * appends the URI. For example, title "T", artist "A" and year "Y" give "T (A, Y)". With no
    * title, the URI alone is used. A non-empty result is wrapped in the listening_to string.
    */
   private String buildNowPlayingText( AudioItem audioItem ) {
      String result = "";
      if( audioItem != null ) {
         String text = audioItem.title;
         if( text != null && text.length() > 0 ) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = ( album != null && album.length() > 0 );
            boolean hasYear = ( year != null && year.length() > 0 );
            if( hasArtist || hasAlbum || hasYear ) {
               text = text + " (";
               if( hasArtist ) {
                  // With both artist and album, the bracket reads "artist, album". In every
                  // branch, a year that is present follows after another comma.
                  text = ( hasAlbum ? text + artist + ", " + album : text + artist );
                  if( hasYear ) {
                     text = text + ", " + year;
                  }
               } else if( hasAlbum ) {
                  text = text + album;
                  if( hasYear ) {
                     text = text + ", " + year;
                  }
               } else if( hasYear ) {
                  text = text + year;
               }
               text = text + ")";
            }
            // When shouldShowUri is true, the URI follows the text after one space; for example,
            // "T (A)" with URI U gives "T (A) U".
            if( audioItem.shouldShowUri() ) {
               result = ( text.length() > 0 ? text + " " : text );
               result = result + audioItem.uri;
            } else {
               result = text;
            }
         } else {
            // Without a title, artist, album and year are ignored and only a non-empty URI is
            // used.
            String uri = audioItem.uri;
            if( uri != null && uri.length() > 0 ) {
               result = audioItem.uri;
            }
         }
      }
      // An empty result stays empty instead of being wrapped, so callers can test its length and
      // fall back to the default title.
      return result.length() > 0 ? this.getString( R.string.listening_to, result ) : "";
   }

   /**
    * Supplies the audio_main layout to the base class.
    */
   protected void setContentView() {
      this.setContentView( R.layout.audio_main );
   }

   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      this.setToolbarTitle( R.string.Audio163921_activity_title );
      // The controls bar is a ViewStub. Inflating it here creates the play, pause, seek bar and
      // indicator views that every later findViewById for those ids depends on.
      ViewStub viewStub = (ViewStub)this.findViewById( R.id.music_controls );
      if( viewStub != null ) {
         viewStub.setLayoutResource( R.layout.music_controls );
         // With NO_ID the inflated controls keep the id from their own layout. That lets
         // onToolbarSwatchReady find them by R.id.music_controls.
         viewStub.setInflatedId( View.NO_ID );
         // A null inflate result hides the stub instead of leaving it in the layout.
         if( viewStub.inflate() == null ) {
            viewStub.setVisibility( View.GONE );
         }
      }
      // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
      // lazily, so the lookup is skipped when a field is already set.
      if( this.playButton == null ) {
         this.playButton = (ImageButton)this.findViewById( R.id.play );
      }
      if( this.playButton != null ) {
         this.playButton.setOnClickListener( this );
      }
      if( this.pauseButton == null ) {
         this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
      }
      if( this.pauseButton != null ) {
         this.pauseButton.setOnClickListener( this );
      }
      ImageButton prevButton = (ImageButton)this.findViewById( R.id.prev );
      if( prevButton != null ) {
         prevButton.setOnClickListener( this );
      }
      ImageButton nextButton = (ImageButton)this.findViewById( R.id.next );
      if( nextButton != null ) {
         nextButton.setOnClickListener( this );
      }
      ImageButton shuffleButton = (ImageButton)this.findViewById( R.id.indicator_shuffle );
      if( shuffleButton != null ) {
         shuffleButton.setOnClickListener( this );
      }
      ImageButton repeatButton = (ImageButton)this.findViewById( R.id.indicator_repeat );
      if( repeatButton != null ) {
         repeatButton.setOnClickListener( this );
      }
      // The layout must contain R.id.recycler, because playTrackAt and the broadcast receivers use
      // trackList without null checks.
      this.trackList = (RecyclerView)this.findViewById( R.id.recycler );
      this.trackList.setHasFixedSize( true );
      this.layoutManager = new LinearLayoutManager( this );
      this.trackList.setLayoutManager( this.layoutManager );
      if( this.themeId == -1 ) {
         this.themeId = AppHelper.getThemeId( this );
      }
      boolean fetchPending = false;
      if( savedInstanceState != null ) {
         this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         this.lastBadStreamUri = savedInstanceState.getString( "LastBad7Html" );
         // A saved pendingTrackItem means a fetch was under way. fetchPending then makes the
         // playlist load use max age 0.
         this.pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
         if( this.pendingTrackItem != null ) {
            fetchPending = true;
         }
         this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
         this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
         this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
         this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
         this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
         this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
         this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
         this.statusText = savedInstanceState.getString( "StatusText" );
         // A saved title is shown again at once, before the service reconnects.
         if( this.statusText != null ) {
            this.setTrackTitle( this.statusText );
         }
         this.progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
         this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
         this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
      }
      this.autoPlayPending = false;
      // If the playlist manager is not already loading, the playlist is either requested from the
      // manager (expandable) or built here from the resource arrays. If it is loading, its answer
      // arrives through PlaylistManagerReceiver and no second request is sent.
      if( !Audio163921_PlaylistManager.isLoading( this ) ) {
         this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio163921_track_types, R.array.Audio163921_track_files );
         if( this.playlistExpandable ) {
            this.needRefreshAction = true;
            // A fresh start asks for a saved playlist up to 86,400,000 ms old. A restore with the
            // info dialog showing or being fetched passes 0.
            long ms = this.showingTrackInfo || fetchPending ? 0L : PLAYLIST_MAX_AGE_MILLIS;
            this.loadPlaylist( ms );
         } else {
            // The expander takes files, titles, descriptions and types from four parallel resource
            // arrays. The stored shuffle and repeat modes and this class name go into the built
            // playlist, which is shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
            expander.fileName = "Audio163921/playlist_635539_417767_163921";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources( this, R.array.Audio163921_track_files, R.array.Audio163921_track_titles, R.array.Audio163921_track_descriptions, R.array.Audio163921_track_types );
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = this.getShuffleMode();
            resourceExpander.repeatMode = this.getRepeatMode();
            resourceExpander.className = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshTrackList();
         }
      } else {
         // With no saved state, the expandable flag is computed again; otherwise the restored
         // value stands. The spinner is requested while the manager is expanding, and
         // onCreateOptionsMenu shows it once the refresh item exists.
         if( savedInstanceState == null ) {
            this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio163921_track_types, R.array.Audio163921_track_files );
            this.needRefreshAction = this.playlistExpandable;
         }
         if( Audio163921_PlaylistManager.isExpanding( this ) ) {
            this.showProgressIndicator();
         }
      }
      // The volume keys adjust media volume on this screen.
      this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
      // Fills the content ad container from the layout.
      AdManager.loadContentAd(this,(LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if( defaultDisplay != null ) {
         this.displayRotation = defaultDisplay.getRotation();
      }
      // -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
      // calls it again with a real accent.
      this.applyThemeColors( -1 );
   }

   /**
    * A swatch of -1 means no swatch. Otherwise the controls bar, found by the id kept from its own
    * layout, takes that background. The accent is applied in both cases.
    */
   protected void onToolbarSwatchReady( int swatchColor, int accentColor ) {
      if( swatchColor != -1 ) {
         this.swatchColor = swatchColor;
         LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if( linearLayout != null ) {
            linearLayout.setBackgroundColor( this.swatchColor );
         }
      }
      this.applyThemeColors( accentColor );
   }

   private void applyThemeColors( int accentColor ) {
      // An accent of -1 means it is derived from the text colour of the toolbar_theme attribute.
      // When that attribute is absent, accentColor keeps its previous value.
      if( accentColor == -1 ) {
         int toolbarTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
         if( toolbarTheme != 0 ) {
            this.accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
         }
      } else {
         this.accentColor = accentColor;
      }
      // iconColor starts as the accent and becomes a dimmed form of it under a toolbar theme; the
      // indicators use it to show an off state.
      this.iconColor = this.accentColor;
      int toolbarTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
      if( toolbarTheme != 0 ) {
         this.iconColor = ThemeUtils.getDimmedColor( ThemeUtils.getThemedContext( this, toolbarTheme ), this.accentColor );
      }
      // The play, pause, previous and next icons and the three text labels take the accent.
      // Shuffle and repeat take iconColor here and are recoloured per mode by the two update
      // indicator methods.
      ImageView imageView = (ImageView)this.findViewById( R.id.play );
      if( imageView != null ) {
         imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
      }
      imageView = (ImageView)this.findViewById( R.id.pause );
      if( imageView != null ) {
         imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
      }
      TextView textView = (TextView)this.findViewById( R.id.track_title );
      if( textView != null ) {
         textView.setTextColor( this.accentColor );
      }
      textView = (TextView)this.findViewById( R.id.time_current );
      if( textView != null ) {
         textView.setTextColor( this.accentColor );
      }
      imageView = (ImageView)this.findViewById( R.id.prev );
      if( imageView != null ) {
         imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
      }
      imageView = ( ImageView )this.findViewById( R.id.next );
      if( imageView != null ) {
         imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
      }
      imageView = ( ImageView )this.findViewById( R.id.indicator_shuffle );
      if( imageView != null ) {
         imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
      }
      imageView = ( ImageView )this.findViewById( R.id.indicator_repeat );
      if( imageView != null ) {
         imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
      }
      textView = (TextView)this.findViewById( R.id.time_total );
      if( textView != null ) {
         textView.setTextColor( this.accentColor );
      }
   }

   public boolean onCreateOptionsMenu( Menu menu ) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate( R.menu.audio_list_options_menu, menu );
      // Share is pinned to the action bar when shown and removed otherwise.
      if( this.shareItemVisible ) {
         MenuItem item = menu.findItem( R.id.share );
         if( item != null ) {
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            if( item != null ) {
               item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               item.setIcon( R.drawable.ic_share_black_24dp );
            }
         }
      } else {
         menu.removeItem( R.id.share );
      }
      // refreshItem is kept only while the refresh action applies, and showProgressIndicator swaps
      // its view for a spinner. A spinner requested before the menu existed is shown now.
      if( this.needRefreshAction ) {
         this.refreshItem = menu.findItem( R.id.refresh );
         if( this.progressPending ) {
            this.showProgressIndicator();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem( R.id.refresh );
      }
      return super.onCreateOptionsMenu( menuInflater, menu, false );
   }

   public boolean onPrepareOptionsMenu( Menu menu ) {
      // Checks the radio entries that match the stored modes each time the menu opens. Any repeat
      // value other than the three known ones checks Off.
      MenuItem item = menu.findItem( R.id.shuffle_mode );
      if( item != null ) {
         SubMenu subMenu = item.getSubMenu();
         if( subMenu != null ) {
            MenuItem checkedItem = null;
            if( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
               checkedItem = subMenu.findItem( R.id.shuffle_mode_off );
            } else {
               checkedItem = subMenu.findItem( R.id.shuffle_mode_on );
            }
            if( checkedItem != null ) {
               checkedItem.setChecked( true );
            }
         }
      }
      item = menu.findItem( R.id.repeat_mode );
      if( item != null ) {
         SubMenu subMenu = item.getSubMenu();
         if( subMenu != null ) {
            MenuItem checkedItem = null;
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            if( repeatMode == Playlist.RepeatMode.OFF ) {
               checkedItem = subMenu.findItem( R.id.repeat_mode_off );
            } else if( repeatMode == Playlist.RepeatMode.ONE_TRACK ) {
               checkedItem = subMenu.findItem( R.id.repeat_mode_single );
            } else if( repeatMode == Playlist.RepeatMode.ALL_TRACKS ) {
               checkedItem = subMenu.findItem( R.id.repeat_mode_all );
            } else {
               checkedItem = subMenu.findItem( R.id.repeat_mode_off );
            }
            if( checkedItem != null ) {
               checkedItem.setChecked( true );
            }
         }
      }
      return super.onPrepareOptionsMenu( menu );
   }

   public boolean onOptionsItemSelected( MenuItem item ) {
      boolean selected = false;
      switch( item.getItemId() ) {
         case R.id.refresh:
            // Saves the list position before asking the manager to rebuild the playlist from
            // resources.
            this.saveListState();
            this.expandPlaylist();
            selected = true;
            break;
         case R.id.share:
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the current URI when the item asks for it. Without a
            // service track, it builds the text from the playlist's current item. If everything is
            // empty, it shares the default title.
            String status = "";
            if( this.audioService != null && this.audioService.hasTrack() ) {
               String title = this.audioService.getNowPlayingText();
               if( title != null && title.length() > 0 && !title.equals( this.getString( R.string.no_track ) ) ) {
                  status = this.getString( R.string.listening_to, title );
               }
               AudioItem audioItem = this.audioService.getCurrentItem();
               if( audioItem != null && audioItem.shouldShowUri() ) {
                  status = status.length() > 0 ? status + " " : status;
                  status += audioItem.uri;
               }
            } else if( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
               status = this.buildNowPlayingText( this.playlist.getCurrentItem() );
            }
            if( status.length() == 0 ) {
               status = this.getString( R.string.listening_to, AppHelper.getDefaultTitle( this, this.themeId ) );
            }
            Intent intent = new Intent( "android.intent.action.SEND" );
            intent.setType( "text/plain" );
            intent.putExtra( "android.intent.extra.TEXT", status );
            this.startActivity( intent );
            selected = true;
            break;
         case R.id.stop:
            selected = true;
            if( this.audioService != null ) {
               // Stop is sent as an intent through startService rather than as a direct call on
               // the bound service.
               this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
            }
            break;
         case R.id.shuffle_mode_off:
            this.setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;
         case R.id.shuffle_mode_on:
            this.setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;
         case R.id.repeat_mode_off:
            // Repeat entries act only when a playlist exists. The message argument is null, so the
            // change shows no toast.
            if( this.playlist != null ) {
               this.setRepeatMode( Playlist.RepeatMode.OFF, null );
               selected = true;
            }
            break;
         case R.id.repeat_mode_single:
            if( this.playlist != null ) {
               this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
               selected = true;
            }
            break;
         case R.id.repeat_mode_all:
            if( this.playlist != null ) {
               this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
               selected = true;
            }
            break;
         case R.id.goto_current_track:
            selected = true;
            // This entry shows the no_current_track message and does nothing else.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            break;
         default:
            break;
      }
      return selected || super.onOptionsItemSelected( item );
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   protected void onRestoreInstanceState( Bundle savedInstanceState ) {
      super.onRestoreInstanceState( savedInstanceState );
   }

   @Override
   public void onItemClick( int position ) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if( position >= 0 ) {
         this.playTrackAt( position );
      }
   }

   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being kept across a configuration change; onPause clears the
      // mark.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onCreateContextMenu( ContextMenu menu, int position ) {
      // Each entry stores the track position as its item id and the action as its group id, and
      // onContextItemSelected decodes both. A position outside the playlist produces no entries at
      // all.
      if( this.playlist != null && this.playlist.isValidIndex( position ) ) {
         AudioItem audioItem = this.playlist.getItem(position);
         if( audioItem != null ) {
            menu.setHeaderTitle( audioItem.title );
            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
         } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
         }
         // The ringtone entry appears only when hasTelephony reports a phone type other than NONE.
         if( this.ringtoneMenuEnabled && this.hasTelephony() ) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if( this.notificationMenuEnabled ) {
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if( this.alarmMenuEnabled ) {
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
         }
         if( this.shareMenuEnabled ) {
            menu.add( 4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   public boolean onContextItemSelected( MenuItem item ) {
      boolean selected = true;
      // The item id holds the track position. RecyclerView.NO_POSITION and unknown groups go to
      // the base class.
      int position = item.getItemId();
      if( position == RecyclerView.NO_POSITION ) {
         selected = super.onContextItemSelected( item );
      } else {
         switch( item.getGroupId() ) {
            // Groups 1 to 3 first need the write-settings permission. With it, they go on to the
            // storage permission check. Without it, the settings screen is offered and the request
            // resumes in onActivityResult.
            case 1:
               if( this.ringtoneMenuEnabled ) {
                  if( this.canWriteSettings() ) {
                     this.saveTrackWithPermission( 1, position );
                  } else {
                     this.requestSettingsPermission( 1, position );
                  }
               }
               break;
            case 2:
               if( this.notificationMenuEnabled ) {
                  if( this.canWriteSettings() ) {
                     this.saveTrackWithPermission( 2, position );
                  } else {
                     this.requestSettingsPermission( 2, position );
                  }
               }
               break;
            case 3:
               if( this.alarmMenuEnabled ) {
                  if( this.canWriteSettings() ) {
                     this.saveTrackWithPermission( 3, position );
                  } else {
                     this.requestSettingsPermission( 3, position );
                  }
               }
               break;
            case 4:
               // Sharing a row builds its text from that item alone, not from the service's
               // now-playing text. It falls back to the default title when the item yields
               // nothing.
               if( this.shareMenuEnabled ) {
                  Intent intent = null;
                  if( this.playlist != null ) {
                     AudioItem audioItem = this.playlist.getItem( position );
                     if( audioItem != null ) {
                        String shareText = this.buildNowPlayingText( audioItem );
                        if( shareText.length() == 0 ) {
                           shareText = this.getString( R.string.listening_to, AppHelper.getDefaultTitle( this, this.themeId ) );
                        }
                        intent = new Intent( "android.intent.action.SEND" );
                        intent.setType( "text/plain" );
                        intent.putExtra( "android.intent.extra.TEXT", shareText );
                     } else {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                     }
                  } else {
                     Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                  }
                  if( intent != null ) {
                     this.startActivity( intent );
                  }
               }
               break;
            case 6:
               if( this.playlist != null ) {
                  AudioItem audioItem = this.playlist.getItem( position );
                  if( audioItem != null ) {
                     audioItem.source.isLive();
                     // Group 6 only stores the item and shows the progress dialog; onPrepareDialog
                     // starts the fetch from pendingTrackItem.
                     this.pendingTrackItem = audioItem;
                     this.showDialog( DIALOG_GETTING_TRACK_INFO );
                  }
               }
               break;
            // Groups 11 and 12 download a cacheable, non-live item, 11 with auto-play and 12
            // without. When the cache service is not bound, the same request goes out as a
            // DOWNLOAD intent.
            case 11:
               if( this.playlist != null ) {
                  AudioItem audioItem = this.playlist.getItem( position );
                  if( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() ) {
                     if( this.cacheService != null ) {
                        this.cacheService.download( audioItem.uri, false, true );
                     } else {
                        Intent intent = new Intent( "com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.meldetec.musiksundamp3.extra.AUTOPLAY", true );
                        this.startService( intent );
                     }
                  }
               }
               break;
            case 12:
               if( this.playlist != null ) {
                  AudioItem audioItem = this.playlist.getItem( position );
                  if( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() ) {
                     if( this.cacheService != null ) {
                        this.cacheService.download( audioItem.uri, false, false );
                     } else {
                        Intent intent = new Intent( "com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.meldetec.musiksundamp3.extra.AUTOPLAY", false );
                        this.startService( intent );
                     }
                  }
               }
               break;
            case 13:
               // Cancelling needs the bound cache service; otherwise the entry does nothing.
               if( this.playlist != null && this.cacheService != null ) {
                  AudioItem audioItem = this.playlist.getItem( position );
                  if( audioItem != null ) {
                     this.cacheService.cancelDownload( audioItem.uri );
                  }
               }
               break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
               this.playTrackAt( position );
               break;
            case 15:
               this.playTrackAt( position );
               break;
            case 16:
               // Pause and stop apply only when the chosen row is the current track of the
               // playlist the service is on; other rows are ignored.
               if( this.audioService != null && this.playlist != null && this.playlist.isSameAs( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( position ) ) {
                  this.audioService.startIndex = ( 0 );
                  this.audioService.setAutoPlay( false );
                  this.startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
               }
               break;
            case 17:
               if( this.audioService != null && this.playlist != null && this.playlist.isSameAs( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( position ) ) {
                  this.audioService.startIndex = ( 0 );
                  this.audioService.setAutoPlay( false );
                  this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
               }
               break;
            case 18:
               // For the current track of the service's playlist, this seeks to 0 and stores
               // progress 0. For another row, only the cache service's stored progress is reset.
               // Either reset redraws the list so the row shows its new progress.
               if( this.audioService != null && this.playlist != null ) {
                  boolean progressReset = false;
                  if( this.playlist.isSameAs( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( position ) ) {
                     this.audioService.startIndex = ( 0 );
                     this.audioService.setAutoPlay( false );
                     progressReset = true;
                     this.audioService.seekTo( 0 );
                     if( this.cacheService != null ) {
                        this.cacheService.setProgress( this.playlist.getUri( position ), 0 );
                     }
                  } else if( this.cacheService != null ) {
                     this.cacheService.setProgress( this.playlist.getUri( position ), 0 );
                     progressReset = true;
                  }
                  if( progressReset ) {
                     RecyclerView.Adapter adapter = this.trackList.getAdapter();
                     if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               // Deletes the cached file through the bound service, or through a DELETE intent
               // when the service is not bound.
               if( this.playlist != null ) {
                  AudioItem audioItem = this.playlist.getItem( position );
                  if( audioItem != null ) {
                     if( this.cacheService != null ) {
                        this.cacheService.deleteCachedFile( audioItem.uri );
                     } else {
                        Intent intent = new Intent( "com.meldetec.musiksundamp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.meldetec.musiksundamp3.extra.FROM_URI", audioItem.uri );
                        this.startService( intent );
                     }
                  }
               }
               break;
            default:
               selected = super.onContextItemSelected(item);
               break;
         }
      }
      return selected;
   }

   public void onClick( View view ) {
      if( view != null ) {
         Intent intent = null;
         int id = view.getId();
         // Play hands the activity's playlist to the service and starts it at the playlist's
         // current index, or at 0 when there is no playlist.
         if( id == R.id.play ) {
            if( this.audioService != null ) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
               intent.putExtra( "com.meldetec.musiksundamp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra( "com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0 );
               this.startService( intent );
            }
         } else if( id == R.id.pause ) {
            if( this.audioService != null ) {
               this.startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
            }
         } else if( id == R.id.stop ) {
            if( this.audioService != null ) {
               this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
            }
         } else if( id == R.id.prev ) {
            // While the service is on this playlist, previous and next become the service's rewind
            // and skip actions. Otherwise only the local current index moves, and the list is
            // redrawn so the highlight follows.
            if( this.isPlayingCurrentPlaylist() ) {
               this.startService( new Intent( this.audioService.getRewindAction(), null, this, this.audioService.getClass() ) );
            } else if( this.playlist != null ) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if( adapter != null ) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
         } else if( id == R.id.next ) {
            if( this.isPlayingCurrentPlaylist() ) {
               this.startService( new Intent( this.audioService.getSkipAction(), null, this, this.audioService.getClass() ) );
            } else if( this.playlist != null ) {
               this.playlist.advance( Playlist.AdvanceReason.MANUAL );
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if( adapter != null ) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
         } else if( id == R.id.indicator_shuffle ) {
            // Each tap toggles shuffle and shows the new state in a toast.
            if( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
               this.setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, this.getString( R.string.audio_shuffle_is_on ) );
            } else {
               this.setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, this.getString( R.string.audio_shuffle_is_off ) );
            }
         } else if( id == R.id.indicator_repeat ) {
            // Each tap cycles Off, One track, All tracks and back to Off, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            if( repeatMode == Playlist.RepeatMode.OFF ) {
               this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, this.getString( R.string.repeating_current_song));
            } else if( repeatMode == Playlist.RepeatMode.ONE_TRACK ) {
               this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, this.getString( R.string.repeating_all_songs));
            } else if( repeatMode == Playlist.RepeatMode.ALL_TRACKS ) {
               this.setRepeatMode( Playlist.RepeatMode.OFF, this.getString( R.string.repeat_is_off ) );
            }
         }
      }
   }

   /**
    * True when the service exists and its playlist isSameAs this activity's, whether or not
    * anything is playing.
    */
   private boolean isPlayingCurrentPlaylist() {
      boolean samePlaylist = false;
      if( this.audioService != null ) {
         if( this.playlist != null ) {
            if( this.playlist.isSameAs( this.audioService.getPlaylist() ) ) {
               samePlaylist = true;
            }
         }
      }
      return samePlaylist;
   }

   @Override
   public void onSaveInstanceState( Bundle outState ) {
      super.onSaveInstanceState(outState);
      // pendingTrackItem is stored only when set, so onCreate can read its absence as meaning no
      // fetch was under way.
      if( this.pendingTrackItem != null ) {
         outState.putParcelable( TRACK_INFO_GETTING, this.pendingTrackItem );
      }
      outState.putString( BAD7, this.lastBadStreamUri );
      outState.putBoolean( TRACK_INFO_SHOWING, this.showingTrackInfo );
      // The scroll offset is read from the live dialog only while it is showing. Otherwise no
      // value is stored and onCreate falls back to 0.
      if( this.showingTrackInfo && this.trackInfoView != null ) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if( scrollView != null ) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt( TRACK_INFO_Y, this.trackInfoScrollY );
         }
      }
      outState.putString( TRACK_INFO_TITLE, this.trackInfoTitle );
      outState.putString( TRACK_INFO_ALBUM, this.trackInfoAlbum );
      outState.putString( TRACK_INFO_ARTIST, this.trackInfoArtist );
      outState.putString( TRACK_INFO_YEAR, this.trackInfoYear );
      outState.putString( TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast );
      outState.putString( TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
      outState.putBoolean( START_PROGRESS, this.progressPending );
      outState.putBoolean( NEED_REFRESH, this.needRefreshAction );
      outState.putBoolean( PLAYLIST_EXPANDABLE, this.playlistExpandable );
      outState.putString( STATUS_TEXT, this.statusText );
   }

   private void showTrackInfo( final AudioItem audioItem, final TrackInfo2 info ) {
      // Clearing the task and the pending item first means a save taken after this point does not
      // record a fetch as under way.
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if( this.handler != null ) {
         // Dialog work is posted to handler so it runs on the thread that created the activity,
         // whichever thread delivered the result.
         this.handler.post(new Runnable() {
            public final void run() {
               Audio163921.this.removeDialog( DIALOG_GETTING_TRACK_INFO );
               // TrackInfo2.empty() is compared by reference, so only that shared empty object
               // counts as empty, the same as null.
               if( info != null && info != TrackInfo2.empty() ) {
                  String lineSeparator = System.getProperty("line.separator");
                  // A stream title goes below the item title after a blank line. For example,
                  // "Radio" with stream title "Song" becomes "Radio", two line separators, then
                  // "Song".
                  if( info.getStreamTitle().length() > 0 ) {
                     Audio163921.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getStreamTitle();
                  } else {
                     Audio163921.this.trackInfoTitle = audioItem.title;
                  }
                  // The server details become five lines: online state, current and unique
                  // listeners, peak, maximum and bitrate.
                  Audio163921.this.trackInfoShoutcast = ( info.online != 0 ? Audio163921.this.getString( R.string.metadata_status_online ) : Audio163921.this.getString( R.string.metadata_status_offline ) ) + lineSeparator + Audio163921.this.getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) + lineSeparator + Audio163921.this.getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) ) + lineSeparator + Audio163921.this.getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners)) + lineSeparator + Audio163921.this.getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) );
               } else {
                  Audio163921.this.trackInfoTitle = audioItem.title;
                  Audio163921.this.trackInfoShoutcast = "";
               }
               // Stream info carries no artist, album or year, so those rows are emptied and
               // onPrepareDialog hides them.
               Audio163921.this.trackInfoArtist = "";
               Audio163921.this.trackInfoAlbum = "";
               Audio163921.this.trackInfoYear = "";
               Audio163921.this.trackInfoDescription = audioItem.description;
               Audio163921.this.trackInfoScrollY = 0;
               Audio163921.this.showingTrackInfo = true;
               Audio163921.this.showDialog( DIALOG_TRACK_INFO );
               Audio163921.this.differsFromLastBad( audioItem.uri );
            }
         } );
      }
   }

   /**
    * Creates each managed dialog on its first show. Later shows reuse it until removeDialog is
    * called, and onPrepareDialog fills it each time.
    */
   protected Dialog onCreateDialog( int id ) {
      Dialog dialog;
      switch( id ) {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( this.trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
               public final void onClick( DialogInterface dialog, int which ) {
                  // Both closing paths clear showingTrackInfo, so a later save records the dialog
                  // as closed and onPrepareDialog stops refilling it.
                  Audio163921.this.showingTrackInfo = false;
               }
            }).setOnCancelListener( new DialogInterface.OnCancelListener() {
               public final void onCancel( DialogInterface dialog ) {
                  Audio163921.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( this.getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            // Cancelling the progress dialog cancels the fetch and removes the dialog. The next
            // showDialog then builds a fresh one, and onPrepareDialog runs for the new item.
            // Without a task, the cancel changes nothing here.
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
               public final void onCancel( DialogInterface dialog ) {
                  if( Audio163921.this.trackInfoTask != null ) {
                     Audio163921.this.trackInfoTask.cancel( true );
                     Audio163921.this.trackInfoTask = null;
                     Audio163921.this.pendingTrackItem = null;
                     Audio163921.this.removeDialog( DIALOG_GETTING_TRACK_INFO );
                  }
               }
            } );
            dialog = progressDialog;
            break;
         default:
            dialog = super.onCreateDialog( id );
            break;
      }
      return dialog;
   }

   /**
    * This runs on every showDialog. For DIALOG_GETTING_TRACK_INFO, that is where the metadata fetch starts, so
    * each show of the progress dialog starts a new fetch.
    */
   protected void onPrepareDialog( int id, final Dialog dialog ) {
      super.onPrepareDialog( id, dialog );
      if( id == DIALOG_TRACK_INFO ) {
         // Each of the five rows is filled the same way. With non-empty text, the heading, divider
         // and value are shown with that text; otherwise all three are set to GONE. An empty title
         // shows track_has_no_title instead.
         if( this.showingTrackInfo && this.trackInfoView != null ) {
            TextView textView = (TextView)this.trackInfoView.findViewById( R.id.title_text);
            if( textView != null ) {
               if( this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ) {
                  textView.setText(this.getString( R.string.track_has_no_title));
               } else {
                  textView.setText(this.trackInfoTitle);
               }
            }
            View headingView = this.trackInfoView.findViewById( R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById( R.id.artist_line);
            TextView valueView = (TextView) this.trackInfoView.findViewById( R.id.artist_text);
            if( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 ) {
               if( headingView != null ) {
                  headingView.setVisibility( View.VISIBLE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.VISIBLE );
               }
               if( valueView != null ) {
                  valueView.setText( this.trackInfoArtist );
                  valueView.setVisibility( View.VISIBLE );
               }
            } else {
               if( headingView != null ) {
                  headingView.setVisibility( View.GONE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.GONE );
               }
               if( valueView != null ) {
                  valueView.setVisibility( View.GONE );
               }
            }
            headingView = this.trackInfoView.findViewById( R.id.album_heading);
            lineView = this.trackInfoView.findViewById( R.id.album_line);
            valueView = (TextView) this.trackInfoView.findViewById( R.id.album_text);
            if( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 ) {
               if( headingView != null ) {
                  headingView.setVisibility( View.VISIBLE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.VISIBLE );
               }
               if( valueView != null ) {
                  valueView.setText( this.trackInfoAlbum );
                  valueView.setVisibility( View.VISIBLE );
               }
            } else {
               if( headingView != null ) {
                  headingView.setVisibility( View.GONE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.GONE );
               }
               if( valueView != null ) {
                  valueView.setVisibility( View.GONE );
               }
            }
            headingView = this.trackInfoView.findViewById( R.id.year_heading);
            lineView = this.trackInfoView.findViewById( R.id.year_line);
            valueView = (TextView) this.trackInfoView.findViewById( R.id.year_text);
            if( this.trackInfoYear != null && this.trackInfoYear.length() > 0 ) {
               if( headingView != null ) {
                  headingView.setVisibility( View.VISIBLE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.VISIBLE );
               }
               if( valueView != null ) {
                  valueView.setText( this.trackInfoYear );
                  valueView.setVisibility( View.VISIBLE );
               }
            } else {
               if( headingView != null ) {
                  headingView.setVisibility( View.GONE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.GONE );
               }
               if( valueView != null ) {
                  valueView.setVisibility( View.GONE );
               }
            }
            headingView = this.trackInfoView.findViewById( R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById( R.id.shoutcast_line);
            valueView = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text);
            if( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 ) {
               if( headingView != null ) {
                  headingView.setVisibility( View.VISIBLE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.VISIBLE );
               }
               if( valueView != null ) {
                  valueView.setText( this.trackInfoShoutcast );
                  valueView.setVisibility( View.VISIBLE );
               }
            } else {
               if( headingView != null ) {
                  headingView.setVisibility( View.GONE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.GONE );
               }
               if( valueView != null ) {
                  valueView.setVisibility( View.GONE );
               }
            }
            headingView = this.trackInfoView.findViewById( R.id.description_heading);
            lineView = this.trackInfoView.findViewById( R.id.description_line);
            valueView = (TextView) this.trackInfoView.findViewById( R.id.description_text);
            if( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 ) {
               if( headingView != null ) {
                  headingView.setVisibility( View.VISIBLE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.VISIBLE );
               }
               if( valueView != null ) {
                  valueView.setText( this.trackInfoDescription );
                  valueView.setVisibility( View.VISIBLE );
                  // The scroll is posted so it runs after the description text has been laid out.
                  // It is restored only when a description exists.
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview);
                  if( scrollView != null ) {
                     scrollView.post( new Runnable() {
                        public final void run() {
                           scrollView.scrollTo( 0, Audio163921.this.trackInfoScrollY );
                        }
                     } );
                  }
               }
            } else {
               if( headingView != null ) {
                  headingView.setVisibility( View.GONE );
               }
               if( lineView != null ) {
                  lineView.setVisibility( View.GONE );
               }
               if( valueView != null ) {
                  valueView.setVisibility( View.GONE );
               }
            }
         }
      } else if( id == DIALOG_GETTING_TRACK_INFO ) {
         // When there is no pending item, the progress dialog is removed and an error toast is
         // shown, both posted to handler.
         final AudioItem audioItem = this.pendingTrackItem;
         if( audioItem != null ) {
            // A live stream fetches server metadata only when its URI differs from lastBadStreamUri.
            // Otherwise the dialog opens with the empty info.
            if( audioItem.source.isLive() ) {
               if( this.differsFromLastBad( audioItem.uri ) ) {
                  this.pendingTrackItem = audioItem;
                  // onLoaded shows the result through showTrackInfo. onStatus only records the URI
                  // for the two error codes it checks.
                  MetadataFetchTask metadataTask = new MetadataFetchTask( new MetadataFetchTask.LoadListener() {
                     public final void onLoaded( TrackInfo2 trackInfo ) {
                        Audio163921.this.showTrackInfo( audioItem, trackInfo );
                     }

                     public final void onStatus( String uri, int code ) {
                        // Only these two codes keep the stream as lastBadStreamUri, so it is not fetched
                        // again. Other codes are ignored.
                        if( code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_CONNECTION ) {
                           Audio163921.this.lastBadStreamUri = uri;
                        }
                     }
                  } );
                  this.trackInfoTask = metadataTask;
                  // The stream URI is the single parameter of the background fetch.
                  metadataTask.execute( new String[]{audioItem.uri} );
               } else {
                  // A URI equal to lastBadStreamUri skips the network and shows the dialog with
                  // empty info.
                  this.showTrackInfo( audioItem, TrackInfo2.empty() );
               }
            } else {
               this.pendingTrackItem = audioItem;
               // Both tag readers report through this callback. It ends the fetch state, removes
               // the progress dialog and fills the info fields before showing the info dialog.
               InfoCallback callback = new InfoCallback() {
                  public final void onTrackInfo( TrackInfo trackInfo ) {
                     Audio163921.this.trackInfoTask = null;
                     Audio163921.this.pendingTrackItem = null;
                     Audio163921.this.removeDialog( DIALOG_GETTING_TRACK_INFO );
                     Audio163921.this.trackInfoTitle = audioItem.title;
                     // With no tags read, artist, album and year become empty strings, so earlier
                     // values are not shown. The dialog still shows the title and description.
                     if( trackInfo != null ) {
                        Audio163921.this.trackInfoArtist = trackInfo.artist;
                        Audio163921.this.trackInfoAlbum = trackInfo.album;
                        Audio163921.this.trackInfoYear = trackInfo.year;
                     } else {
                        Audio163921.this.trackInfoArtist = "";
                        Audio163921.this.trackInfoAlbum = "";
                        Audio163921.this.trackInfoYear = "";
                     }
                     Audio163921.this.trackInfoShoutcast = "";
                     Audio163921.this.trackInfoDescription = audioItem.description;
                     Audio163921.this.trackInfoScrollY = 0;
                     Audio163921.this.showingTrackInfo = true;
                     Audio163921.this.showDialog( DIALOG_TRACK_INFO );
                  }
               };
               // An asset URI is a path inside the package assets, prefixed with the playlist
               // folder when one is set. For example, folder "music" and URI "a.mp3" open
               // "music/a.mp3".
               if( audioItem.isAsset() ) {
                  this.trackInfoTask = new AssetTrackTask( callback );
                  try {
                     String assetName = audioItem.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if( folder != null && !"".equals( folder ) ) {
                        assetName = folder + "/" + assetName;
                     }
                     // openFd throws for assets stored compressed in the package. That lands in
                     // the IOException path, which shows the item's title and description only.
                     AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd( assetName );
                     ( (AssetTrackTask)this.trackInfoTask ).execute( new AssetFileDescriptor[]{assetFileDescriptor} );
                  } catch ( IOException e ) {
                     // On failure, the fetch state is cleared and the dialog swap is posted,
                     // showing the title and description with empty info.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if( this.handler != null ) {
                        this.handler.post( new Runnable() {
                           public final void run() {
                              Audio163921.this.removeDialog( DIALOG_GETTING_TRACK_INFO);
                              Audio163921.this.showTrackInfo( audioItem, TrackInfo2.empty() );
                           }
                        } );
                     }
                  }
               } else {
                  // Any other non-live item is read as a file whose path is its URI.
                  this.trackInfoTask = new FileTrackTask(callback);
                  ( (FileTrackTask)this.trackInfoTask ).execute( new String[]{audioItem.uri} );
               }
            }
         } else if( this.handler != null ) {
            this.handler.post( new Runnable() {
               public final void run() {
                  Audio163921.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  Toast.makeText( Audio163921.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
               }
            } );
         }
      }
   }

   /**
    * With lastBadStreamUri null, every non-null URI differs. Once URI U has failed, U returns
    * false until another failure replaces it.
    */
   private boolean differsFromLastBad( String uri ) {
      // Only a non-null value that differs from lastBadStreamUri counts as new.
      return uri != null && !uri.equals( this.lastBadStreamUri );
   }

   /**
    * True only with a bound cache service, a non-empty URI and a file that exists at the path the
    * service maps that URI to.
    */
   private static boolean isCachedFileAvailable( Audio163921 activity, String uri ) {
      return activity.cacheService != null && uri != null && uri.length() > 0 && new File( activity.cacheService.getFilePath( uri ) ).exists();
   }

   protected void onStart() {
      super.onStart();
      // The player type is reread from preferences on every start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // The flags stop a second bindService while the first is still pending. BIND_AUTO_CREATE
      // creates the service if it is not running.
      if( !this.serviceBound && !this.serviceBindRequested ) {
         this.serviceBindRequested = true;
         Intent serviceIntent = new Intent( "com.meldetec.musiksundamp3.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra( "com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0 );
         this.bindService( serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE );
      }
      // Each receiver is registered only while its field is null. onStop unregisters and nulls
      // them, so a start and stop pair leaves no second registration.
      if( this.audioServiceReceiver == null ) {
         IntentFilter filter = new IntentFilter( "com.meldetec.musiksundamp3.broadcast.STATE_CHANGED" );
         filter.addAction( "com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.meldetec.musiksundamp3.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         this.audioServiceReceiver = new AudioServiceReceiver();
         if( this.audioServiceReceiver != null ) {
            this.registerReceiver( this.audioServiceReceiver, filter );
         }
      }
      if( this.ringtoneReceiver == null ) {
         IntentFilter filter = new IntentFilter( "com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET" );
         filter.addAction( "com.meldetec.musiksundamp3.SetRingtoneService.ERROR" );
         filter.addCategory(Intent.CATEGORY_DEFAULT );
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if( this.ringtoneReceiver != null ) {
            this.registerReceiver( this.ringtoneReceiver, filter );
         }
      }
      if( this.playlistReceiver == null ) {
         IntentFilter filter = new IntentFilter( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         filter.addAction( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         filter.addAction( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         filter.addAction( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         filter.addAction( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.ERROR" );
         filter.addCategory(Intent.CATEGORY_DEFAULT );
         this.playlistReceiver = new PlaylistManagerReceiver();
         if( this.playlistReceiver != null ) {
            this.registerReceiver( this.playlistReceiver, filter );
         }
      }
      // The service may not be connected yet, in which case this disables the seek bar;
      // onServiceConnected calls it again.
      this.updateSeekBar();
   }

   /**
    * Reads the stored name, defaulting to SEQUENTIAL when none is stored. Enum valueOf returns a
    * constant or throws, so the playlist and service fallbacks run only when no preferences object
    * comes back.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences sp = this.getSharedPreferences( AUDIO_PREFS_NAME, Context.MODE_PRIVATE );
      if( sp != null ) {
         shuffleMode = Playlist.ShuffleMode.valueOf( sp.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
      }
      if( shuffleMode == null ) {
         if( this.playlist != null ) {
            shuffleMode = this.playlist.shuffleMode;
         } else if( this.audioService != null ) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Same rule as getShuffleMode, with OFF as the default.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences sp = this.getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE );
      if( sp != null ) {
         repeatMode = Playlist.RepeatMode.valueOf( sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }
      if( repeatMode == null ) {
         if( this.playlist != null ) {
            repeatMode = this.playlist.repeatMode;
         } else if( this.audioService != null ) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Called from the shuffle menu entries with no message and from the shuffle indicator with one.
    */
   private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String message ) {
      // Switching to SHUFFLE reshuffles the activity's playlist at once; switching to SEQUENTIAL
      // only changes the mode field.
      if( this.playlist != null ) {
         this.playlist.shuffleMode = shuffleMode;
         if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
            this.playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if( this.audioService != null ) {
         servicePlaylist = this.audioService.getPlaylist();
      }
      if( servicePlaylist != null ) {
         servicePlaylist.shuffleMode = shuffleMode;
         if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
            // The service's playlist is reshuffled only when the activity has none or hasSameOrder
            // reports a different order. A service playlist already in the activity's shuffled
            // order keeps that order.
            if( this.playlist == null || !servicePlaylist.hasSameOrder( this.playlist ) ) {
               servicePlaylist.shuffle();
            }
         }
      }
      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences sp = this.getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE );
      if( sp != null ) {
         SharedPreferences.Editor spEditor = sp.edit();
         if( spEditor != null ) {
            spEditor.putString(PLAYLIST_MODE, shuffleMode.name());
            // commit writes synchronously, so getShuffleMode sees the new value straight away.
            spEditor.commit();
         }
      }
      // Menu entries pass null and stay silent. The indicator button passes a message, which
      // appears in the reused toast.
      if( message != null && message.length() > 0 ) {
         this.showToast( message );
      }
   }

   private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
      // The service receives the mode through its setter and the activity's playlist through its
      // field. The indicator and preferences are updated even when both are absent.
      if( this.audioService != null ) {
         this.audioService.setRepeatMode( repeatMode );
      }
      if( this.playlist != null ) {
         this.playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIndicator( repeatMode );
      SharedPreferences sp = this.getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE );
      if( sp != null ) {
         SharedPreferences.Editor spEditor = sp.edit();
         if( spEditor != null ) {
            spEditor.putString( REPEAT_MODE, repeatMode.name() );
            spEditor.commit();
         }
      }
      if( message != null && message.length() > 0 ) {
         this.showToast( message );
      }
   }

   private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
      ImageButton shuffleButton = (ImageButton)this.findViewById( R.id.indicator_shuffle );
      if( shuffleButton != null ) {
         // Shuffle on keeps the current icon and tints it with the accent. Off, or any other
         // value, resets the icon and tints it with iconColor.
         switch( shuffleMode ) {
            case SEQUENTIAL:
            default:
               shuffleButton.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
               shuffleButton.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
               break;
         }
      }
   }

   private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
      ImageView repeatButton = (ImageView)this.findViewById( R.id.indicator_repeat );
      if( repeatButton != null ) {
         // One track uses the repeat-one icon and All tracks the plain repeat icon. Both active
         // modes end with the accent tint, and Off ends with iconColor.
         switch( repeatMode ) {
            case OFF:
               repeatButton.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
               repeatButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
               repeatButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
               break;
            default:
               repeatButton.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
               break;
         }
      }
   }

   private void updateSeekBar() {
      // The seek bar is looked up on each call because onStop sets the field to null.
      this.seekBar = ( SeekBar )this.findViewById( R.id.seekbar );
      if( this.seekBar != null ) {
         // The bar is enabled only while the service is on this playlist. Its maximum is the track
         // duration. A track title is written only when no title view is cached, which is the case
         // after onStop or playTrackAt.
         if( this.audioService != null && this.isPlayingCurrentPlaylist() ) {
            this.seekBar.setEnabled( true );
            if( this.audioService.hasTrack() ) {
               this.seekBar.setMax( this.audioService.getDuration() );
               if( this.trackTitleView == null ) {
                  this.setTrackTitle( this.audioService.getNowPlayingText() );
               }
               int position = this.audioService.getPosition();
               if( position != -1 ) {
                  this.seekBar.setProgress( position );
                  this.setTimeCurrent( TimeFormat.format( position ) );
               } else {
                  this.seekBar.setProgress( 0 );
                  this.setTimeCurrent( "0:00" );
               }
               int duration = this.audioService.getDuration();
               if( duration != -1 ) {
                  this.setTimeTotal( TimeFormat.format( duration ) );
               } else {
                  this.setTimeTotal( "0:00" );
               }
               // Starts the one-second progress chain while playing.
               if( this.audioService.isPlaying() ) {
                  this.seekBar.postDelayed( this.progressUpdater, 1000L );
               }
            } else {
               this.seekBar.setProgress( 0 );
            }
            // A user drag seeks the service only while it is on this playlist, and the time label
            // follows the thumb either way. Changes made by code are ignored because fromUser is
            // false for them.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                  if( fromUser && Audio163921.this.audioService != null ) {
                     if( Audio163921.this.isPlayingCurrentPlaylist() ) {
                        Audio163921.this.audioService.seekTo( progress );
                     }
                     Audio163921.this.setTimeCurrent( TimeFormat.format( progress ) );
                  }
               }

               public final void onStartTrackingTouch( SeekBar seekBar ) {
               }

               public final void onStopTrackingTouch( SeekBar seekBar) {
               }
            } );
            this.updatePlayPauseButtons( this.audioService.isPlaying() );
         } else {
            this.seekBar.setEnabled( false );
         }
      }
   }

   private void updatePlayPauseButtons( boolean playing ) {
      // Pause is visible only while playing this playlist, and play is visible in every other
      // case. When both buttons exist, exactly one of them shows.
      boolean playingCurrentPlaylist = playing && this.isPlayingCurrentPlaylist();
      if( this.playButton == null ) {
         this.playButton = (ImageButton)this.findViewById( R.id.play );
      }
      if( this.playButton != null ) {
         if( playingCurrentPlaylist ) {
            this.playButton.setVisibility( View.GONE );
         } else {
            this.playButton.setVisibility( View.VISIBLE );
         }
      }
      if( this.pauseButton == null ) {
         this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
      }
      if( this.pauseButton != null ) {
         if( playingCurrentPlaylist ) {
            this.pauseButton.setVisibility( View.VISIBLE );
         } else {
            this.pauseButton.setVisibility( View.GONE );
         }
      }
   }

   /**
    * Labels are looked up lazily and cached. timeCurrentView and timeTotalView are not reset in
    * onStop, unlike trackTitleView.
    */
   private void setTimeCurrent( String timeCurrent ) {
      if( this.timeCurrentView == null ) {
         this.timeCurrentView = (TextView)this.findViewById( R.id.time_current);
      }
      if( this.timeCurrentView != null ) {
         this.timeCurrentView.setText(timeCurrent);
      }
   }

   private void setTimeTotal( String timeTotal ) {
      if( this.timeTotalView == null ) {
         this.timeTotalView = (TextView)this.findViewById( R.id.time_total);
      }
      if( this.timeTotalView != null ) {
         this.timeTotalView.setText(timeTotal);
      }
   }

   private void setTrackTitle( String title ) {
      // statusText is stored even when the view is absent, so the text still reaches the Bundle.
      this.statusText = title;
      if( this.trackTitleView == null ) {
         this.trackTitleView = (TextView)this.findViewById( R.id.track_title );
      }
      if( this.trackTitleView != null ) {
         this.trackTitleView.setText( title );
      }
   }

   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved unless the manager is already saving or expanding.
      if( this.playlistExpandable && !Audio163921_PlaylistManager.isSavingOrExpanding( this ) ) {
         this.savePlaylist();
      }
      if( this.cacheTask != null ) {
         this.cacheTask.cancel( true );
         this.cacheTask = null;
      }
      // Unbinding follows either a finished or a merely requested bind. Both flags are reset so
      // the next onStart binds again.
      if( this.serviceBound || this.serviceBindRequested ) {
         this.unbindService( this.audioConnection );
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }
      if( this.audioServiceReceiver != null ) {
         this.unregisterReceiver( this.audioServiceReceiver );
         this.audioServiceReceiver = null;
      }
      if( this.ringtoneReceiver != null ) {
         this.unregisterReceiver( this.ringtoneReceiver );
         this.ringtoneReceiver = null;
      }
      if( this.playlistReceiver != null ) {
         this.unregisterReceiver( this.playlistReceiver );
         this.playlistReceiver = null;
      }
      // Dropping these references makes updateSeekBar and setTrackTitle look the views up again
      // after a restart, and it lets updateSeekBar rewrite the title.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideProgressIndicator();
   }

   protected void onRestart() {
      super.onRestart();
      // For an expandable playlist, the manager's stored status decides the next step. EXPANDED
      // asks for a fresh expansion, SAVED reloads the file with the 24-hour max age, and any other
      // status does nothing.
      if( this.playlistExpandable ) {
         AdManager.refresh();
         PlaylistStatus status = Audio163921_PlaylistManager.readStatus( this );
         if( status == PlaylistStatus.EXPANDED ) {
            this.expandPlaylist();
         } else if( status == PlaylistStatus.SAVED ) {
            this.loadPlaylist( PLAYLIST_MAX_AGE_MILLIS );
         }
      }
   }

   protected void onResume() {
      super.onResume();
   }

   protected void onPause() {
      super.onPause();
      // Saves the scroll position on every pause so refreshTrackList can restore it later.
      this.saveListState();
      this.retainingConfig = false;
   }

   protected void onDestroy() {
      super.onDestroy();
      // A running info fetch is cancelled so its callback does not act on a destroyed activity.
      // The service reference is dropped as well.
      if( this.trackInfoTask != null ) {
         this.trackInfoTask.cancel( true );
         this.trackInfoTask = null;
      }
      this.pendingTrackItem = null;
      this.audioService = null;
   }

   protected void onUserLeaveHint() {
   }

   /**
    * Called whenever this.playlist is built or replaced, from onCreate and from
    * PlaylistManagerReceiver.
    */
   private void refreshTrackList() {
      if( this.trackList != null ) {
         RecyclerView.Adapter adapter = this.trackList.getAdapter();
         // The adapter is created once, and later playlists reach it through setPlaylist, so the
         // RecyclerView keeps the same adapter.
         if( adapter == null ) {
            this.trackList.setAdapter( new AudioListAdapter( this, this, this, this.playlist, R.layout.audio_list_row_audio163921));
         } else {
            ( (AudioListAdapter)adapter ).setPlaylist( this.playlist );
         }
         SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
         if( sharedPreferences != null ) {
            // Scrolls to the stored first visible row, or to 0 when none was saved.
            int position = sharedPreferences.getInt(PLAYLIST_INDEX, 0);
            if( this.layoutManager != null ) {
               this.layoutManager.scrollToPosition(position);
            }
         }
         // Pending auto-play starts track 0 when the service is stopped, or paused on a different
         // playlist. A service playing or paused on this playlist keeps going. The flag is cleared
         // after the check either way.
         if( this.autoPlayPending && this.playlist != null && this.audioService != null ) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if( this.audioService.isStopped() || ( this.audioService.isPaused() && !samePlaylist ) ) {
               this.playTrackAt( 0 );
            }
            this.autoPlayPending = false;
         }
      }
   }

   /**
    * Called from onPause and before a refresh, so the scroll position survives a new playlist or a
    * restart.
    */
   private void saveListState() {
      if( this.layoutManager != null ) {
         // NO_POSITION, as when no row is fully visible, is stored as 0.
         int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if( firstVisibleIndex == RecyclerView.NO_POSITION ) {
            firstVisibleIndex = 0;
         }
         SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
         if( sharedPreferences != null ) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if( sharedPreferencesEditor != null ) {
               sharedPreferencesEditor.putInt(PLAYLIST_INDEX, firstVisibleIndex);
               if( this.playlist != null ) {
                  sharedPreferencesEditor.putString(PLAYER_STATE, this.playlist.playbackState.name());
                  sharedPreferencesEditor.putInt(CURRENT_TRACK_INDEX, this.playlist.getCurrentIndex());
               }
               sharedPreferencesEditor.commit();
            }
         }
      }
   }

   // Carries the service's current track and playback state over to a newly loaded playlist.
   private void syncWithService( Playlist newPlaylist ) {
      // Needs both a service and a new playlist. When the service has no playlist, the new one is
      // simply handed over.
      if( this.audioService != null && newPlaylist != null ) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if( servicePlaylist != null ) {
            Playlist.getSyncLock();
            // When the service's playlist is not identical to the activity's current one, it must
            // at least be the same list as the new one. Otherwise the method returns and the
            // service keeps its own playlist.
            if( !servicePlaylist.isIdentical( this.playlist ) ) {
               if( !servicePlaylist.isSameAs( newPlaylist ) ) {
                  return;
               }
               // The service's current index is kept when its item matches the service's current
               // item. Otherwise the current item is searched for in the new playlist by item,
               // then by URI. For example, a matching index 2 gives current index 2, and a
               // mismatch with the item found at 5 gives 5. Not found gives -1, which isValidIndex
               // rejects, leaving the index unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), this.audioService.getCurrentItem() ) ) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if( currentItem != null ) {
                     index = newPlaylist.indexOf( currentItem );
                     if( index == -1 ) {
                        index = newPlaylist.indexOfUri( currentItem.uri );
                     }
                  } else {
                     index = -1;
                  }
               }
               if( newPlaylist.isValidIndex( index ) ) {
                  newPlaylist.setCurrentIndex( index );
               }
            }
            // The playback state is copied in every case that reaches this point, so rows can show
            // playing or paused correctly.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }
         // The new playlist then replaces the service's playlist, with the start index field set
         // to 0.
         this.audioService.setPlaylist( newPlaylist );
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Used by row taps, context groups 14 and 15, and pending auto-play.
    */
   private void playTrackAt( final int index ) {
      if( this.playlist != null ) {
         // The current index is set before the adapter lookup, so the list highlights the track
         // even when no service is connected to play it.
         this.playlist.setCurrentIndex( index );
      }
      RecyclerView.Adapter adapter = this.trackList.getAdapter();
      AudioItem item = null;
      if( adapter != null ) {
         item = ( (AudioListAdapter)adapter ).getItem( index );
      }
      // Playing needs an item from the adapter at that position and a service reference. The play
      // intent carries the index as TRACK_INDEX.
      if( item != null && this.audioService != null ) {
         this.audioService.setPlaylist( this.playlist );
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay( false );
         Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
         intent.putExtra( "com.meldetec.musiksundamp3.extra.TRACK_INDEX", index );
         this.startService( intent );
         // Clearing the cached title view makes updateSeekBar write the new track's title.
         this.trackTitleView = null;
         // If the service is not bound, the play intent is reused for binding and the seek bar
         // waits for onServiceConnected; otherwise the seek bar is refreshed now.
         if( !this.serviceBound ) {
            this.serviceBindRequested = true;
            this.bindService( intent, this.audioConnection, Context.BIND_AUTO_CREATE );
         } else {
            this.updateSeekBar();
         }
      }
   }

   private void saveTrackWithPermission( int type, int trackIndex ) {
      // The pending pair is stored first because every permission path finishes asynchronously and
      // reads it back.
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale is due, the explanation dialog comes first and only OK
         // sends the request. Otherwise the permission is requested at once, with the type as the
         // request code.
         if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString( R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public final void onClick( DialogInterface dialog, int which ) {
                  switch( which ) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio163921.this.pendingPermissionType = -1;
                        Audio163921.this.pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // OK requests with pendingPermissionType as the request code, which is the
                        // type stored just before. onRequestPermissionsResult then clears the
                        // pair.
                        ActivityCompat.requestPermissions( Audio163921.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio163921.this.pendingPermissionType);
                        break;
                     default:
                        Audio163921.this.pendingPermissionType = -1;
                        Audio163921.this.pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               public final void onCancel( DialogInterface dialog ) {
                  Audio163921.this.pendingPermissionType = -1;
                  Audio163921.this.pendingTrackIndex = -1;
               }
            } );
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         // With the permission held, the menu type maps to a ringtone kind: 1 to
         // RINGTONE_TYPE_RINGTONE, 2 to NOTIFICATION_SOUND, and 3 to ALARM, which is 4. Any other
         // type does nothing, and the pending pair is cleared.
         switch( type ) {
            default:
               break;
            case 1:
               this.startSetRingtone( trackIndex, RINGTONE_TYPE_RINGTONE );
               break;
            case 2:
               this.startSetRingtone( trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND );
               break;
            case 3:
               this.startSetRingtone( trackIndex, RINGTONE_TYPE_ALARM );
               break;
         }
         this.pendingPermissionType = -1;
         this.pendingTrackIndex = -1;
      }
   }

   private boolean canWriteSettings() {
      boolean canWrite = true;
      // Before Android M there is no runtime write-settings check, so this returns true.
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   private void requestSettingsPermission( int type, int trackIndex ) {
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      // OK opens the system screen for changing system settings for this package and waits for
      // onActivityResult. Cancel, other buttons or dismissal drop the pending request.
      this.showPermissionDialog( this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public final void onClick( DialogInterface dialog, int which ) {
            switch( which ) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio163921.this.pendingPermissionType = -1;
                  Audio163921.this.pendingTrackIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent enableIntent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS");
                  enableIntent.setData(Uri.parse( "package:com.meldetec.musiksundamp3"));
                  Audio163921.this.startActivityForResult( enableIntent, REQUEST_ENABLE_RINGTONE_SETTINGS );
                  break;
               default:
                  Audio163921.this.pendingPermissionType = -1;
                  Audio163921.this.pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         public final void onCancel( DialogInterface dialog ) {
            Audio163921.this.pendingPermissionType = -1;
            Audio163921.this.pendingTrackIndex = -1;
         }
      } );
   }

   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
      if( requestCode == REQUEST_ENABLE_RINGTONE_SETTINGS ) {
         // Returning from the settings screen resumes the stored request only if the permission is
         // now granted; the storage check then follows in saveTrackWithPermission.
         if( this.canWriteSettings() ) {
            if( this.pendingPermissionType != -1 && this.pendingTrackIndex != -1 ) {
               this.saveTrackWithPermission( this.pendingPermissionType, this.pendingTrackIndex );
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
         }
      }
      super.onActivityResult( requestCode, resultCode, data );
   }

   public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
      // Request codes 1 to 3 map to the ringtone, notification and alarm kinds, using the track
      // index stored earlier. The pending pair is cleared after any answer, granted or not.
      switch( requestCode ) {
         case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            // grantResults is empty when the request was interrupted.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               this.startSetRingtone( this.pendingTrackIndex, RINGTONE_TYPE_RINGTONE );
            }
            break;
         case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               this.startSetRingtone( this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND );
            }
            break;
         case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               this.startSetRingtone( this.pendingTrackIndex, RINGTONE_TYPE_ALARM );
            }
            break;
         default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
      }
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   private boolean hasTelephony() {
      // Defaults to true when no TelephonyManager comes back; only phone type NONE counts as no
      // telephony.
      boolean hasTelephony = true;
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      if( telephonyManager != null ) {
         if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
         }
      }
      return hasTelephony;
   }

   /**
    * Takes the RINGTONE_TYPE values 1, 2 and 4, not menu types, and any other value throws
    * IllegalArgumentException. Callers use it only to build error toasts.
    */
   private String getRingtoneTypeName( int type ) {
      String nameResult;
      switch( type ) {
         case RINGTONE_TYPE_RINGTONE:
            nameResult = this.getString(R.string.ringtone);
            break;
         case RINGTONE_TYPE_NOTIFICATION_SOUND:
            nameResult = this.getString(R.string.notification_sound);
            break;
         case RINGTONE_TYPE_ALARM:
            nameResult = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException( "Invalid type: " + type );
      }
      return nameResult;
   }

   private void startSetRingtone( int index, int type ) {
      // Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
      // telephony when the kind is a ringtone. Each failure shows its own toast. On success, the
      // item, the playlist folder and the kind go to SetRingtoneService.
      if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if( this.playlist != null ) {
            AudioItem item = null;
            if( this.playlist.isValidIndex( index )) {
               item = this.playlist.getItem( index );
            }
            if( item != null ) {
               if( item.source.isLive()) {
                  Toast.makeText(this, this.getString( R.string.unable_to_set_live_stream, this.getRingtoneTypeName( type ) ), Toast.LENGTH_LONG).show();
               } else if( this.hasTelephony() || type != RINGTONE_TYPE_RINGTONE ) {
                  Intent intent = new Intent( this, SetRingtoneService.class);
                  intent.putExtra( "com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_ITEM", item );
                  intent.putExtra( "com.meldetec.musiksundamp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
                  intent.putExtra( "com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_TYPE", type );
                  this.startService( intent );
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString( R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName( type) ), Toast.LENGTH_LONG).show();
      }
   }

   private void loadPlaylist( long maxAgeMilliseconds ) {
      // Asks the manager to load the saved JSON file if it is no older than the given age. The
      // manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, and
      // PLAYLIST_NOT_LOADED triggers an expansion.
      Intent intent = new Intent( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.LOAD", null, this, Audio163921_PlaylistManager.class );
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163921_playlist.json");
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
      this.startService( intent );
   }

   private void savePlaylist() {
      Intent intent = new Intent( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.SAVE", null, this, Audio163921_PlaylistManager.class );
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163921_playlist.json");
      // The playlist is handed over through the manager's static setter because the intent carries
      // only the file name, so it must be set before the service runs.
      Audio163921_PlaylistManager.setCurrentPlaylist( this.playlist );
      this.startService( intent );
   }

   private void expandPlaylist() {
      // Uses the application context so the request is not tied to this activity instance.
      Intent intent = new Intent( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163921_PlaylistManager.class );
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
      expander.fileName = "Audio163921/playlist_635539_417767_163921";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.className = this.getClass().getName();
      // The expander's playlist, built with the stored modes and this class name, is published as
      // the current playlist before the service starts. The intent carries the four resource array
      // ids and asks the manager to save after expanding.
      Audio163921_PlaylistManager.setCurrentPlaylist( expander.build());
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163921_track_files );
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163921_track_titles );
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163921_track_descriptions );
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163921_track_types );
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.FILENAME", "Audio163921_playlist.json");
      intent.putExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
      this.startService( intent );
      // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      this.showProgressIndicator();
   }

   private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
      // One listener serves both buttons and tells them apart by its which argument.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   private void showToast( String text ) {
      if( text != null && text.length() > 0  ) {
         // One Toast is created and reused, so quick taps replace the text instead of queueing
         // several toasts.
         if( this.toast == null ) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if( this.toast != null ) {
            this.toast.setText( text );
            this.toast.show();
         }
      }
   }

   private void showProgressIndicator() {
      // While there is no refresh item yet, the request is kept in progressPending, which
      // onCreateOptionsMenu honours and onSaveInstanceState saves.
      if( this.refreshItem != null ) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress );
         this.progressPending = false;
      } else {
         this.progressPending = true;
      }
   }

   private void hideProgressIndicator() {
      if( this.refreshItem != null ) {
         // Passing null restores the refresh icon. progressPending is cleared either way, so a
         // deferred request does not survive a hide.
         MenuItemCompat.setActionView(this.refreshItem, (View) null);
      }
      this.progressPending = false;
   }

   /**
    * Checks every playlist item in the background against the cache service's records.
    * doInBackground returns whether any record changed, and onPostExecute then redraws the list.
    * It reaches the enclosing activity only through its activity field.
    */
   final class CacheRefreshTask extends AsyncTask {
      Audio163921 activity;

      @Override
      protected final Object doInBackground( Object[] params ) {
         AudioItem currentItem = null;
         boolean isCurrentPlaylist = false;
         boolean cleanup = false;
         boolean changed = false;
         // Without a playlist or a bound cache service, nothing is checked and false is returned.
         if( this.activity.playlist != null && this.activity.cacheService != null ) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean shouldResume = CacheSettings.isQueuedDownloadEnabled();
            if( this.activity.audioService != null ) {
               isCurrentPlaylist = this.activity.playlist.isSameAs( this.activity.audioService.getPlaylist() );
               // When the activity's playlist is not the service's, the current item is
               // AudioItem.empty(), so no row is treated as current.
               if( isCurrentPlaylist ) {
                  currentItem = this.activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }
               int count = this.activity.playlist.size();
               changed = false;
               // The loop checks isCancelled before each item, so cancel(true) from onStop ends
               // the pass early.
               for( int index = 0; index < count && !isCancelled(); ++index ) {
                  AudioItem item = this.activity.playlist.getItem( index );
                  if( item != null ) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if( this.activity.cacheService.contains( uri ) ) {
                        cleanup = false;
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // A record marked downloaded is unmarked when caching is disabled or its
                        // file no longer exists.
                        if( cacheItem.downloaded ) {
                           cleanup = cacheEnabled && Audio163921.isCachedFileAvailable( this.activity, uri );
                           if( !cleanup ) {
                              this.activity.cacheService.setDownloaded(uri, false );
                              changed = true;
                           }
                        }
                        CacheItem.DownloadStatus status = cacheItem.status;
                        // With queued downloads enabled, a QUEUED item that is cacheable and not
                        // live is downloaded again without auto-play.
                        if( shouldResume && status == CacheItem.DownloadStatus.QUEUED ) {
                           if( item.isCacheable() && !item.source.isLive() ) {
                              this.activity.cacheService.download(item.uri, false, false );
                           }
                        } else if( ( status == CacheItem.DownloadStatus.PLAYING
                           || status == CacheItem.DownloadStatus.STREAMING )
                           && ( !isCurrentPlaylist || !isCurrentItem ) ) {
                           this.activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED );
                           changed = true;
                        }
                     }
                     // The current track's record mirrors the service: STREAMING or PLAYING while
                     // it plays, PAUSED while it is paused. A stopped service leaves the record
                     // unchanged.
                     if( isCurrentPlaylist && isCurrentItem ) {
                        if( this.activity.audioService.isPlaying() ) {
                           if( this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING );
                              changed = true;
                           } else {
                              this.activity.cacheService.setStatus( uri, CacheItem.DownloadStatus.PLAYING );
                              changed = true;
                           }
                        } else if( this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED );
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only the downloaded flags are checked and statuses are left
               // alone.
               int count = this.activity.playlist.size();
               changed = false;
               for( int index = 0; index < count && !isCancelled(); ++index ) {
                  AudioItem item = this.activity.playlist.getItem( index );
                  boolean cleanup1 = false;
                  if( item != null ) {
                     String uri = item.uri;
                     if( this.activity.cacheService.contains( uri )) {
                        if( this.activity.cacheService.getItem(uri).downloaded ) {
                           cleanup1 = cacheEnabled && Audio163921.isCachedFileAvailable(this.activity, uri);
                           if( !cleanup1 ) {
                              this.activity.cacheService.setDownloaded(uri, false );
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         } else if( this.activity.playlist != null ) {
            changed = false;
         } else {
            changed = false;
         }
         return changed;
      }

      @Override
      protected final void onPostExecute( Object result ) {
         // The list is redrawn only when the pass was not cancelled, changed something, and the
         // list exists.
         if( !this.isCancelled() && (Boolean)result && this.activity.trackList != null ) {
            RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if( adapter != null ) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive( Context context, Intent intent ) {
      }
   }

   /**
    * Registered in onStart for the five service broadcast actions and unregistered in onStop, so
    * it runs only while the activity is started.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive( Context context, Intent intent ) {
         String action = intent.getAction();
         // Every broadcast is ignored unless the service is on this activity's playlist.
         if( Audio163921.this.isPlayingCurrentPlaylist() ) {
            if( "com.meldetec.musiksundamp3.broadcast.STATE_CHANGED".equals( action ) ) {
               String stateChanged = intent.getStringExtra( "com.meldetec.musiksundamp3.extra.STATE" );
               intent.getIntExtra( "com.meldetec.musiksundamp3.extra.PLAYER_TYPE", 0 );
               // State names are mapped onto AudioService.PlaybackState with valueOf, so the STATE
               // extra must hold one of its names. Paused shows play and starts the blinking time
               // label. Playing refreshes the seek bar, which restarts the progress chain, shows
               // pause and stops blinking with the label visible.
               switch( AudioService.PlaybackState.valueOf( stateChanged ) ) {
                  case Paused:
                     Audio163921.this.updatePlayPauseButtons( false );
                     if( Audio163921.this.blinkTask != null ) {
                        Audio163921.this.blinkTask.start();
                     }
                     break;
                  case Playing:
                     Audio163921.this.updateSeekBar();
                     Audio163921.this.updatePlayPauseButtons( true );
                     if( Audio163921.this.blinkTask != null && Audio163921.this.timeCurrentView != null ) {
                        Audio163921.this.blinkTask.stop();
                        Audio163921.this.timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Preparing shows the service's now-playing text and pause, stops blinking and
                  // resets the time to 0:00.
                  case Preparing:
                     if( Audio163921.this.audioService != null ) {
                        Audio163921.this.setTrackTitle( Audio163921.this.audioService.getNowPlayingText() );
                     }
                     Audio163921.this.updatePlayPauseButtons( true );
                     if( Audio163921.this.blinkTask != null && Audio163921.this.timeCurrentView != null ) {
                        Audio163921.this.blinkTask.stop();
                        Audio163921.this.timeCurrentView.setVisibility( View.VISIBLE );
                     }
                     if( Audio163921.this.seekBar != null ) {
                        Audio163921.this.seekBar.setProgress( 0 );
                     }
                     Audio163921.this.setTimeCurrent( "0:00" );
                     break;
                  // Stopped resets progress and time, shows play and stops blinking. It blanks the
                  // title unless the title already shows the no_track text.
                  case Stopped:
                     if( Audio163921.this.seekBar == null ) {
                        Audio163921.this.seekBar = (SeekBar)Audio163921.this.findViewById( R.id.seekbar );
                     }
                     if( Audio163921.this.seekBar != null ) {
                        Audio163921.this.seekBar.setProgress(0);
                     }
                     Audio163921.this.setTimeCurrent("0:00");
                     Audio163921.this.updatePlayPauseButtons( false );
                     if( Audio163921.this.blinkTask != null && Audio163921.this.timeCurrentView != null ) {
                        Audio163921.this.blinkTask.stop();
                        Audio163921.this.timeCurrentView.setVisibility( View.VISIBLE );
                     }
                     if( Audio163921.this.statusText != null && !Audio163921.this.statusText.equals(Audio163921.this.getString( R.string.no_track))) {
                        Audio163921.this.setTrackTitle( "" );
                     }
                     break;
               }
               // The list is redrawn after any state change so row states follow the service.
               RecyclerView.Adapter adapter = Audio163921.this.trackList.getAdapter();
               if( adapter != null ) {
                  adapter.notifyDataSetChanged();
               }
            } else if( "com.meldetec.musiksundamp3.broadcast.POSITION_CHANGED".equals( action ) ) {
               if( Audio163921.this.seekBar != null ) {
                  // A position extra that is absent counts as 0.
                  final int position = intent.getIntExtra( "com.meldetec.musiksundamp3.extra.SEEK_POSITION", 0 );
                  Audio163921.this.seekBar.setProgress( position );
                  Audio163921.this.setTimeCurrent( TimeFormat.format( position ) );
               }
            } else if( "com.meldetec.musiksundamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
               // Empty text becomes the no_track string. While the service is stopped, new text
               // blanks the title unless no_track is shown. For example, stopped with title
               // "Song", a later NOW_PLAYING_TEXT_CHANGED leaves the title empty.
               String nowPlayingText = intent.getStringExtra( "com.meldetec.musiksundamp3.extra.NOW_PLAYING_TEXT" );
               if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                  nowPlayingText = Audio163921.this.getString(R.string.no_track );
               } else if( Audio163921.this.audioService != null && Audio163921.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
                  if( Audio163921.this.statusText != null && !Audio163921.this.statusText.equals( Audio163921.this.getString( R.string.no_track ) ) ) {
                     nowPlayingText = "";
                  }
               }
               Audio163921.this.setTrackTitle( nowPlayingText );
            } else if( "com.meldetec.musiksundamp3.broadcast.TRACK_CHANGED".equals( action ) ) {
               // Track changes need no handling here.
            } else if( "com.meldetec.musiksundamp3.broadcast.ERROR".equals(action)) {
               // Without a message, the title stays unchanged.
               String errorMessage = intent.getStringExtra( "com.meldetec.musiksundamp3.extra.ERROR_MESSAGE" );
               if( errorMessage != null ) {
                  Audio163921.this.setTrackTitle( errorMessage );
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive( Context context, Intent intent ) {
         String action = intent.getAction();
         if( !"com.meldetec.musiksundamp3.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            "com.meldetec.musiksundamp3.SetRingtoneService.ERROR".equals( action );
         }
      }
   }

   /**
    * Handles the playlist manager's answers to the load, save and expand requests sent by
    * loadPlaylist, savePlaylist and expandPlaylist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive( Context context, Intent intent ) {
         String action = intent.getAction();
         // updateService is decided before this.playlist is replaced. It is true when a service
         // exists and either holds no playlist or holds one equal to the old playlist.
         if( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
            boolean updateService = true;
            if( Audio163921.this.audioService == null || Audio163921.this.audioService.getPlaylist() != null && !Audio163921.this.audioService.getPlaylist().isSameAs(Audio163921.this.playlist) ) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = Audio163921.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio163921.this.getShuffleMode();
            // The loaded playlist takes the stored repeat and shuffle modes over its own and is
            // synced with the service. It is then shown, saved back through savePlaylist and, when
            // updateService holds, handed to the service.
            Playlist newPlaylist = Audio163921_PlaylistManager.getCurrentPlaylist();
            if( newPlaylist != null ) {
               Audio163921.this.playlist = newPlaylist;
               Audio163921.this.playlist.repeatMode = repeatMode;
               Audio163921.this.playlist.shuffleMode = shuffleMode;
               Audio163921.this.syncWithService( Audio163921.this.playlist );
               Audio163921.this.refreshTrackList();
               Audio163921.this.updateShuffleIndicator( Audio163921.this.getShuffleMode() );
               Audio163921.this.updateRepeatIndicator( Audio163921.this.getRepeatMode() );
               Audio163921.this.savePlaylist();
               if( updateService ) {
                  Audio163921.this.audioService.setPlaylist(Audio163921.this.playlist );
                  Audio163921.this.audioService.startIndex = ( 0 );
               }
               Audio163921.this.updateSeekBar();
               // Blinking resumes when the reloaded playlist is the one the service has paused on.
               if( Audio163921.this.audioService != null && Audio163921.this.isPlayingCurrentPlaylist() && Audio163921.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                  if( Audio163921.this.blinkTask != null ) {
                     Audio163921.this.blinkTask.start();
                  }
               }
            }
         } else if( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
            // When no usable saved playlist exists, it is rebuilt from resources.
            Audio163921.this.expandPlaylist();
         } else if( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
            // Handled like PLAYLIST_LOADED, but without saving, since the expand request already
            // asked the manager to save, and without the seek bar and blink refresh. The spinner
            // is hidden even when no playlist came back.
            boolean updateService = true;
            if( Audio163921.this.audioService == null || Audio163921.this.audioService.getPlaylist() != null && !Audio163921.this.audioService.getPlaylist().isSameAs(Audio163921.this.playlist) ) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = Audio163921.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio163921.this.getShuffleMode();
            Playlist newPlaylist = Audio163921_PlaylistManager.getCurrentPlaylist();
            if( newPlaylist != null ) {
               Audio163921.this.playlist = newPlaylist;
               Audio163921.this.playlist.repeatMode = repeatMode;
               Audio163921.this.playlist.shuffleMode = shuffleMode;
               Audio163921.this.syncWithService( Audio163921.this.playlist );
               Audio163921.this.refreshTrackList();
               Audio163921.this.updateShuffleIndicator( Audio163921.this.getShuffleMode() );
               Audio163921.this.updateRepeatIndicator( Audio163921.this.getRepeatMode() );
               if( updateService ) {
                  Audio163921.this.audioService.setPlaylist(Audio163921.this.playlist );
                  Audio163921.this.audioService.startIndex = ( 0 );
               }
            }
            Audio163921.this.hideProgressIndicator();
         } else if( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
         } else if( "com.meldetec.musiksundamp3.Audio163921.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING hides the spinner, and other statuses are ignored. The STATUS
            // extra must be a PlaylistStatus name.
            String status = intent.getStringExtra( "com.meldetec.musiksundamp3.PlaylistManager.extra.STATUS" );
            if( status != null ) {
               switch( PlaylistStatus.valueOf( status ) ) {
                  case ERROR_EXPANDING:
                     Audio163921.this.hideProgressIndicator();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

}
