/*
 * Checks that reordering a signed-in user's favorites by drag is saved to the local database. Each
 * test starts a stub HTTP server from files on disk and points the app at it through a system
 * property, then removes both when the test ends. The test signs in and bookmarks two forms from
 * their swipe menus, then reads back the stored order values. It then drags the top favorite below
 * the second in edit mode and expects the two stored orders to be swapped.
 */
package net.fenvedex.eform.main.content.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.fenvedex.eform.CommonLoginCallBack;
import net.fenvedex.eform.LoginProcess;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.main.GuestModeMainTest;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

import stub.server.Main;

/**
 * A signed-in user's favorites (tagged from the browse rows) reordered by a drag in the phone
 * favorites list: the fragment's drop listener stores the new order in the local DB.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesReorderTest {
    private Main server;

    @Before
    public void startServer() throws Exception {
        // The app address is built from server.port(), not from the 0 passed in here.
        server = Main.start(0, new File("stubs/server/data"));
        // The property is cleared in stopServer, so later tests do not talk to a stopped server.
        System.setProperty("eform.server.address", "http://127.0.0.1:" + server.port() + "/app");
    }

    @After
    public void stopServer() {
        System.clearProperty("eform.server.address");
        server.stop();
    }

    @Test
    public void dropStoresTheNewOrder() throws Exception {
        OnlineMainActivity main = signIn("kim", "kim1234");
        // The wait ends once the second form's name appears, which means the cover list has
        // loaded.
        GuestModeMainTest.awaitText(main, "Consent form");
        // Both forms are bookmarked from their swipe menus, in list order.
        ListView covers = (ListView) main.findViewById(R.id.contentContainerFrameLayout).findViewById(android.R.id.list);
        for (String name : new String[] {"Membership application", "Consent form"}) {
            ViewGroup row = rowNamed(covers, name);
            row.findViewById(R.id.slideStateImageView).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The count is read after the menu has opened, and the wait that follows ends only
            // when the bookmark has been added, because the add does not finish within the click.
            int before = PublicDataContainer.favorites.size();
            ((ViewGroup) row.getChildAt(1)).getChildAt(1).performClick();
            GuestModeMainTest.await(() -> PublicDataContainer.favorites.size() > before);
        }
        FavoritesLocalManager db = new FavoritesLocalManager(main);
        // Each bookmark gets the next order in the sequence: the first form tagged gets 0 and the
        // second gets 1.
        assertEquals(Map.of("F001", 0, "F002", 1), orders(db));

        // The favorites list shows the higher order first; in edit mode a row is dragged by its handle.
        GuestModeMainTest.open(main, R.string.bookmarks);
        View screen = main.findViewById(R.id.contentContainerFrameLayout);
        screen.findViewById(R.id.editButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DragSortListView list = (DragSortListView) screen.findViewById(android.R.id.list);
        // Consent form has order 1, so it is listed above Membership application, which has order
        // 0.
        assertEquals("Consent form", firstName(list));
        View handle = list.getChildAt(0).findViewById(R.id.moveFree);
        Rect at = new Rect();
        // The handle's drawing rect is in the handle's own coordinates, and the next call moves it
        // into the list's coordinates, so the touch lands on the handle.
        handle.getDrawingRect(at);
        list.offsetDescendantRectToMyCoords(handle, at);
        View second = list.getChildAt(1);
        // The drop point is the vertical middle of the second row, so the dragged row lands in its
        // place.
        drag(list, at.centerX(), at.centerY(), (second.getTop() + second.getBottom()) / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("Membership application", firstName(list));
        // The drop listener rewrites both orders: after the swap F001 holds 1 and F002 holds 0.
        assertEquals(Map.of("F001", 1, "F002", 0), orders(db));
    }

    private static String firstName(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.favoriteNameTextView)).getText().toString();
    }

    /**
     * All three events share down time t, and the single move jumps straight to toY, so the drag
     * takes 100 ms of event time.
     */
    private static void drag(View list, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    private static ViewGroup rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.nameTextView);
            if (text != null && text.getText().toString().equals(name)) return (ViewGroup) list.getChildAt(i);
        }
        // An AssertionError that names the row makes the failure point at the missing row rather
        // than at a null cast.
        throw new AssertionError("no row " + name);
    }

    /**
     * Reads the favorites of the current server and user from the database as an id-to-order map,
     * and a later entry with the same id replaces an earlier one.
     */
    private static Map<String, Integer> orders(FavoritesLocalManager db) {
        Map<String, Integer> orders = new HashMap<String, Integer>();
        for (FavoritesNetworkManager.FavoritesData data : db.getFavorites(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId)) {
            orders.put(data.id, data.order);
        }
        return orders;
    }

    /** The login screen's own login as far as the refused device check, then the app's login behind it. */
    private static OnlineMainActivity signIn(String user, String password) throws Exception {
        final Activity login = GuestModeMainTest.startApp();
        ((EditText) login.findViewById(R.id.serviceIdEditText)).setText("demo");
        ((EditText) login.findViewById(R.id.userIDEditText)).setText(user);
        ((EditText) login.findViewById(R.id.userPasswordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // The login screen's own flow stops at a dialog, and that dialog is dismissed before the
        // app login is run directly.
        GuestModeMainTest.await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        final CommonLoginCallBack callBack = new CommonLoginCallBack(login, new CommonLoginCallBack.Handle() {
            @Override
            public void commonActionBeforeCallback(boolean inProcess) {
            }

            @Override
            public void successLogin() {
                // On success the callback starts OnlineMainActivity from the login screen, and the
                // test picks that intent up below.
                login.startActivity(new Intent(login, OnlineMainActivity.class));
            }
        });
        // An anonymous subclass with an instance initializer calls login as soon as it is
        // constructed.
        new LoginProcess(login) {{
            login(user, password, callBack);
        }};
        // A one-element array lets the lambda store the intent it finds, because a lambda can only
        // capture an effectively final local.
        final Intent[] next = new Intent[1];
        GuestModeMainTest.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        // The intent is launched by hand, because Robolectric only records startActivity calls.
        return (OnlineMainActivity) GuestModeMainTest.start(next[0]);
    }
}
