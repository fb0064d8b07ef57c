/*
 * Defines the contract a main activity exposes to its menu and content: the menu adapter and its
 * refresh, the logout and online/offline toggle listeners, content-fragment swapping, the
 * background, the busy indicator, and the failed-send list that the history badge counts.
 */
package net.fenvedex.eform.main;

import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

import net.fenvedex.eform.main.content.resend.AbstractSendFailFragment;

public interface MainHandler {

    MainMenuListAdapter getMenuList();

    /**
     * The runnable runs on the UI thread once the menu is refreshed.
     */
    void updateMenuList(Runnable postJob);

    View.OnClickListener getLogoutClickListener();

    View.OnClickListener getOnOfflineToggleBtnClickListener();

    void initContentFragment(Fragment fragment, String tag, boolean addToBackStack);

    void setMainBackgroundResource(int resourceID);

    void toggleIndicator(boolean onOff);

    List<AbstractSendFailFragment.SendFailItem> getSendFailureList();
}
