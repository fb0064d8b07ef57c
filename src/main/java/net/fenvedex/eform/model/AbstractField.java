/*
 * Base model of a form field: it holds geometry, colors, values and event lists, and tracks one of
 * three activation modes (required, activate, deactivate). setActivateMode, init and reInit turn a
 * mode or the isRequired/isVisible flags into a fill color, then updateStates pushes the required,
 * error and enabled flags to drawnView, posting to the UI thread when called from another thread.
 * Canvas drawing uses the stored x/y/width/height, while setDrawScale derives scaled copies for
 * the view-based path. Subclasses supply event handling, click, value-to-view and touch behavior;
 * transient members are left out of serialization.
 */
package net.fenvedex.eform.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.EmailEvent;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.model.reference.single.ActionEvent;
import net.fenvedex.eform.re.customviews.control.CtlBase;
import net.fenvedex.eform.re.customviews.var.ControlDelegate;
import net.fenvedex.eform.re.util.JUtil;
import net.fenvedex.eform.re.var.FormFillMode;
import net.fenvedex.eform.util.FieldUtil;

public abstract class AbstractField implements FieldInterface, Serializable {
	private static final long serialVersionUID = -3275786658380383967L;

	/**
	 * setActivateMode compares with equals, and any string other than the required or deactivate
	 * value falls into the active branch.
	 */
	public static final String ACTIVATE_MODE_REQUIRED = "required";
	public static final String ACTIVATE_MODE_ACTIVE = "activate";
	public static final String ACTIVATE_MODE_DEACTIVE = "deactivate";

	public String fieldId;
	public String fieldName;
	public String resourceId;
	public String backgroundColor;
	public String activateColor;
	public String deactivateFieldColor;
	public String requiredFieldColor;
	public String fieldValue;
	public String fontColor;
	public String type;
	public int displayFontSize;
	public int x, y, width, height;
	public boolean isTouch = false;
	public boolean isRequired;
	/**
	 * The init* flags keep the loaded starting state; BarcodeField.dataInit copies them back into
	 * isRequired and isVisible.
	 */
	public boolean initIsRequired;
	public boolean isVisible;
	public boolean initIsVisible;
	public String value = "";

	public String initValue = "";
	public ArrayList<ActionEvent> events = new ArrayList<ActionEvent>(); // event
	public ArrayList<BaseEvent> sendEvent = new ArrayList<BaseEvent>();
	public ArrayList<BaseEvent> fieldEvents = new ArrayList<BaseEvent>();

	public ArrayList<BaseEvent> touchEvents = new ArrayList<BaseEvent>();

	// 현재 문서상태를 표시할때 사용하는 프로퍼티들
	String activateMode;
	/**
	 * This flag also serves as the error state returned by getStateError.
	 */
	public boolean mIsDisplayRequiredStroke = false;
	public boolean isValueChange = false;

	public abstract void handleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> eventDetailList);

	public abstract void reHandleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> eventDetailList);

	public abstract boolean onClicked(View view);

	public abstract void setViewValue(boolean fireEvent, View view);

	public abstract boolean needOwnTouchEvent();

	public void init(Canvas canvas, Paint paint) {
		init();
		drawRect(canvas);
	}

	public void init() {
		init(this.isRequired, this.isVisible);
	}

	/**
	 * Required wins over hidden: with required=true and visible=false the field becomes required,
	 * and setActivateMode then sets isVisible back to true.
	 */
	public void init(boolean _isRequired, boolean _isVisible) {
		if (_isRequired) {
			setActivateMode(ACTIVATE_MODE_REQUIRED);
		} else if (_isVisible == false) {
			setActivateMode(ACTIVATE_MODE_DEACTIVE);
		} else {
			setActivateMode(ACTIVATE_MODE_ACTIVE);
		}
	}

	public void drawRect(Canvas canvas) {
		Paint paint = new Paint();
		// activateColor must hold a string Color.parseColor accepts, which setActivateMode or
		// reInit assigns from one of the three color fields.
		paint.setColor(Color.parseColor(this.activateColor));
		canvas.drawRect(getRect(), paint);
		drawRectStroke(paint, canvas);
	}

	public Rect getRect() {
		// Rect right and bottom are exclusive: x=10, width=100 spans 10 to 110.
		return new Rect(x, y, x + width, y + height);
	}

	private void drawRectStroke(Paint paint, Canvas canvas) {
		if (mIsDisplayRequiredStroke) {
			paint.setColor(Color.RED);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(getRectOfStroke(), paint);
		}
	}

	private Rect getRectOfStroke() {
		// Insetting 2 at top-left and 3 at bottom-right keeps the 3-pixel red stroke inside the
		// fill; x=10, width=100 gives 12 to 107.
		return new Rect(x + 2, y + 2, x + width - 3, y + height - 3);
	}

	public void setActivateMode(String value) {
		// Every mode except deactivate leaves the field visible.
		this.isVisible = true;
		if (value.equals(AbstractField.ACTIVATE_MODE_REQUIRED)) {
			this.activateColor = this.requiredFieldColor;
			// Required mode keeps any existing error stroke, while the other two modes clear it.
			this.isRequired = true;
		} else if (value.equals(AbstractField.ACTIVATE_MODE_DEACTIVE)) {
			this.activateColor = this.deactivateFieldColor;
			this.isVisible = false;
			this.isRequired = false;
			this.mIsDisplayRequiredStroke = false;
		} else {
			this.activateColor = this.backgroundColor;
			this.isRequired = false;
			this.mIsDisplayRequiredStroke = false;
		}
		this.activateMode = value;
		// updateStates must run after the flags above are set so the view receives the new values.
		updateStates();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AbstractField) { // 체크해야되는 클래스타입체크
			// Fields are equal when their fieldId strings match, whatever their subclass.
			return ((AbstractField) o).fieldId.equals(this.fieldId); // 필드아이디값 체크
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return super.hashCode();// hashcode를 반환함
	}

	public void setEvent(ActionEvent event) {
		this.events.add(event);
	}

	/**
	 * A CheckBase parent yields "true" or "false", a SelectField yields its value when the flag is
	 * true and its text otherwise, and any other field yields its value.
	 */
	public String getParentValue(AbstractField _parent, Boolean value) {
		String parentValue;
		if (_parent instanceof CheckBase) {
			parentValue = String.valueOf(((CheckBase) _parent).isChecked);
		} else if (_parent instanceof SelectField) {
			if (value) {
				parentValue = ((SelectField) _parent).value;
			} else {
				parentValue = ((SelectField) _parent).text;
			}
		} else {
			parentValue = _parent.value;
		}
		return parentValue;
	}

	@Override
	public Fragment createFragment() {
		return new BaseFragment();
	}

	@Override
	public void dataInit() {}

	public void initFragment() {}

	public boolean needWaitLoseTouchEvent() {
		return false;
	}

	public boolean dontInterceptTouchEventOnDown() {
		return false;
	}

	/* Re 패키지 속성 */

	public transient float drawScale = 1.0f;
	public transient int drawScaledX = 0;
	public transient int drawScaledY = 0;
	public transient int drawScaledWidth = 0;
	public transient int drawScaledHeight = 0;
	public transient int drawScaledDisplayFontSize = 0;

	public transient View drawnView = null;
	public transient ControlDelegate controlDelegate = null;

	/**
	 * Positions round down and sizes round up; with scale 1.5, x=15 and width=25 give 22 and 38.
	 */
	public void setDrawScale(float scale) {
		this.drawScale = scale;
		this.drawScaledX = (int) Math.floor(this.x * this.drawScale);
		this.drawScaledY = (int) Math.floor(this.y * this.drawScale);
		this.drawScaledWidth = (int) Math.ceil(this.width * this.drawScale);
		this.drawScaledHeight = (int) Math.ceil(this.height * this.drawScale);
		this.drawScaledDisplayFontSize = (int) Math.ceil(this.displayFontSize * this.drawScale);
	}

	/**
	 * A disabled field is never clickable; an enabled one is clickable only in EDIT fill mode,
	 * which needs controlDelegate to be set.
	 */
	public boolean isClickable() {

		if (getStateEnabled() == false) {
			return false;
		}
		return (this.controlDelegate.requireFormFillMode() == FormFillMode.EDIT);
	}

	/**
	 * The base version always reports valid and clears the error state.
	 */
	public boolean checkValidationRequired(boolean userTriggered) {
		boolean result = true;

		setStateError(!result);
		return result;
	}

	/**
	 * Each EmailEvent lists fields whose values must equal this field's value; non-email events
	 * and events without email fields are skipped, and no send events at all means valid.
	 */
	public boolean checkValidationEmailSendEvent(boolean userTriggered) {
		if (this.sendEvent != null && !this.sendEvent.isEmpty()) {

			boolean result = true;

			Iterator<BaseEvent> eventIter = this.sendEvent.iterator();
			while (eventIter.hasNext()) {
				BaseEvent event = eventIter.next();
				if (event instanceof EmailEvent) {
					EmailEvent tmpEvent = (EmailEvent) event;

					if (tmpEvent.emailFields == null || tmpEvent.emailFields.isEmpty()) {
						continue;
					}

					Iterator<FieldEvent.EventDetail.EmailField> valueIter = tmpEvent.emailFields.iterator();
					while (valueIter.hasNext()) {
						FieldEvent.EventDetail.EmailField mailField = valueIter.next();
						AbstractField mapMailField = FieldUtil.searchField(mailField.resourceId, mailField.fieldId, null);

						String mapMailValue = mapMailField.value;

						// A mismatch fails the check and, when the user triggered it, flags the
						// other field; a match on an event with useSendEmail adds that value as an
						// email target.
						if (!this.value.equals(mapMailValue)) {

							if (userTriggered) {
								mapMailField.setStateError(true);
							}
							result = false;

						} else if (tmpEvent.useSendEmail) {
							this.controlDelegate.requestAddEmailTarget(mapMailValue);
						}
					}
				}
			}// end of while

			// This field is flagged only for user-triggered checks, so automatic checks report
			// failure without marking anything.
			if (!result && userTriggered) {
				setStateError(true);
			}

			return result;
		}

		return true;
	}

	/**
	 * Uses the same priority as init but writes mode and color directly, so unlike setActivateMode
	 * it neither resets isVisible nor clears the error stroke.
	 */
	public void reInit() {

		if (this.isRequired) {
			this.activateMode = AbstractField.ACTIVATE_MODE_REQUIRED;
			this.activateColor = this.requiredFieldColor;
		} else if (this.isVisible == false) {
			this.activateMode = AbstractField.ACTIVATE_MODE_DEACTIVE;
			this.activateColor = this.deactivateFieldColor;
		} else {
			this.activateMode = AbstractField.ACTIVATE_MODE_ACTIVE;
			this.activateColor = this.backgroundColor;
		}

		updateStates();
	}

	// 상태 리스트 시작

	public void updateStates() {
		// Each setter also writes its flag back, so the three flags and the view stay in step.
		setStateRequired(this.isRequired);
		setStateError(this.mIsDisplayRequiredStroke);
		setStateEnabled(this.isVisible);
	}

	public void setStateEnabled(final boolean enabled) {
		this.isVisible = enabled;
		if (this.drawnView != null) {
			// Off the UI thread the change is posted, and the Runnable reads isVisible when it
			// runs, so the latest value wins.
			if (JUtil.isUiThread()) {
				this.drawnView.setEnabled(this.isVisible);
			} else {
				this.drawnView.post(new Runnable() {

					@Override
					public void run() {
						AbstractField.this.drawnView.setEnabled(AbstractField.this.isVisible);
					}
				});
			}
		}
	}

	public boolean getStateEnabled() {
		return this.isVisible;
	}

	public void setStateRequired(final boolean requirementState) {
		this.isRequired = requirementState;
		// Only CtlBase views show the required flag; for other views just the field is updated.
		if (this.drawnView != null && this.drawnView instanceof CtlBase) {
			if (JUtil.isUiThread()) {
				((CtlBase) this.drawnView).setIsRequired(this.isRequired);
			} else {
				this.drawnView.post(new Runnable() {

					@Override
					public void run() {

						((CtlBase) AbstractField.this.drawnView).setIsRequired(AbstractField.this.isRequired);
					}
				});
			}
		}
	}

	public boolean getStateRequired() {
		return this.isRequired;
	}

	public void setStateError(final boolean errorState) {
		this.mIsDisplayRequiredStroke = errorState;
		if (this.drawnView != null && this.drawnView instanceof CtlBase) {
			if (JUtil.isUiThread()) {
				((CtlBase) this.drawnView).setIsError(errorState);
			} else {

				// The posted Runnable uses the captured errorState, unlike setStateRequired, which
				// reads the field when it runs.
				this.drawnView.post(new Runnable() {

					@Override
					public void run() {

						((CtlBase) AbstractField.this.drawnView).setIsError(errorState);
					}
				});
			}
		}
	}

	public boolean getStateError() {
		return this.mIsDisplayRequiredStroke;
	}

}
