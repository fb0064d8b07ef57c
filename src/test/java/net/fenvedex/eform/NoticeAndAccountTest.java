/*
 * Runs the notice frame, password change and user registration flows of the tablet against the
 * local test server under Robolectric. Setup starts the server and clears NoticeFragment's static
 * notice list by reflection, and teardown cancels requests, stops the server and closes guest
 * mode, so neither notices nor guest state carry into the next test. Guest sessions come from the
 * login screen's guest button and end through the title bar's logout, which must turn guest mode
 * off before an online login in the same test. Dialog texts are read with
 * LoginActivityTest.awaitDialog.
 */
package net.fenvedex.eform;

import static net.fenvedex.eform.LoginActivityTest.awaitDialog;
import static net.fenvedex.eform.OnlineServerTest.await;
import static net.fenvedex.eform.OnlineServerTest.login;
import static net.fenvedex.eform.OnlineServerTest.openLogin;
import static net.fenvedex.eform.main.AppSteps.clickMenu;
import static net.fenvedex.eform.main.AppSteps.openSettings;
import static net.fenvedex.eform.main.GuestModeMainTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.main.content.notice.NoticeFragment;
import net.fenvedex.eform.main.content.setting.ChangePasswordFragment;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import stub.server.Main;

/**
 * Tablet jobs against the stand-in server (stubs/server): the notice frame (guest note, the server's notices and their
 * unread count), changing the password in the settings, and the login screen's user registration (refused by licence).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class NoticeAndAccountTest {

    private Main server;

    @Before
    public void startServer() throws Exception {
        server = OnlineServerTest.startServer();
        // NoticeFragment caches its list in a static field until it detaches; main screens of earlier tests never do.
        Field cache = NoticeFragment.class.getDeclaredField("noticeDataList");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @After
    public void stopServer() {
        RequestUtil.cancelAllRequests();
        OnlineServerTest.stop(server);
        // Closing guest mode here also covers a test that failed before leaving it.
        GuestModeManager.getInstance().close();
    }

    /** The login screen's guest entry and the main screen it starts. */
    private static ActivityController<OnlineMainActivity> guestMain() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.guestModeAccessBtn).performClick();
        ActivityController<OnlineMainActivity> main = Robolectric.buildActivity(OnlineMainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        idle();
        return main;
    }

    /** The title's logout, agreed to, then the screen goes away. */
    private static void leaveGuestMode(ActivityController<OnlineMainActivity> guest) {
        guest.get().mainTitleFragment.getView().findViewById(R.id.logoutButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertFalse(GuestModeManager.getInstance().isGuestMode);
        // Taking the controller through pause, stop and destroy ends the guest screen as the
        // system would.
        guest.pause().stop().destroy();
        idle();
    }

    private static String noticeCount(OnlineMainActivity main) {
        // The notice button's text is the unread count.
        return main.mainTitleFragment.mNoticeBtn.getText().toString();
    }

    private static ListView noticePage(OnlineMainActivity main) {
        return (ListView) main.findViewById(R.id.noticeDataListView);
    }

    private static List<String> titles(ListView notices) {
        List<String> titles = new ArrayList<String>();
        // Only child views are read, so the result lists the rows on screen, not every adapter
        // item.
        for (int i = 0; i < notices.getChildCount(); i++) {
            titles.add(((TextView) notices.getChildAt(i).findViewById(R.id.noticeTitleTextView)).getText().toString());
        }
        return titles;
    }

    /** Taps the row and returns what the opened notice's web view loads. */
    private static ShadowWebView openNotice(OnlineMainActivity main, int row) {
        ListView notices = noticePage(main);
        // The row index serves as both child index and adapter position, which holds while the
        // list has no header and is not scrolled.
        notices.performItemClick(notices.getChildAt(row), row, notices.getItemIdAtPosition(row));
        idle();
        Fragment content = main.getSupportFragmentManager().findFragmentByTag("Detail Notice Tag");
        // The notice detail fragment shows the content in a web view; its shadow records the data
        // last loaded.
        return shadowOf((WebView) content.getView().findViewById(R.id.noticeWebView));
    }

    @Test
    public void noticeFrameShowsGuestNoteThenServerNoticesAndCountsUnread() throws Exception {
        ActivityController<OnlineMainActivity> guest = guestMain();
        OnlineMainActivity main = guest.get();
        main.mainTitleFragment.mNoticeBtn.performClick();
        idle();
        assertTrue(main.isNoticeFragmentVisible);
        assertEquals("1", noticeCount(main));
        // A guest sees one built-in note and no server notices.
        assertEquals(List.of("Welcome to guest mode"), titles(noticePage(main)));
        assertEquals(main.getString(R.string.notice_contents), openNotice(main, 0).getLastLoadData().data);
        // Opening the note marks it read, so the count drops from 1 to 0.
        assertEquals("0", noticeCount(main));
        leaveGuestMode(guest);

        assertTrue(login(openLogin(), "kim", "kim1234").succeeded);
        OnlineMainActivity online = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        // The online count comes from the server, so it is polled until it reads 2.
        await(() -> "2".equals(noticeCount(online)));
        assertEquals("2", noticeCount(online));
        assertEquals(List.of("Maintenance on Sunday", "Welcome"), titles(noticePage(online)));
        ShadowWebView content = openNotice(online, 1);
        // The notice body arrives from the server after the row is tapped.
        await(() -> content.getLastLoadData() != null);
        assertEquals("<h3>Welcome</h3><p>The membership form is ready to use.</p>", content.getLastLoadData().data);
        // Opening one of the two unread notices leaves 1.
        assertEquals("1", noticeCount(online));
    }

    /** Settings, then its change-password page. */
    private static View passwordPage(OnlineMainActivity main) {
        Fragment settings = openSettings(main);
        clickMenu((ListView) settings.getView().findViewById(R.id.settingMenuListView),
                MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_USER_PASSWORD);
        // The change-password page lives in the settings fragment's child fragment manager.
        return settings.getChildFragmentManager().findFragmentByTag(ChangePasswordFragment.TAG_CHANGE_PASSWORD_CONTENT).getView();
    }

    private static void changePassword(View page, String current, String changed) {
        ((EditText) page.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((EditText) page.findViewById(R.id.newPasswordEditText)).setText(changed);
        ((EditText) page.findViewById(R.id.checkPasswordEditText)).setText(changed);
        page.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void changePasswordIsRefusedToGuestsAndWrongPasswordsThenChangesIt() throws Exception {
        ActivityController<OnlineMainActivity> guest = guestMain();
        changePassword(passwordPage(guest.get()), "kim1234", "kim5678");
        // Guests get a toast and no request is made.
        assertEquals(guest.get().getString(R.string.password_change_button_limited_function), ShadowToast.getTextOfLatestToast());
        leaveGuestMode(guest);

        assertTrue(login(openLogin(), "kim", "kim1234").succeeded);
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        View page = passwordPage(main);
        changePassword(page, "kim0000", "kim5678");
        // Passing the dialog showing now makes the wait take only the reply to this attempt.
        assertEquals(main.getString(R.string.password_change_failed) + " / " + main.getString(R.string.please_check_your_password),
                awaitDialog(ShadowDialog.getLatestDialog()));
        changePassword(page, "kim1234", "kim5678");
        assertEquals(main.getString(R.string.change_password_success) + " / " + main.getString(R.string.change_password_complete),
                awaitDialog(ShadowDialog.getLatestDialog()));

        // Logged out through the title, the next login takes the new password only.
        main.mainTitleFragment.getView().findViewById(R.id.logoutButton).performClick();
        // Waits until the request queue reports nothing in progress, so the logout has finished
        // before the next login.
        await(() -> !EformVolley.getRequestQueue().isProcessing());
        assertFalse(login(openLogin(), "kim", "kim1234").succeeded);
        assertTrue(login(openLogin(), "kim", "kim5678").succeeded);
    }

    @Test
    public void registerDialogShowsTheLicenceRefusal() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.userRegisterBtn).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        String[] values = {"demo", "hong", "Hong Gildong", "hong1234", "hong1234", "hong@example.com"};
        // Values and fields are parallel arrays matched by index.
        int[] fields = {R.id.serviceId, R.id.userId, R.id.userName, R.id.password, R.id.checkPassword, R.id.email};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.okBtn).performClick();
        // The first attempt is refused over its service code.
        assertEquals(login.getString(R.string.service_code_title) + " / " + login.getString(R.string.service_code_error),
                awaitDialog(form));

        ((EditText) form.findViewById(R.id.userId)).setText("kim");
        Dialog shown = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.okBtn).performClick();
        // With the ID changed, the same form is refused because the user is in use.
        assertEquals(login.getString(R.string.notice_title) + " / " + login.getString(R.string.in_use_user), awaitDialog(shown));
        assertTrue("the form stays for another try", form.isShowing());
    }
}
