/*
 * Draws a read-only text value in a form and hands editing to SequenceFragment. It ignores events
 * from other fields, and a tap never consumes the click. dataInit restores only the required and
 * visible flags, so value stays as it is.
 */
package net.fenvedex.eform.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.model.fragment.SequenceFragment;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.Details;

public class SequenceField extends TextBase {

	private static final long serialVersionUID = 4118250488983417101L;

	public String sequenceType;
	public String sequence = "";

	@Override
	public void drawValue(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(Color.parseColor(fontColor));

		Rect r = getRect();

		p.setTextSize(getTextSize(this.value));
		// Left-aligned with the baseline at the vertical middle plus a quarter of the height, as
		// SelectField does for right and center.
		canvas.drawText(this.value, r.left + 1, (r.bottom + r.top) / 2
				+ (r.bottom - r.top) / 4, p);
	}

	@Override
	public void update(Canvas canvas) {
		// Nothing is drawn without a value, not even the frame.
		if (hasValue()) {
			drawValue(canvas);
		}
	}

	@Override
	public void handleEvent(AbstractField sourceField, List<Details> details) {
	}

	@Override
	public Fragment createFragment() {
		SequenceFragment sequencePluginFragment = new SequenceFragment();
		sequencePluginFragment.setField(this);
		return sequencePluginFragment;
	}

	@Override
	public void reHandleEvent(AbstractField sourceField, List<Details> details) {
	}

	@Override
	public void dataInit() {
		isRequired = initIsRequired;
		isVisible = initIsVisible;
	}

	@Override
	public void setViewValue(boolean fire, View drawnView) {
		if (drawnView != null && drawnView instanceof TextView) {
			// A null value shows as empty text.
			String temp = this.value == null ? "" : this.value;
			((TextView) drawnView).setText(temp);
			if (getStateError())
				checkValidationRequired(true);
			if (fire)
				controlDelegate.fireEvent(this);
		}
	}

	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}

	@Override
	public boolean onClicked(View v) {
		if (! isClickable()) return false;

		// Returns false in both cases, so the click is never handled here.
		return false;
	}
}
