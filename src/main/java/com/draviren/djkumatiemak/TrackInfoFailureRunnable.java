/*
 * Closes the getting-track-info dialog on the activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.draviren.djkumatiemak;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio563794 activity;

    TrackInfoFailureRunnable(Audio563794 activity) { this.activity = activity; }

    @Override
    public final void run() {
        activity.removeDialog(Audio563794.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
