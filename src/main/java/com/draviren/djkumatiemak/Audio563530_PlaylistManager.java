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
 * IntentService runs load, expand and save requests one at a time on a worker thread, while cancel
 * is handled at once in onStartCommand on the main thread. Progress is kept in a status that is
 * written to shared preferences, so other components can read it without binding.
 */
public class Audio563530_PlaylistManager extends IntentService {

	/** Action prefix used to construct action strings. */
	private static final String	ACTION_PREFIX	 = "com.draviren.djkumatiemak.Audio563530.PlaylistManager.";

	/** Action sent to load a new playlist. */
	public static final String	ACTION_LOAD		 = ACTION_PREFIX + "action.LOAD";
	/** Action sent to expand the current playlist. */
	public static final String	ACTION_EXPAND	 = ACTION_PREFIX + "action.EXPAND";
	/** Action sent to save the current playlist. */
	public static final String	ACTION_SAVE		 = ACTION_PREFIX + "action.SAVE";
	/** Action sent to cancel the current activity. */
	public static final String	ACTION_CANCEL	 = ACTION_PREFIX + "action.CANCEL";

	/** Name of the broadcast sent if the playlist was loaded. */
	public static final String	BROADCAST_PLAYLIST_LOADED		 = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Name of the broadcast sent if the playlist was not loaded. */
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	 = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Name of the broadcast sent if the playlist was expanded. */
	public static final String	BROADCAST_PLAYLIST_EXPANDED		 = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Name of the broadcast sent if the playlist was saved. */
	public static final String	BROADCAST_PLAYLIST_SAVED		 = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Name of the generic broadcast sent if an error occurs. */
	public static final String	BROADCAST_ERROR					 = ACTION_PREFIX + "broadcast.ERROR";

	/** Name of the intent extra for the playlist file name. */
	public static final String	EXTRA_FILENAME					 = "com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME";
	/** Name of the intent extra for the maximum age of a playlist in milliseconds. */
	public static final String	EXTRA_MAX_AGE_MILLISECS			 = "com.draviren.djkumatiemak.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Name of the intent extra that indicates if the current playlist should be saved after 
	 * expanding it. */
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		 = "com.draviren.djkumatiemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Name of the intent extra for a playlist ID. */
	public static final String	EXTRA_PLAYLIST_ID				 = "com.draviren.djkumatiemak.PlaylistManager.extra.PLAYLIST_ID";
	/** Name of the intent extra for the resource ID of a file names array. */
	public static final String	EXTRA_FILES_RES_ID				 = "com.draviren.djkumatiemak.PlaylistManager.extra.FILES_RES_ID";
	/** Name of the intent extra for the resource ID of a titles array. */
	public static final String	EXTRA_TITLES_RES_ID				 = "com.draviren.djkumatiemak.PlaylistManager.extra.TITLES_RES_ID";
	/** Name of the intent extra for the resource ID of a descriptions array. */
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		 = "com.draviren.djkumatiemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Name of the intent extra for the resource ID of a track types array. */
	public static final String	EXTRA_TRACK_TYPES_RES_ID		 = "com.draviren.djkumatiemak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Name of the intent extra for a playlist status. */
	public static final String	EXTRA_STATUS					 = "com.draviren.djkumatiemak.PlaylistManager.extra.STATUS";

	/** Name of the file used to store the current playlist's status. */
	private static final String	PLAYLIST_STATUS_FILENAME		 = "com.draviren.djkumatiemak.Audio563530.PlaylistManager";
	/** Preferences key used to store the current playlist's status. */
	private static final String	KEY_STATUS						 = "STATUS";

	/** The current playlist. */
	private static Playlist						currentPlaylist;
	/** The broadcast manager for this intent service. */
	private LocalBroadcastManager				broadcastManager;

	/** The playlist file storage object */
	private volatile Playlist.PlaylistLoader		storage;
	/** The playlist expander object. */
	private volatile Playlist.PlaylistBuilder	expander;

	/** The playlist's current status. */
	private volatile PlaylistStatus				status		 = PlaylistStatus.UNKNOWN;
	/** Flag that indicates if a cancel request has been made for the playlist's current activity. */
	private volatile boolean					cancelled;


	/**
	 * Static, so the playlist outlives any one service instance and is shared across the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Creates the playlist manager service.
	 */
	public Audio563530_PlaylistManager() {
		super(Audio563530_PlaylistManager.class.getSimpleName());
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		/*
		 * If a load or expand activity is in progress, cancel that activity. A save activity is
		 * not cancelled.
		 */
		if (status != PlaylistStatus.SAVING && storage != null) {
			// A save in progress is left to finish, so that a stop does not cut a playlist file
			// short.
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is caught here rather than in onHandleIntent, because the worker queue only
			// reaches it after the running task has finished.
			if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancel the current activity.
				 */
				cancelled = true;
				if (storage != null) {
					// The cancel flags are set first so that the running worker sees them when its
					// current step ends.
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// This stops the service after the queued intents, and onDestroy then cancels
				// whatever is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				/*
				 * Load a playlist.
				 */
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default maximum age when the extra is absent; 1000*60*60*24 =
				// 86,400,000 ms, which fits in an int before it is widened.
				final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MILLISECS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								/*
								 * The playlist was loaded so send a broadcast to notify others.
								 */
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success, so listeners
								// that read it after the broadcast see the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// The load was not successful. Notify subscribers of that.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells listeners why nothing was loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				/*
				 * Expand the current playlist.
				 */
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist(), newPlaylist = null;
				if (oldPlaylist != null) {
					String oldPlaylistID = oldPlaylist.id;
					// Each resource ID defaults to 0 when its extra is missing, and getStringArray
					// with an ID of 0 throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResID = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist rejects it later and
					// reports ERROR_SAVING.
					boolean save = "".equals(filename) == false &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources;
					// Only a cancel that arrived before expanding began is caught here; a later
					// one is seen through expander.isCancelled().
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							// The builder starts from the old playlist's tracks, and the new
							// resource tracks are added after them.
							expander.files = oldPlaylist.files;
							expander.titles = oldPlaylist.titles;
							expander.descriptions = oldPlaylist.descriptions;
							expander.trackTypes = oldPlaylist.trackTypes;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
					// The id is saved beforehand so the error broadcast still names the playlist
					// being expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							/*
							 * The playlist was expanded so send a broadcast to notify others.
							 */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// The save runs after the EXPANDED broadcast, so listeners hear about
							// the expansion before the save result.
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (cancelled == false) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				 * This is a NOOP here. The onStartCommand() method will process the intent.
				 */
			}
		}
	}


	/**
	 * Loads the playlist from the specified file. The playlist is only returned if it is not
	 * older than the given maximum age; a maximum age of zero or less accepts any age.
	 * 
	 * @param filename the name of the file that contains a single serialized Playlist object
	 * @param maxAgeMillisecs the maximum accepted age of the stored playlist in milliseconds
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long startMillisecs;

		// A new storage object is created for each load so that onDestroy and cancel act on the
		// current task.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the playlist's age.
				startMillisecs = System.currentTimeMillis();
				storage.readHeader(this, filename);
				if (storage.isCancelled() == false && storage.hasFailed() == false) {
					// A negative age means the stored timestamp is in the future, and it is
					// treated as stale too. For example, with the one-day default, a file saved 25
					// hours earlier is 90,000,000 ms old, which is over 86,400,000, so it is
					// STALE.
					long ageMillisecs = startMillisecs - storage.timestamp;
					/*
					 * Check the timestamp on the playlist.
					 */
					if (maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						/*
						 * The playlist data is stale so mark it as not loaded.
						 */
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is handed to the audio service; stale or failed
						// loads leave it unchanged.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Writes the current playlist to the specified file. If an I/O error occurs during save, the
	 * storage object stops and the error is logged.
	 * 
	 * @param playlist the playlist object to be written to storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Any path that does not reach a successful save ends in ERROR_SAVING along with an error
		// broadcast.
		boolean error = true;
		if (playlist != null && filename != null && "".equals(filename) == false) {
			/*
			 * Save the current playlist.
			 */
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				error = false;
				/*
				 * The playlist was saved so send a broadcast to notify others.
				 */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Sets the value of the current playlist's status and saves that status to a file in shared
	 * preferences.
	 * 
	 * @param playlistStatus the playlist's new status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_FILENAME,
			MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, playlistStatus.name());
				// commit() writes at once, so a status read from another component right afterward
				// sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Retrieves the current playlist's status.
	 * 
	 * @param context a context for locating the playlist status file
	 *        @ return the playlist's current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_STATUS_FILENAME,
			MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(preferences
				.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	/**
	 * Creates the intent for a load playlist activity.
	 * 
	 * @param context a context for locating package and class name
	 *        @ param fileName the filename of the playlist to load
	 *        @ return returns the intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(Audio563530_PlaylistManager.ACTION_LOAD, null, context,
			Audio563530_PlaylistManager.class);
		loadIntent.putExtra(Audio563530_PlaylistManager.EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check, so a load started from here accepts a
		// playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}


	/**
	 * Sends a generic ERROR broadcast for a load, expand, or save operation error.
	 * 
	 * @param filename the filename of the playlist
	 * @param playlistID the ID of the playlist
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries whatever status the caller set just before, which tells receivers
		// which operation failed and how.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/** Returns the prefix shared by this service's action and broadcast names. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
