package com.draviren.djkumatiemak;

final class TrackLoadCallback implements TrackLoader.LoadListener {
	final Audio563810 activity;
	final AudioItem item;

	TrackLoadCallback(Audio563810 audioPlayer, AudioItem audioTrack) {
		activity = audioPlayer;
		item = audioTrack;
	}

	@Override
	public final void onLoaded(final TrackResult ti) {
		Audio563810.onTrackInfoReady(activity, item, ti);
	}

	@Override
	public final void onError(final String html, final int idx) {
		// keep the response only for the failure codes -3 and -1
		if ((idx == -3) || (idx == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
