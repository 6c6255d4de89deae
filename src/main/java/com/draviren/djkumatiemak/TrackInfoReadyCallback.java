/*
 * Callback that fills the activity's track info when a lookup finishes. Title and description come
 * from the AudioItem, and artist, album and year come from the TrackInfo, or are left blank when
 * it is null. It removes dialog 3, updates the views, sets showingTrackInfo, stops the spinner and
 * then shows dialog 2.
 */
package com.draviren.djkumatiemak;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio563810 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio563810 audioPlayer, AudioItem audioTrack) {
		activity = audioPlayer;
		item = audioTrack;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		activity.removeDialog(3);

		Audio563810.clearTrackInfo(activity);

		activity.trackInfoTitle = item.title;

		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio563810.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;

		Audio563810.stopRefreshSpinner(activity);
		activity.showDialog(2);
	}
}
