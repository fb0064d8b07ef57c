/*
 * Base for numeric text fields: after TextField validation it checks the input against optional
 * minNumber and maxNumber bounds. It catches the parent's TextVerifierException and throws its own
 * failure with that one attached; if it finds no failure, it rethrows the parent's. A NumberType
 * with formats skips the range check here.
 */
package net.fenvedex.eform.model.type;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;

public class NumberBased extends TextField {
	private static final long serialVersionUID = 5902791141143037000L;
	
	/**
	 * Starts as an empty list in the constructor.
	 */
	public ArrayList<NumberType> parentFormula;
	public String minNumber, maxNumber, formula;
	
	public NumberBased() {
		this.parentFormula = new ArrayList<NumberType>();
	}

	@Override
	public String checkValidationInput(String input) throws TextVerifierException {
		TextVerifierException baseException = null;
		try {
			input = super.checkValidationInput(input);
		} catch(TextVerifierException e) {
			baseException = e;
		}

		if(input == null) input = "";
		// A lone "-" or "." is treated like empty input, so partly typed numbers do not fail the
		// range check.
		if(!input.isEmpty() && !(input.length() == 1 && (input.equals("-") || input.equals(".")))) {
			boolean toCheckRange = true;

			if(this instanceof NumberType) {
				NumberType ntb = (NumberType) this;
				if(ntb.hasFormats()) {
					toCheckRange = false;
				}
			}
			BigDecimal inputNum = null;
			if(toCheckRange) {
				// Non-numeric or half-typed input makes BigDecimal throw NumberFormatException;
				// such input skips the range checks, like a lone "-" or ".".
				try {
					inputNum = new BigDecimal(input);
				} catch(NumberFormatException e) {
					toCheckRange = false;
				}
			}
			if(toCheckRange) {
				if(minNumber != null && !minNumber.isEmpty()) {
					BigDecimal minNum = new BigDecimal(minNumber);
					// Bounds are compared as doubles: with minNumber "10", input "5" gives 5.0 <
					// 10.0 and throws TYPE_MIN_NUMBER. The max bound is checked only after the min
					// bound passes. Both bounds must be decimal strings, because their BigDecimal
					// conversion sits outside the try.
					if(inputNum.doubleValue() < minNum.doubleValue()) {
						setStateError(true);
						throw new TextVerifierException(TextVerifierException.TYPE_MIN_NUMBER).addToAddedStack(baseException);
					}
				}
				if(maxNumber != null && !maxNumber.isEmpty()) {
					BigDecimal maxNum = new BigDecimal(maxNumber);
					if(inputNum.doubleValue() > maxNum.doubleValue()) {
						setStateError(true);
						throw new TextVerifierException(TextVerifierException.TYPE_MAX_NUMBER).addToAddedStack(baseException);
					}
				}
			}
		}

		// Reached with no range failure: rethrows the parent's error if there was one, otherwise
		// returns the input.
		if(baseException != null) throw baseException;

		return input;


	}
}
