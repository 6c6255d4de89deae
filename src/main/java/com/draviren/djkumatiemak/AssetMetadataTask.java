/*
 * Reads the tags of one bundled track on the task's background thread: the asset's descriptor is
 * handed to a MediaMetadataRetriever, and the base task's readTags turns the retriever into the
 * result, or the task yields null when reading fails.
 */
package com.draviren.djkumatiemak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {
	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	public AssetMetadataTask(TrackInfoCallback infoCallback) {
		super(infoCallback);
	}

	@Override
	protected TrackResult doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		// Only the first descriptor is read, and the try block closes it however the read ends.
		try (AssetFileDescriptor afd=files[0]) {
			retriever.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			return readTags(retriever);
		} catch (IOException|RuntimeException e) {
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
