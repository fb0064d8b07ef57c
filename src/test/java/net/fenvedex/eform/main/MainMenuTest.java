/*
 * Runs one test on a tablet through four modes: online with the server's temp storage off, online
 * with it on, offline after an offline login, and guest. Each time it reads the call ids of the
 * side menu and the settings menu. Each step lays down the login state it needs through AppSteps
 * before building its main, and the shared state is reset before and after the test.
 */
package net.fenvedex.eform.main;

import static net.fenvedex.eform.main.AppSteps.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.database.UserManager;

/**
 * The side menu and the settings menu of each mode (MenuContainUtil), on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainMenuTest {

    @Before
    public void setUp() {
        setUpApp();
    }

    @After
    public void tearDown() {
        tearDownApp();
    }

    /**
     * Builds a main with no intent extras and idles so its menu fragments are attached and laid
     * out before they are read.
     */
    private static OnlineMainActivity onlineMain() {
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        idle();
        return main;
    }

    private static List<Integer> settingIds(Fragment settings) {
        return callIds((ListView) settings.getView().findViewById(R.id.settingMenuListView));
    }

    @Test
    public void menusFollowModeAndServerTempStorage() {
        // Online, the server has temp storage off: no Storage, no offline password, no switch.
        priorOnlineLogin(false);
        OnlineMainActivity online = onlineMain();
        // Call id 4 is missing here and appears once temp storage is on; likewise 13 joins the
        // settings, ahead of 12.
        assertEquals(Arrays.asList(1, 2, 3, 5, 6, 7), callIds(sideMenu(online)));
        assertEquals(Arrays.asList(9, 10, 12), settingIds(openSettings(online)));
        // On a tablet the switch sits in the title fragment, and with temp storage off it is gone.
        assertEquals(View.GONE, online.mainTitleFragment.getView().findViewById(R.id.onOfflineToggleBtn).getVisibility());

        // Temp storage on at the next login.
        priorOnlineLogin(true);
        // A new main is built after the second login state is in place.
        online = onlineMain();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), callIds(sideMenu(online)));
        assertEquals(Arrays.asList(9, 10, 13, 12), settingIds(openSettings(online)));

        // Offline: downloaded forms and brochures, drafts and settings only.
        ServerDataBean server = priorOnlineLogin(true);
        // Stored straight through UserManager so the offline login that follows accepts it.
        new UserManager(RuntimeEnvironment.getApplication()).setOfflinePassword(server, USER, "off-pw1");
        OfflineMainActivity offline = loginOffline("off-pw1");
        // Offline keeps 1, 2, 4 and 7 of the side menu and drops 10 from the settings.
        assertEquals(Arrays.asList(1, 2, 4, 7), callIds(sideMenu(offline)));
        assertEquals(Arrays.asList(9, 13, 12), settingIds(openSettings(offline)));

        // Guest: Storage without any server config.
        OnlineMainActivity guest = guestMain();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), callIds(sideMenu(guest)));
        assertEquals(Arrays.asList(9, 10, 13, 12), settingIds(openSettings(guest)));
    }
}
