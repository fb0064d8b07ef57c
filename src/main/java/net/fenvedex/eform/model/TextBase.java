/*
 * Shared base for text-valued fields: a value is present only when non-empty, the required check
 * fails on null or empty, and a click scrolls the view into place and opens the keyboard.
 * getTextSize shrinks the font until the text fits the rectangle width.
 */
package net.fenvedex.eform.model;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import net.fenvedex.eform.re.util.JUtil;

public abstract class TextBase extends AbstractField {
	private static final long serialVersionUID = 899068326905460469L;

	/**
	 * Divides the size by 1.3 until text width plus 0.4·size fits the rect width; width 100, size
	 * 20, text 110 gives 118, so 15.4 is tried. Can return below 1 when nothing fits.
	 */
	public float getTextSize(String text) {
		Rect rect = getRect();
		double width = rect.width();

		float size = displayFontSize;
		Paint paint = new Paint();
		paint.setTextSize(size);
		int textWidth = (int)Math.ceil(paint.measureText(text));

		while(size >= 1) {
			if(width < textWidth+(size*0.4)) {
				size /= 1.3f;
				if(size >= 1) {
					paint.setTextSize(size);
					textWidth = (int)Math.ceil(paint.measureText(text));
				} else{
					break;
				}
			} else{
				break;
			}
		}	
		
		return size;
	}

	@Override
	public boolean hasValue() {
		return value != null && value.length() > 0;
	}

	@Override
	public boolean onClicked(View v) {
		if (!isClickable()) return false;
		
		if(v != null){
			controlDelegate.requestCheckControlToScreen(v);
			JUtil.keyboardShow(v);
		}
		
		return true;
	}

	public String getValueToEdit() {
		return parseValueToEdit(value);
	}

	public String parseValueToEdit(String editValue) {
		return editValue;
	}
	public String setValueToSave(String seq) {
		this.value = seq;
		return this.value;
	}
	
	@Override
	public boolean checkValidationRequired(boolean isVerboseMode) {
		// Clears the error each call and sets it only in verbose mode.
		setStateError(false);
    	if (isRequired)
    	{
    		if (value == null || value.isEmpty())
    		{
    			if (isVerboseMode) setStateError(true);
    			return false;
    		}
    	}
    	return true;
	}

	@Override
	public boolean needOwnTouchEvent() {
		return true;
	}

}
