package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under the name in extra FILENAME to the app's file of that name,
 * then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME="com.draviren.djkumatiemak.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// From O, a service started with startForegroundService must call startForeground soon
		// after. Doing it on each start command covers every start.
		goForeground(this);
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name=intent!=null?intent.getStringExtra(EXTRA_FILENAME):null;
		// A null or unregistered name finds no map and ends as ERROR.
		AudioCacheMap map=AudioCacheService.findMap(name);
		String result="ERROR";
		if (map!=null) {
			// MODE_PRIVATE replaces the whole file.
			try (OutputStream out=openFileOutput(name,Context.MODE_PRIVATE)) {
				map.writeTo(out);
				result="SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.draviren.djkumatiemak.AudioCacheSaver.broadcast."+result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME,name));
	}

	/** Started with startForegroundService, a cache worker shows the download notification while it works. */
	static void goForeground(Service service) {
		// Below O the service does not go foreground and no notification is built.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return;
		Notification notification=new Notification.Builder(service,"audio_cache")
				.setContentTitle(service.getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
		// Every cache worker uses this one notification id, so they share a single notification.
		service.startForeground(R.id.audio_cache_work_notification,notification);
	}
}
