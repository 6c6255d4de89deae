/*
 * Closes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.draviren.djkumatiemak;

import android.widget.Toast;

final class Audio563530ErrorRunnable implements Runnable {
  final Audio563530 activity;
    
  Audio563530ErrorRunnable(Audio563530 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
