package com.draviren.djkumatiemak;

/**
 * Fills the track fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audio563486TrackInfoCallback
  implements TrackInfoCallback {
  final Audio563486 global;
  final AudioItem audioItem;
    
  Audio563486TrackInfoCallback(Audio563486 global, AudioItem audioItem) {
    this.global = global;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    global.removeDialog(3);
    // Reset first, so every field is then set explicitly; a null trackInfo gives empty artist,
    // album and year.
    Audio563486.resetTrackFields(global);
    
    global.trackTitle = audioItem.title;
    if (trackInfo != null) {
      global.trackArtist = trackInfo.artist;
      global.trackAlbum = trackInfo.album;
      global.trackYear = trackInfo.year;
    } else {
      global.trackArtist = "";
      global.trackAlbum = "";
      global.trackYear = "";
    }
    global.trackShoutcast = "";
    global.trackDescription = audioItem.description;
    // Views are bound after all fields are set so they show the new values.
    Audio563486.bindTrackViews(global);
    global.showingTrackInfo = true;
    Audio563486.prepareTrackPanel(global);
    global.showDialog(2);
  }
}
