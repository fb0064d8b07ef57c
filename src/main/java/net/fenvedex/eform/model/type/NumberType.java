/*
 * Number field that can carry a list of Formats. With formats present, saving strips the value to
 * digits and builds a NumericFormatUtil whose callback opens a NumericFormatDialog; the picked
 * string replaces the value and the view is redrawn. Validation adds a minimum-length check from
 * formatMinNumber on top of NumberBased, which itself skips its range check when formats exist.
 * hasFormats() gates the save flow, the touch wait and that range skip.
 */
package net.fenvedex.eform.model.type;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.fenvedex.eform.customviews.NumericFormatDialog;
import net.fenvedex.eform.customviews.NumericFormatUtil;
import net.fenvedex.eform.model.reference.Formats;
import net.fenvedex.eform.re.customviews.control.CtlEditText;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;

public class NumberType extends NumberBased {
	private static final long serialVersionUID = -7870767515065150361L;
	
	public ArrayList<Formats> formats;
	public String formatMinNumber;
	public String displayFormatValue;
	public String displayNumberValue;
	
	/**
	 * All strings start empty rather than null, because checkValidationInput calls
	 * formatMinNumber.isEmpty() without a null test.
	 */
	public NumberType() {
		this.formats = new ArrayList<Formats>();
		this.formatMinNumber = "";
		this.displayFormatValue = "";
		this.displayNumberValue = "";
	}

	@Override
	public String parseValueToEdit(String parsedValue) {
		return parsedValue.replaceAll("[\\D&&[^\\.-]]","");
	}

	@Override
	public String setValueToSave(String value) {
		// The superclass's return value is ignored; the code below reads and edits this.value.
		super.setValueToSave(value);
		if (this.value != null && !this.value.isEmpty()) {
			if (hasFormats()) {
				// Removes every non-digit, including "-" and ".", so "-12.5" becomes "125" before
				// formatting.
				this.value = this.value.replaceAll("[\\D]", "");
				NumericFormatUtil numericFormatUtil = new NumericFormatUtil(controlDelegate.requireValidContext(), formats, this.value, new NumericFormatUtil.SelectedFormatsListener() {
					@Override
					public void selectedValue(ArrayList<Formats> selectedFormats) {
						NumericFormatDialog dialog = new NumericFormatDialog(controlDelegate.requireValidContext(), selectedFormats, new NumericFormatDialog.SelectFormattedValue() {
							@Override
							public void selectedValue(String selectedValue) {
								// A null choice clears the value, and either way
								// setViewValue(false, drawnView) redraws the field. This callback
								// changes this.value separately from the value the enclosing
								// method returns.
								if (selectedValue == null) {
									NumberType.this.value = "";
								} else {
									NumberType.this.value = selectedValue;
								}
								setViewValue(false, drawnView);
							}
						});
					}
				});
			}
		}

		return this.value;
	}

	@Override
	public String checkValidationInput(String input) throws TextVerifierException {
		TextVerifierException baseException = null;
		try {
			// Validation runs in order through TextField, then NumberBased, then this check. If a
			// parent throws, input keeps the caller's string.
			input = super.checkValidationInput(input);
		} catch(TextVerifierException e) {
			baseException = e;
		}

		if(input == null) input = "";
		if(!input.isEmpty() && !this.formatMinNumber.isEmpty()) {
			// formatMinNumber is a minimum length in characters. If it is empty, no minimum
			// length applies.
			BigDecimal inputNum = new BigDecimal(this.formatMinNumber);
			// With formatMinNumber "3", input "12" has length 2 < 3 and throws, carrying any
			// NumberBased or TextField error.
			if(input.length() < inputNum.intValue()){
				setStateError(true);
				throw new TextVerifierException(TextVerifierException.TYPE_MIN_LENGTH_FOR_FORMATTING).addToAddedStack(baseException);
			}
		}

		if(baseException != null) throw baseException;

		return input;
	}

	public boolean hasFormats() {
		if(this.formats == null) return false;
		return !this.formats.isEmpty();
	}

	@Override
	public boolean needWaitLoseTouchEvent() {
		if(!hasFormats()) return false;
		// With formats, the field waits unless its drawn view is an empty CtlEditText; having no
		// view, or another view type, also means it waits.
		return drawnView == null || !(drawnView instanceof CtlEditText) || !((CtlEditText) drawnView).getText().toString().isEmpty();
	}

}
