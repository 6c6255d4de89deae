package com.draviren.djkumatiemak;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio563794 outer;

    TrackInfoFailureRunnable(Audio563794 c) { outer = c; }

    @Override
    public final void run() {
        outer.removeDialog(Audio563794.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
