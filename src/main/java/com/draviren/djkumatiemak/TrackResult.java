package com.draviren.djkumatiemak;

/**
 * What a look-up found out about a track: a live stream's status figures and the song it plays,
 * or a file's tags.
 */
public class TrackResult {
	private static final TrackResult EMPTY=new TrackResult();

	/** Non-zero while the stream is on air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	/**
	 * The text fields start empty rather than null, so a result without tags shows blanks.
	 */
	public String artist="";
	public String album="";
	public String year="";
	/**
	 * Only this package sets the song title; others read it through getSongTitle.
	 */
	String songTitle="";

	/** The one shared result that stands for nothing found; compare with it by identity. */
	public static TrackResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
