package com.draviren.djkumatiemak;

/**
 * Told of every change of a cached item's state.
 */
public interface StatusListener {
	/**
	 * uri names the cached item whose state changed.
	 */
	void onStateChanged(String uri,CacheItem.CacheState state);
}
