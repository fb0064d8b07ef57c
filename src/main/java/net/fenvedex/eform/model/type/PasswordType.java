/*
 * Text field that draws its value masked with one "*" per character, sizing the text from the
 * masked string.
 */
package net.fenvedex.eform.model.type;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.fenvedex.eform.model.TextField;

public class PasswordType extends TextField {
	private static final long serialVersionUID = 8227668773274082742L;

	@Override
	public void drawText(Canvas c, String value) {
		this.value = value;
		mIsDisplayRequiredStroke = false;
		drawRect(c);
		drawValue(c);
	}

	@Override
	public void drawValue(Canvas c) {
		Paint p = new Paint();

		// The regex "." matches any character except line terminators, so "abc" shows as "***";
		// this.value itself does not change.
		String showValue = this.value.replaceAll(".","*");

		p.setColor(Color.parseColor(this.fontColor));
		p.setTextSize(this.getTextSize(showValue));

		// Text sizes below 1 draw nothing.
		if(p.getTextSize() >= 1) {
			alignment(c, p, showValue);
		}
	}

}
