/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a saved
 * playlist through a Playlist.PlaylistLoader and checks its age, EXPAND builds a fuller playlist
 * from four string-array resources with a Playlist.PlaylistBuilder, and SAVE writes the current
 * playlist. The playlist shared with callers lives in the static currentPlaylist, which a
 * successful load or expansion replaces. Every status change is kept in a field and in shared
 * preferences, so other components can poll it through getStatus. Results go out as local
 * broadcasts, and a CANCEL command reaches the running loader or builder through onStartCommand.
 */
package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * Loads, expands and saves a {@link Playlist} on the worker thread of an
  * {@link IntentService} and reports the results through local broadcasts.
  * A running load or expansion may be cancelled.
  */
public class Audio563486_PlaylistManager
  extends IntentService {
  // Constants.
  private static final String ACTION_PREFIX =
      "com.draviren.djkumatiemak.Audio563486.PlaylistManager.";
  /**
   * Extra keys use this prefix, which lacks the Audio563486 part of ACTION_PREFIX, so extras must
   * be built from these constants and not from getActionPrefix.
   */
  private static final String EXTRA_PREFIX =
      "com.draviren.djkumatiemak.PlaylistManager.";
  private static final String PREFS_NAME =
      "com.draviren.djkumatiemak.Audio563486.PlaylistManager";
  private static final String ACTION_CANCEL_LOADING = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_IN_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Key under which setStatus stores the enum constant's name and getStatus reads it back.
   */
  private static final String KEY_STATUS = "STATUS";
  
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Static, so it outlives each service instance; EXPAND and SAVE work on whatever it holds when
   * their intent is handled.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by loadPlaylist and also by savePlaylist; onStartCommand and onDestroy read and change its
   * state from the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set in onCreate, which runs before any intent is handled, so every send below has a
   * broadcaster.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL command and never cleared, so every later LOAD or EXPAND handled by this
   * service instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  
  public Audio563486_PlaylistManager() {
    super("Audio563486_PlaylistManager");
  }
  
  /**
   * Lets callers seed the playlist that EXPAND and SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader left by savePlaylist is not marked cancelled while status is SAVING, so a write
    // under way is left alone; a pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isPending() || loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    
    if (expander != null &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A single CANCEL command cancels both loading and expanding and stops the service.
    if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
      // This runs on the main thread at once, while onHandleIntent may still be busy with an
      // earlier intent, so the flag and states take effect during that work.
      this.cancelled = true;
      if (loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
                                                86400000L);
        if (filename != null && !"".equals(filename)) {
          // Null comes back when the file is missing, stale or unreadable, or when the loader
          // stopped; status then holds the reason.
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // See if we were cancelled while we were loading the playlist from disk...
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            // Cancellation takes precedence over a loaded playlist: the playlist is dropped and
            // currentPlaylist is left unchanged.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // Playlist successfully loaded...
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Now we have the playlist...
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              // currentPlaylist is set before this send, so a receiver calling getCurrentPlaylist
              // gets the new playlist.
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            // Can't load Playlist...
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING when the loader stopped or failed without an exception.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; without one it fails at once with
        // ERROR_EXPANDING and a broadcast that carries no filename and no id.
        final Playlist playlist = Audio563486_PlaylistManager.currentPlaylist;
        if (playlist != null) {
          // Captured before expanding so that every error broadcast for this request names the
          // playlist it started from.
          final String playlistSnapshotId = playlist.id;
          Playlist expanded = null;
          // Each id defaults to 0, so callers must send all four; an id that names no string array
          // makes getStringArray throw.
          final int filesResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename =
              intent.getStringExtra(EXTRA_FILENAME);
          // True only when the extra is set and filename is not the empty string; a null filename
          // passes this test and then ends in ERROR_SAVING inside savePlaylist.
          final boolean saveAfterExpanding =
              (!"".equals(filename) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            final Resources res = this.getResources();
            
            if (res != null) {
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                // Complete the original Playlist AND create a Playlist from the resources.
                this.expander.author = playlist.author;
                this.expander.infoEmail = playlist.infoEmail;
                this.expander.website = playlist.website;
                this.expander.copyright = playlist.copyright;
                // expand the playlist
                expanded = this.expander
                    .addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A CANCEL that arrives during addTracks or build shows up here through the builder and
          // takes precedence over any result.
          if ((expander != null) && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistSnapshotId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast goes out and before any save.
            AudioService.onPlaylistExpanded(expanded);
            
            // Make Playlist available as a broadcast to the UI...
            if (expanded != null) {
              // Playlist successfully expanded...
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            
            // Also save the expanded playlist if asked to.
            if (saveAfterExpanding) {
              // savePlaylist replaces loader and sends its own SAVED or error broadcast.
              savePlaylist(expanded, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistSnapshotId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist =
            Audio563486_PlaylistManager.currentPlaylist;
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL_LOADING.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
  
  /**
   * Reads the header first and the full playlist only when it is fresh enough. It returns null
   * otherwise, with status naming the reason, except when the loader was cancelled or failed,
   * where status stays LOADING.
   */
  private Playlist loadPlaylist(String filename,
                                long maxAgeInMilliSecs) {
    Playlist loadedPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Load the saved version of the playlist.
        final long lastModified = System.currentTimeMillis();
        this.loader.readHeader(this, filename);
        if (!loader.isCancelled() &&
            !loader.hasFailed()) {
          // Only use the playlist if it is not older than the maximum age.
          final long age = lastModified - this.loader.timestamp;
          // A maximum age of 0 or less turns the check off, and a timestamp later than now, giving
          // a negative age, counts as stale. Example: with a maximum of 86400000 and a header
          // written two days earlier, age is 172800000, so status becomes STALE and null is
          // returned.
          if (maxAgeInMilliSecs > 0L &&
              (age < 0L ||
               age > maxAgeInMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            loadedPlaylist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to
        // yield NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }
  
  /**
   * Writes through a new loader stored in the loader field, so onDestroy sees it and, because
   * status is SAVING, leaves it alone. Success broadcasts SAVED with the filename and returns; a
   * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) &&
        (filename != null) &&
        !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Playlist was saved...
        final Intent broadcastIntent =
        new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Updates the field and stores the name in private shared preferences; commit writes
   * synchronously on the calling thread, so the value is persisted when this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs =
        this.getSharedPreferences(PREFS_NAME,
                                  Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the status that any instance stored last, or UNKNOWN if none was stored; a stored string
   * that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PREFS_NAME,
                                            Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        status = PlaylistStatus.valueOf(prefs
            .getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(Context packageContext,
                                 String filename) {
    // A maximum age of zero accepts the saved playlist whatever its age.
    final Intent startIntent =
        new Intent(ACTION_LOAD,
                   /* no data */ null,
                   packageContext,
                   Audio563486_PlaylistManager.class);
    startIntent.putExtra(EXTRA_FILENAME, filename);
    startIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
    return startIntent;
  }
  
  /**
   * Each error broadcast carries the current status name, which tells receivers which step failed
   * or was cancelled; filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistSnapshotId) {
    final Intent broadcastIntent =
      new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistSnapshotId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlistSnapshotId);
    }
    this.broadcaster.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Prefix of every command and broadcast action of this service.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
