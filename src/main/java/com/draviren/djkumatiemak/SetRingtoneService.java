/*
 * Runs on the IntentService worker, which handles one intent at a time. onHandleIntent reads the
 * item, asset folder and sound type from the extras and turns any item that is not a playable,
 * non-live file into a failure. Otherwise it passes them to setAsDefault. Every handled intent
 * ends in exactly one local broadcast, RINGTONE_SET with the MediaStore URI or ERROR with the
 * exception text, and both carry the type and the item back.
 */
package com.draviren.djkumatiemak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies it to the shared
 * folder for that kind of sound, registers the copy with MediaStore as that kind and makes it the
 * default, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX="com.draviren.djkumatiemak.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM=PREFIX+"AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER=PREFIX+"AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE=PREFIX+"RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE=PREFIX+"ERROR_MESSAGE";
	private static final String EXTRA_RINGTONE_URI=PREFIX+"RINGTONE_URI";
	private static final String BROADCAST_RINGTONE_SET=PREFIX+"RINGTONE_SET";
	private static final String BROADCAST_ERROR=PREFIX+"ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted IntentService can be handed a null intent; there is then nothing to act on,
		// and no broadcast is sent.
		if (intent==null) return;
		AudioItem item=intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder=intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE, and the same value is echoed in the result
		// broadcast.
		int type=intent.getIntExtra(EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// Unusable items are thrown as an IOException so they leave through the same ERROR
			// broadcast as copy or MediaStore failures.
			if (item==null || !item.isPlayable() || item.source.isLive()) throw new IOException("Not a file: "+(item!=null?item.uri:null));
			Uri uri=setAsDefault(item,folder,type);
			result=new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI,uri);
		} catch (IOException|RuntimeException e) {
			result=new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,e.toString());
		}
		// LocalBroadcastManager matches categories as an IntentFilter does, so receivers must list
		// CATEGORY_DEFAULT to get this intent.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE,type);
		// The item goes back even when null, so a listener can tell which request the answer
		// belongs to.
		result.putExtra(EXTRA_AUDIO_ITEM,item);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri setAsDefault(AudioItem item,String folder,int type) throws IOException {
		// Any type other than notification or alarm, including a combined mask, lands in the
		// ringtones folder.
		String directory=type==RingtoneManager.TYPE_NOTIFICATION?Environment.DIRECTORY_NOTIFICATIONS:type==RingtoneManager.TYPE_ALARM?Environment.DIRECTORY_ALARMS:Environment.DIRECTORY_RINGTONES;
		File dir=Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot make "+dir);
		// The copy takes the source's last path segment as its name, so setting the same track
		// again overwrites the earlier copy.
		String name=Uri.parse(item.uri).getLastPathSegment();
		File copy=new File(dir,name);
		// A bundled asset is opened under the optional folder, so folder "audio" and uri "a.mp3"
		// open "audio/a.mp3". Any other item is fetched by URL. Both streams close when the block
		// ends, even on failure.
		try (InputStream in=item.isAsset()?getAssets().open(folder!=null && folder.length()>0?folder+"/"+item.uri:item.uri):new URL(item.uri).openStream();
				OutputStream out=new FileOutputStream(copy)) {
			byte[] buffer=new byte[8192];
			for (int n=in.read(buffer);n>0;n=in.read(buffer)) out.write(buffer,0,n);
		}
		String extension=MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values=new ContentValues();
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			// MediaStore finds the copy by its folder and name; it no longer takes a path.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH,directory+"/");
			values.put(MediaStore.MediaColumns.DISPLAY_NAME,name);
		} else values.put(MediaStore.MediaColumns.DATA,copy.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE,item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,mimeType!=null?mimeType:"audio/*");
		// For each of the three known types exactly one kind flag is true, and IS_MUSIC is cleared
		// so the copy is not listed as a song.
		values.put(MediaStore.Audio.Media.IS_RINGTONE,type==RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION,type==RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM,type==RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC,false);
		Uri uri=getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,values);
		if (uri==null) throw new IOException("MediaStore refused "+copy);
		// Writing the default sound changes system settings, which needs the write-settings
		// permission the screen obtains beforehand.
		RingtoneManager.setActualDefaultRingtoneUri(this,type,uri);
		return uri;
	}
}
