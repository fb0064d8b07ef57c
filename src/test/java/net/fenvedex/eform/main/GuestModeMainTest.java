/*
 * Drives the app the way a user would. The launcher intent starts the splash, its delayed start
 * opens the login screen, and the guest entry starts the online main, whose side menu is then
 * tapped row by row. Texts are read back by walking the visible views of the content area. Lists
 * that fill on worker threads are waited for by polling with real sleeps while the main looper's
 * clock is advanced. Guest mode lives in a singleton, so it is closed after each test.
 */
package net.fenvedex.eform.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.fenvedex.eform.IntroSplashAct;
import net.fenvedex.eform.LoginActivity;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.content.storage.StorageFragment;

/**
 * Guest mode from the launcher: splash, the login screen's guest entry, then the main screen's
 * menu showing the sample data of res/raw on each list.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestModeMainTest {

    @After
    public void leaveGuestMode() {
        // Without this, the singleton's guest flags would carry into the next test run in the same
        // process.
        GuestModeManager.getInstance().close();
    }

    @Test
    public void phoneMenuShowsTheSampleOnEveryList() throws Exception {
        // With the default qualifiers the device is classed as a phone, which the next line
        // checks.
        OnlineMainActivity main = enterGuestMode();
        assertFalse(AppData.isTabletDevice);
        List<String> forms = shownTexts(main);
        assertTrue(forms.toString(), forms.contains("Membership application") && forms.contains("1 forms"));

        open(main, R.string.brochure);
        List<String> brochures = shownTexts(main);
        assertTrue(brochures.toString(), brochures.containsAll(List.of("eForm introduction", "Service guide", "Application tutorial", "3 brochures")));

        open(main, R.string.bookmarks);
        List<String> favorites = shownTexts(main);
        assertTrue(favorites.toString(), favorites.containsAll(List.of("eForm introduction", "Membership application", "2 favorites")));

        // Drafts, completed forms and send failures fill on worker threads, so these lists are
        // awaited rather than read right after the tap.
        open(main, R.string.storage);
        awaitText(main, "Membership application");
        assertTrue(shownTexts(main).contains("All drafts (1)"));

        open(main, R.string.inquire_completed_forms);
        awaitText(main, "G-000001");

        open(main, R.string.transmission_failure_list);
        awaitText(main, "G-000002");
        assertTrue(shownTexts(main).contains("1 send failures"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletDraftsEditModeSelectsButKeepsTheSample() throws Exception {
        OnlineMainActivity main = enterGuestMode();
        assertTrue(AppData.isTabletDevice);
        open(main, R.string.storage);
        awaitText(main, "Membership application");
        assertTrue(shownTexts(main).contains("All drafts (1)"));
        StorageFragment storage = (StorageFragment) main.getSupportFragmentManager().findFragmentByTag("DRAFTS_MENU_FRAGMENT");
        View root = storage.getView();
        ListView drafts = (ListView) root.findViewById(R.id.draftsListView);
        // Outside edit mode the first row's check box is hidden.
        View row = drafts.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.checkBox).getVisibility());

        root.findViewById(R.id.editModeButton).performClick();
        idle();
        // The row is looked up again, since the list may have rebuilt its children when edit mode
        // turned on.
        row = drafts.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkBox).getVisibility());
        drafts.performItemClick(row, 0, drafts.getItemIdAtPosition(0));
        assertTrue(drafts.isItemChecked(0));
        // In edit mode, tapping one row checks it and the counter reflects the single selection.
        assertEquals("1 selected", ((TextView) root.findViewById(R.id.selectedCounterTextView)).getText().toString());

        // Deleting the guest sample is refused with the app's toast, and the draft stays.
        root.findViewById(R.id.deleteButton).performClick();
        // Confirms the deletion dialog that the delete button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(main.getString(R.string.not_delete_sample_form), ShadowToast.getTextOfLatestToast());
        // Waiting for the counter to drop back to zero also lets any list refresh finish before
        // the count is checked.
        awaitText(main, "0 selected");
        // The adapter still holds the single sample draft.
        assertEquals(1, drafts.getAdapter().getCount());
        assertTrue(shownTexts(main).contains("All drafts (1)"));
    }

    /**
     * Recreating the splash, as a rotation does, must not lose its delayed start. After three
     * simulated seconds the login screen is started and the remade splash is finishing.
     */
    @Test
    public void splashRemadeByRotationStillOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<IntroSplashAct> splash = Robolectric.buildActivity(IntroSplashAct.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    /** Starts the app from its launcher intent and takes the login screen's guest entry. */
    public static OnlineMainActivity enterGuestMode() throws Exception {
        Activity login = startApp();
        login.findViewById(R.id.guestModeAccessBtn).performClick();
        // The main is built from the exact intent the login screen started, so its extras come
        // along.
        OnlineMainActivity main = (OnlineMainActivity) start(shadowOf(login).getNextStartedActivity());
        // The login screen finishes itself once the guest entry is taken.
        assertTrue(login.isFinishing());
        return main;
    }

    /** The launcher intent, the splash, then the login screen it opens. */
    public static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Three simulated seconds let the splash's delayed start fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The draft store opens on the serial AsyncTask executor at application start.
        CountDownLatch storeOpened = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order. This countDown
        // therefore runs only after the store-opening task queued earlier has finished. The await
        // fails the test after ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(storeOpened::countDown);
        assertTrue(storeOpened.await(10, TimeUnit.SECONDS));
        // Runs whatever that task posted back to the main looper before the login screen is built.
        idle();
        return start(shadowOf(splash).getNextStartedActivity());
    }

    public static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component. A class that is not an Activity fails here
        // with a ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks the app's own menu row with this title. */
    public static void open(AbstractMainActivity main, int titleId) {
        ListView menu = (ListView) main.menuListFragment.getView().findViewById(R.id.menuListView);
        // Only rows currently laid out are scanned, so a row scrolled off the list is not found
        // and the method throws.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (((TextView) row.findViewById(R.id.menuTitleTextView)).getText().toString().equals(main.getString(titleId))) {
                menu.performItemClick(row, i, menu.getItemIdAtPosition(i));
                // Two simulated seconds let the tapped screen's delayed work run before the caller
                // reads it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return;
            }
        }
        throw new AssertionError("no menu row " + main.getString(titleId));
    }

    /** Texts shown in the content area. */
    public static List<String> shownTexts(AbstractMainActivity main) {
        List<String> texts = new ArrayList<String>();
        collect(main.findViewById(R.id.contentContainerFrameLayout), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped along with its whole
        // subtree. Texts come back in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Lists fill on the app's worker threads: waits, bounded, for the text to show. */
    public static void awaitText(AbstractMainActivity main, String text) throws InterruptedException {
        // await never fails on its own; this assertion does, with every shown text as its message.
        await(() -> shownTexts(main).contains(text));
        assertTrue(shownTexts(main).toString(), shownTexts(main).contains(text));
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds. Each round sleeps 10 ms of real time for the worker threads and
        // moves the looper clock 100 ms, so it gives up after about 3 s real and 30 s simulated.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // One more frame, so rows bound by the change are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
