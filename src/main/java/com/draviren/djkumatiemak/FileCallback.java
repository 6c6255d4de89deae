/*
 * Fills the owner's track-info fields when track details arrive for one audio item: title and
 * description come from the item, while artist, album and year come from the details, before the
 * info views and dialog 2 are shown.
 */
package com.draviren.djkumatiemak;

final class FileCallback implements TrackInfoCallback {

	final Audio563536 owner;
	final AudioItem item;


	FileCallback(Audio563536 owner, AudioItem directoryArg) {
		this.owner = owner;
		item = directoryArg;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		}
		else {
			// Null details give empty strings for artist, album and year.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.hideTimeBlink();
		owner.showDialog(2);
	}
}
