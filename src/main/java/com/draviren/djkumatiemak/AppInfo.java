package com.draviren.djkumatiemak;

import android.content.Context;

/**
 * Facts about the app: the station it plays.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** Which of the app's stations the listener follows; the app has one. */
	public static int getListeningIndex(Context context) {
		// Always 0, since the app has a single station.
		return 0;
	}

	/** The station's name: the app's own. */
	public static String getStationName(Context context,int index) {
		// The index is ignored: every index gives the app's label.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
