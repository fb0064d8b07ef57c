package net.fenvedex.eform.re.customviews.control;

import net.fenvedex.eform.R;

/**
 * A form control that shows whether its field is required and whether it is in error, as extra
 * drawable states for its background.
 */
public interface CtlBase {
	/**
	 * Extra attributes that state lists of the control backgrounds can match.
	 */
	int[] STATE_SET_REQUIRED = { R.attr.state_required };
	int[] STATE_SET_ERROR = { R.attr.state_error };
	int[] STATE_SET_ERROR_REQUIRED = { R.attr.state_error, R.attr.state_required };

	/** The extra drawable states for the given flags, or null when neither is set. */
	static int[] stateSetOf(boolean isError, boolean isRequired) {
		if (isError && isRequired) {
			return STATE_SET_ERROR_REQUIRED;
		} else if (isError) {
			return STATE_SET_ERROR;
		} else if (isRequired) {
			return STATE_SET_REQUIRED;
		}
		// No flag set means no extra states beyond the parent's.
		return null;
	}

	boolean getIsRequired();

	void setIsRequired(boolean isRequired);

	boolean getIsError();

	void setIsError(boolean isError);
}
