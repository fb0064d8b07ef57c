/*
 * Turns each incoming GCM message into a system notification whose title and text are both the
 * message's "message" extra, and which opens the app's launch intent. onMessage passes the text to
 * a Handler created in the no-argument constructor, so the notification is built on that Handler's
 * Looper thread. The error and registration callbacks do nothing.
 */
package net.fenvedex.eform.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import net.fenvedex.eform.R;

public class GCMIntentService extends GCMBaseIntentService {
	Handler handler;
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		handler = new Handler();
	}
	
	public GCMIntentService(String sid) {
		super(sid);
	}
	@Override
	protected void onError(Context ctx, String id) {
		
	}
	@Override
	protected void onMessage(Context ctx, Intent it) {
		String value = it.getExtras().getString("message");
		getGCM(ctx, value);
	}
	@Override
	protected void onRegistered(Context ctx, String id) {
	}
	@Override
	protected void onUnregistered(Context ctx, String id) {
		
	}
	
	private void getGCM(final Context ctx, final String value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				noti(ctx, value);
			}
		});
	}

	public void noti(Context ctx, String body) {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		if (launch == null) {
			// If the package has no launcher entry, an intent limited to this package is used
			// instead.
			launch = new Intent().setPackage(ctx.getPackageName());
		}
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for request code 0 and an equal
		// intent.
		PendingIntent pe = PendingIntent.getActivity(ctx, 0, launch,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = new NotificationCompat.Builder(ctx)
			.setAutoCancel(true)
			.setSmallIcon(R.mipmap.icon_app)
			.setContentIntent(pe)
			.setContentTitle(body)
			.setContentText(body)
			.build();
		// Set after build(), this overwrites the builder's flags with auto-cancel alone.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_ALL;
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 means each new message replaces the previous notification instead of
		// adding another.
		nm.notify(0, n);
		
	}

}
