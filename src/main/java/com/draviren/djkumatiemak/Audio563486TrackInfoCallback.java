/*
 * Receives the looked-up TrackInfo for one AudioItem and closes dialog 3. It resets the activity's
 * track fields and fills them from the item's title and description and from the info's artist,
 * album and year. It then binds the views, marks track info as showing, prepares the panel and
 * opens dialog 2.
 */
package com.draviren.djkumatiemak;

final class Audio563486TrackInfoCallback
  implements TrackInfoCallback {
  final Audio563486 activity;
  final AudioItem audioItem;
    
  Audio563486TrackInfoCallback(Audio563486 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio563486.resetTrackFields(activity);
    
    activity.trackTitle = audioItem.title;
    // A null TrackInfo leaves the three fields as empty strings rather than nulls.
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = audioItem.description;
    Audio563486.bindTrackViews(activity);
    activity.showingTrackInfo = true;
    Audio563486.prepareTrackPanel(activity);
    activity.showDialog(2);
  }
}
