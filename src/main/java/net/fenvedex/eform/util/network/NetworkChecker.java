/*
 * Reports whether the device has a connected Wi-Fi, mobile or WiMAX network by asking the
 * connectivity service about each type in turn; any type whose lookup throws, for example when
 * getNetworkInfo gives null for a type the device lacks, counts as not connected.
 */
package net.fenvedex.eform.util.network;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkChecker {
	public static boolean isConnected(final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean wifi = false;
		// Each type has its own try block, so one failing lookup does not hide the result of the
		// others.
		try {
			wifi = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isConnected();
		} catch (final Exception exe) {
			// ignore...
		}
		boolean mobile = false;
		try {
			mobile = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).isConnected();

		} catch (final Exception exe) {
			// ignore...
		}
		boolean wimax = false;
		try {
			wimax = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)
					.isConnected();
		} catch (final Exception exe) {
			// ignore...
		}
		// All three flags are already computed, so the result is true when any one of them is.
		return wifi | mobile | wimax;
	}
}
