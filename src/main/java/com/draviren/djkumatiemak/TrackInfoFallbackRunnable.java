/*
 * Runnable that fills the activity's track info from the AudioItem alone. Title and description
 * come from the item, and artist, album, year and shoutcast are left blank. It first removes
 * dialog 3, clears the old info and stops the spinner, then refreshes the views, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.draviren.djkumatiemak;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio563810 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio563810 audioPlayer, AudioItem audioTrack) {
		activity = audioPlayer;
		item = audioTrack;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Audio563810.clearTrackInfo(activity);
		Audio563810.stopRefreshSpinner(activity);

		activity.trackInfoTitle = item.title;
		// the following info is not known and left empty
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio563810.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
