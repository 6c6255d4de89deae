/*
 * Shows track info for one AudioItem without a lookup: it closes dialog 3, resets and prepares the
 * track panel, and sets only the title and description, with artist, album, year and shoutcast
 * empty. It then binds the views, marks track info as showing and opens dialog 2.
 */
package com.draviren.djkumatiemak;

final class Audio563530ReloadRunnable implements Runnable {
  final Audio563530 activity;
  final AudioItem ai;
    
  Audio563530ReloadRunnable(Audio563530 activity, AudioItem ai) {
    this.activity = activity;
    this.ai = ai;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio563530.resetTrackFields(activity);
    Audio563530.prepareTrackPanel(activity);
    activity.trackInfoTitle = ai.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = ai.description;
    Audio563530.bindTrackViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
