package com.draviren.djkumatiemak;

/**
 * Fills the track fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audio563530TrackInfoCallback
  implements TrackInfoCallback {
  final Audio563530 global;
  final AudioItem audioItem;
    
  Audio563530TrackInfoCallback(Audio563530 global, AudioItem audioItem) {
    this.global = global;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    global.removeDialog(3);
    // Reset first, so every field is then set explicitly; a null trackInfo gives empty artist,
    // album and year.
    Audio563530.resetTrackFields(global);
    global.trackInfoTitle = audioItem.title;
    if (trackInfo != null) {
      global.trackInfoArtist = trackInfo.artist;
      global.trackInfoAlbum = trackInfo.album;
      global.trackInfoYear = trackInfo.year;
    } else {
      global.trackInfoArtist = "";
      global.trackInfoAlbum = "";
      global.trackInfoYear = "";
    }
    global.trackInfoShoutcast = "";
    global.trackInfoDescription = audioItem.description;
    // Views are bound after all fields are set so they show the new values.
    Audio563530.bindTrackViews(global);
    global.showingTrackInfo = true;
    Audio563530.prepareTrackPanel(global);
    global.showDialog(2);
  }
}
