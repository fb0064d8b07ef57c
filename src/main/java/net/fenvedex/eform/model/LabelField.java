/*
 * Models a read-only text label drawn straight onto the canvas. update draws the text only when it
 * is non-empty and draws no border. The text color comes from fontColor and the size from
 * getTextSize, and alignment places the text by textAlign. A tap never handles the event, and on a
 * view setViewValue sets the label's text.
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

import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;

/**
 * @comment 라벨 필드 model
 */
public class LabelField extends TextBase {
	private static final long serialVersionUID = -1699712745570719740L;

	public String textAlign;

	public LabelField() {
		super();
	}

	/*
	 * 값이 있을 경우  그려준다.
	 */
	@Override
	public void drawValue(Canvas canvas) {
		Paint paint = new Paint();
		/*
		 * 라벨에 값이 있으면 해당 라벨 데이터 모델에 있는 색상으로 값을 채워준다.
		 */
		paint.setColor(Color.parseColor(fontColor));
		// Text sized below one pixel is not drawn.
		paint.setTextSize(getTextSize(value));
		if (paint.getTextSize() >= 1.0F) {
			alignment(canvas, paint, value);// textAlign
		}
		
	}
	
	public void alignment (Canvas canvas, Paint paint, String text){
		/*
		 * paint에 따라 폰트의 길이를 획득한다.
		 */
		Rect rect = getRect();
		// Example for a rect from left 0 and top 0 to right 200 and bottom 40 with text 50.4 px
		// wide: the width rounds up to 51, "right" starts at x 148, "center" at x 76, and both use
		// baseline 20 + 10 = 30.
		if(textAlign.equals("right")){
			int textWidth = (int)Math.ceil(paint.measureText(text));					
			canvas.drawText(text, rect.right - textWidth - 1, ((rect.bottom + rect.top)/2)+(rect.bottom-rect.top)/4, paint);
		} else if (textAlign.equals("center")) {
			int textWidth = (int)Math.ceil(paint.measureText(text));					
			canvas.drawText(text, (rect.left + rect.width()/2) - textWidth/2 + 1, ((rect.bottom + rect.top)/2)+(rect.bottom-rect.top)/4, paint);
		} else {
			// Any textAlign other than "right" or "center" falls back to left alignment, with the
			// baseline half the text size below the middle.
			canvas.drawText(text, rect.left + 1, ((rect.bottom + rect.top)/2)+paint.getTextSize()/2, paint);
		}
	}
	
	@Override
	public boolean hasValue() {
		// Null and empty text both mean no value.
		return  value != null && value.length() > 0;
	}
	
	/*
	 * 라벨 필드를 최종적으로 그려주는 함수
	 */ 
	@Override
	public void update(Canvas canvas) {
		/**
		 * 값이 있을 때만 그려줌.
		 */
		if (hasValue()) {
			drawValue(canvas);
		}
	}
	
	/*
	 * 라벨은 테두리를 그리지 않는다.
	 */
	@Override
	public void drawRect(Canvas canvas) {
	}

	@Override
	public Fragment createFragment() {
		// Returns null, so a label has no fragment for editing.
		return null;
	}

	@Override
	public boolean onClicked(View clickedView) {
		if(!isClickable()){
			return false;
		}
		// Returns false whether or not the label is clickable, so a tap never counts as handled.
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
	public void setViewValue(boolean fireEvent, View drawnView){
		// Null text shows as an empty string; a view that is not a TextView is ignored.
		if(drawnView != null && drawnView instanceof TextView){
			((TextView)drawnView).setText(value == null ? "" : value);
			if(getStateError()){
				checkValidationRequired(true);
			}
			if(fireEvent){
				controlDelegate.fireEvent(this);
			}
		}
	}
	
	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}
}
