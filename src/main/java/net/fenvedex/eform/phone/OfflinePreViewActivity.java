/*
 * Offline preview: it sets the guest-mode manager before the base onCreate, builds the resource
 * pager at once and hides the complete button.
 */
package net.fenvedex.eform.phone;

import android.os.Bundle;
import android.view.View;

import net.fenvedex.eform.guestmode.GuestModeManager;

public class OfflinePreViewActivity extends AbstractPreViewActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        guestModeManager = GuestModeManager.getInstance();
        super.onCreate(savedInstanceState);

        initResourceViewPager();

        completeBtn.setVisibility(View.GONE);

	}

}
