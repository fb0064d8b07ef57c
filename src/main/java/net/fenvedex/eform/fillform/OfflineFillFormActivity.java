package net.fenvedex.eform.fillform;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import net.fenvedex.eform.R;

/**
 * Offline variant of the fill-form screen. It has no saved state of its own and hides the record
 * control.
 */
public class OfflineFillFormActivity extends AbstractFillFormActivity
{
	@Override
	protected void customizeOnCreate(Bundle savedInstanceState) {
		initResourceViewPager();
	}

	@Override
	protected void customizeSaveInstance(Bundle outState) {}
	
	@Override
	protected void menuButtonsHandle(View saveButton, View completeButton) {
		// The complete button is hidden, so the save button is moved to the right edge to take its
		// place.
		completeButton.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
		
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.contents_right_margin);
		
		saveButton.setLayoutParams(layoutParams);
	}
}
