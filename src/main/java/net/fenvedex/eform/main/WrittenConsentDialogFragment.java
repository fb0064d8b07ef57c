/*
 * Adds a static check for showing this consent dialog: true in guest mode, otherwise whatever
 * PreferenceUtil.isTermsPopup returns.
 */
package net.fenvedex.eform.main;

import android.content.Context;

import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.PreferenceUtil;

public class WrittenConsentDialogFragment extends AbstractWrittenConsentDialogFragment {

    public final static boolean shouldDisplayed(Context context) {
        return (GuestModeManager.getInstance().isGuestMode ||
                new PreferenceUtil(context).isTermsPopup());
    }

}
