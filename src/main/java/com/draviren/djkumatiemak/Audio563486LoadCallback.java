/*
 * Handles TrackLoader results for one AudioItem: a loaded track goes to the activity's
 * showTrackInfo together with that item, and the two listed error codes store the returned html in
 * the activity's lastBadHtml.
 */
package com.draviren.djkumatiemak;

final class Audio563486LoadCallback implements TrackLoader.LoadListener {
  final Audio563486 activity;
  final AudioItem audioItem;
    
  Audio563486LoadCallback(Audio563486 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onLoaded(TrackResult loadedTrack) {
    activity.showTrackInfo(audioItem, loadedTrack);
  }
  
  /**
   * Any other error code is ignored, so lastBadHtml keeps whatever it held before.
   */
  @Override
  public final void onError(String html, int id) {
    // Keep the text that came with the error codes -3 and -1.
    switch (id) {
      case TrackLoader.ERROR_NOT_A_STATUS_PAGE:
      case TrackLoader.ERROR_NO_STATUS_PAGE:
        activity.lastBadHtml = html;
        break;
    }
  }
}
