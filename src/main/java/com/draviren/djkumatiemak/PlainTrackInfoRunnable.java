/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, then marks track info as showing and opens dialog 2.
 */
package com.draviren.djkumatiemak;

final class PlainTrackInfoRunnable implements Runnable {

	final Audio563536 owner;
	final AudioItem item;


	PlainTrackInfoRunnable(Audio563536 owner, AudioItem directoryArg) {
		this.owner = owner;
		item = directoryArg;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.hideTimeBlink();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
