// Stand-in for Google's retired GCM client GCMRegistrar (com.google.android.gcm): the registration id kept in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Nothing to check: this stand-in needs no push service on the device. */
	public static void checkDevice(Context context) {
	}

	/**
	 * The push service is gone, so the answer is always the SERVICE_NOT_AVAILABLE error, sent like a
	 * registration reply to the app's own receiver, which hands it to onError.
	 */
	public static void register(Context context, String... senderIds) {
		Intent reply = new Intent(ACTION_REGISTRATION);
		reply.setPackage(context.getPackageName());
		reply.putExtra(EXTRA_ERROR, ERROR_SERVICE_NOT_AVAILABLE);
		context.sendBroadcast(reply);
	}

	/** The stored id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// The real registrar also gives "" after the app version changes; this one keeps the id.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
