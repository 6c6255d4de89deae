package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map in the app's file named by extra FILENAME, registers it with
 * AudioCacheService under that name, then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_MERGE_AND_DELETE="com.draviren.djkumatiemak.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent loads nothing and broadcasts nothing.
		if (intent==null) return;
		String name=intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try (InputStream in=openFileInput(name)) {
			// The map is registered under its file name, without a delete listener.
			AudioCacheService.registerMap(name,AudioCacheMap.readFrom(in,null));
			result="LOADED";
		} catch (FileNotFoundException e) {
			result="FILE_NOT_FOUND";
		} catch (IOException|RuntimeException e) {
			result="ERROR";
		}
		// The action ends in LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed from the
		// request and is false when it was absent.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.draviren.djkumatiemak.AudioCacheLoader.broadcast."+result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheSaver.EXTRA_FILENAME,name)
				.putExtra(EXTRA_MERGE_AND_DELETE,intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)));
	}
}
