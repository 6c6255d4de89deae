package com.draviren.djkumatiemak;

/**
 * How podcast episodes are played: streamed from their address.
 */
public enum PodcastPlayerType {
	/**
	 * PodcastPreferences stores this constant by name and uses it as the default.
	 */
	STREAM
}
