/*
 * Load listener that passes a successful TrackResult, with the activity and item, to
 * Audio563810.onTrackInfoReady. On error it only stores the HTML on the activity, and only for the
 * two status-page codes.
 */
package com.draviren.djkumatiemak;

final class TrackLoadCallback implements TrackLoader.LoadListener {
	final Audio563810 activity;
	final AudioItem item;

	TrackLoadCallback(Audio563810 audioPlayer, AudioItem audioTrack) {
		activity = audioPlayer;
		item = audioTrack;
	}

	@Override
	public final void onLoaded(final TrackResult result) {
		Audio563810.onTrackInfoReady(activity, item, result);
	}

	@Override
	public final void onError(final String html, final int status) {
		// keep the response only for the failure codes -3 and -1
		if ((status == TrackLoader.ERROR_NOT_A_STATUS_PAGE) || (status == TrackLoader.ERROR_NO_STATUS_PAGE)) {
			activity.lastBadHtml = html;
		}
	}
}
