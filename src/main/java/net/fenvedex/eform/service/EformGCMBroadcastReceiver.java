/*
 * Directs GCM broadcasts to GCMIntentService by handing its class name to the library's receiver.
 */
package net.fenvedex.eform.service;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class EformGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
