package com.draviren.djkumatiemak;

/**
 * The tags of an audio file, as the track-info dialog shows them.
 */
public class TrackInfo {
	/**
	 * All tags are held as text, the year included.
	 */
	public String artist;
	public String album;
	public String year;
}
