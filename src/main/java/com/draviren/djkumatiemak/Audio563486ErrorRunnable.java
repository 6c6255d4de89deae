/*
 * Closes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.draviren.djkumatiemak;

import android.widget.Toast;

final class Audio563486ErrorRunnable implements Runnable {
  final Audio563486 activity;
    
  Audio563486ErrorRunnable(Audio563486 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
