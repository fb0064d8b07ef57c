// Stand-in for Google's retired GCM client GCMBroadcastReceiver (com.google.android.gcm): hands a push or registration intent to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// No wake lock is held here, unlike the real receiver.
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	/** Full class name of the app's GCMBaseIntentService subclass. */
	protected abstract String getGCMIntentServiceClassName(Context context);
}
