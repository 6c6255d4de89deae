/*
 * Loads, expands and saves a playlist in the background, one queued request at a time, and reports
 * each outcome through in-process local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file header, checks its age and reads the playlist into the static loadedPlaylist;
 * EXPAND rebuilds that loaded playlist from string-array resources and may save the result; SAVE
 * writes loadedPlaylist to a file. Every step records a PlaylistStatus in a volatile field and in
 * shared preferences, so other components can poll it through getStatus and the isX helpers.
 * CANCEL is handled in onStartCommand on the main thread, marking the current tasks cancelled
 * while the worker thread is still busy.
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

public class Audio563810_PlaylistManager extends IntentService {
	public final static String PKG = "com.draviren.djkumatiemak.";
	public final static String INTENT_FILTER_PKG = "com.draviren.djkumatiemak.Audio563810.";
	public final static String ACTION_PREFIX = INTENT_FILTER_PKG + "PlaylistManager.";
	public final static String PREFS_NAME = INTENT_FILTER_PKG + "PlaylistManager";
	public final static String PREFIX_STATUS ="STATUS";
	public final static String PREFIX_EXTRA = PKG + "PlaylistManager.extra.";
	public final static String PREFIX_BROADCAST = INTENT_FILTER_PKG + "PlaylistManager.broadcast.";
	
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
	public final static String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
	public final static String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
	
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PREFIX_BROADCAST + "ERROR";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and not cleared anywhere in this class, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Both tasks are held in fields so a cancel on the main thread can reach the job running on
	 * the worker thread; savePlaylist also reuses loadTask to hold its writer.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistLoader loadTask;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so an EXPAND or SAVE can act on what an earlier LOAD produced even after the service
	 * instance was destroyed and recreated in the same process.
	 */
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio563810_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public Audio563810_PlaylistManager() {
		super("Audio563810_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any onHandleIntent call, so every broadcast below can use it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is marked cancelled only while no save is recorded, because savePlaylist replaces
		// loadTask with the loader that does the writing.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here instead of in onHandleIntent, because queued intents would only reach
            // the worker after the current job ends; the intent is still passed to super and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			
    			if (loadTask != null) {
    				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expandTask != null) {
    				expandTask.cancel();
    			}

                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
	    	return;
	    }
	    
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Missing extra defaults to 86,400,000 ms, which is 24 hours; createLoadIntent always
        	// sends 0.
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	
        	// broadcastError omits a null filename, so the error broadcast for a missing extra
        	// carries only the status.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            
            // Checked before looking at the result, so a cancelled load reports CANCELLED_LOADING
            // and never installs a playlist, even if one was read.
            if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
           		setStatus(PlaylistStatus.CANCELLED_LOADING);
           		broadcastError(filename, null);
            	return;
            }
            
            // A null result covers not found, stale, read errors and a cancelled or failed header;
            // EXTRA_STATUS carries the status loadPlaylist left so receivers can tell these apart.
            if (playlist == null) {
            	final Intent newIntent = new Intent();
            	newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	newIntent.putExtra(EXTRA_STATUS, status.name());
            	newIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(newIntent);
            }
            else if (playlist != null) {
    	        final Intent newIntent = new Intent();
    	    	newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	// Receivers get only the id and fetch the playlist itself through
    	    	// getLoadedPlaylist.
    	    	loadedPlaylist = playlist;
    	    	newIntent.putExtra(EXTRA_FILENAME, filename);
    	    	newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    	broadcastManager.sendBroadcast(newIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        
        	Playlist srcPlaylist = null;
        	if (loadedPlaylist != null) {
        		srcPlaylist = loadedPlaylist;
        	}
            
    		if (srcPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}

    		final String playlistId = srcPlaylist.id;
    		// Callers must pass all four ids; an id of 0 makes getStringArray throw
    		// Resources.NotFoundException, which nothing here catches.
    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test when the flag is true; savePlaylist then rejects it
        	// and broadcasts ERROR_SAVING after EXPANDED.
        	final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
       	
        	Playlist expandedPlaylist = null;
            
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, srcPlaylist.id);
    		}
    		else if (srcPlaylist != null) {
            	final Resources res = getResources(); 
    	        if (res != null) {
    				// The new playlist keeps the source id and name plus the four metadata fields
    				// copied below; its tracks come from the resource arrays.
    				expandTask = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
    				
    				if (expandTask != null) {
    		        	final String[] files = res.getStringArray(filesResId);
    		        	final String[] titles = res.getStringArray(titlesResId);
    		        	final String[] descriptions = res.getStringArray(descriptionsResId);
    		        	final String[] trackTypes = res.getStringArray(trackTypesResId);
    		        	
    		        	expandTask.author = srcPlaylist.author;
    		        	expandTask.infoEmail = srcPlaylist.infoEmail;
    		        	expandTask.website = srcPlaylist.website;
    		        	expandTask.copyright = srcPlaylist.copyright;
    		       		expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
    		    	}
    	        }
    		}
    		
    		// A cancel from onStartCommand or onDestroy can land during the build, so this check
    		// comes before the result is published or saved.
    		if (expandTask != null && expandTask.isCancelled()) {
       			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       			broadcastError(null, playlistId);
       			return;
    		}
    		
    		if (expandedPlaylist != null) {
       			setStatus(PlaylistStatus.EXPANDED);
       			// AudioService is told first; then loadedPlaylist is replaced so a later SAVE
       			// writes the expanded version.
       			AudioService.onPlaylistExpanded(expandedPlaylist);
    	        if (expandedPlaylist != null) {
        	        final Intent newIntent = new Intent();
        	    	newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    	loadedPlaylist = expandedPlaylist;
        	    	newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        	    	broadcastManager.sendBroadcast(newIntent);
    	        }

    			// Runs on the same worker thread after the broadcast, so status goes EXPANDED,
    			// then SAVING, then SAVED or ERROR_SAVING.
    			if (save) {
    				savePlaylist(expandedPlaylist, filename);
    			}
    		}
    		else if (!cancelled) {
 	   			setStatus(PlaylistStatus.ERROR_EXPANDING);
 	   			broadcastError(null, playlistId);
         	}
        }
        else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Writes whatever loadedPlaylist currently holds; when it is null, savePlaylist
    		// reports ERROR_SAVING.
    		savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
	        try {
	        	// Time is taken before the header read; age is now minus the header timestamp.
	        	// Example: timestamp 1,000,000, now 1,800,000, age 800,000, within the 86,400,000
	        	// default, so the playlist is read and marked FRESH.
	        	final long currentTimeMillis = System.currentTimeMillis();
	        	loadTask.readHeader(this, filename);
	            // On a cancelled or failed header the status stays LOADING and null is returned.
	            if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
	            	final long ageMillis = (currentTimeMillis - loadTask.timestamp);
	            	// A maxAgeMillis of 0 or less accepts any age; otherwise a negative age, from
	            	// a timestamp later than now, counts as STALE.
	            	if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
		            	playlist = loadTask.readPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	AudioService.onPlaylistLoaded(playlist);
		            }
	            	else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            }
	        }
	        catch(FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException while writing all fall
		// through to ERROR_SAVING below; only a successful write returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

        	loadTask = new Playlist.PlaylistLoader(playlist);
        	if (loadTask != null) {
		    	try {
					loadTask.write(this, filename);
		    		
		    		setStatus(PlaylistStatus.SAVED);
		    		
		    		final Intent newIntent = new Intent();
		        	newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	newIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcastManager.sendBroadcast(newIntent);
		        	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is current before any broadcast sent
		// after this call.
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PREFIX_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		final SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (pref != null && pref.contains(PREFIX_STATUS)) {
			retVal = PlaylistStatus.valueOf(pref.getString(PREFIX_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Polls the stored status, so it works from any context without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
        final Intent newIntent = new Intent(ACTION_LOAD, null, ctx, Audio563810_PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of zero skips the staleness check
        return newIntent;
	}
	
	private void broadcastError(String filename, String extraPlaylistId) {
        // One action covers load, expand and save errors and cancellations; receivers distinguish
        // them by EXTRA_STATUS, which is the status set just before the call.
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (extraPlaylistId != null) {
        	newIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
        }
        
        broadcastManager.sendBroadcast(newIntent);
	}
}
