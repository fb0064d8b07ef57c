/*
 * Models a placeholder field that takes part in the form but draws nothing and holds no value. Its
 * drawing, setup, event and activate-mode methods do nothing, and getRect returns null.
 * createFragment gives a plain BaseFragment, and setViewValue only re-validates while the field is
 * in error.
 */
package net.fenvedex.eform.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.model.reference.single.ActionEvent;

public class NullField extends AbstractField {
	private static final long serialVersionUID = 7606898787285519461L;

	public NullField() {
		super();
	}

	@Override
	public void drawRect(Canvas canvas) {
	}

	@Override
	public void update(Canvas canvas) {

	}

	@Override
	public Rect getRect() {
		// Returns null, so a caller that uses this rect must handle the missing area.
		return null;
	}

	@Override
	public void init(Canvas canvas, Paint paint) {
	}

	@Override
	public void drawValue(Canvas canvas) {
	}
	
	@Override
	public void setActivateMode(String activateMode) {
	}

	@Override
	public void setEvent(ActionEvent event) {

	}

	@Override
	public boolean hasValue() {
		// Never holds a value, so update has nothing to draw.
		return false;
	}

	@Override
	public Fragment createFragment() {
		return new BaseFragment();
	}

	@Override
	public boolean onClicked(View clickedView) {
		if(!isClickable()){
			return false;
		}
		// Returns false whether or not the field is clickable.
		return false;
	}
	
	@Override
	public void handleEvent(AbstractField parentField,
			List<FieldEvent.EventDetail.Details> details) {
	}
	
	@Override
	public void reHandleEvent(AbstractField parentField,
			List<FieldEvent.EventDetail.Details> details) {
	}

	@Override
	public void setViewValue(boolean fireEvent, View drawnView) {
		// No view is updated and no event fires; only a field already in error is re-validated.
		if(getStateError()){
			checkValidationRequired(true);
		}
	}

	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}

}
