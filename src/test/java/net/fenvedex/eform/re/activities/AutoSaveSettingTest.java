/*
 * Checks that the auto-save interval chosen in the tablet settings controls whether the offline
 * fill screen schedules periodic saves. AppSteps prepares and resets the app around each test and
 * supplies the login, menu and launch steps used here. The test sets up an offline user with a
 * downloaded form and first picks "Not used", then one minute, opening the form after each choice
 * and checking the fill screen's save handler. Last it picks an interval as a guest and expects
 * that choice to be stored for the guest without changing the user's stored value.
 */
package net.fenvedex.eform.re.activities;

import static net.fenvedex.eform.main.AppSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.AbstractMainActivity;
import net.fenvedex.eform.main.OfflineMainActivity;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.database.UserManager;

/**
 * The auto-save interval chosen in the settings (TempSavingConfigFragment) is the one the tablet
 * fill screen saves at; "Not used" stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AutoSaveSettingTest {

    @Before
    public void setUp() {
        setUpApp();
    }

    @After
    public void tearDown() {
        tearDownApp();
    }

    @Test
    public void fillScreenFollowsChosenInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test reads the interval list from resources: the last entry is 0 ("Not used") and
        // index 2 is 60 seconds.
        int[] values = app.getResources().getIntArray(R.array.temp_saving_time_values);
        int notUsed = values.length - 1;
        assertEquals(0, values[notUsed]);
        assertEquals(60, values[2]);

        ServerDataBean server = priorOnlineLogin(true);
        new UserManager(app).setOfflinePassword(server, USER, "off-pw1");
        downloadSampleForm(server);
        // Async tasks are run at once, so the download above has finished before the offline
        // login.
        runAsyncTasksAtOnce();
        OfflineMainActivity main = loginOffline("off-pw1");

        // The tablet settings open on the auto-save page, the default 15 s marked.
        ListView intervals = intervalList(main);
        assertEquals(0, intervals.getCheckedItemPosition());
        // The clicked view, its position and its id all use the same index.
        intervals.performItemClick(intervals.getChildAt(notUsed), notUsed, notUsed);
        assertEquals(0, new PreferenceUtil(app).getPreferenceData().tempSaveInterval);
        // "Not used": the fill screen schedules no auto-save.
        ReOfflineFillFormActt fill = openDownloadedForm(main);
        // With an interval of 0 no save runnable is posted to the handler.
        assertFalse(fill.periodicSaveHandler.hasCallbacks(fill.periodicSaveRunnable));

        // One minute: it does, and the page marks the stored choice.
        intervals = intervalList(main);
        // The list is rebuilt from the stored preference, so the checked row now shows the saved
        // "Not used" choice.
        assertEquals(notUsed, intervals.getCheckedItemPosition());
        intervals.performItemClick(intervals.getChildAt(2), 2, 2);
        assertEquals(60, new PreferenceUtil(app).getPreferenceData().tempSaveInterval);
        fill = openDownloadedForm(main);
        assertTrue(fill.periodicSaveHandler.hasCallbacks(fill.periodicSaveRunnable));

        // A guest's choice is kept for the guest only.
        intervals = intervalList(guestMain());
        assertEquals(0, intervals.getCheckedItemPosition());
        // Index 1 stores 30 seconds on GuestModeManager, while the user preference keeps its 60.
        intervals.performItemClick(intervals.getChildAt(1), 1, 1);
        assertEquals(30, GuestModeManager.getInstance().tempSaveInterval);
        assertEquals(60, new PreferenceUtil(app).getPreferenceData().tempSaveInterval);
    }

    /** Settings from the side menu; the auto-save page's list. */
    private static ListView intervalList(AbstractMainActivity main) {
        Fragment settings = openSettings(main);
        // The auto-save page is a child fragment of the settings, found by its tag.
        Fragment page = settings.getChildFragmentManager().findFragmentByTag("TAG_TEMP_SAVING_CONFIG_CONTENT");
        return (ListView) page.getView().findViewById(R.id.settingItemListView);
    }

    /** Forms from the side menu, the downloaded form tapped; the fill screen it starts. */
    private static ReOfflineFillFormActt openDownloadedForm(AbstractMainActivity main) {
        clickMenu(sideMenu(main), MenuContainUtil.CALL_ID_MENU_MAIN);
        Fragment browser = main.getSupportFragmentManager().findFragmentByTag("browserFragment_Form");
        ListView list = ((PullToRefreshListView) browser.getView().findViewById(R.id.itemListView)).getRefreshableView();
        // Positions in the list count its header views, so the first form row is at the position
        // just after them.
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(first), first, first);
        idle();
        // The fill screen is built by hand from the recorded intent, because the click only
        // records the launch.
        Intent fill = assertStarted(ReOfflineFillFormActt.class);
        ReOfflineFillFormActt activity = Robolectric.buildActivity(ReOfflineFillFormActt.class, fill).setup().get();
        idle();
        return activity;
    }
}
