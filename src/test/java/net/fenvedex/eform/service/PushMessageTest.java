/*
 * Sends a broadcast shaped like a GCM push and follows it to the notification bar. The app's
 * receiver is expected to start GCMIntentService. Robolectric only records that start, so the test
 * builds the service from the recorded intent and runs handleIntent itself. The posted
 * notification must then carry the message as title and text and cancel itself when tapped.
 */
package net.fenvedex.eform.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message reaches the app's receiver, its service, and the notification bar. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushMessageIsNotified() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // GCM addresses the app by its application id, the category of the manifest's filter.
        push.addCategory("net.fenvedex.eform.service");
        push.putExtra("message", "New notice posted");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to post under notification id 0.
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        assertEquals("New notice posted", shadowOf(shown).getContentTitle());
        assertEquals("New notice posted", shadowOf(shown).getContentText());
        // FLAG_AUTO_CANCEL is tested as a bit, since other flags may be set with it.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
