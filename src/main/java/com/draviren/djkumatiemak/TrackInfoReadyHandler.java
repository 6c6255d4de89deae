/*
 * Fills the activity's track info fields for one AudioItem from fetched TrackInfo, then swaps the
 * waiting dialog for the track info dialog. Fields are cleared first; title and description always
 * come from the item, artist, album and year from the result, and the Shoutcast field is blank.
 */
package com.draviren.djkumatiemak;

/**
 * Shows the track info dialog once the track info has been fetched.
 *
 */
final class TrackInfoReadyHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio563794 activity;

    TrackInfoReadyHandler(Audio563794 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(Audio563794.DIALOG_GETTING_TRACK_INFO);
        Audio563794.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left as empty strings.
        if (result == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = ""; }
        else {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year; }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio563794.updateTrackInfoViews(activity);
        // The views are refreshed and showingTrackInfo set before the dialog is shown.
        activity.showingTrackInfo = true;
        Audio563794.stopRefreshSpinner(activity);
        activity.showDialog(Audio563794.DIALOG_TRACK_INFO);
    }
}
