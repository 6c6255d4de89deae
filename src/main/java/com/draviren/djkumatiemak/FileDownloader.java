/*
 * Fetches files on the worker thread of an IntentService, which handles the queued requests one
 * after another, and reports each step through LocalBroadcastManager. A cancel is acted on in
 * onStartCommand, which sees each intent as it arrives, and not in onHandleIntent, which only sees
 * it after the download ahead of it is done. The two threads share the cancelled map, the running
 * uri and the open connection. Every broadcast copies FROM_URI and AUDIO_CACHE_FILENAME from its
 * request.
 */
package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a time over HTTP for AudioCacheService, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. An answer of a refused MIME type is an error. A CANCEL stops the
 * download of its uri that is running, or drops the ones queued before it.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL="com.draviren.djkumatiemak.FileDownloader.action.CANCEL";
	private static final String BROADCAST="com.draviren.djkumatiemak.FileDownloader.broadcast.";
	private static final String EXTRA="com.draviren.djkumatiemak.extra.";

	/** Cancelled uris, with the time of the cancel: downloads asked for before it are dropped. */
	private final Map<String,Long> cancelled=new ConcurrentHashMap<>();
	private volatile String runningUri;
	private volatile HttpURLConnection connection;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// The cancel time defaults to now. A request stamped 1000 is dropped by a cancel at 1500,
		// but a new one stamped 2000 still runs.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri=intent.getStringExtra(EXTRA+"FROM_URI");
			if (uri!=null) {
				cancelled.put(uri,intent.getLongExtra(EXTRA+"TIMESTAMP",System.currentTimeMillis()));
				HttpURLConnection running=connection;
				// Disconnecting from this thread makes the worker's blocked connect or read throw,
				// so the running download ends at once.
				if (uri.equals(runningUri) && running!=null) running.disconnect();
			}
		}
		// The cancel intent is still queued, and onHandleIntent returns at once for it.
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null || ACTION_CANCEL.equals(intent.getAction())) return;
		String from=intent.getStringExtra(EXTRA+"FROM_URI");
		String to=intent.getStringExtra(EXTRA+"TO_PATH");
		long timestamp=intent.getLongExtra(EXTRA+"TIMESTAMP",0);
		// Cleared in the finally, so a later cancel of this uri disconnects nothing that belongs
		// to the next request.
		runningUri=from;
		try {
			if (isCancelled(from,timestamp)) {
				send(base(intent,"CANCELLED"));
				return;
			}
			File target=new File(to);
			// A file already at the target is reported as downloaded without fetching it, unless
			// OVERWRITE is set.
			if (target.exists() && !intent.getBooleanExtra(EXTRA+"OVERWRITE",false)) {
				broadcastDownloaded(intent);
				return;
			}
			send(withPath(intent,"DOWNLOADING"));
			String error=download(intent,from,target,timestamp);
			// A cancel is checked before the error, because a disconnect also shows up as an error
			// string.
			if (isCancelled(from,timestamp)) send(base(intent,"CANCELLED"));
			else if (error!=null) send(base(intent,"ERROR").putExtra(EXTRA+"ERROR_MESSAGE",error));
			else broadcastDownloaded(intent);
		} finally {
			runningUri=null;
		}
	}

	/**
	 * The map is never cleared. A request with no TIMESTAMP gets 0, so any cancel ever recorded
	 * for its uri drops it.
	 */
	private boolean isCancelled(String uri,long timestamp) {
		Long cancelledAt=cancelled.get(uri);
		return cancelledAt!=null && timestamp<=cancelledAt;
	}

	/** Null when the file arrived whole at the target path, else what went wrong. */
	private String download(Intent intent,String from,File target,long timestamp) {
		// Bytes go to target.part, and the target only appears through the rename once the file is
		// whole. The finally always deletes the part file, and after a rename that delete finds
		// nothing.
		File part=new File(target.getPath()+".part");
		try {
			HttpURLConnection http=(HttpURLConnection)new URL(from).openConnection();
			// Published so that onStartCommand can disconnect it.
			connection=http;
			try {
				String accept=intent.getStringExtra(EXTRA+"ACCEPT_HEADER");
				if (accept!=null) http.setRequestProperty("Accept",accept);
				http.setConnectTimeout(15000);
				http.setReadTimeout(30000);
				// Any response code other than 200 is an error.
				if (http.getResponseCode()!=HttpURLConnection.HTTP_OK) return "HTTP "+http.getResponseCode()+" for "+from;
				String type=http.getContentType();
				ArrayList<String> refused=intent.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES");
				if (type!=null && refused!=null) {
					// The parameters are cut off and the match ignores case, so "Audio/MPEG;
					// charset=x" is compared as "Audio/MPEG".
					String mimeType=type.split(";")[0].trim();
					for (String refusedType:refused) {
						if (refusedType.equalsIgnoreCase(mimeType)) return "Refused "+mimeType+" from "+from;
					}
				}
				// This is -1 when the length is unknown, and that is sent on as TOTAL_BYTES.
				long total=http.getContentLengthLong();
				long done=0;
				long reported=0;
				File dir=target.getParentFile();
				if (dir!=null) dir.mkdirs();
				try (InputStream in=http.getInputStream();OutputStream out=new FileOutputStream(part)) {
					byte[] buffer=new byte[16384];
					// The loop stops at end of stream, where read returns -1, or as soon as the
					// uri is cancelled.
					for (int n=in.read(buffer);n>0 && !isCancelled(from,timestamp);n=in.read(buffer)) {
						out.write(buffer,0,n);
						done+=n;
						// Progress is reported after each further 64 KiB. With full 16384-byte
						// reads that is every fourth read.
						if (done-reported>=65536) {
							reported=done;
							broadcastProgress(intent,done,total);
						}
					}
				}
				if (isCancelled(from,timestamp)) return "Cancelled";
				// A last report gives the exact byte count, which the 64 KiB steps may have
				// skipped.
				broadcastProgress(intent,done,total);
				if (!part.renameTo(target)) return "Cannot write "+target;
				return null;
			} finally {
				// The field is cleared before disconnecting, so a cancel arriving later does not
				// disconnect a closed connection.
				connection=null;
				http.disconnect();
			}
		} catch (IOException|RuntimeException e) {
			// A cancel disconnects from another thread, which can surface as either kind.
			return e.toString();
		} finally {
			part.delete();
		}
	}

	private void broadcastProgress(Intent request,long done,long total) {
		send(withPath(request,"PROGRESS").putExtra(EXTRA+"PROGRESS_BYTES",done).putExtra(EXTRA+"TOTAL_BYTES",total));
	}

	private void broadcastDownloaded(Intent request) {
		Intent intent=withPath(request,"DOWNLOADED");
		intent.putExtra(EXTRA+"AUTOPLAY",request.getBooleanExtra(EXTRA+"AUTOPLAY",false));
		PendingIntent autoplay=request.getParcelableExtra(EXTRA+"AUTOPLAY_INTENT");
		if (autoplay!=null) intent.putExtra(EXTRA+"AUTOPLAY_INTENT",autoplay);
		send(intent);
	}

	private static Intent withPath(Intent request,String what) {
		return base(request,what).putExtra(EXTRA+"TO_PATH",request.getStringExtra(EXTRA+"TO_PATH"));
	}

	private static Intent base(Intent request,String what) {
		Intent intent=new Intent(BROADCAST+what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA+"FROM_URI",request.getStringExtra(EXTRA+"FROM_URI"));
		intent.putExtra(EXTRA+"AUDIO_CACHE_FILENAME",request.getStringExtra(EXTRA+"AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
