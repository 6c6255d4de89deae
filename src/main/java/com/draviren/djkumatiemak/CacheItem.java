package com.draviren.djkumatiemak;

/**
 * What the download cache knows of one uri: whether its file is kept in the cache, where, the
 * item's state, and its size field (the screens reset it to 0 to restart a track).
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * One instance serves every unknown uri, so a change to it shows up for all of them.
	 */
	private static final CacheItem EMPTY=new CacheItem();

	/** The file at path is in the cache. */
	public boolean kept;
	public String path="";
	public CacheState state=CacheState.NONE;
	public int size;

	/** The one shared item for a uri the cache does not know. */
	public static CacheItem empty() {
		return EMPTY;
	}

	/**
	 * A field-by-field copy, which later changes to this item do not reach.
	 */
	CacheItem copy() {
		CacheItem item=new CacheItem();
		item.kept=kept;
		item.path=path;
		item.state=state;
		item.size=size;
		return item;
	}
}
