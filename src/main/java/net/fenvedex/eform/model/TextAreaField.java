/*
 * Multi-line text field that wraps its value to the field rectangle and draws it line by line on
 * the page canvas. getTextSize shrinks the font until the wrapped line count fits the height.
 * drawValue then wraps with that size through textareaResize and places each baseline from the
 * size and its padding. handleEvent and reHandleEvent apply rule details from another field to set
 * this value or the activate mode, and setViewValue pushes the value into a TextView and can fire
 * the field event.
 */
package net.fenvedex.eform.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.fragment.TextAreaFragment;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;

public class TextAreaField extends TextBase {
	private static final long serialVersionUID = 33690236897852563L;
	
	public void drawTextArea(Canvas canvas, String message) {
		// The message is stored as the value, so a later update redraws the same text.
		this.value = message;
		
		mIsDisplayRequiredStroke = false; // 필수값 체크는 인풋박스에서만 슈팅 함
		drawRect(canvas);
		drawValue(canvas);
	}
	
	@Override
	public void drawValue(Canvas canvas) {
		Rect rect = getRect();
		Paint paint = new Paint();
		final float textSize = getTextSize(value);
		paint.setColor(Color.parseColor(fontColor));
		paint.setTextSize(textSize);
		// Padding is a fifth of the font size; it narrows the wrap width and spaces the lines,
		// e.g. 4 at size 20.
		final int padding = (int)((double)textSize * 0.2d);
		List<String> list = textareaResize(value, rect.height(), rect.width() - padding, paint);
		for(int i=0; i<list.size(); i++) {
			// Wrapped lines keep their line break characters, which must not be drawn.
			String value = list.get(i).replaceAll("\n", "");

			// Line i has its baseline at top + (size − padding)·(i+1) + padding·i, one font size
			// apart: at size 20 and padding 4, baselines fall at top+16, top+36, top+56, and x is
			// indented 0.15·20 = 3.
			canvas.drawText(value, rect.left + (int)((double)textSize * 0.15d),
					rect.top + ((int) (textSize - padding) * (i + 1) + (i * padding)), paint);
		}
		
	}

	@Override
	public float getTextSize(String text) {
		
		Rect rect = getRect();

		float size = displayFontSize;
		Paint paint = new Paint();
		
		while(true)
		{
			int count = (int) (height / (size*1.1));
			paint.setTextSize(size);
			float width = rect.width() - ((int) (size * 0.2d));
			List<String> list = textareaResize(text, rect.height(), width, paint);
			
			if(count >= list.size() ) {
				break;
			}
			
			// On overflow the next size is rect height over count plus a, where a is a quarter of
			// count but at least 3; e.g. height 100 at size 20 gives count 4 and a 3, so the next
			// try is 100/7 = 14 by integer division.
			int a = count / 4;
			if(a <= 3)
				a = 3;
			
			size = rect.height() / (count + a);
		}
		
		return size;
	}

	@Override
	public void update(Canvas canvas) {
		if(hasValue()) {
			drawTextArea(canvas, value);
		} else {
			drawRect(canvas);
		}
	}

	@Override
	public boolean hasValue() {
		return value != null && value.length() > 0;
	}
	
	/**
	 * Splits text into lines that each fit paddingWidth as measured by paint, ending a line early
	 * at a line break and keeping the break at its end; "ab\ncd" with room for five characters
	 * yields "ab\n" and "cd". The list has at least one entry, and empty text gives one empty
	 * string.
	 */
	private ArrayList<String> textareaResize(String text, int controllerHeight, float paddingWidth, Paint paint) {
		int count = paint.breakText(text, true, paddingWidth, null);
		
		ArrayList<String> list = new ArrayList<String>();
		String temp = text.substring(0, count);
		// If the first fitted chunk contains a break, the first line ends just after the first
		// break.
		if(temp.indexOf("\n") != -1)
		{
			String[] splitArray = text.substring(0, count).split("\n");
			String splitByN = "";
			
			// A chunk made only of breaks splits into an empty array, so the index fails, splitByN
			// stays empty and the first line is one break character.
			try {
				splitByN = splitArray[0];
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			count = splitByN.length() + 1;
		}
		
		list.add(text.substring(0, count));
		while(count < text.length()) {
			String remain = text.substring(count, text.length());
			int remainCount = paint.breakText(remain, true, paddingWidth, null);
			// Forcing at least one character keeps the loop advancing when not even one character
			// fits the width.
			if(remainCount <= 0)
				remainCount = 1;
			String splitted = text.substring(count, count + remainCount);
			
			temp = splitted;
			// A chunk with other characters runs to the first break of the remaining text, break
			// included; a chunk of breaks alone becomes a single break.
			if (temp.indexOf("\n") != -1){
				int space = 0;
				space = temp.replaceAll("\n", "").length();
				splitted = space > 0 ? remain.split("\n")[0] : "";
				remainCount = splitted.length() + 1;
			}
			
			list.add(text.substring(count,  count + remainCount));
			count += remainCount;
		}
		
		return list;
	}

	/**
	 * Resets isValueChange, then applies each detail in order, so later details overwrite earlier
	 * ones. A copy action takes the other field's value regardless of condition; other actions run
	 * when that value equals selectedFieldValue under CONDITION_EQUALS, or differs from it under
	 * any other condition.
	 */
	@Override
	public void handleEvent(AbstractField field, List<FieldEvent.EventDetail.Details> details) {
		isValueChange = false;
		Iterator<FieldEvent.EventDetail.Details> iter = details.iterator();
		while(iter.hasNext()) {
			FieldEvent.EventDetail.Details detail = iter.next();
			// The flag passed to getParentValue is true only when displayFieldType is "value".
			String str = getParentValue(field, "value".equals(detail.displayFieldType));
			if(detail.action.equals(FieldEvent.EventDetail.Details.ACTION_COPY))
			{
				value = str;
				isValueChange = true;
			} else {
				if (detail.condition.equals(FieldEvent.EventDetail.Details.CONDITION_EQUALS)) {
					if (str.equals(detail.selectedFieldValue)) {
						if(detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_ACTIVATE_MODE))
							setActivateMode(detail.activateMode);
						
						if (detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_VALUE)) {
							value = detail.targetFieldValue;
							isValueChange = true;
						}
					}
				} else {
					if (!str.equals(detail.selectedFieldValue)) {
						if(detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_ACTIVATE_MODE)) {
							setActivateMode(detail.activateMode);
						}
						
						if (detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_VALUE)) {
							value = detail.targetFieldValue;
							isValueChange = true;
						}
					}
				}
			}
		}
	}

	@Override
	public Fragment createFragment() {
		Fragment fragment = new TextAreaFragment();
		((BaseFragment)fragment).setField(this);
		return fragment;
	}

	@Override
	public void dataInit () {
		// Restores value, required and visible flags from their init copies.
		value = initValue;
		isRequired = initIsRequired;
		isVisible = initIsVisible;
	}

	@Override
	public void reHandleEvent(AbstractField field, List<FieldEvent.EventDetail.Details> details) {
		isValueChange = false;
		Iterator<FieldEvent.EventDetail.Details> iter = details.iterator();
		while(iter.hasNext()) {
			FieldEvent.EventDetail.Details detail = iter.next();
			String str = getParentValue(field, "value".equals(detail.displayFieldType));
			if(detail.action.equals(FieldEvent.EventDetail.Details.ACTION_COPY))
			{
				value = str;
				isValueChange = true;
			} else {
				if (detail.condition.equals(FieldEvent.EventDetail.Details.CONDITION_EQUALS)) {
					if (str.equals(detail.selectedFieldValue)) {
						if(detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_ACTIVATE_MODE))
							setActivateMode(detail.activateMode);
						
						if (detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_VALUE)) {
							value = detail.targetFieldValue;
							isValueChange = true;
						}
					}
				} else {
					if (!str.equals(detail.selectedFieldValue)) {
						if(detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_ACTIVATE_MODE)) {
							setActivateMode(detail.activateMode);
						}
						
						if (detail.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_VALUE)) {
							value = detail.targetFieldValue;
							isValueChange = true;
						}
					}
				}
			}
		}
	}

	@Override
	public void setViewValue(boolean isFireEvent, View v) {
		if (v == null || !(v instanceof TextView)) return;
		
		// A null value shows as empty text; the required check reruns only while the field is
		// already in error, so filling it clears the error but an untouched field gains none.
		TextView tv = (TextView)v;
		tv.setText(value == null ? "" : value);
		
		/* Validation 체크 */
		if (getStateError()) checkValidationRequired(true);
		
		/* Event */
		if (isFireEvent){
			controlDelegate.fireEvent(this);
		}
	}
}
