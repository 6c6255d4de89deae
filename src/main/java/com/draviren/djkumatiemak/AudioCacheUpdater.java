/*
 * Works as a foreground worker and writes one finished download into a cache map. It uses the map
 * AudioCacheService has registered under the file name, else the map read from that file, else a
 * new empty one. The entry gets the path and is marked kept and DOWNLOADED, and then the whole map
 * is written back to the file.
 */
package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in another cache's file than the current one (action
 * SET_DOWNLOADED: extras AUDIO_CACHE_FILENAME, KEY and PATH), then broadcasts SAVED with the
 * download's autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA="com.draviren.djkumatiemak.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null || !"com.draviren.djkumatiemak.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String name=intent.getStringExtra(EXTRA+"AUDIO_CACHE_FILENAME");
		String key=intent.getStringExtra(EXTRA+"KEY");
		String path=intent.getStringExtra(EXTRA+"PATH");
		// Starts as the ERROR broadcast, so any exception below leaves that one to be sent.
		Intent result=new Intent("com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map=AudioCacheService.findMap(name);
			if (map==null) {
				try (InputStream in=openFileInput(name)) {
					map=AudioCacheMap.readFrom(in,null);
				} catch (FileNotFoundException e) {
					// No file yet, so the download opens a new map.
					map=new AudioCacheMap(null);
				}
			}
			// A registered map is changed in place, so the live cache sees the download as well.
			map.setPath(key,path);
			map.setCached(key,true);
			map.setState(key,CacheItem.CacheState.DOWNLOADED);
			try (OutputStream out=openFileOutput(name,Context.MODE_PRIVATE)) {
				map.writeTo(out);
			}
			result=new Intent("com.draviren.djkumatiemak.AudioCacheUpdater.broadcast.SAVED")
					.putExtra(EXTRA+"PATH",path)
					.putExtra(EXTRA+"AUTOPLAY",intent.getBooleanExtra(EXTRA+"AUTOPLAY",false));
			// The autoplay pending intent is passed on only when the caller gave one.
			PendingIntent autoplay=intent.getParcelableExtra(EXTRA+"AUTOPLAY_INTENT");
			if (autoplay!=null) result.putExtra(EXTRA+"AUTOPLAY_INTENT",autoplay);
		} catch (IOException|RuntimeException e) {
			// reported as ERROR
		}
		// KEY goes with both outcomes, so receivers can tell which download the result is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA+"KEY",key));
	}
}
