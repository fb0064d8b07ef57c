/*
 * Holds the shared state and behaviour of a checkable field: whether it is checked, the value it
 * resets to, and the group name used to check required fields together. Drawing goes from update
 * to drawCheck, which draws the box and then draws the mark only when checked. Taps through
 * onClicked and forced changes through setCheckForce both end in setViewValue, which selects the
 * view, re-validates a field in error and fires the field event. Rule-driven changes come through
 * handleEvent or reHandleEvent, which set isSetValueFromEventHandle for the subclasses'
 * onCheckEventListener and reOnCheckEventListener to read.
 */
package net.fenvedex.eform.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;

public abstract class CheckBase extends AbstractField {

	private static final long serialVersionUID = 3957486913702220408L;

	/**
	 * checkValidationRequired compares this name to pick which members of the fetched group get
	 * their error state reset or set.
	 */
	public String fieldGroupName;

	public boolean isChecked = false;

	/**
	 * Starting state that dataInit copies back into isChecked.
	 */
	public boolean initChecked = false;;

	/**
	 * True only after a matching set-value action whose target value parses as true; reset to
	 * false at the start of every event pass.
	 */
	protected boolean isSetValueFromEventHandle;

	public void drawCheck(Canvas canvas) {
		mIsDisplayRequiredStroke = false;
		/**
		 * 박스를 그리고, 체크되어 있으면 값을 그린다.
		 */
		drawRect(canvas);
		if (isChecked)
			drawValue(canvas);
		
	}
	
	@Override
	public void drawRect(Canvas canvas) {
		super.drawRect(canvas);
	}
	
	@Override
	public void update(Canvas canvas) {
		// For a RadioField, hasValue looks at the whole group, so an unchecked radio can reach
		// drawCheck; it then draws only its box.
		if (hasValue()) {
			drawCheck(canvas);
		} else
			drawRect(canvas);
	}
	
	@Override
	public void handleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> details) {
		isSetValueFromEventHandle = false;
		isValueChange = false;
		for (FieldEvent.EventDetail.Details evt : details) {
			String _parentValue = getParentValue(parentField, "value".equals(evt.displayFieldType));
			// CONDITION_EQUALS matches when the parent's value equals selectedFieldValue; any
			// other condition matches when they differ.
			boolean condition = evt.condition.equals(FieldEvent.EventDetail.Details.CONDITION_EQUALS) ? (_parentValue.equals(evt.selectedFieldValue)) : (!_parentValue.equals(evt.selectedFieldValue));
			if (condition) {
				if (evt.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_ACTIVATE_MODE))
					this.setActivateMode(evt.activateMode);
				
				// Details run in list order, so a later matching set-value action overwrites what
				// an earlier one set.
				if (evt.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_VALUE)) {
					// Boolean.valueOf gives true only for the text "true" in any letter case; any
					// other text, or null, leaves the field unchecked.
					isChecked = Boolean.valueOf(evt.targetFieldValue);
					isSetValueFromEventHandle = Boolean.valueOf(evt.targetFieldValue);
					isValueChange = true;
				}

			}
		}
	}
	
	@Override
	public boolean hasValue() {
		return isChecked;
	}
	
	@Override
	public void dataInit() {
		isChecked = initChecked;
		isRequired = initIsRequired;
		isVisible = initIsVisible;
	}
	
	public abstract void onCheckEventListener(final String updatedCanvasKey, CheckBase selected, Canvas canvas, Map<AbstractField, Bitmap> elements);

	@Override
	public void reHandleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> details) {
		isSetValueFromEventHandle = false;
		isValueChange = false;
		// Applies the same matching and actions as handleEvent, and resets the same two flags
		// first.
		for (FieldEvent.EventDetail.Details evt : details) {
			// "Value"가 아닐경우 Action의 의미 object.
			String _parentValue = getParentValue(parentField, "value".equals(evt.displayFieldType));
			boolean condition = evt.condition.equals(FieldEvent.EventDetail.Details.CONDITION_EQUALS) ? (_parentValue.equals(evt.selectedFieldValue)) : (!_parentValue.equals(evt.selectedFieldValue));
			if (condition) {
				if (evt.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_ACTIVATE_MODE))
					this.setActivateMode(evt.activateMode);
				
				if (evt.action.equals(FieldEvent.EventDetail.Details.ACTION_SET_VALUE)) {
					isChecked = Boolean.valueOf(evt.targetFieldValue);
					isSetValueFromEventHandle = Boolean.valueOf(evt.targetFieldValue);
					isValueChange = true;
				}
			}
		}
	}
	
	public abstract void reOnCheckEventListener(final String updatedCanvasKey, CheckBase selected);
	
	@Override
	public boolean onClicked(View clickedView) {
		if(!isClickable()){
			return false;
		}
		// A tap flips the state, so a checked box is unchecked again; RadioField overrides this.
		isChecked = !isChecked;
		setViewValue(true, clickedView);
		controlDelegate.requestCheckControlToScreen(clickedView);
		return true;
	}
	
	@Override
	public void setViewValue(boolean fireEvent, View drawnView){
		// With no view nothing happens, not even the event, so setCheckForce on a field with no
		// view changes only isChecked.
		if(drawnView != null){
			drawnView.setSelected(isChecked);
			if(getStateError()){
				checkValidationRequired(true);
			}
			
			if(fireEvent){
				controlDelegate.fireEvent(this);
			}
		}
	}
	
	@Override
	public boolean checkValidationRequired(boolean showError){
		ArrayList<CheckBase> checkBases = controlDelegate.getCheckBaseGroup(fieldId);
		
		// Starts from this field and, unless it is both checked and required, scans the group
		// until one member is checked and one is required.
		boolean isCheckedAll = isChecked;
		boolean isRequiredAll = isRequired;
		if((isCheckedAll == false || isRequiredAll == false)){ //check all using checkbase group
			for(CheckBase checkBase : checkBases){
				if(checkBase.isChecked){
					isCheckedAll = true;
				}
				
				if(checkBase.isRequired){
					isRequiredAll = true;
				}
				
				if(isCheckedAll == true && isRequiredAll == true){
					break;
				}
			}
		}
		
		boolean result = true;
		if(isRequiredAll){
			for(CheckBase checkBase : checkBases){
				// Example: three boxes share a group name, one is required, none checked; all
				// three have their error cleared, the required one is marked when showError is
				// true, and the result is false. If any box is checked, all are cleared and the
				// result is true.
				if(checkBase != null && checkBase.fieldGroupName.equals(fieldGroupName)){
					checkBase.setStateError(false);
					if(isRequiredAll && !isCheckedAll){
						
						if(checkBase.isRequired && showError){
							checkBase.setStateError(true);
						}
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	public void setCheckForce(View drawnView, boolean checked) {
		isChecked = checked;
		setViewValue(true, drawnView);
	}
	
	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}
}
