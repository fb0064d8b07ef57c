/*
 * Formats a digit string through a mask in which each '#' takes the next digit in order and every
 * other mask character is copied as is.
 */
package net.fenvedex.eform.util.numeric;

import java.util.regex.Pattern;

public class NumericFormatDecorator {
	
	private static final String NUMBER_FORMAT_REGEXP = "\\d+";
	private static final char FORMATTING_BASE_TAG = '#';
	private static final String FORMAT_BASE_TAG_EXPRESSION = "[^#]";
	
	public String decorate(String target, String decorator) throws NumberFormatException {
		
		target = checkTargetIsNumeric(target);
		
		// The mask's '#' count may not exceed the digit count, and surplus digits are dropped;
		// e.g. "0123456789" with mask "###-####" gives "012-3456".
		if (isLessLengthThanFormat(target.length(), decorator)) throw new NumberFormatException("Needs more number(s) than decorator's length.");
		return decorateTarget(target, decorator);
	}
	
	private String checkTargetIsNumeric(String target) throws NumberFormatException {
		// Pattern.matches requires the whole string to be digits, so an empty, signed or spaced
		// target throws.
		if (!Pattern.matches(NUMBER_FORMAT_REGEXP, target)) throw new NumberFormatException("Use only numeric value. Not allowed any spaces and characters.");
		return target;
	}
	
	private boolean isLessLengthThanFormat(int targetLength, String decorator) {
		// Removing every non-'#' character leaves only the placeholders, so this length is the
		// number of digits needed.
		return (targetLength < decorator.replaceAll(FORMAT_BASE_TAG_EXPRESSION, "").length());
	}
	
	private String decorateTarget(String target, String decorator) {
		StringBuffer decoratedSequence = new StringBuffer();
		int sequenceFieldIndex = 0;
		for (int i = 0 ; i < decorator.length() ; ++i) {
			if (decorator.charAt(i) == FORMATTING_BASE_TAG) {
				decoratedSequence.append(target.charAt(sequenceFieldIndex));
				sequenceFieldIndex++;
			} else {
				decoratedSequence.append(decorator.charAt(i));				
			}
		}
		return decoratedSequence.toString();
	}
}
