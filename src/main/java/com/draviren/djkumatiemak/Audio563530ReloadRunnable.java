package com.draviren.djkumatiemak;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields empty.
 */
final class Audio563530ReloadRunnable implements Runnable {
  final Audio563530 global;
  final AudioItem ai;
    
  Audio563530ReloadRunnable(Audio563530 global, AudioItem ai) {
    this.global = global;
    this.ai = ai;
  }
  
  @Override
  public final void run() {
    global.removeDialog(3);
    Audio563530.resetTrackFields(global);
    // Here the panel is prepared before the fields are bound, the reverse of the track-info
    // callback.
    Audio563530.prepareTrackPanel(global);
    global.trackInfoTitle = ai.title;
    global.trackInfoArtist = "";
    global.trackInfoAlbum = "";
    global.trackInfoYear = "";
    global.trackInfoShoutcast = "";
    global.trackInfoDescription = ai.description;
    Audio563530.bindTrackViews(global);
    global.showingTrackInfo = true;
    global.showDialog(2);
  }
}
