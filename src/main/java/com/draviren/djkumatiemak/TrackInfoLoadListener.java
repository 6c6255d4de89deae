/*
 * Passes TrackLoader callbacks for one AudioItem to the activity: a loaded result is shown as
 * track info, and on two specific error codes the returned HTML is kept on the activity.
 */
package com.draviren.djkumatiemak;

/**
 * Handles callbacks from TrackLoader
 *
 */
final class TrackInfoLoadListener implements TrackLoader.LoadListener {
    final AudioItem item;
    final Audio563794 activity;

    TrackInfoLoadListener(Audio563794 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void onLoaded(TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    // Remember the html for status codes -3 and -1
    @Override
    public final void onError(String html, int status) {
        // Any other error code is ignored and leaves lastBadHtml as it was.
        if (status == TrackLoader.ERROR_NOT_A_STATUS_PAGE || status == TrackLoader.ERROR_NO_STATUS_PAGE) {
            activity.lastBadHtml = html; }
    }
}
