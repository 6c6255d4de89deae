package com.draviren.djkumatiemak;

/**
 * Shows the track info dialog with only the item's title and description.
 *
 */
final class TrackInfoResetRunnable implements Runnable {
    final AudioItem item;
    final Audio563794 outer;

    TrackInfoResetRunnable(Audio563794 c, AudioItem item) { this.outer = c; this.item = item; }

    @Override
    public final void run() {
        outer.removeDialog(Audio563794.DIALOG_GETTING_TRACK_INFO);
        Audio563794.clearTrackInfo(outer);
        // Called before the fields are set, unlike the success handler.
        Audio563794.stopRefreshSpinner(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio563794.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio563794.DIALOG_TRACK_INFO);
    }
}
