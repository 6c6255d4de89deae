package com.draviren.djkumatiemak;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's details off the main thread and hands them to the caller's callback: a
 * Listener gets every result (the empty one when nothing was found), a TrackLoader.LoadListener
 * gets a stream's figures or the error, a TrackInfoCallback gets a file's tags or null.
 */
public abstract class MetadataLoadTask<Params> extends AsyncTask<Params,Void,TrackResult> {
	public interface Listener {
		void onMetadataLoaded(TrackResult result);
	}

	private final Listener listener;
	private final TrackLoader.LoadListener loadListener;
	private final TrackInfoCallback infoCallback;
	/** Set by a failed look-up: what failed, and one of TrackLoader's ERROR_ codes. */
	protected String failedUri;
	protected int failure;

	protected MetadataLoadTask(Listener listener) {
		this(listener,null,null);
	}

	protected MetadataLoadTask(TrackLoader.LoadListener loadListener) {
		this(null,loadListener,null);
	}

	protected MetadataLoadTask(TrackInfoCallback infoCallback) {
		this(null,null,infoCallback);
	}

	private MetadataLoadTask(Listener listener,TrackLoader.LoadListener loadListener,TrackInfoCallback infoCallback) {
		this.listener=listener;
		this.loadListener=loadListener;
		this.infoCallback=infoCallback;
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		// A Listener never gets null; the empty result stands for nothing found.
		if (listener!=null) listener.onMetadataLoaded(result!=null?result:TrackResult.empty());
		if (loadListener!=null) {
			// On failure a LoadListener hears both: onError first, then onLoaded with the empty
			// result.
			if (result==null) loadListener.onError(failedUri,failure);
			loadListener.onLoaded(result!=null?result:TrackResult.empty());
		}
		if (infoCallback!=null) {
			// A TrackInfoCallback gets null, not empty info, when nothing was found.
			TrackInfo info=null;
			if (result!=null) {
				info=new TrackInfo();
				info.artist=result.artist;
				info.album=result.album;
				info.year=result.year;
			}
			infoCallback.onTrackInfo(info);
		}
	}

	/** Reads the tags of the retriever's data source; null when it holds none. */
	static TrackResult readTags(MediaMetadataRetriever retriever) {
		TrackResult result=new TrackResult();
		result.songTitle=tag(retriever,MediaMetadataRetriever.METADATA_KEY_TITLE);
		result.artist=tag(retriever,MediaMetadataRetriever.METADATA_KEY_ARTIST);
		result.album=tag(retriever,MediaMetadataRetriever.METADATA_KEY_ALBUM);
		result.year=tag(retriever,MediaMetadataRetriever.METADATA_KEY_YEAR);
		// tag() never returns null, so the joined string is empty only when every tag is empty.
		boolean none=(result.songTitle+result.artist+result.album+result.year).isEmpty();
		return none?null:result;
	}

	private static String tag(MediaMetadataRetriever retriever,int key) {
		String value=retriever.extractMetadata(key);
		return value!=null?value.trim():"";
	}
}
