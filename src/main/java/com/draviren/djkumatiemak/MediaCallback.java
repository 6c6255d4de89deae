package com.draviren.djkumatiemak;

final class MediaCallback implements TrackLoader.LoadListener {

	final Audio563536 owner;
	final AudioItem item;


	MediaCallback(Audio563536 owner, AudioItem directoryArg) {
		this.owner = owner;
		item = directoryArg;
	}


	@Override
	public final void onLoaded(TrackResult track) {
		// After a failed look-up, an empty result also arrives here, right after onError.
		owner.fetchTrackInfo(item, track);
	}


	@Override
	public final void onError(String message, int status) {

		// Only status codes -3 and -1 keep the message; all other errors are ignored.
		switch (status) {
			case TrackLoader.ERROR_NOT_A_STATUS_PAGE: /* fall through */
			case TrackLoader.ERROR_NO_STATUS_PAGE:
				owner.lastBadHtml = message;
				break;
		}
	}
}
