/*
 * A form field that shows its value as a barcode image produced by BarcodeUtils from the value,
 * barcodeType and a size. The Canvas path (update, drawText, drawValue) paints a background in the
 * deactivate color, then a bitmap at the unscaled width and height; setViewValue puts a bitmap at
 * the scaled size into an ImageView and can fire the field's events. handleEvent and reHandleEvent
 * overwrite the value when a parent field's value meets a detail's condition and the action is
 * setValue.
 */
package net.fenvedex.eform.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.List;

import net.fenvedex.eform.model.fragment.BarcodeFragment;
import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.re.util.JBitmapUtil;
import net.fenvedex.eform.util.BarcodeUtils;

public class BarcodeField extends AbstractField {
	private static final long serialVersionUID = -2332395722347705023L;
	public String barcodeType = "";
	/**
	 * Transient, so it is not serialized; createFragment sets it and initFragment clears it.
	 */
	private transient Fragment fragment;

	public void drawText(Canvas canvas, String text) {
		this.value = text;
		// Clears the error flag directly without calling setStateError, so a drawn view is not
		// told.
		mIsDisplayRequiredStroke = false;
		drawRect(canvas);
		drawValue(canvas);
	}

	@Override
	public void drawRect(Canvas canvas) {
		Paint paint = new Paint();
		// Always fills with the deactivate color and draws no stroke, whatever the activation
		// mode.
		paint.setColor(Color.parseColor(this.deactivateFieldColor));
		canvas.drawRect(getRect(), paint);
	}

	@Override
	public void drawValue(Canvas canvas) {

		Rect rect = getRect();

		Paint paint = new Paint();

		paint.setColor(Color.BLACK);
		paint.setTextSize(this.height / 10);

		// A null bitmap draws nothing, leaving only the background from drawRect.
		Bitmap bitmap = BarcodeUtils.createBarcodeBitmap(this.value, this.barcodeType, this.width, this.height, 1);

		if (bitmap != null) {
			canvas.drawBitmap(bitmap, rect.left, rect.top, null);
		}

	}

	@Override
	public boolean hasValue() {
		// A null or empty value counts as no value, so update draws only the background.
		if (this.value != null && this.value.length() > 0)
			return true;
		else
			return false;
	}

	@Override
	public void update(Canvas canvas) {
		if (hasValue())
			drawText(canvas, this.value);
		else
			drawRect(canvas);
	}

	@Override
	public void handleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> eventDetailList) {
		// isValueChange ends true if any detail matched, and the last matching detail's
		// targetFieldValue wins; two matching setValue details "A" then "B" leave "B".
		this.isValueChange = false;
		for (Iterator<FieldEvent.EventDetail.Details> iterator = eventDetailList.iterator(); iterator.hasNext();) {
			FieldEvent.EventDetail.Details details = iterator.next();
			// A displayFieldType of "value" makes a SelectField parent compare its value instead
			// of its text.
			String parentValue = getParentValue(parentField, "value".equals(details.displayFieldType));

			// Only the condition "equals" tests equality; any other condition string tests
			// inequality.
			boolean result = details.condition.equals("equals") ? parentValue.equals(details.selectedFieldValue)
					: !parentValue.equals(details.selectedFieldValue);

			if (result && "setValue".equals(details.action)) {
				this.isValueChange = true;
				this.value = details.targetFieldValue;
			}
		}
	}

	@Override
	public Fragment createFragment() {
		fragment = new BarcodeFragment();
		((BaseFragment)fragment).setField(this);
		return fragment;
	}

	public Fragment getFragment() {
		return fragment;
	}

	@Override
	public void initFragment() {
		fragment = null;
	}

	@Override
	public void dataInit() {
		// Restores the loaded starting state but pushes nothing to the drawn view.
		this.value = this.initValue;
		this.isRequired = this.initIsRequired;
		this.isVisible = this.initIsVisible;
	}

	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}

	@Override
	public void reHandleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> eventDetailList) {
		// Same matching and assignment as handleEvent.
		this.isValueChange = false;
		for (Iterator<FieldEvent.EventDetail.Details> iterator = eventDetailList.iterator(); iterator.hasNext();) {
			FieldEvent.EventDetail.Details details = iterator.next();
			String parentValue = getParentValue(parentField, "value".equals(details.displayFieldType));

			boolean result = details.condition.equals("equals") ? parentValue.equals(details.selectedFieldValue)
					: !parentValue.equals(details.selectedFieldValue);

			if (result && "setValue".equals(details.action)) {
				this.isValueChange = true;
				this.value = details.targetFieldValue;
			}

		}
	}

	@Override
	public boolean onClicked(View view) {
		if(!isClickable()) return false;
		return false;
	}

	@Override
	public void setViewValue(boolean fireEvent,View view) {
		// Anything but an ImageView is ignored, including null.
		if (view == null || !(view instanceof ImageView)) return;

		ImageView imageView = ((ImageView) view);

		// Uses the sizes set by setDrawScale, which are 0 until it has been called.
		Bitmap bitmap = BarcodeUtils.createBarcodeBitmap(this.value, this.barcodeType, this.drawScaledWidth, this.drawScaledHeight, 1);

		// If the bitmap is unusable, the ImageView keeps its previous image.
		if (JBitmapUtil.isUsable(bitmap)) {
			imageView.setImageBitmap(bitmap);
		}

		// Validation reruns only while in error; the base check then clears the error.
		if (getStateError()) {
			this.checkValidationRequired(true);
		}

		if(fireEvent) {
			// Firing needs controlDelegate to be set.
			this.controlDelegate.fireEvent(this);
		}
	}

}
