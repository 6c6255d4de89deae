/*
 * Shows track info for one AudioItem without a lookup: it closes dialog 3, resets and prepares the
 * track panel, and sets only the title and description, with artist, album, year and shoutcast
 * empty. It then binds the views, marks track info as showing and opens dialog 2.
 */
package com.draviren.djkumatiemak;

final class Audio563486ReloadRunnable implements Runnable {
  final Audio563486 activity;
  final AudioItem ai;
    
  Audio563486ReloadRunnable(Audio563486 activity, AudioItem ai) {
    this.activity = activity;
    this.ai = ai;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio563486.resetTrackFields(activity);
    Audio563486.prepareTrackPanel(activity);
    
    activity.trackTitle = ai.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = ai.description;
    Audio563486.bindTrackViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
