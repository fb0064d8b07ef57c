/*
 * A validation error for a text field, identified by one of the TYPE_ codes; two instances are
 * equal, and hash alike, when their codes match. Related errors are merged into addedStack with no
 * duplicate codes. The failing field can be attached so its limits fill the localized title and
 * message built from string resources.
 */
package net.fenvedex.eform.re.customviews.var;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.fenvedex.eform.R;
import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.model.type.NormalType;
import net.fenvedex.eform.model.type.NumberBased;
import net.fenvedex.eform.model.type.NumberType;

public class TextVerifierException extends Exception {
	public static final int TYPE_MIN_LENGTH = 17;
	public static final int TYPE_MAX_LENGTH = 18;
	public static final int TYPE_MIN_NUMBER = 19;
	public static final int TYPE_MAX_NUMBER = 20;
	public static final int TYPE_MIN_LENGTH_FOR_FORMATTING = 21;

	public static final int TYPE_NOT_ALLOWED_CHARS = 33;
	public static final int TYPE_NOT_START_WITH = 34;
	public static final int TYPE_NOT_END_WITH = 35;
	public static final int TYPE_NOT_PATTERN_EMAIL = 81;

	private static final long serialVersionUID = -5819883071240275613L;

	private int type;

	/**
	 * Holds the merged related errors, each with a distinct code and none with this error's own
	 * code.
	 */
	public final ArrayList<TextVerifierException> addedStack = new ArrayList<>();

	/**
	 * Read by the OfTextField variants; when it is left null, they return an empty string.
	 */
	public TextField textField;

	public TextVerifierException(int type) {
		this.type = type;
	}

	/**
	 * The hash is the code itself, consistent with equals, so within lists and sets the code is
	 * the only identity.
	 */
	@Override
	public int hashCode() {
		return this.type;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (!(object instanceof TextVerifierException)) {
			return false;
		}

		TextVerifierException compare = (TextVerifierException) object;
		if (compare == null) {
			return false;
		}

		return this.type == compare.type;
	}

	/**
	 * Merges target and, recursively, everything in its stack, skipping null, entries with this
	 * error's own code, and codes already present. E.g. A(17) adding B(18), whose stack holds
	 * C(19) and A(17), ends with B and C.
	 */
	public TextVerifierException addToAddedStack(TextVerifierException target) {
		if (target == null) {
			return this;
		}

		if (this.equals(target)) {
			return this;
		}

		if (this.addedStack.contains(target)) {
			return this;
		}

		this.addedStack.add(target);

		for (TextVerifierException sub : target.addedStack) {
			this.addToAddedStack(sub);
		}

		return this;
	}

	public int getType() {
		return this.type;
	}

	public String getTitleByTypeOfTextField(Context context) {
		return getTitleByType(context, this.textField);
	}

	/**
	 * Every code currently maps to the same format-error title; an empty string comes back only
	 * for a null context or field.
	 */
	public String getTitleByType(Context context, TextField textField) {
		if (context == null) {
			return "";
		}

		if (textField == null) {
			return "";
		}

		int type = this.getType();
		switch (type) {
		default:
			return context.getResources().getString(R.string.dialog_title_input_data_format_error);
		}
	}

	public String getMessageByTypeOfTextField(Context context) {
		return getMessageByType(context, this.textField);
	}

	/**
	 * Returns an empty string for a null context or field, for a field that lacks the subtype a
	 * code needs, and for any code without a case.
	 */
	public String getMessageByType(Context context, TextField textField) {
		if (context == null) {
			return "";
		}

		if (textField == null) {
			return "";
		}

		String message = "";
		int type = this.getType();
		switch (type) {
		case TYPE_MIN_LENGTH:
			message = String.format(context.getResources().getString(R.string.dialog_message_short_string), textField.minLength);
			break;
		case TYPE_MAX_LENGTH:
			message = String.format(context.getResources().getString(R.string.maximum_number_charactors), textField.maxLength);
			break;
		case TYPE_MIN_NUMBER:
			if (!(textField instanceof NumberBased)) {
				return "";
			}
			NumberBased minNumberType = (NumberBased) textField;
			// The bound goes through BigDecimal to an int, so any fraction is dropped before
			// formatting.
			message = String.format(context.getResources().getString(R.string.cannot_under_than_count), new BigDecimal(minNumberType.minNumber).intValue());
			break;
		case TYPE_MAX_NUMBER:
			if (!(textField instanceof NumberBased)) {
				return "";
			}
			NumberBased maxNumberType = (NumberBased) textField;
			message = String.format(context.getResources().getString(R.string.cannot_over_than_count), new BigDecimal(maxNumberType.maxNumber).intValue());
			break;
		case TYPE_MIN_LENGTH_FOR_FORMATTING:
			if (!(textField instanceof NumberType)) {
				return "";
			}
			NumberType numberType = (NumberType) textField;
			message = String.format(context.getResources().getString(R.string.number_format_min), new BigDecimal(numberType.formatMinNumber).intValue());
			break;

		case TYPE_NOT_ALLOWED_CHARS:
			if (!(textField instanceof NormalType)) {
				return "";
			}
			NormalType notAllowedCharsType = (NormalType) textField;
			message = String.format(context.getResources().getString(R.string.allowed_special_charactor_only), notAllowedCharsType.allowedSpecialChars);
			break;
		case TYPE_NOT_START_WITH:
			if (!(textField instanceof NormalType)) {
				return "";
			}
			NormalType notStartWithType = (NormalType) textField;
			message = String.format(context.getResources().getString(R.string.start_with_this_words), notStartWithType.startWith);
			break;
		case TYPE_NOT_END_WITH:
			if (!(textField instanceof NormalType)) {
				return "";
			}
			NormalType notEndWithType = (NormalType) textField;
			message = String.format(context.getResources().getString(R.string.end_with_this_words), notEndWithType.endWith);
			break;

		case TYPE_NOT_PATTERN_EMAIL:
			// This message takes no values from the field.
			message = String.format(context.getResources().getString(R.string.dialog_message_email_address_format_error));
			break;
		}
		return message;
	}
}
