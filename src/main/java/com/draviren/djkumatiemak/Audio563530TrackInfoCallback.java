/*
 * Receives the looked-up TrackInfo for one AudioItem and closes dialog 3. It resets the activity's
 * trackInfo fields and fills them from the item's title and description and from the info's
 * artist, album and year. It then binds the views, marks track info as showing, prepares the panel
 * and opens dialog 2.
 */
package com.draviren.djkumatiemak;

final class Audio563530TrackInfoCallback
  implements TrackInfoCallback {
  final Audio563530 activity;
  final AudioItem audioItem;
    
  Audio563530TrackInfoCallback(Audio563530 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio563530.resetTrackFields(activity);
    activity.trackInfoTitle = audioItem.title;
    // A null TrackInfo leaves the three fields as empty strings rather than nulls.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    Audio563530.bindTrackViews(activity);
    activity.showingTrackInfo = true;
    Audio563530.prepareTrackPanel(activity);
    activity.showDialog(2);
  }
}
