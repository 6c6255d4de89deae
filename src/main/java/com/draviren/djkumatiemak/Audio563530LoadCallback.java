/*
 * Handles TrackLoader results for one AudioItem: a loaded track goes to the activity's
 * showTrackInfo together with that item, and the two listed error codes store the returned html in
 * the activity's lastHtml.
 */
package com.draviren.djkumatiemak;

final class Audio563530LoadCallback implements TrackLoader.LoadListener {
  final Audio563530 activity;
  final AudioItem audioItem;
    
  Audio563530LoadCallback(Audio563530 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onLoaded(TrackResult loadedTrack) {
    activity.showTrackInfo(audioItem, loadedTrack);
  }
  
  /**
   * Any other error code is ignored, so lastHtml keeps whatever it held before.
   */
  @Override
  public final void onError(String html, int id) {
    // Keep the text that came with the error codes -3 and -1.
    switch (id) {
      case TrackLoader.ERROR_NOT_A_STATUS_PAGE:
      case TrackLoader.ERROR_NO_STATUS_PAGE:
        activity.lastHtml = html;
        break;
    }
  }
}
