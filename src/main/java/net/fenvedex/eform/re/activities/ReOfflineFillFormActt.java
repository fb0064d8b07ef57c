/*
 * Offline form-filling screen: it lays out the form at once, at the saved pager page or page 0,
 * adds nothing to saved state, and hides the complete button.
 */
package net.fenvedex.eform.re.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ReOfflineFillFormActt extends ReAbsFillFormActt<ReOfflineFillFormActt> {

	private int savedPagerPageIndex;

	@Override
	void absOnCreate(final Bundle savedInstanceState) {
		if(savedInstanceState == null) {
			savedPagerPageIndex = 0;
		} else {
			savedPagerPageIndex = savedInstanceState.getInt("SAVED_INSTANCE_PAGER_PAGE_INDEX", 0);
		}
		setLayoutContent(savedPagerPageIndex);
	}

	@Override
	void absOnSaveInstanceState(final Bundle outState) { }

	@Override
	void absSetButtonsInTitleLayout(final Button btnExit, final Button btnSave, final Button btnComplete) {
		btnComplete.setVisibility(View.GONE);
	}

}
