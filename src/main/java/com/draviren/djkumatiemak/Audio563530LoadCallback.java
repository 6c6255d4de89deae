package com.draviren.djkumatiemak;

/**
 * Passes a loaded track on to the activity and keeps the text of some load errors.
 */
final class Audio563530LoadCallback implements TrackLoader.LoadListener {
  final Audio563530 global;
  final AudioItem audioItem;
    
  Audio563530LoadCallback(Audio563530 global, AudioItem audioItem) {
    this.global = global;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onLoaded(TrackResult loadedTrack) {
    global.showTrackInfo(audioItem, loadedTrack);
  }
  
  @Override
  public final void onError(String html, int id) {
    // Keep the text that came with the error codes -3 and -1.
    switch (id) {
      case -3:
      case -1:
        global.lastHtml = html;
        break;
    }
  }
}
