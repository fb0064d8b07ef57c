package net.fenvedex.eform.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.app.Fragment;

import java.util.List;
import java.util.Map;

import net.fenvedex.eform.databeans.CheckImg;
import net.fenvedex.eform.model.fragment.CheckFragment;
import net.fenvedex.eform.util.BitmapUtil;
import net.fenvedex.eform.util.FieldUtil;

/**
 * @comment 체크 박스 model
 */
public class CheckBoxField extends CheckBase {
	private static final long serialVersionUID = -7702140013800658019L;

	public Boolean smartPhoneChecked;

	public String smartPhoneContents;

	public CheckBoxField() {
		super();
	}
	
	/**
	 * 체크박스 이미지 항목에 값이 있을 때 그려주는 함수
	 */
	@Override
	public void drawValue(Canvas canvas) {
		/**
		 *  체크박스의 레이아웃 영역을 획득함.
		 */
		Rect rect = getRect();

		/**
		 * rect의 높이, 폭 중 작은 사이즈에 맞춰 체크박스 이미지 리사이즈를 하기위함. 
		 */
		int size = rect.height() < rect.width() ? rect.height() : rect.width();

		/**
		 * Checkbox 이미지 획득이 되면 포맷에 설정된 색상으로 변경 후 체크 이미지를 그려줌.
		 */
		canvas.drawBitmap(
				BitmapUtil.applyColorToMaskImage(Bitmap.createScaledBitmap(CheckImg.CHECK_BOX, size, size, true), Color.parseColor(fontColor)),
				rect.left, rect.top, null);

	}

	/**
	 * 해당 필드 클릭시 관련된 필드 중 하나의 필드만 값을 설정하게 되면 나머지에 대한 것을 처리함.
	 */
	@Override
	public void onCheckEventListener(String updatedCanvasKey, CheckBase selected, Canvas canvas, Map<AbstractField, Bitmap> elements) {
		// Only acts when an event rule has just checked this field; a user click leaves related
		// boxes untouched.
		if (isSetValueFromEventHandle) {
			/**
			 * 선택한 필드와 연관된 필드가 미완료 된 상태에서 채우려 할 경우 필요
			 */
			List<CheckBase> fields = FieldUtil.searchCheckBaseFields(selected.resourceId, selected.fieldId);

			if (fields != null) {
				for (CheckBase field : fields) {
					// Unlike RadioField, sibling checkboxes keep their checked state; only their
					// required outline is removed.
					if (field != this) {
						if (field.mIsDisplayRequiredStroke) {
							field.mIsDisplayRequiredStroke = false;

							// Repaint only when the canvas belongs to the selected field's
							// resource; elements must hold a background bitmap for each field, or
							// drawBitmap gets null.
							if (canvas != null && selected.resourceId.equals(updatedCanvasKey)) {
								Rect rect = field.getRect();
								// The saved background is painted first so the outline vanishes
								// before update draws the box again.
								canvas.drawBitmap(elements.get(field), rect.left, rect.top, null);
								field.update(canvas);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public Fragment createFragment() {
		CheckFragment checkFragment = new CheckFragment();
		checkFragment.setField(this);
		return checkFragment;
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
					if (field != this) {
						if (field.mIsDisplayRequiredStroke) {
							field.mIsDisplayRequiredStroke = false;
							
							if (selected.resourceId.equals(updatedCanvasKey)) {
								// fireEvent is false so refreshing siblings does not start another
								// round of events.
								field.setViewValue(false, field.drawnView);
							}
						}
					}
				}
			}
		}
	}
}
