/*
 * Each query asks ConnectivityManager for the active network afresh, so the answer follows the
 * current network state. Until init has been called, the three checks all return false. They
 * differ only in the type they require.
 */
package com.draviren.djkumatiemak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network. AudioCacheService hands it the application context when it starts;
 * before that no network counts as connected.
 */
public final class NetworkUtils {
	private static Context context;

	private NetworkUtils() {
	}

	static void init(Context applicationContext) {
		context=applicationContext;
	}

	private static NetworkInfo activeNetwork() {
		// With no context, no network is reported.
		if (context==null) return null;
		ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager!=null?manager.getActiveNetworkInfo():null;
	}

	public static boolean isAvailable() {
		NetworkInfo network=activeNetwork();
		return network!=null && network.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo network=activeNetwork();
		return network!=null && network.isConnected() && network.getType()==ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isCellularConnected() {
		NetworkInfo network=activeNetwork();
		return network!=null && network.isConnected() && network.getType()==ConnectivityManager.TYPE_MOBILE;
	}
}
