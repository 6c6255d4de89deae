/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and persists a PlaylistStatus in shared
 * preferences, which the static getStatus helpers read back from any component. The static
 * currentPlaylist is the shared hand-off: LOAD sets it, EXPAND reads it and replaces it with the
 * expanded copy, and SAVE writes it to disk. This means a LOAD must succeed before EXPAND or SAVE
 * has anything to work on; otherwise they broadcast errors. CANCEL is handled on the main thread
 * in onStartCommand, which flags the loader or builder that the worker is using at that moment.
 */
package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio563794_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string begins with this prefix, and getActionPrefix exposes it so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.draviren.djkumatiemak.Audio563794.PlaylistManager.";

	// the actions this IntentService can perform
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// can expand a playlist
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// can save a playlist
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// can cancel a load or save
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// the broadcast actions, from the PlaylistManager to interested parties
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// the parameters for the intents
	private static final String PARAM_FILENAME = "com.draviren.djkumatiemak.PlaylistManager.extra.FILENAME";
	/**
	 * Carries status.name(), which receivers can turn back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	private static final String PARAM_STATUS = "com.draviren.djkumatiemak.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID = "com.draviren.djkumatiemak.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Zero or negative disables the age check in loadPlaylist, because it only compares when this
	 * value is above 0.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS = "com.draviren.djkumatiemak.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_FILES_RES_ID = "com.draviren.djkumatiemak.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.draviren.djkumatiemak.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.draviren.djkumatiemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.draviren.djkumatiemak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the EXPAND intent's filename is not the empty string.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.draviren.djkumatiemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// the preferences
	private static final String PREFERENCE_KEY = "com.draviren.djkumatiemak.Audio563794.PlaylistManager";
	// the one and only
	private static Playlist currentPlaylist = null;

	/**
	 * Only receivers registered in this process through LocalBroadcastManager see these
	 * broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// volatile for thread-safety
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Held in a field rather than a local so onStartCommand and onDestroy can cancel a build that
	 * is running on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
	 * class resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the value setStatus also persists; broadcastError and the not-loaded
	 * broadcast read it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio563794_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio563794_PlaylistManager() {
		super("Audio563794_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// getInstance needs a Context, which the service only has once created, so this cannot be
		// done in the constructor.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled;
		// otherwise a pending or running load is stopped by setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent joins the worker queue, so handling CANCEL
			// here takes effect while an earlier request is still running rather than after it.
			if (Audio563794_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// defaults to 24 hours
				long maxFileAge	= 86400000L;

				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// A missing extra keeps the 24-hour default, 86400000 ms; createLoadIntent always
				// sends 0L, which turns the age check off.
				maxFileAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, maxFileAge);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxFileAge);

					// Checked before the null result because a cancelled load also returns null;
					// this separates CANCELLED_LOADING from the not-loaded case.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
									|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING left unchanged when the header read failed.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(PARAM_STATUS, this.status.name());
						notLoadedIntent.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else if (playlist != null) {
						// broadcast loaded playlist for those who requested it to query its size,
						// expand it, etc.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers can fetch the playlist through
						// getCurrentPlaylist as soon as they get the broadcast.
						currentPlaylist = playlist;
						loadedIntent.putExtra(PARAM_FILENAME, filename);
						loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						// send the message
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a later replacement of the static field does not
				// change this request.
				Playlist playlist = currentPlaylist;
				// nothing loaded that could be expanded
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					// the resource ID arrays
					int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					// All four resource IDs come from the intent; any that are missing read as 0.
					int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

					// optional
					String filename = intent.getStringExtra(PARAM_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						// on/off switch for saving the expanded playlist back to disk
						// preset to "no"
						saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					// A CANCEL received earlier skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						final Resources resources = this.getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy all the optional metadata
								playlistBuilder.author = playlist.author;
								playlistBuilder.infoEmail = playlist.infoEmail;
								playlistBuilder.website = playlist.website;
								playlistBuilder.copyright = playlist.copyright;
								// do the actual playlist expanding and build
								expandedPlaylist =
												playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
																.build();
							}
						}
					}

					// A cancelled builder takes precedence over whatever build() returned.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// AudioService gets the expanded playlist first, then receivers are told,
						// and only after that is it saved.
						setStatus(PlaylistStatus.EXPANDED);

						// hand the expanded playlist to the AudioService
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// save to disc
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						// error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when nothing was built and no cancel was seen, for example when
						// getResources returned null.
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING also tells onDestroy not to mark the loader cancelled.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				// null cases are handled in savePlaylist
				savePlaylist(playlist, intent.getStringExtra(PARAM_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Reads only the header first, checks the file's age, and only then reads the body. It returns
	 * null when the load is cancelled, fails, is stale, is not found, or hits an IOException, and
	 * the status records which case occurred. If readPlaylist throws, FRESH is never set and the
	 * catch sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge) {
		Playlist playlist = null;

		// Stored in the field so CANCEL or onDestroy can mark it cancelled during the read.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// current time
				long now = System.currentTimeMillis();
				// load the meta data only, and check these
				playlistFile.readHeader(this, filename);

				if (playlistFile.isCancelled()) {
					// cancelled
				}
				else if (playlistFile.hasFailed()) {
					// some other sort of error
				}
				else {
					final long playlistLen = maxFileAge;
					// For example, with a 24-hour limit (86400000 ms) and a file saved 30 hours
					// ago, the age is 108000000 ms, which exceeds the limit, so the status becomes
					// STALE. A timestamp ahead of the clock gives a negative age, which is also
					// STALE.
					final long playlistAge = now - playlistFile.timestamp;

					if ((playlistLen > 0) && ((playlistAge < 0) || (playlistAge > playlistLen))) {
						// too old, or saved in the future
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// load the rest of the file
						playlist = playlistFile.readPlaylist(this);
						// fresh, new playlist
						setStatus(PlaylistStatus.FRESH);
						// push to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e) {
				// filename isn't correct or haven't saved it yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it. A null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.write(this, filename);
				// indicate success
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(PARAM_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);

				// Returning here skips the shared error path below.
				return;
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// had an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persists the status name under "STATUS" in a private preferences file. commit writes
	 * synchronously, so getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = getSharedPreferences(PREFERENCE_KEY, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value. It reads the persisted value, so it
	 * works even when the service is not running.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		if ((settings != null) && settings.contains("STATUS")) {
			playlistStatus =
							PlaylistStatus.valueOf(settings.getString("STATUS",
											PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * An empty or null filename here is reported by onHandleIntent as ERROR_LOADING.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent =
						new Intent(ACTION_LOAD, null, context, Audio563794_PlaylistManager.class);
		// get the playlist file by this name
		loadIntent.putExtra(PARAM_FILENAME, filename);
		// 0 disables the age check
		loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The status extra comes from the current field, so every caller here calls setStatus before
	 * this. The filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio563794_PlaylistManager.PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio563794_PlaylistManager.PARAM_PLAYLIST_ID, playlistId);
		}
		// send out the broadcast
		broadcastManager.sendBroadcast(errorIntent);
	}

}
