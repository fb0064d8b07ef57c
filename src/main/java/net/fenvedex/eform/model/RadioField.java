/*
 * Models a radio button: a CheckBase whose group allows one checked member at a time. Tapping an
 * unchecked radio checks it, updates its view and asks the delegate to apply the check value. When
 * an event rule checks a radio, onCheckEventListener or reOnCheckEventListener unchecks every
 * other field in the selected field's group and redraws or refreshes them. hasValue is true when
 * any group member is checked, so a required group counts as filled by any one choice.
 */
package net.fenvedex.eform.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;
import java.util.Map;

import net.fenvedex.eform.databeans.CheckImg;
import net.fenvedex.eform.model.fragment.RadioFragment;
import net.fenvedex.eform.util.BitmapUtil;
import net.fenvedex.eform.util.FieldUtil;

/**
 * @comment 라디오 버튼 필드 model
 */
public class RadioField extends CheckBase {
	private static final long serialVersionUID = -5051295945444620877L;
	
	public RadioField() {
		super();
	}
	
	/**
	 * 라디오 버튼 값 그려주는 함수
	 */
	@Override
	public void drawValue(Canvas canvas) {
		Rect rect = getRect();
		// The mark is a square of the shorter rect side, e.g. a 30×24 rect gives 24×24 at the
		// rect's top-left.
		int size = rect.height() < rect.width() ? rect.height() : rect.width();

		canvas.drawBitmap(
				BitmapUtil.applyColorToMaskImage(Bitmap.createScaledBitmap(CheckImg.RADIO_BOX, size, size, true), Color.parseColor(fontColor)),
				rect.left, rect.top, null);
	}

	@Override
	public void onCheckEventListener(String updatedCanvasKey, CheckBase selected, Canvas canvas, Map<AbstractField, Bitmap> elements) {
		if (isSetValueFromEventHandle) {
			/**
			 * 선택한 필드와 연관된 필드가 미완료 된 상태에서 채우려 할 경우 필요
			 */
			List<CheckBase> fields = FieldUtil.searchCheckBaseFields(selected.resourceId, selected.fieldId);

			if (fields != null) {
				for (CheckBase field : fields) {
					// Every group member other than this one is unchecked, keeping a single choice
					// in the group.
					if (field == this) {
						continue;
					}
					field.isChecked = false;
					field.mIsDisplayRequiredStroke = false;

					// Only when a canvas is given and the selected field belongs to the updated
					// canvas, each sibling's saved bitmap is drawn back over its rect before
					// update redraws it.
					if (canvas != null && selected.resourceId.equals(updatedCanvasKey)) {
						Rect rect = field.getRect();
						canvas.drawBitmap(elements.get(field), rect.left, rect.top, null);
						field.update(canvas);
					}
				}
			}
		}
	}
	
	@Override
	public Fragment createFragment() {
		RadioFragment radioFragment = new RadioFragment();
		radioFragment.setField(this);
		return radioFragment;
	}
	
	@Override
	public boolean hasValue() {
		/*
		 * 연관된 필드들 모두를 검색한 후 하나의 필드라도 체크되어 있다면 값이 있다고 판단.
		 */
		List<CheckBase> fields = FieldUtil.searchCheckBaseFields(resourceId, fieldId);
		if (fields != null) {
			for (CheckBase field : fields) {
				// Any checked member of the group makes every member report a value.
				if (field.isChecked == true) {
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public void reOnCheckEventListener(String updatedCanvasKey, CheckBase selected) {
		if (isSetValueFromEventHandle) {
			/**
			 * 선택한 필드와 연관된 필드가 미완료 된 상태에서 채우려 할 경우 필요
			 */
			List<CheckBase> fields = FieldUtil.searchCheckBaseFields(selected.resourceId, selected.fieldId);

			if (fields != null) {
				for (CheckBase field : fields) {
					if (field == this) {
						continue;
					}
					field.isChecked = false;
					field.mIsDisplayRequiredStroke = false;
					
					// Views are refreshed without firing events, so clearing siblings starts no
					// further rule passes.
					if (selected.resourceId.equals(updatedCanvasKey)) {
						field.setViewValue(false, field.drawnView);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onClicked(View clickedView) {
		if(!isClickable()){
			return false;
		}
		// A checked radio ignores taps, so a tap never unchecks it.
		if(isChecked)
			return false;
		
		isChecked = true;
		setViewValue(true, clickedView);
		controlDelegate.requestCheckControlToScreen(clickedView);
		
		// Called after the view is updated, so the delegate gets a field that is already checked.
		controlDelegate.performSetCheckBaseValue(this, false);		
		
		return true;
	}
}
