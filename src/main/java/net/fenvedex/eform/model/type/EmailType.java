/*
 * Text field whose validation adds an email-address check after TextField's own checks.
 */
package net.fenvedex.eform.model.type;

import android.util.Patterns;

import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;

public class EmailType extends TextField {
	private static final long serialVersionUID = 7823561820947965584L;

	@Override
	public String checkValidationInput(String input) throws TextVerifierException {
		TextVerifierException baseException = null;
		try {
			input = super.checkValidationInput(input);
		} catch (TextVerifierException e) {
			baseException = e;
		}

		if(input == null) input = "";

		// Empty input skips the check. find() succeeds if an address appears anywhere in the
		// input, so surrounding text still passes. A failure attaches any earlier TextField error
		// to the new exception; without a failure, that earlier error is rethrown.
		if(input != null && !input.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(input).find()){
			setStateError(true);
			throw new TextVerifierException(TextVerifierException.TYPE_NOT_PATTERN_EMAIL).addToAddedStack(baseException);
		}

		if(baseException != null) throw baseException;

		return input;
	}

}
