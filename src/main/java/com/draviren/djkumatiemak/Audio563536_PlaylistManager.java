/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and stores a PlaylistStatus in shared preferences
 * so the static helpers can read it from any Context. A load reads the file header first, turns
 * away stale files, and puts the result in the static currentPlaylist. An expand rebuilds that
 * playlist with tracks from four string-array resources and can then save it. A cancel intent is
 * acted on in onStartCommand on the main thread, which sets the flag and the states on the loader
 * and builder the worker is using.
 */
package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draviren.djkumatiemak.Playlist.PlaylistBuilder;
import com.draviren.djkumatiemak.Playlist.PlaylistLoader;
import com.draviren.djkumatiemak.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and broadcasts the results locally.
 */
public class Audio563536_PlaylistManager extends IntentService {

	/**
	 * Also names the SharedPreferences file that holds the status, with its trailing dot removed,
	 * so setStatus and getStatus must keep deriving the name from this same value.
	 */
	private static String actionPrefix = "com.draviren.djkumatiemak.Audio563536.PlaylistManager.";

	// PARAMETERS

    private static final String PARAM_EXTRA_PREFIX = "com.draviren.djkumatiemak.PlaylistManager.extra.";

	// params for PlaylistParams
    private static final String PARAM_EXTRA_FILENAME = PARAM_EXTRA_PREFIX + "FILENAME";
    private static final String PARAM_EXTRA_MAX_AGE_MILLISECS = PARAM_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PARAM_EXTRA_PLAYLIST_ID = PARAM_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PARAM_EXTRA_STATUS = PARAM_EXTRA_PREFIX + "STATUS";
    private static final String PARAM_EXTRA_SAVE_AFTER_EXPANDING = PARAM_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // boolean
    private static final String PARAM_EXTRA_FILES_RES_ID = PARAM_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PARAM_EXTRA_TITLES_RES_ID = PARAM_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PARAM_EXTRA_DESCRIPTIONS_RES_ID = PARAM_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PARAM_EXTRA_TRACK_TYPES_RES_ID = PARAM_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// ACTIONS

    private static final String ACTION_PREFIX = "com.draviren.djkumatiemak.Audio563536.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// BROADCAST ACTIONS

    private static final String ACTION_BROADCAST_PREFIX = "com.draviren.djkumatiemak.Audio563536.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private LocalBroadcastManager broadcaster;
 
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError sends its name as the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance and caller: it is set after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;

    /**
     * The name given to the superclass labels the IntentService worker thread.
     */
    public Audio563536_PlaylistManager() {
        super("Audio563536_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();

		// Post notice w/ change as load status changes
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * For service
	 */
    @Override
    public void onDestroy() {
        // While saving, playlistFile holds the writer created in savePlaylist, so it is left
        // running; otherwise a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) { 
        	if (playlistFile != null) {
        		if (playlistFile.isPending() || playlistFile.isRunning()) {
        			playlistFile.state = LoadState.CANCELLED;
        		}
        	}
        }
        // The builder is cancelled whatever the status, including during a save that follows an
        // expand.
        if (playlistBuilder != null) {
        	if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
        		playlistBuilder.cancel();
        	}
        }
        super.onDestroy();
    }

	/**
	 * For service
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process intent
    	if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see this intent after the current job ends;
            // super.onStartCommand still queues it, and that branch does nothing.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) playlistFile.state = LoadState.CANCELLED;
            	if (playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
    	}
        
        return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * For service
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_EXTRA_FILENAME);
                // Without the extra the maximum age is one day in milliseconds; createLoadIntent
                // always passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(PARAM_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) { // if no filename, we can't load
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
                final Playlist playlist = loadPlaylist(filename, maxAge);
        		// Cancelled if the flag is set or the loader or builder was cancelled
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
    				(playlistBuilder != null && playlistBuilder.isCancelled())) {
    				// A cancelled load reports an error even if a playlist was read, and
    				// currentPlaylist is left unchanged.
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
        		if (playlist != null) {
					if (playlist != null) {
			       		//build broadcast intent
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // this is default
                		
                		// Set static current Playlist in this class
               	    	setCurrentPlaylist(playlist);
    		            
		                //add extras to broadcast
	    		        broadcastIntent.putExtra(PARAM_EXTRA_FILENAME, filename);
	    		        broadcastIntent.putExtra(PARAM_EXTRA_PLAYLIST_ID, playlist.id);
	    		        
	    		        // broadcast
	    	    	    broadcaster.sendBroadcast(broadcastIntent);
					}
            	} else {
            		//build broadcast intent
            		final Intent broadcastIntent = new Intent();
            		// A null playlist carries the status loadPlaylist left behind, such as STALE,
            		// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed.
            		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // this is default
            		
            		//add extras to broadcast
            		broadcastIntent.putExtra(PARAM_EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(PARAM_EXTRA_FILENAME, filename);
            		
            		// broadcast
            	    broadcaster.sendBroadcast(broadcastIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Variables
    			Playlist ret = null;
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				final Playlist p = currentPlaylist;
				// Expanding needs a prior load; with no current playlist the error broadcast
				// carries neither filename nor id.
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = p.id;
                // All four resource ids must be supplied: 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException for a missing extra.
                final int filesResId = intent.getIntExtra(PARAM_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PARAM_EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(PARAM_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PARAM_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PARAM_EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than the empty string; a null
                // filename still passes this test and ends in ERROR_SAVING inside savePlaylist.
                final boolean savePlaylist = intent.getBooleanExtra(PARAM_EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                
    			// A cancel that arrived before this point skips building entirely.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				ret = null; // not necessary, but for clarity
    			} else {
    				if (p != null) {
			    		// Get resources
				    	final Resources resources = getResources();
	    				if (resources != null) {
				    		// Kept in the field so a cancel from onStartCommand or onDestroy can
				    		// reach the builder while addTracks runs.
				    		this.playlistBuilder = new PlaylistBuilder(p.id, p.name);
				    		if (this.playlistBuilder != null) {
	        				    final String[] filenames = resources.getStringArray(filesResId);
	        				    final String[] titles = resources.getStringArray(titlesResId);
	        				    final String[] descriptions = resources.getStringArray(descsResId);
	        				    final String[] trackTypes = resources.getStringArray(trackTypesResId);

	    				    	// copy the remaining playlist values
	    				    	playlistBuilder.author = p.author;
	    				    	playlistBuilder.infoEmail = p.infoEmail;
	    				    	playlistBuilder.website = p.website;
	    				    	playlistBuilder.copyright = p.copyright;
	    				    	ret = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
				    		}
	    				}
    				}
    			}
        		// A builder cancelled mid-build takes precedence over any result it returned.
        		if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
        		} else if (ret != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				
    				// AudioService is told first, then the static playlist is replaced and the
    				// broadcast sent, and only after that does the optional save run on this same
    				// thread.
    				AudioService.onPlaylistExpanded(ret);
                    
                    if (ret != null) {
			       		//build broadcast intent
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // this is default
                		
                		// Set static current Playlist in this class
                		setCurrentPlaylist(ret);
    		            
		                //add extras to broadcast
	    		        broadcastIntent.putExtra(PARAM_EXTRA_PLAYLIST_ID, ret.id);
	    		        
	    		        // broadcast
	    	    	    broadcaster.sendBroadcast(broadcastIntent);
                    }
                    
                    if (savePlaylist) {
        				savePlaylist(ret, filename);
        			}
    			} else if (!cancelled) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
            	// Save file
                final String filename = intent.getStringExtra(PARAM_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Already handled in onStartCommand
            }
        }
    }

    
    /**
     * Load file in the service's thread and store the resulting status.
     * @param filename
     * @param maxAge maximum age in milliseconds, or 0 for no limit
     * @return the loaded playlist, or null if it was not loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist ret = null;
    	
    	// Stored in the field before reading so a cancel can mark this loader while readHeader or
    	// readPlaylist runs.
    	playlistFile = new PlaylistLoader();
    	if (playlistFile != null) {
    		try {
    			// The clock is read before the header so the age is measured from the start of the
    			// load.
    			long now = System.currentTimeMillis();
    			// Only the header is read here, so a stale file is turned away without reading its
    			// tracks.
    			this.playlistFile.readHeader(this, filename);
    			
	    		// Do not use the result if the loader was cancelled or failed
	    		if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
	    		
	    		// A timestamp in the future also counts as stale. Example: with maxAge 86400000
	    		// and a file stamped 90000000 ms ago, the difference exceeds maxAge, the status
	    		// becomes STALE and null is returned.
	    		if (maxAge > 0 && (now - playlistFile.timestamp < 0 || now - playlistFile.timestamp > maxAge)) {
	    			// Playlist is stale, so indicate that in a status
	    			setStatus(PlaylistStatus.STALE);
	    		} else {
					ret = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(ret);
	    		}
    		} catch (FileNotFoundException fnfe) {
    			// A missing file gives NOT_FOUND rather than ERROR_LOADING, and null is returned.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
    	return ret;
    }

    /** 
     * Store a playlist in a file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) { 
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	// SAVING is set before playlistFile is replaced, so onDestroy sees it and leaves the
    	// writer alone; this matters when the call comes from an expand, where the status was
    	// EXPANDED.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// The loader is built around the playlist and used as the writer.
    	playlistFile = new PlaylistLoader(playlist);
    	if (playlistFile != null) {
    		try {
    			playlistFile.write(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		
			    //build broadcast intent
	    		final Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // this is default
	    		
	            //add extras to broadcast
		        broadcastIntent.putExtra(PARAM_EXTRA_FILENAME, filename);
		        
		        // broadcast
	    	    broadcaster.sendBroadcast(broadcastIntent);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
        	} 
    	}
    }


	private void setStatus(PlaylistStatus state) {
		this.status = state;
		
		// Get previous stored preferences
		SharedPreferences statusPrefs = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			// Store the status
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", state.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * @param context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status was ever stored.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
 

    
    /**
     * An explicit intent for this service with max age 0, so the loaded file is never turned away
     * as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio563536_PlaylistManager.class);
    
        // Parameters
        serviceIntent.putExtra(PARAM_EXTRA_FILENAME, filename);
        serviceIntent.putExtra(PARAM_EXTRA_MAX_AGE_MILLISECS, 0L);
    
        return serviceIntent;
    }
    
    /**
     * 
     * @param filename Can be null, in which case it won't be set
     * @param playlistId Can be null, in which case it won't be set
     */
    private void broadcastError(String filename, String playlistId) {
		//build broadcast intent
		final Intent broadcastIntent = new Intent();
		// Receivers get the current status name plus whichever of filename and playlist id is
		// non-null.
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // this is default
		
		//add extras to broadcast
		broadcastIntent.putExtra(PARAM_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// broadcast
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
    public static String getActionPrefix() {
		return actionPrefix;
	}
}
