/*
 * Keeps a named, persistent map of cached audio files for the current cache and drives the helper
 * services that fill and store it: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read maps by name, and AudioCacheUpdater records downloads that
 * finished for a cache that is no longer current. Each helper answers with local broadcasts, which
 * four inner receivers registered in onCreate turn into map state, download counts and AudioCache
 * broadcasts for the app. The service shares currentName, cacheMap, pendingDownloads and
 * activeDownloads across all receivers, and the static mapRegistry hands maps between names. A
 * change stamp compared with the last successful save decides whether persistIfChanged writes, and
 * it runs when the last active download ends and on destroy.
 */
package com.draviren.djkumatiemak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
		implements MediaCacheHelper
{
	/**
	 * Name of the cache that cacheMap belongs to, empty until the first setCurrent; downloads
	 * carry it so their results can be matched back to this map.
	 */
	private String currentName = "";
	/**
	 * A load that is started once the pending save finishes, whether the save succeeds, is
	 * cancelled or fails; cleared by startLoader and by a matching LOADED.
	 */
	private String queuedName = "";
	/**
	 * Name of the ordinary load in flight; startLoader will not start a second load for it, and
	 * only replies for this name are reported.
	 */
	private String loaderName;
	/**
	 * Name of the save in flight; startSaver refuses a second save for it, and saver replies with
	 * any other name are ignored.
	 */
	private String pendingSaveName;
	/**
	 * Downloads started or adopted by this service; it is clamped at zero, and reaching zero saves
	 * a changed map and leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so text and progress set by one call stay on it until another call
	 * changes them.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Replaced by switchTo and by merge loads, and set to null in onDestroy, which is why the
	 * public methods check it first.
	 */
	AudioCacheMap cacheMap;
	LocalBroadcastManager broadcastManager;

	/**
	 * isUnsaved compares this with lastSaveTime; it moves on every state change and on every
	 * accepted load.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Stamp taken when a save starts; it becomes lastSaveTime only when that save reports success.
	 */
	private long saveStartTime;

	/**
	 * Non-null only between onCreate and onDestroy, while registered with broadcastManager.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Applies FileDownloader results to the current map; an event counts when it carries
	 * currentName, or when its uri is already an entry of the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			final String cacheName = intent.getStringExtra( "com.draviren.djkumatiemak.extra.AUDIO_CACHE_FILENAME" );
			// A download started under "a" that ends after a switch to "b" carries "a", so
			// isCurrent is false and the map is touched only if "b" also has that uri.
			final boolean isCurrent = (cacheName != null && cacheName.equals( currentName ));

			if ("com.draviren.djkumatiemak.FileDownloader.broadcast.DOWNLOADING".equals( action )) {
				final String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri ))) {
					final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
					cacheMap.setState( uri, CacheItem.CacheState.DOWNLOADING );
					// A download started by another path is counted and added to pendingDownloads
					// here, so its later DOWNLOADED, CANCELLED or ERROR event counts against
					// activeDownloads.
					if (!isTracked( uri ))
						activeDownloads++;
					trackDownload( uri );
					// Passes the start on to the app as the AudioCache DOWNLOADING broadcast.
					broadcastDownloading( uri, toPath );
				}
			}

			if ("com.draviren.djkumatiemak.FileDownloader.broadcast.DOWNLOADED".equals( action )) {
				final String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri ))) {
					final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
					cacheMap.setCached( uri, true );
					cacheMap.setState( uri, CacheItem.CacheState.DOWNLOADED );
					// The autoplay PendingIntent travels through the downloader extras; a
					// cancelled one is ignored so the bookkeeping below still runs.
					if (intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY", false )) {
						final PendingIntent pendingIntent = intent.getParcelableExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT" );
						if (pendingIntent != null) {

							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e) {}

						}
					}

					// Read before the uri leaves pendingDownloads, because isTracked would be
					// false afterwards; a download for the current cache counts even when not
					// tracked, and the clamp keeps the count from going below zero.
					final boolean tracked = isCurrent || isTracked( uri );
					if (pendingDownloads != null) {
						pendingDownloads.remove( uri );
						// The set goes back to null when empty; isTracked treats null as empty and
						// trackDownload creates it again.
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded( uri, toPath );
					if (tracked) {
						activeDownloads--;
						// The last download ending writes the map if it changed since the last
						// save and drops the foreground notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground( true );
						}
					}
				}

				// A download for another cache is handed to AudioCacheUpdater to record under that
				// cache's name. For example, uri U queued under "a" and finished after a switch to
				// "b": nothing above ran, U is still tracked, and the updater's SAVED reply
				// decrements the count.
				if (!isCurrent) {
					// the file belongs to another cache, let the updater record it there
					final String path = intent.getStringExtra( EXTRA_TO_PATH );
					// All of the cache name, the uri and the target path are needed to record the
					// download, so an event missing any of them stops here.
					if (cacheName == null || cacheName.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty()) return;

					final Intent updaterIntent = new Intent( "com.draviren.djkumatiemak.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
					// Copies every downloader extra, autoplay ones included, before adding the
					// cache name, key and path; AudioCacheUpdaterReceiver reads KEY, PATH and the
					// autoplay extras from the reply.
					if (intent != null) updaterIntent.putExtras( intent.getExtras() );
					updaterIntent.putExtra( "com.draviren.djkumatiemak.extra.AUDIO_CACHE_FILENAME", cacheName );
					updaterIntent.putExtra( "com.draviren.djkumatiemak.extra.KEY", uri );
					updaterIntent.putExtra( "com.draviren.djkumatiemak.extra.PATH", path );

					// From Android O on, a service started in the background must be started as a
					// foreground service.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						startForegroundService( updaterIntent );
					else
						startService( updaterIntent );
				}

				return;
			}

			// Shows download progress in the shared notification, labelled with the last part of
			// the target path.
			if ("com.draviren.djkumatiemak.FileDownloader.broadcast.PROGRESS".equals( action )) {
				final String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri ))) {
					final long progress = intent.getLongExtra( "com.draviren.djkumatiemak.extra.PROGRESS_BYTES", 0 );
					final long total = intent.getLongExtra( "com.draviren.djkumatiemak.extra.TOTAL_BYTES", 0 );
					final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
					String fileName = "";
					// The name follows the last '/', or the last '\' when there is no '/':
					// "/files/audio_cache/x.mp3" gives "x.mp3", a path with no separator is used
					// whole, and a missing path leaves it empty.
					if (toPath != null) {
						int pos = toPath.lastIndexOf( '/' );
						if (pos < 0) pos = toPath.lastIndexOf( '\\' );
						if (pos >= 0)
							fileName = toPath.substring( pos + 1 );
						else
							fileName = toPath;
					}

					final Notification notification = getNotificationBuilder()
							.setContentText( fileName )
							.setProgress( (int) total, (int) progress, false )
							.build();

					// Same id as the startForeground call in enqueueDownload, so this updates the
					// foreground notification in place.
					notificationManager.notify( R.id.audio_download_notification, notification );
				}

				return;
			}

			// Same bookkeeping as a finished download, but the item is only marked CANCELLED and
			// no AudioCache broadcast is sent.
			if ("com.draviren.djkumatiemak.FileDownloader.broadcast.CANCELLED".equals( action )) {
				final String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri ))) {
					cacheMap.setState( uri, CacheItem.CacheState.CANCELLED );

					final boolean tracked = isCurrent || isTracked( uri );
					if (pendingDownloads != null) {
						pendingDownloads.remove( uri );
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					if (tracked) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground( true );
						}
					}
				}

				return;
			}

			if ("com.draviren.djkumatiemak.FileDownloader.broadcast.ERROR".equals( action )) {
				final String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains( uri ))) {
					cacheMap.setState( uri, CacheItem.CacheState.ERROR );

					// The downloader's message is forwarded in EXTRA_FILE; without one,
					// broadcastError sends an empty EXTRA_FILE.
					final String errorMessage = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastManager.sendBroadcast( new Intent()
								.setAction( BROADCAST_ERROR )
								.addCategory( Intent.CATEGORY_DEFAULT )
								.putExtra( EXTRA_FILE, errorMessage )
						);
					}
					else
						broadcastError();

					final boolean tracked = isCurrent || isTracked( uri );
					if (pendingDownloads != null) {
						pendingDownloads.remove( uri );
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					if (tracked) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground( true );
						}
					}
				}

				return;
			}
		}
	}

	/**
	 * Handles AudioCacheSaver replies; each terminal reply for pendingSaveName clears it, which
	 * lets the next save of that name run, and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ("com.draviren.djkumatiemak.AudioCacheSaver.broadcast.SAVED".equals( action )) {
				String cacheName = intent.getStringExtra( EXTRA_FILENAME );
				if (cacheName != null && cacheName.equals( pendingSaveName )) {
					// Save time moves only on success, so isUnsaved stays true after a cancelled
					// or failed save and the next persistIfChanged tries again. It moves to when
					// the save started, and only for the current map, so changes made while it ran,
					// or to the map switched to, still count as unsaved.
					if (cacheName.equals( currentName ))
						lastSaveTime = saveStartTime;

					broadcastSaved( cacheName );
					pendingSaveName = "";

					// process queued load
					if (queuedName != null && queuedName.length() > 0) {
						startLoader( queuedName );
						queuedName = "";
					}
				}

				return;
			}
			// A cancelled save leaves lastSaveTime alone, so the map still counts as unsaved.
			if ("com.draviren.djkumatiemak.AudioCacheSaver.broadcast.CANCELLED".equals( action )) {
				String cacheName = intent.getStringExtra( EXTRA_FILENAME );
				if (cacheName != null && cacheName.equals( pendingSaveName )) {
					broadcastCancelled( cacheName );
					pendingSaveName = "";

					// process queued load
					if (queuedName != null && queuedName.length() > 0) {
						startLoader( queuedName );
						queuedName = "";
					}
				}

				return;
			}
			// A failed save is reported as a plain error and also leaves the map unsaved.
			if ("com.draviren.djkumatiemak.AudioCacheSaver.broadcast.ERROR".equals( action )) {
				String cacheName = intent.getStringExtra( EXTRA_FILENAME );
				if (cacheName != null && cacheName.equals( pendingSaveName )) {
					broadcastError();
					pendingSaveName = "";

					// process queued load
					if (queuedName != null && queuedName.length() > 0) {
						startLoader( queuedName );
						queuedName = "";
					}
				}

				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies for two kinds of load: ordinary ones started by
	 * startLoader, and merge loads flagged MERGE_AND_DELETE that mergeAndDeleteCache starts
	 * without setting loaderName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ("com.draviren.djkumatiemak.AudioCacheLoader.broadcast.LOADED".equals( action )) {
				String cacheName = intent.getStringExtra( EXTRA_FILENAME );
				// Without a name there is nothing to match the load against, so it is dropped.
				if (cacheName == null || cacheName.length() <= 0) return;

				boolean loaded;
				boolean mergeAndDelete = intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.MERGE_AND_DELETE", false );
				// A merge load folds the current map into the map registered under the loaded
				// name, then uses that map as the current one. With current "b" and merged "a",
				// a's map takes b's entries, is registered as "b", the file "a" is deleted,
				// notfound_a is set, and "a" leaves the registry.
				if (mergeAndDelete) {
					loaded = false;

					// The current cache cannot be merged into itself, and a merge only goes ahead
					// when a map is registered under the loaded name.
					if (cacheName != null && cacheName.length() > 0 && !cacheName.equals( currentName )) {
						final AudioCacheMap cacheMap = findMap( cacheName );
						if (cacheMap != null) {
							if (cacheMap != null) {
								cacheMap.listener = mapListener;
								cacheMap.stateListener = stateListener;
								// The merge is skipped when both names point to the same map
								// object or there is no current map.
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
									cacheMap.mergeFrom( AudioCacheService.this.cacheMap );
								AudioCacheService.this.cacheMap = cacheMap;

								// Replaces the entry for the current name, so findMap(currentName)
								// now returns the merged map.
								registerMap( currentName, AudioCacheService.this.cacheMap );
							}

							// delete file if exists
							final File file = getFileStreamPath( cacheName );
							final String filePath = file.getAbsolutePath();
							if (file.exists()) {
								// The file is deleted asynchronously and its result ignored; the
								// name is flagged not found whether or not the delete works.
								new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {
									@Override
									public void onResult( boolean deleted ) {
										// ignore result
									}
								} ).execute( new String[]{ filePath } );
							}
							markNotFound( AudioCacheService.this, cacheName );
							loaded = true;

							// Removing the entry keeps findMap from returning the merged map under
							// its old name.
							if (cacheName != null && cacheName.length() > 0 && mapRegistry != null) {
								mapRegistry.remove( cacheName );
							}
						}
					}
				}
				else
					loaded = cacheName != null && cacheName.equals( currentName );

				if (loaded) {
					if (!mergeAndDelete) {
						// With sync true, switchTo merges the map in use into the one registered
						// for this name, so entries changed while loading are kept.
						switchTo( cacheName, true );
						if (cacheName.equals( queuedName ))
							queuedName = "";
					}
					// Stamping a change after the load makes isUnsaved true, so the next
					// persistIfChanged writes the loaded or merged map.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded( cacheName );
					// Merge loads never set loaderName, so an ordinary load in flight keeps its
					// name here.
					if (!mergeAndDelete)
						loaderName = "";
				}

				return;
			}
			if ("com.draviren.djkumatiemak.AudioCacheLoader.broadcast.CANCELLED".equals( action )) {
				String cacheName = intent.getStringExtra( EXTRA_FILENAME );
				if (cacheName != null && cacheName.equals( loaderName )) {
					broadcastCancelled( cacheName );
					loaderName = "";
				}

				return;
			}
			// A merge source that is not found is flagged so mergeAndDeleteCache will not ask for
			// it again; only an ordinary load reports the error.
			if ("com.draviren.djkumatiemak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action )) {

				String cacheName = intent.getStringExtra( EXTRA_FILENAME );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.MERGE_AND_DELETE", false );
				if (mergeAndDelete) {
					markNotFound( AudioCacheService.this, cacheName );
					return;
				}

				if (cacheName != null && cacheName.equals( loaderName )) {
					broadcastError();
					loaderName = "";
				}

				return;
			}
			// Failed merge loads are dropped silently and not flagged, so they can be requested
			// again.
			if ("com.draviren.djkumatiemak.AudioCacheLoader.broadcast.ERROR".equals( action )) {
				String cacheName = intent.getStringExtra( EXTRA_FILENAME );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.MERGE_AND_DELETE", false );
				if (mergeAndDelete) return;

				if (cacheName != null && cacheName.equals( loaderName )) {
					broadcastError();
					loaderName = "";
				}

				return;
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, started for downloads that finished for a cache
	 * other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ("com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.SAVED".equals( action )) {
				final String uri = intent.getStringExtra( "com.draviren.djkumatiemak.extra.KEY" );
				if (uri == null || uri.length() <= 0) return;
				final String path = intent.getStringExtra( "com.draviren.djkumatiemak.extra.PATH" );
				if (intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY", false )) {
					final PendingIntent pendingIntent = intent.getParcelableExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT" );
					if (pendingIntent != null) {

						try {
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException e) {}

					}
				}

				// A tracked uri finishes its download bookkeeping here; when
				// FileDownloaderReceiver already removed it because the current map also had the
				// uri, only the broadcast is sent.
				if (isTracked( uri )) {
					if (pendingDownloads != null) {
						pendingDownloads.remove( uri );
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded( uri, path );
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						persistIfChanged();
						stopForeground( true );
					}
				}
				else {
					broadcastDownloaded( uri, path );
				}

				return;
			}

			// A cancelled or failed update only releases the tracked download; no AudioCache
			// broadcast is sent.
			if ("com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.CANCELLED".equals( action )) {
				final String uri = intent.getStringExtra( "com.draviren.djkumatiemak.extra.KEY" );
				if (uri != null && uri.length() > 0 && isTracked( uri )) {
					if (pendingDownloads != null) {
						pendingDownloads.remove( uri );
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						persistIfChanged();
						stopForeground( true );
					}
				}

				return;
			}

			if ("com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.ERROR".equals( action )) {
				final String uri = intent.getStringExtra( "com.draviren.djkumatiemak.extra.KEY" );
				if (uri != null && uri.length() > 0 && isTracked( uri )) {
					if (pendingDownloads != null) {
						pendingDownloads.remove( uri );
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						persistIfChanged();
						stopForeground( true );
					}
				}
			}
		}
	}

	/**
	 * Writes the current map under currentName only when it changed after the last successful
	 * save.
	 */
	private void persistIfChanged() {
		if (isUnsaved()) {
			startSaver( currentName, cacheMap );
		}
	}

	/**
	 * Saves the current map under any given name, changed or not; the name need not be
	 * currentName.
	 */
	private void saveCache( String cacheName ) {
		startSaver( cacheName, cacheMap );
	}

	/**
	 * The saver intent carries only the name, so the map is first registered where findMap can
	 * return it. Asking again for the name being saved does nothing; a different name replaces
	 * pendingSaveName, and the earlier save's reply is then ignored.
	 */
	private void startSaver( String cacheName, AudioCacheMap cacheMap ) {
		if (cacheName != null && cacheName.length() > 0 && cacheMap != null && !cacheName.equals( pendingSaveName )) {
			final Intent intent = new Intent( this, AudioCacheSaver.class );
			registerMap( cacheName, cacheMap );
			intent.putExtra( EXTRA_FILENAME, cacheName );
			pendingSaveName = cacheName;
			saveStartTime = System.currentTimeMillis();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				ContextCompat.startForegroundService( this, intent );
			else
				startService( intent );
		}
	}

	/**
	 * Starts an ordinary load unless one for the same name is already in flight; the reply arrives
	 * in AudioCacheLoaderReceiver.
	 */
	final void startLoader( String cacheName ) {
		if (cacheName != null && cacheName.length() > 0 && !cacheName.equals( loaderName )) {
			final Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( EXTRA_FILENAME, cacheName );
			loaderName = cacheName;
			startService( intent );
			if (cacheName.equals( queuedName )) queuedName = "";
		}
	}

	/**
	 * Field initializers run before this body, so mapListener is already set; stateListener is
	 * attached later in onCreate.
	 */
	public AudioCacheService() {
		this.currentName = "";
		this.queuedName = "";

		cacheMap = new AudioCacheMap( mapListener );
	}

	/**
	 * Receives delete results that come from AudioCacheMap and reports them as AudioCache
	 * broadcasts.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public void onDeleteResult( String uri, String path, boolean deleted ) {
			if (deleted)
				broadcastDeleted( uri, path );
			else
				broadcastErrorMessage( uri, getString( R.string.unable_to_delete_file, path ) );
		}
	};

	/**
	 * Makes cacheName current. If no map is registered under that name, the current map with sync,
	 * else an empty one, is registered right away and the loader's map later merges it. If one is
	 * registered, it is reused, and sync merges the old current map into it.
	 */
	private void switchTo( final String cacheName, boolean sync ) {
		AudioCacheMap newCacheMap = findMap( cacheName );
		if (newCacheMap == null) {
			if (!sync || cacheMap == null)
				cacheMap = new AudioCacheMap( mapListener );
			cacheMap.stateListener = stateListener;
			registerMap( cacheName, cacheMap );
			startLoader( cacheName );
		}
		else {
			newCacheMap.listener = mapListener;
			newCacheMap.stateListener = stateListener;
			if (sync && cacheMap != null && newCacheMap != cacheMap)
				newCacheMap.mergeFrom( cacheMap );
			cacheMap = newCacheMap;
		}

		// Set after the map is registered, so the name and the map change together.
		currentName = cacheName;
	}

	/**
	 * With no current name yet, the first name adopts the map in use, keeping entries added before
	 * any name was set. Otherwise the current map is registered and saved under its old name, and
	 * the switch runs without sync, so old entries do not leak into the new cache.
	 */
	public final void setCurrent( final String cacheName ) {
		if (cacheName.length() <= 0) return;
		if (cacheMap != null) {
			if (cacheName.equals( currentName )) return;
			if (currentName == null || currentName.length() <= 0) {
				switchTo( cacheName, true );
				return;
			}
			registerMap( currentName, cacheMap );
			saveCache( currentName );
		}

		switchTo( cacheName, false );
	}

	/**
	 * Changes and saves are stamped in milliseconds; a change is unsaved while its stamp is later
	 * than the start of the last successful save.
	 */
	private boolean isUnsaved() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Static, so it is shared by all instances and outlives a destroyed service; created on first
	 * registration.
	 */
	private static Map<String, AudioCacheMap> mapRegistry;
	private StatusListener statusListener;

	/**
	 * ArraySet ignores a uri that is already present, so adopting a download twice keeps a single
	 * entry.
	 */
	private void trackDownload( String uri ) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add( uri );
	}

	/**
	 * A null map removes the name's entry; an empty or null name is ignored.
	 */
	public static void registerMap( String cacheName, AudioCacheMap map ) {
		if (cacheName != null && cacheName.length() > 0) {
			if (mapRegistry == null)
				mapRegistry = new ConcurrentHashMap<>();
			if (mapRegistry == null) return;
			if (map != null) {
				mapRegistry.put( cacheName, map );
			}
			else
				mapRegistry.remove( cacheName );
		}
	}

	public static AudioCacheMap findMap( String cacheName ) {
		if (cacheName != null && cacheName.length() > 0 && mapRegistry != null) {
			return mapRegistry.get( cacheName );
		}

		return null;
	}

	/**
	 * Asks AudioCacheLoader to load another cache for merging into the current one. Names flagged
	 * not found in preferences and the current name are skipped, and the LOADED reply does the
	 * merge.
	 */
	public final void mergeAndDeleteCache( final String cacheName ) {
		if (cacheName.length() <= 0) return;

		if (cacheName.length() > 0) {
			boolean prefExists;
			if (cacheName.length() > 0) {
				final SharedPreferences prefs = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
				prefExists = prefs != null && prefs.getBoolean( "notfound_" + cacheName, false );
			}
			else
				prefExists = false;

			if (prefExists) return;
		}

		if (cacheName.equals( currentName )) return;

		final Intent intent = new Intent( this, AudioCacheLoader.class );
		intent.putExtra( EXTRA_FILENAME, cacheName );
		intent.putExtra( "com.draviren.djkumatiemak.extra.MERGE_AND_DELETE", true );
		startService( intent );
	}

	/**
	 * Plain download: the cached file is kept when present, and nothing plays on completion.
	 */
	public final boolean download( final String from ) {
		return enqueueDownload( from, false, false, null );
	}

	/**
	 * Low-key ongoing notification that alerts only once, so repeated progress updates stay
	 * silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), AudioCacheService.AUDIO_CACHE_CHANNEL_ID )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( Notification.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * A uri that is already tracked returns true without starting again. activeDownloads goes up
	 * and the service goes foreground only when a download is really started, after the checks
	 * below, so that the tracked uri brings the count down again.
	 */
	public final boolean enqueueDownload( final String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent ) {
		// isTracked accepts null, so this runs safely ahead of the null check below.
		if (isTracked( from )) return true;

		if (cacheMap == null) return false;
		if (from == null || from.length() <= 0) return false;
		// A cached entry whose file still exists is reported as already in cache; a missing file
		// falls through and is downloaded again.
		if (!overwrite && cacheMap.isCached( from )) {
			final String path = cacheMap.getPath( from );
			final File file = new File( path );
			if (file.exists()) {
				cacheMap.setState( from, CacheItem.CacheState.READY );
				broadcastAlreadyInCache( from, path );
				return true;
			}
		}

		// Offline requests fail without touching the map's state.
		if (!NetworkUtils.isAvailable()) {
			return false;
		}

		cacheMap.setState( from, CacheItem.CacheState.QUEUED );
		final File parentPath = new File( cacheMap.getDirectory() );
		parentPath.mkdirs();
		// The target directory is created and the new path stored before the downloader is
		// started, so the intent reads it back from the map.
		final String path = cacheMap.createPath( from );
		cacheMap.setPath( from, path );

		final Intent intent = new Intent( this, FileDownloader.class );
		intent.putExtra( EXTRA_FROM_URI, from );
		intent.putExtra( EXTRA_TO_PATH, cacheMap.getPath( from ) );
		intent.putExtra( "com.draviren.djkumatiemak.extra.ACCEPT_HEADER", "audio/*" );
		intent.putExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY", autoplay );
		// Carries the current cache name so results can be matched back even after a switch.
		intent.putExtra( "com.draviren.djkumatiemak.extra.AUDIO_CACHE_FILENAME", currentName );
		intent.putExtra( "com.draviren.djkumatiemak.extra.TIMESTAMP", System.currentTimeMillis() );
		if (autoplayIntent != null) intent.putExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT", autoplayIntent );

		// reject HTML responses
		intent.putExtra( "com.draviren.djkumatiemak.extra.OVERWRITE", false );
		final ArrayList<String> exceptions = new ArrayList<>();
		exceptions.add( "text/html" );
		intent.putStringArrayListExtra( "com.draviren.djkumatiemak.extra.UNACCEPTABLE_MIME_TYPES", exceptions );
		final Notification notification = getNotificationBuilder()
				.setContentText( "" )
				.build();
		// Counting and going foreground come before the downloader starts; tracking after it makes
		// later isTracked calls return true for this uri.
		activeDownloads++;
		startForeground( R.id.audio_download_notification, notification );
		startService( intent );

		trackDownload( from );
		return true;
	}

	/**
	 * Only queued or running downloads are cancelled; the downloader's CANCELLED broadcast then
	 * does the bookkeeping.
	 */
	public final void cancelDownload( final String from ) {
		if (cacheMap == null) return;
		if (from == null || from.length() <= 0) return;
		CacheItem.CacheState state = cacheMap.getState( from );

		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			final Intent intent = new Intent( "com.draviren.djkumatiemak.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class );
			intent.putExtra( EXTRA_FROM_URI, from );
			intent.putExtra( "com.draviren.djkumatiemak.extra.TIMESTAMP", System.currentTimeMillis() );
			intent.putExtra( "com.draviren.djkumatiemak.extra.AUDIO_CACHE_FILENAME", currentName );
			this.startService( intent );
		}
	}

	/**
	 * Returns false when offline, when there is no map, or when the uri is not cached. True means
	 * done or requested: an empty path changes nothing, a missing file just clears the entry, and
	 * an existing file is deleted asynchronously, with the entry cleared only if that works.
	 */
	public final boolean deleteCached( final String from ) {
		if (cacheMap == null) return false;
		if (from == null || from.length() <= 0) return false;

		if (!NetworkUtils.isAvailable()) return false;

		boolean inCache = cacheMap.isCached( from );
		if (!inCache) return false;

		final String path = cacheMap.getPath( from );
		if (path == null || path.length() <= 0) return true;

		final File file = new File( path );
		if (!file.exists()) {
			cacheMap.setCached( from, false );
			cacheMap.setState( from, CacheItem.CacheState.READY );
			return true;
		}

		final FileDeleteTask fileDeleteTask = new FileDeleteTask( new FileDeleteTask.FileDeleteCallback() {
			@Override
			public void onResult( boolean deleted ) {
				if (deleted) {
					cacheMap.setCached( from, false );
					cacheMap.setState( from, CacheItem.CacheState.READY );
					broadcastDeleted( from, path );
				}
				else
					broadcastErrorMessage( from, getString( R.string.unable_to_delete_file, path ) );
			}
		} );
		fileDeleteTask.execute( new String[]{ path } );

		return true;
	}

	/**
	 * Falls back to CacheItem.empty() once the map is gone after onDestroy.
	 */
	public final CacheItem getCacheItem( final String from ) {
		if (cacheMap != null)
			return cacheMap.getItem( from );
		else
			return CacheItem.empty();
	}

	/**
	 * Reports whether the map has an entry for the uri at all, while hasEntry reports the entry's
	 * cached flag.
	 */
	public final boolean isReady( final String from ) {
		if (cacheMap != null)
			return cacheMap.contains( from );
		else
			return false;
	}

	public final boolean hasEntry( final String from ) {
		if (cacheMap != null)
			return cacheMap.isCached( from );
		else
			return false;
	}

	public final void setFlag( final String from, boolean flag ) {
		if (cacheMap != null)
			cacheMap.setCached( from, flag );
	}

	public final void setSize( final String from, int size ) {
		if (cacheMap != null)
			cacheMap.setSize( from, size );
	}

	public final void setState( final String from, CacheItem.CacheState state ) {
		if (cacheMap != null)
			cacheMap.setState( from, state );
	}

	public final String getPath( final String from ) {
		if (cacheMap != null)
			return cacheMap.getPath( from );
		else
			return "";
	}

	/**
	 * START and SET_ITEM only bring the service up; SAVE_CACHE and LOAD_CACHE fall back to the
	 * current name when none is given. START_NOT_STICKY means the system does not restart the
	 * service after killing it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		final String action = intent.getAction();

		if (action.equals( AudioCacheService.ACTION_START )) {

		}
		else
		if (action.equals( AudioCacheService.ACTION_SAVE_CACHE )) {
			String cacheName = intent.getStringExtra( EXTRA_FILENAME );
			if ((cacheName == null || cacheName.length() == 0) && currentName != null && currentName.length() > 0)
				cacheName = currentName;
			// With ONLY_IF_CHANGED set, the save runs only when isUnsaved is true.
			if (!intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.ONLY_IF_CHANGED", false ) || isUnsaved())
				saveCache( cacheName );
		}
		else
		if (action.equals( AudioCacheService.ACTION_LOAD_CACHE )) {
			String cacheName = intent.getStringExtra( EXTRA_FILENAME );
			if ((cacheName == null || cacheName.length() == 0) && currentName != null && currentName.length() > 0)
				cacheName = currentName;
			startLoader( cacheName );
		}
		else
		if (action.equals( AudioCacheService.ACTION_SET_ITEM )) {

		}
		else
		if (action.equals( AudioCacheService.ACTION_DOWNLOAD )) {
			final String from = intent.getStringExtra( EXTRA_FROM_URI );
			enqueueDownload( from, intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.OVERWRITE", false ), intent.getBooleanExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY", false ), (PendingIntent) intent.getParcelableExtra( "com.draviren.djkumatiemak.extra.AUTOPLAY_INTENT" ) );
		}
		else
		if (action.equals( AudioCacheService.ACTION_DELETE )) {
			final String from = intent.getStringExtra( EXTRA_FROM_URI );
			deleteCached( from );
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
		NetworkUtils.init( getApplicationContext() );
		// All cached files and new download paths live under files/audio_cache in app storage.
		AudioCacheMap.setDirectory( new File( getFilesDir(), "audio_cache" ).getPath() );
		notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

		// Channels exist from Android O on; the channel is low importance and hidden on the lock
		// screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan =
					new NotificationChannel( AudioCacheService.AUDIO_CACHE_CHANNEL_ID, getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			chan.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			chan.setShowBadge( false );
			chan.enableLights( false );
			chan.enableVibration( false );
			notificationManager.createNotificationChannel( chan );
		}

		// The constructor's map is kept unless it is AudioCacheMap.EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap( mapListener );
		this.cacheMap.stateListener = stateListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.draviren.djkumatiemak.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.draviren.djkumatiemak.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.draviren.djkumatiemak.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.draviren.djkumatiemak.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.draviren.djkumatiemak.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver( downloaderReceiver, filter );
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.draviren.djkumatiemak.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.draviren.djkumatiemak.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.draviren.djkumatiemak.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver( saverReceiver, filter );
				// Resetting the in-flight names means replies to saves or loads from before this
				// start are ignored.
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.draviren.djkumatiemak.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.draviren.djkumatiemak.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.draviren.djkumatiemak.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.draviren.djkumatiemak.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver( loaderReceiver, filter );
				loaderName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

	/**
	 * Receivers are removed before the final save, so this instance never hears that save's reply.
	 * Detaching the listeners keeps a map that may stay in the static registry from calling back
	 * into a destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			pendingSaveName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loaderName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		persistIfChanged();

		if (cacheMap != null) {
			cacheMap.stateListener = null;
			cacheMap.listener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved( Intent rootIntent ) {
		super.onTaskRemoved( rootIntent );
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return new ServiceBinder<AudioCacheService>( this );
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind( Intent intent ) {
		return true;
	}

	/**
	 * Every outgoing broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category to match.
	 */
	public static final String ACTION_START = "com.draviren.djkumatiemak.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.draviren.djkumatiemak.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.draviren.djkumatiemak.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.draviren.djkumatiemak.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.draviren.djkumatiemak.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.draviren.djkumatiemak.AudioCache.action.DELETE";

	/**
	 * Carries the cache name to the saver and loader and back in their replies and in LOADED,
	 * SAVED and CANCELLED broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.draviren.djkumatiemak.extra.FILENAME";

	public static final String BROADCAST_DOWNLOADING = "com.draviren.djkumatiemak.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.draviren.djkumatiemak.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_LOADED = "com.draviren.djkumatiemak.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DELETED = "com.draviren.djkumatiemak.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.draviren.djkumatiemak.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.draviren.djkumatiemak.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "com.draviren.djkumatiemak.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.draviren.djkumatiemak.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "com.draviren.djkumatiemak.AudioCache.broadcast.SAVED";

	static final String EXTRA_FROM_URI = "com.draviren.djkumatiemak.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.draviren.djkumatiemak.extra.TO_PATH";
	static final String EXTRA_FILE = "com.draviren.djkumatiemak.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.draviren.djkumatiemak.extra.ERROR_MESSAGE";

	/**
	 * Uris whose end this service still waits for; null when empty.
	 */
	private Set<String> pendingDownloads;

	final boolean isTracked( String url ) {
		return pendingDownloads != null && url != null && pendingDownloads.contains( url );
	}

	void broadcastDownloading( String url, String path ) {
		broadcastManager.sendBroadcast( new Intent()
				.setAction( BROADCAST_DOWNLOADING )
				.addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( EXTRA_FROM_URI, url )
				.putExtra( EXTRA_TO_PATH, path )
		);
	}

	final void broadcastDownloaded( String url, String path ) {
		broadcastManager.sendBroadcast( new Intent()
				.setAction( BROADCAST_DOWNLOADED )
				.addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( EXTRA_FROM_URI, url )
				.putExtra( EXTRA_TO_PATH, path )
		);
	}

	final void broadcastLoaded( String filename ) {
		broadcastManager.sendBroadcast( new Intent()
						.setAction( BROADCAST_LOADED )
						.addCategory( Intent.CATEGORY_DEFAULT )
						.putExtra( EXTRA_FILENAME, filename )
		);
	}

	void broadcastSaved( String filename ) {
		broadcastManager.sendBroadcast( new Intent()
						.setAction( BROADCAST_SAVED )
						.addCategory( Intent.CATEGORY_DEFAULT )
						.putExtra( EXTRA_FILENAME, filename )
		);
	}

	final void broadcastCancelled( String filename ) {
		broadcastManager.sendBroadcast( new Intent()
						.setAction( BROADCAST_CANCELLED )
						.addCategory( Intent.CATEGORY_DEFAULT )
						.putExtra( EXTRA_FILENAME, filename )
		);
	}

	final void broadcastDeleted( String uri, String path ) {
		broadcastManager.sendBroadcast( new Intent()
				.setAction( BROADCAST_DELETED )
				.addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( EXTRA_FROM_URI, uri )
				.putExtra( EXTRA_TO_PATH, path )
		);
	}

	void broadcastAlreadyInCache( String url, String path ) {
		broadcastManager.sendBroadcast( new Intent()
				.setAction( BROADCAST_ALREADY_IN_CACHE )
				.addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( EXTRA_FROM_URI, url )
				.putExtra( EXTRA_TO_PATH, path )
		);
	}

	/**
	 * Generic error with an empty EXTRA_FILE and no message.
	 */
	final void broadcastError() {
		broadcastManager.sendBroadcast( new Intent()
							.setAction( BROADCAST_ERROR )
							.addCategory( Intent.CATEGORY_DEFAULT )
							.putExtra( EXTRA_FILE, "" )
		);
	}

	/**
	 * Error for a uri, with the text in EXTRA_ERROR_MESSAGE, unlike the downloader-error path,
	 * which puts its text in EXTRA_FILE.
	 */
	final void broadcastErrorMessage( String file, String message ) {
		broadcastManager.sendBroadcast( new Intent()
						.setAction( BROADCAST_ERROR )
						.addCategory( Intent.CATEGORY_DEFAULT )
						.putExtra( EXTRA_ERROR_MESSAGE, message )
						.putExtra( EXTRA_FILE, file )
		);
	}

	private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

	/**
	 * Every state change reported by the current map stamps lastChangeTime, so the map counts as
	 * unsaved, then is broadcast with the state name and passed on to statusListener when it is
	 * set.
	 */
	private StatusListener stateListener = new StatusListener() {
		@Override
		public void onStateChanged( String uri, CacheItem.CacheState state ) {
			lastChangeTime = System.currentTimeMillis();
			broadcastManager.sendBroadcast( new Intent()
					.setAction( BROADCAST_STATUS_CHANGE )
					.addCategory( Intent.CATEGORY_DEFAULT )
					.putExtra( EXTRA_STATUS, state.name() )
					.putExtra( EXTRA_FILE, uri ) );
			if (statusListener != null) statusListener.onStateChanged( uri, state );
		}
	};

	public static final String EXTRA_STATUS = "com.draviren.djkumatiemak.extra.STATUS";

	/**
	 * Stores notfound_<name> in the "AudioCacheService" preferences, which mergeAndDeleteCache
	 * checks; apply writes to disk asynchronously.
	 */
	private static void markNotFound( Context context, String filename ) {
		if (filename != null && filename.length() > 0) {
			if (filename.length() > 0) {
				final SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
				if (prefs != null) {
					final SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putBoolean( "notfound_" + filename, true );
						editor.apply();
					}
				}
			}
		}
	}
}
