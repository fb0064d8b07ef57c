/*
 * Image field with the same flags and state merging as the text control; both flags start false,
 * so stateSetOf gives null and no extra state is added until a setter runs.
 */
package net.fenvedex.eform.re.customviews.control;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image of a form field (picture, signature, check mark, barcode), with the required and error states of CtlBase.
 */
public class CtlImageView extends ImageView implements CtlBase {

	private boolean isRequired = false;
	private boolean isError = false;

	public CtlImageView(Context context) {
		super(context);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] states = CtlBase.stateSetOf(isError, isRequired);

		// With both flags set the array grows by two slots, filled error first, then required, in
		// the order of STATE_SET_ERROR_REQUIRED.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + (states == null ? 0 : states.length));
		if (states != null) {
			mergeDrawableStates(drawableState, states);
		}
		return drawableState;
	}

	@Override
	public boolean getIsRequired() {
		return isRequired;
	}

	@Override
	public void setIsRequired(boolean isRequired) {
		this.isRequired = isRequired;
		refreshDrawableState();
	}

	@Override
	public boolean getIsError() {
		return isError;
	}

	@Override
	public void setIsError(boolean isError) {
		this.isError = isError;
		refreshDrawableState();
	}
}
