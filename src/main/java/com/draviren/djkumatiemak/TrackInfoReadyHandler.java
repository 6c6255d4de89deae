package com.draviren.djkumatiemak;

/**
 * Shows the track info dialog once the track info has been fetched.
 *
 */
final class TrackInfoReadyHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio563794 outer;

    TrackInfoReadyHandler(Audio563794 c, AudioItem item) { outer = c; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(Audio563794.DIALOG_GETTING_TRACK_INFO);
        Audio563794.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (result == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = ""; }
        else {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year; }
        // Shoutcast is always cleared here, whatever the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio563794.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio563794.stopRefreshSpinner(outer);
        outer.showDialog(Audio563794.DIALOG_TRACK_INFO);
    }
}
