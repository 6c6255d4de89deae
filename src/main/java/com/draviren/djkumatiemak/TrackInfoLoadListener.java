package com.draviren.djkumatiemak;

/**
 * Handles callbacks from TrackLoader
 *
 */
final class TrackInfoLoadListener implements TrackLoader.LoadListener {
    final AudioItem item;
    final Audio563794 outer;

    TrackInfoLoadListener(Audio563794 c, AudioItem item) { outer = c; this.item = item; }

    @Override
    public final void onLoaded(TrackResult result) {
        outer.showTrackInfo(item, result);
    }

    // Remember the html for status codes -3 and -1
    @Override
    public final void onError(String bad_html, int status) {
        // Only these two codes keep the html; other errors are ignored.
        if (status == -3 || status == -1) {
            outer.lastBadHtml = bad_html; }
    }
}
