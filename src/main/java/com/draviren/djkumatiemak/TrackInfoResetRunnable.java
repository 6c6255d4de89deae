/*
 * Replaces the waiting dialog with the track info dialog when no fetched details are used: fields
 * are cleared, artist, album, year and Shoutcast become empty strings, and the views are
 * refreshed.
 */
package com.draviren.djkumatiemak;

/**
 * Shows the track info dialog with only the item's title and description.
 *
 */
final class TrackInfoResetRunnable implements Runnable {
    final AudioItem item;
    final Audio563794 activity;

    TrackInfoResetRunnable(Audio563794 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void run() {
        activity.removeDialog(Audio563794.DIALOG_GETTING_TRACK_INFO);
        Audio563794.clearTrackInfo(activity);
        Audio563794.stopRefreshSpinner(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio563794.updateTrackInfoViews(activity);
        // The flag is set before showDialog, matching the order used when fetched details are
        // shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio563794.DIALOG_TRACK_INFO);
    }
}
