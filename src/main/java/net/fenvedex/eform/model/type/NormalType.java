/*
 * Text field that adds three optional checks to TextField validation: an allowed-character set, a
 * required prefix and a required suffix.
 */
package net.fenvedex.eform.model.type;

import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;

public class NormalType extends TextField {
	private static final long serialVersionUID = 2222016318699209131L;

	/**
	 * The format is filled with the escaped allowedSpecialChars, so the whole input must consist
	 * of letters, whitespace, digits and those characters.
	 */
	final private static transient String SPECIAL_CHARACTERS_EXP_FORMAT = "[[\\p{L}][\\s][\\d][%s]]+";
	public String allowedSpecialChars, startWith, endWith;

	@Override
	public String checkValidationInput(String input) throws TextVerifierException {
		TextVerifierException baseException = null;
		try {
			input = super.checkValidationInput(input);
		} catch(TextVerifierException e) {
			baseException = e;
		}

		if(!input.isEmpty()) {
			// Backslash, brackets and hyphen are escaped so they stay literal inside the class.
			// For "-_" the pattern becomes [[\p{L}][\s][\d][\-_]]+, which accepts "ab-c 1" and
			// rejects "a@b".
			if(allowedSpecialChars != null && !allowedSpecialChars.isEmpty() && !input.matches(String.format(SPECIAL_CHARACTERS_EXP_FORMAT, allowedSpecialChars.replace("\\","\\\\").replace("[","\\[").replace("]","\\]").replace("-","\\-")))) {
				setStateError(true);
				throw new TextVerifierException(TextVerifierException.TYPE_NOT_ALLOWED_CHARS).addToAddedStack(baseException);
			}
			// Prefix and suffix are tested on the trimmed input, so "  ABC" passes startWith "AB".
			// The checks run in order, and the first failure is thrown carrying any TextField
			// error.
			if(startWith != null && !startWith.isEmpty()) {
				if(!input.trim().startsWith(startWith)) {
					setStateError(true);
					throw new TextVerifierException(TextVerifierException.TYPE_NOT_START_WITH).addToAddedStack(baseException);
				}
			}
			if(endWith != null && !endWith.isEmpty()) {
				if(!input.trim().endsWith(endWith)){
					setStateError(true);
					throw new TextVerifierException(TextVerifierException.TYPE_NOT_END_WITH).addToAddedStack(baseException);
				}
			}
		}

		if(baseException != null) throw baseException;

		return input;
	}
}
