package net.fenvedex.eform.model;

import android.graphics.Canvas;
import android.support.v4.app.Fragment;

/**
 * Contract for drawing a form field onto a shared page canvas and creating its editing fragment.
 */
public interface FieldInterface {

		/**
		 * @param canvas
		 * 해당 필드 그리지 결정해 줌.
		 */
		public void update(Canvas canvas);

		/**
		 * @return View에  값이 있는지 판단해 줌.
		 */
		public boolean hasValue();

		public void dataInit();
		
		/***
		 * 그려줄 Fragment의 인스턴스를 생성 및 리턴함.
		 */
		
		public Fragment createFragment();
		
		/**
		 * 입력된 값에 따라 값을 그려주도록 한다.
		 */
		public void drawValue(Canvas canvas);
}
