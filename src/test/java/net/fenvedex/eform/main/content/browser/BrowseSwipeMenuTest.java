/*
 * Checks that the swipe menu of a browse row on the guest main screen reaches the main screen's
 * cover handlers. The test enters guest mode and finds the "Membership application" row in the
 * browse list. It opens the row's menu with the arrow, toggles the bookmark off and on, and then
 * taps download. Each toggle must change both the cover bean's flag and the shared favorites list,
 * and a guest download must show the limited-function toast.
 */
package net.fenvedex.eform.main.content.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.RefreshSwipeListView;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.GuestModeMainTest;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

/** A phone browse row's swipe menu: its items reach the cover handlers of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSwipeMenuTest {

    /**
     * Guest mode is held by a singleton, so it is closed after each test to keep its data from
     * leaking into the next one.
     */
    @After
    public void leaveGuestMode() {
        GuestModeManager.getInstance().close();
    }

    @Test
    public void swipeMenuItemsToggleFavoriteAndRefuseGuestDownload() throws Exception {
        OnlineMainActivity main = GuestModeMainTest.enterGuestMode();
        OnlineBrowserFragment browser = (OnlineBrowserFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AbstractBrowserFragment.TAG_FRAGMENT_BROWSER_FORM);
        // The list id points at the pull-to-refresh wrapper, and the swipe list sits inside it as
        // the refreshable view.
        SwipeMenuListView list = (SwipeMenuListView) ((RefreshSwipeListView) browser.getView()
                .findViewById(R.id.itemListView)).getRefreshableView();
        ViewGroup row = null;
        // Only the child views now laid out are searched, and the last matching row wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.nameTextView);
            if (name != null && name.getText().toString().equals("Membership application")) row = (ViewGroup) list.getChildAt(i);
        }
        assertNotNull(row);
        // The first cover item is taken as the form behind that row, and the guest data must
        // already have it bookmarked.
        FormCoverBean form = (FormCoverBean) browser.browsePagerAdapter.getCoverItems().get(0);
        assertTrue(form.isFavorite);

        // The row's arrow opens its menu: download, bookmark, close.
        View content = row.getChildAt(0);
        row.findViewById(R.id.slideStateImageView).performClick();
        // The menu slides open as an animation, so one second of main-looper time lets it finish
        // before the content offset is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(content.getTranslationX() < 0);
        // Child 1 of the row is its menu: item 0 downloads and item 1 toggles the bookmark.
        ViewGroup menu = (ViewGroup) row.getChildAt(1);

        menu.getChildAt(1).performClick();
        assertFalse(form.isFavorite);
        // Both the bean flag and PublicDataContainer.favorites are checked, because the handler
        // has to update the two together.
        assertFalse(isFavorite(form.id));
        menu.getChildAt(1).performClick();
        assertTrue(form.isFavorite);
        assertTrue(isFavorite(form.id));

        menu.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.form_download_button_limited_function), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scans the shared favorites list one entry at a time for an entry with this id.
     */
    private static boolean isFavorite(String id) {
        for (FavoritesNetworkManager.FavoritesData data : PublicDataContainer.favorites) {
            if (data.id.equals(id)) return true;
        }
        return false;
    }
}
