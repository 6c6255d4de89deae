package com.draviren.djkumatiemak;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields empty.
 */
final class Audio563486ReloadRunnable implements Runnable {
  final Audio563486 global;
  final AudioItem ai;
    
  Audio563486ReloadRunnable(Audio563486 global, AudioItem ai) {
    this.global = global;
    this.ai = ai;
  }
  
  @Override
  public final void run() {
    global.removeDialog(3);
    Audio563486.resetTrackFields(global);
    // Here the panel is prepared before the fields are bound, the reverse of the track-info
    // callback.
    Audio563486.prepareTrackPanel(global);
    
    global.trackTitle = ai.title;
    global.trackArtist = "";
    global.trackAlbum = "";
    global.trackYear = "";
    global.trackShoutcast = "";
    global.trackDescription = ai.description;
    Audio563486.bindTrackViews(global);
    global.showingTrackInfo = true;
    global.showDialog(2);
  }
}
