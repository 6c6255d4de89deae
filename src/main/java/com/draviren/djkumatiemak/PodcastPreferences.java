/*
 * Reads the podcast player type from the private "PodcastPreferences" store under "player_type",
 * using STREAM when nothing is saved.
 */
package com.draviren.djkumatiemak;

import android.content.Context;

/**
 * The podcast settings, kept in the app's preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PodcastPlayerType getPlayerType(Context context) {
		String name=context.getSharedPreferences("PodcastPreferences",Context.MODE_PRIVATE).getString("player_type",PodcastPlayerType.STREAM.name());
		return PodcastPlayerType.valueOf(name);
	}
}
