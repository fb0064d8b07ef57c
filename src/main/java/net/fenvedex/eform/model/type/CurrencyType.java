/*
 * Currency field that draws and saves its value in decorated form using currencyPoint. Edited text
 * is stripped back to digits, dots and minus signs.
 */
package net.fenvedex.eform.model.type;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.fenvedex.eform.util.currency.CurrencyFieldDecorator;

public class CurrencyType extends NumberBased {

	private static final long serialVersionUID = 533863297963482208L;
	
	/**
	 * Passed to CurrencyFieldDecorator.decorate on both draw and save.
	 */
	public int currencyPoint;
	
	@Override
	public void drawText(Canvas c, String value) {
		this.value = value;
		mIsDisplayRequiredStroke = false;
		drawRect(c);
		drawValue(c);
	}

	@Override
	public void drawValue(Canvas c) {
		CurrencyFieldDecorator decorator = new CurrencyFieldDecorator();
		Paint p = new Paint();

		// Drawing overwrites this.value with the decorated text, so the stored value changes on
		// each draw; an empty value is left as it is. Any "-," in the decorated text becomes a
		// bare "-".
		this.value = value.length() == 0 ? value : decorator.decorate(value.replaceAll(",||-",""), this.currencyPoint).replaceAll("-,","\\-");

		p.setColor(Color.parseColor(this.fontColor));
		p.setTextSize(this.getTextSize(value));

		if(p.getTextSize() >= 1) {
			alignment(c, p, value);
		}
	}

	@Override
	public String parseValueToEdit(String parsedValue) {
		// Removes every character that is not a digit, "." or "-"; for example "1,234.50" becomes
		// "1234.50".
		return parsedValue.replaceAll("[\\D&&[^\\.-]]","");
	}

	@Override
	public String setValueToSave(String value) {
		if(value != null && !value.isEmpty()) {
			value = value.replaceAll(",||-","");
			CurrencyFieldDecorator decorator = new CurrencyFieldDecorator();
			value = decorator.decorate(value, this.currencyPoint).replaceAll("-,","\\-");
		}
		// Null or empty input reaches the superclass unchanged.
		return super.setValueToSave(value);
	}

}
