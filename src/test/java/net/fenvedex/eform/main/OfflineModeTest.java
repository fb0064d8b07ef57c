/*
 * Each test first lays down an online login through AppSteps and then drives the real screens.
 * These are the online main's switch, the settings page that changes the password, and the login
 * screen's offline button. The switch leads to a password activity on a phone and to dialogs on a
 * tablet. Success is judged by which activity starts next and by the text of the latest toast or
 * dialog. A stored password is proven by a later offline login that gets through, and shared state
 * is reset around each test.
 */
package net.fenvedex.eform.main;

import static net.fenvedex.eform.main.AppSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.fenvedex.eform.LoginActivity;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.phone.InputOfflinePasswordActivity;
import net.fenvedex.eform.phone.OfflinePreViewActivity;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.database.UserManager;

/**
 * Offline mode: the offline password set through the online main's switch (phone activity, tablet
 * dialogs) or changed in the settings, checked by the login screen's offline button; the offline
 * main's list of downloaded forms.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

    @Before
    public void setUp() {
        setUpApp();
    }

    @After
    public void tearDown() {
        tearDownApp();
    }

    @Test
    public void phoneSwitchSetsOfflinePasswordThenOfflineLoginChecksIt() {
        Application app = RuntimeEnvironment.getApplication();
        priorOnlineLogin(true);

        // Online main, "more" overlay: the online/offline switch asks for a first offline password.
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        idle();
        // On a phone the switch is reached straight from the main's own view tree.
        main.findViewById(R.id.onOfflineToggleBtn).performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(InputOfflinePasswordActivity.class.getName(), ask.getComponent().getClassName());

        // The password screen is built from the very intent the main started.
        InputOfflinePasswordActivity input = Robolectric.buildActivity(InputOfflinePasswordActivity.class, ask)
                .setup().get();
        type(input, R.id.newPasswordEditText, "off-pw1");
        type(input, R.id.newPasswordCheckEditText, "off-pw2");
        input.findViewById(R.id.confirmButton).performClick();
        assertEquals(app.getString(R.string.pw_not_match), ShadowToast.getTextOfLatestToast());
        // The mismatch keeps the screen open for another try.
        assertFalse(input.isFinishing());

        // Only the check field is retyped; the first field still holds "off-pw1", so the two now
        // match.
        type(input, R.id.newPasswordCheckEditText, "off-pw1");
        input.findViewById(R.id.confirmButton).performClick();
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());

        // The password is stored, and the main goes offline with it.
        shadowOf(main).receiveResult(ask, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        // Idling lets the main act on the result it was handed.
        idle();
        assertStarted(OfflineMainActivity.class);
        assertTrue(main.isFinishing());

        // Later, on the login screen: a wrong offline password is refused with the app's dialog ...
        LoginActivity login = offlineLogin("off-pw2");
        assertTrue(latestDialogText().contains(app.getString(R.string.offline_password_is_incorrect)));
        assertFalse(login.isFinishing());
        // getNextStartedActivity removes what it returns, so the earlier start has already been
        // taken. Null here means the wrong password started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // ... and the right one opens the offline main.
        login = offlineLogin("off-pw1");
        assertStarted(OfflineMainActivity.class);
        assertTrue(login.isFinishing());
        // The right password also sets the current user in the shared container.
        assertEquals(USER, PublicDataContainer.currentUserId);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletSwitchDialogsSetOfflinePassword() {
        Application app = RuntimeEnvironment.getApplication();
        priorOnlineLogin(true);

        // Logged in online before, but no offline password yet: offline login is refused.
        offlineLogin("any-pw");
        // The offline button refuses with a different message when the user has no offline
        // password at all.
        assertTrue(latestDialogText().contains(app.getString(R.string.there_is_no_information_matching_with_offline_mode)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The online login state is laid down again after the refused offline attempt, before the
        // online main is built.
        priorOnlineLogin(true);
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        idle();
        // On a tablet the switch is in the title fragment and opens dialogs instead of an
        // activity.
        main.mainTitleFragment.getView().findViewById(R.id.onOfflineToggleBtn).performClick();
        idle();
        // Two different entries: the app says so, and its OK asks again.
        ((EditText) inLatestDialog(R.id.newOfflinePassword)).setText("tab-pw1");
        ((EditText) inLatestDialog(R.id.checkNewOfflinePass)).setText("tab-pw2");
        inLatestDialog(R.id.positiveButton).performClick();
        idle();
        assertTrue(latestDialogText().contains(app.getString(R.string.pw_not_match_please_try_again)));
        inLatestDialog(R.id.positiveButton).performClick();
        idle();
        ((EditText) inLatestDialog(R.id.newOfflinePassword)).setText("tab-pw1");
        ((EditText) inLatestDialog(R.id.checkNewOfflinePass)).setText("tab-pw1");
        // Matching entries in the fresh dialog let the switch go through.
        inLatestDialog(R.id.positiveButton).performClick();
        idle();
        // Going offline checks the entry against the stored password, so it was stored.
        assertStarted(OfflineMainActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void settingsChangeOfflinePassword() {
        Application app = RuntimeEnvironment.getApplication();
        ServerDataBean server = priorOnlineLogin(true);
        // Seeds the old password directly, so the test can start from an offline main.
        new UserManager(app).setOfflinePassword(server, USER, "old-pw");

        OfflineMainActivity main = loginOffline("old-pw");
        Fragment settings = openSettings(main);
        ListView settingMenu = (ListView) settings.getView().findViewById(R.id.settingMenuListView);
        clickMenu(settingMenu, MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_OFFLINE_USER_PASSWORD);
        // The change page is a child fragment of the settings, found by its tag.
        View page = settings.getChildFragmentManager().findFragmentByTag("TAG_OFFLINE_PASSWORD_CONTENT").getView();

        // A wrong current password changes nothing ...
        ((EditText) page.findViewById(R.id.currentPasswordEditText)).setText("wrong-pw");
        ((EditText) page.findViewById(R.id.newPasswordEditText)).setText("new-pw");
        ((EditText) page.findViewById(R.id.checkPasswordEditText)).setText("new-pw");
        page.findViewById(R.id.confirmButton).performClick();
        idle();
        // The page's fields are left as typed, so only the current password needs correcting next.
        assertTrue(latestDialogText().contains(app.getString(R.string.offline_password_is_incorrect)));

        // ... the right one does, and the next offline login takes the new password.
        ((EditText) page.findViewById(R.id.currentPasswordEditText)).setText("old-pw");
        // Only the current password is corrected; the new and check fields still hold "new-pw".
        page.findViewById(R.id.confirmButton).performClick();
        idle();
        assertTrue(latestDialogText().contains(app.getString(R.string.offline_password_is_changed)));

        // loginOffline asserts that the offline main starts, so this fails unless "new-pw" is now
        // the stored password.
        loginOffline("new-pw");
    }

    @Test
    public void offlineMainListsOwnDownloadsAndOpensForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerDataBean server = priorOnlineLogin(true);
        new UserManager(app).setOfflinePassword(server, USER, "off-pw1");

        // The helper also saves a second form for another user, "lee", on the same server.
        JsonObject form = downloadSampleForm(server);
        // Set before the offline main is built, so AsyncTasks started during its setup run at once
        // on the calling thread.
        runAsyncTasksAtOnce();
        OfflineMainActivity main = loginOffline("off-pw1");
        Fragment browser = main.getSupportFragmentManager().findFragmentByTag("browserFragment_Form");
        ListView list = ((PullToRefreshListView) browser.getView().findViewById(R.id.itemListView)).getRefreshableView();
        // The list is the refreshable view of a pull-to-refresh widget, and its adapter counts
        // header and footer rows; first is the position of the first real row.
        int first = list.getHeaderViewsCount();
        // Exactly one real row remains, so the other user's download is left out.
        assertEquals(1, list.getAdapter().getCount() - first - list.getFooterViewsCount());
        assertEquals("Membership", ((FormCoverBean) list.getItemAtPosition(first)).name);

        // The position doubles as the id here.
        list.performItemClick(list.getChildAt(first), first, first);
        idle();
        Intent fill = shadowOf(app).getNextStartedActivity();
        assertEquals(OfflinePreViewActivity.class.getName(), fill.getComponent().getClassName());
        // Tapping the form opens the offline preview with the offline flag set. It also fills the
        // application's form bean from the saved json, including its resources.
        assertTrue(fill.getBooleanExtra("isOfflineMode", false));
        assertEquals(form.get("name").getAsString(), ((EFormApplication) app).formBean.name);
        assertFalse(((EFormApplication) app).formBean.resources.isEmpty());
    }
}
