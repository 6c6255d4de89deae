package com.draviren.djkumatiemak;

/**
 * The callbacks of a live stream's status look-up.
 */
public final class TrackLoader {
	/** The status page could be read but holds no status figures. */
	public static final int ERROR_NOT_A_STATUS_PAGE=-3;
	/** The host could not be reached; worth trying again later. */
	public static final int ERROR_UNREACHABLE=-2;
	/** The host answered without a status page. */
	public static final int ERROR_NO_STATUS_PAGE=-1;

	private TrackLoader() {
	}

	/**
	 * Since onLoaded follows every error, onLoaded alone can end the wait for a result.
	 */
	public interface LoadListener {
		void onLoaded(TrackResult result);

		/**
		 * The look-up of the stream at the uri failed with one of the ERROR_ codes; onLoaded
		 * follows with the empty result.
		 */
		void onError(String uri,int status);
	}
}
