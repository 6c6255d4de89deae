package com.draviren.djkumatiemak;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file by its uri: a remote file, or a file on the device.
 */
public class MediaFileMetadataTask extends MetadataLoadTask<String> {
	public MediaFileMetadataTask(Listener listener) {
		super(listener);
	}

	public MediaFileMetadataTask(TrackInfoCallback infoCallback) {
		super(infoCallback);
	}

	@Override
	protected TrackResult doInBackground(String... uris) {
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		try {
			// Remote uris use the header-map overload. The map is empty, so no extra headers are
			// sent.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) retriever.setDataSource(uris[0],new HashMap<String,String>());
			else retriever.setDataSource(uris[0]);
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A source that cannot be read gives null, the same as a file without tags.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing held
			}
		}
	}
}
