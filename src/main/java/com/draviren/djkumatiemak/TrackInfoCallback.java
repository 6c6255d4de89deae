package com.draviren.djkumatiemak;

/**
 * Receives the tags a file look-up found, or null when it found none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
