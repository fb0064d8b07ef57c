/*
 * Single-line text field that draws its value on the page canvas, shrunk to the rectangle width
 * and placed by textAlign. Clicks go through TextBase's scroll-and-keyboard step and also record a
 * touch event unless the app is offline. checkValidationInput adds minimum and maximum length
 * limits on top of the required check, counting only digits for NumberBased fields. The fragment
 * built by createFragment is kept in a transient field, so it is skipped by serialization and can
 * be fetched or cleared later.
 */
package net.fenvedex.eform.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.fragment.TextFragment;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.model.type.NumberBased;
import net.fenvedex.eform.re.customviews.var.TextVerifierException;

public class TextField extends TextBase {
	private static final long serialVersionUID = -3990430837534285740L;
	public String textType;
	/**
	 * Length limits for checkValidationInput; zero or below turns a limit off.
	 */
	public int minLength;
	public int maxLength;
	/**
	 * Only "right" and "center" are matched; any other value draws left-aligned.
	 */
	public String textAlign;
	
	/**
	 * Holds the last fragment from createFragment until initFragment clears it.
	 */
	protected transient Fragment fragment;
	
	public void drawText(Canvas canvas, String message) {
		this.value = message;
		
		mIsDisplayRequiredStroke = false; // 필수값 체크는 인풋박스에서만 슈팅 함
		drawRect(canvas);
		drawValue(canvas);
	}
	
	@Override
	public void drawValue(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(fontColor));
		paint.setTextSize(getTextSize(value));

		// The shrunk size can fall below 1 when the text cannot fit, and then nothing is drawn.
		if(paint.getTextSize() >= 1) {
			alignment(canvas, paint, value);
		}
	}

	public void alignment(Canvas canvas, Paint paint, String value) {
		
		Rect rect = getRect();
		
		if(textAlign.equals("right"))
		{
			int textWidth = (int) Math.ceil(paint.measureText(value));
			// Baseline sits three quarters down the rect, centre plus a quarter of the height: top
			// 0 and bottom 40 give 30; right alignment leaves a 1px gap at the right edge.
			canvas.drawText(value, rect.right-textWidth-1, (rect.bottom+rect.top)/2+((rect.bottom-rect.top)/4), paint);
			
		}
		else if(textAlign.equals("center"))
		{
			int textWidth = (int) Math.ceil(paint.measureText(value));
			// Text is centred by starting half its width left of the rect's middle.
			canvas.drawText(value, rect.left + (rect.width() /2 - (textWidth /2))+1, (rect.bottom+rect.top)/2+((rect.bottom-rect.top)/4), paint);
			
		}
		else
			canvas.drawText(value, rect.left + 1, (rect.bottom + rect.top)/2 + ((rect.bottom - rect.top) / 4), paint);	
	}

	@Override
	public boolean hasValue() {
		return value != null && value.length() > 0;
	}

	@Override
	public void update(Canvas canvas) {
		if(hasValue()) {
			drawText(canvas, value);
		} else {
			drawRect(canvas);
		}
	}

	@Override
	public void handleEvent(AbstractField field, List<FieldEvent.EventDetail.Details> details) {
		isValueChange = false;
		Iterator<FieldEvent.EventDetail.Details> iter = details.iterator();
		while(iter.hasNext()) {
			FieldEvent.EventDetail.Details detail = iter.next();
			String str = getParentValue(field, "value".equals(detail.displayFieldType));
			
			if(detail.action.equals("copy"))
			{
				value = str;
				isValueChange = true;
			} else {
				if (detail.condition.equals("equals")) {
					if (str.equals(detail.selectedFieldValue)) {
						
						if("setActiveMode".equals(detail.action))
							setActivateMode(detail.activateMode);
						
						if ("setValue".equals(detail.action)) {
							isValueChange = true;
							value = detail.targetFieldValue;
						}
					}
				} else {
					if (!str.equals(detail.selectedFieldValue)) {

						if("setActiveMode".equals(detail.action)) {
							setActivateMode(detail.activateMode);
						}
						
						if ("setValue".equals(detail.action)) {
							isValueChange = true;
							value = detail.targetFieldValue;
						}
					}
				}
			}
		}
	}

	@Override
	public Fragment createFragment() {
		fragment = new TextFragment();
		((BaseFragment)fragment).setField(this);
		return fragment;
	}
	
	public Fragment getFragment(){
		return fragment;
	}
	@Override
	public void initFragment(){
		fragment = null;
	}

	@Override
	public void dataInit () {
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
			
			if(detail.action.equals("copy"))
			{
				value = str;
				isValueChange = true;
			} else {
				if (detail.condition.equals("equals")) {
					if (str.equals(detail.selectedFieldValue)) {
						
						if("setActiveMode".equals(detail.action))
							setActivateMode(detail.activateMode);
						
						if ("setValue".equals(detail.action)) {
							isValueChange = true;
							value = detail.targetFieldValue;
						}
					}
				} else {
					if (!str.equals(detail.selectedFieldValue)) {

						if("setActiveMode".equals(detail.action)) {
							setActivateMode(detail.activateMode);
						}
						
						if ("setValue".equals(detail.action)) {
							isValueChange = true;
							value = detail.targetFieldValue;
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onClicked(View v) {
    	// TextBase first scrolls the view into place and shows the keyboard; the touch is then
    	// recorded unless offline.
    	if (!super.onClicked(v)) return false;
    	if (!isClickable()) return false;
    	
	   	// Record event
		if (!AppData.isOfflineMode) controlDelegate.fireTouchEvent(this);
		
    	return true;
	}

	@Override
	public void setViewValue(boolean isFireEvent, View v) {
		if (v == null || !(v instanceof TextView)) return;
		
		TextView tv = (TextView)v;
		tv.setText(value == null ? "" : value);
		
		/* Validation 체크*/
		if (getStateError() && checkValidationRequired(true)){
			// Length limits are checked only once the required check passes, and the exception is
			// dropped because checkValidationInput has already set the error flag.
			try{ 
				checkValidationInput(getValueToEdit());
			} catch(TextVerifierException e) { }
		}
		
		/* Event */
		if (isFireEvent){
			controlDelegate.fireEvent(this);
		}
	}

	/**
	 * Empty or null text passes here, since emptiness is the required check's job; NumberBased
	 * fields count digits only, so "010-1234" has length 7 and a minLength of 8 sets the error and
	 * throws TYPE_MIN_LENGTH. Returns the text, "" for null.
	 */
	public String checkValidationInput(String text) throws TextVerifierException {
		setStateError(false);
		if(text == null) text = "";
		
		if (!text.isEmpty()){
			String strTextForLength = text;
			if (this instanceof NumberBased){
				strTextForLength = text.replaceAll("[^0-9]", "");
			}
			if (minLength > 0){
				if (strTextForLength.length() < minLength){
					setStateError(true);
					throw new TextVerifierException(TextVerifierException.TYPE_MIN_LENGTH);
				}
			}
			
			if (maxLength > 0){
				if (strTextForLength.length() > maxLength){
					setStateError(true);
					throw new TextVerifierException(TextVerifierException.TYPE_MAX_LENGTH);
				}
			}
		}
		
		return text;
	}
}
