/*
 * Runnable that removes dialog 3 from the stored activity and shows a long toast saying track info
 * is unavailable.
 */
package com.draviren.djkumatiemak;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio563810 activity;

	TrackInfoErrorRunnable(Audio563810 audioPlayer) {
		activity = audioPlayer;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
