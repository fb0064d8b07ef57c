/*
 * Checks how LoginActivity handles refusals from the local test server. Each test starts the
 * server and opens the login screen fresh, and the server is stopped after pending requests are
 * cancelled. awaitDialog, also used by other test classes, waits for a dialog and reads it as one
 * "title / message" string, which the tests compare with the same string built from resources by
 * expected.
 */
package net.fenvedex.eform;

import static net.fenvedex.eform.OnlineServerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.fenvedex.eform.util.network.RequestUtil;

import stub.server.Main;

/** The login screen against the stand-in server (stubs/server): the licence check refuses, login errors get their dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginActivityTest {

    private Main server;
    private LoginActivity login;

    @Before
    public void openLoginScreen() throws Exception {
        server = OnlineServerTest.startServer();
        login = OnlineServerTest.openLogin();
    }

    @After
    public void stopServer() {
        RequestUtil.cancelAllRequests();
        OnlineServerTest.stop(server);
    }

    /** Waits for a new dialog and returns its title and message. */
    static String awaitDialog(Dialog before) throws InterruptedException {
        // Passing the dialog already on screen makes the wait hold out for a different one; null
        // accepts the first dialog shown.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("dialog shown", dialog != before && dialog.isShowing());
        // Title and message are joined with " / " so one string equality checks both.
        return ((TextView) dialog.findViewById(R.id.dialogTitleTextView)).getText() + " / "
                + ((TextView) dialog.findViewById(R.id.dialogMessageTextView)).getText();
    }

    private String expected(int title, int message) {
        return login.getString(title) + " / " + login.getString(message);
    }

    @Test
    public void loginButtonStopsAtLicensedDevicesDialog() throws Exception {
        ((EditText) login.findViewById(R.id.serviceIdEditText)).setText("demo");
        ((EditText) login.findViewById(R.id.userIDEditText)).setText("kim");
        ((EditText) login.findViewById(R.id.userPasswordEditText)).setText("kim1234");
        login.findViewById(R.id.loginButton).performClick();

        // With this service the server refuses the device count, so the licence notice appears.
        assertEquals(expected(R.string.notice_title, R.string.excess_device), awaitDialog(null));
        assertNull("no main screen", shadowOf(login).getNextStartedActivity());
        // The refused login leaves no login data stored.
        assertNull("not logged in", PublicDataContainer.currentLoginData);
        assertTrue("login can be tried again", login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void loginErrorsShowTheirDialogsAndRetryStaysBehindLicence() throws Exception {
        assertFalse(OnlineServerTest.login(login, "kim", "wrong").succeeded);
        // A wrong password gets the ID-or-password dialog.
        assertEquals(expected(R.string.id_or_password_error, R.string.check_your_id_or_password), awaitDialog(null));

        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(OnlineServerTest.login(login, "choi", "choi1234").succeeded);
        // This second account gets the no-longer-available dialog instead.
        assertEquals(expected(R.string.leave_id, R.string.id_no_longer_available), awaitDialog(shown));

        assertTrue(OnlineServerTest.login(login, "kim", "kim1234").succeeded);
        shown = ShadowDialog.getLatestDialog();
        // The account is already logged in, so a second login is refused with the duplicate-login
        // dialog.
        assertFalse("second login refused", OnlineServerTest.login(login, "kim", "kim1234").succeeded);
        assertEquals(expected(R.string.duplicate_login_title, R.string.duplicate_login_msg), awaitDialog(shown));

        // Logging in anyway registers the device again, which the licence check refuses.
        shown = ShadowDialog.getLatestDialog();
        // The positive button is the choice to log in anyway.
        shown.findViewById(R.id.positiveButton).performClick();
        assertEquals(expected(R.string.notice_title, R.string.excess_device), awaitDialog(shown));
    }
}
