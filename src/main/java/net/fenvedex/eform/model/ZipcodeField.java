/*
 * Postal code text field that passes entry to a zip code search through the control delegate when
 * useSearch is set and the app is online. Otherwise it is edited by keyboard like a plain text
 * field, which needOwnTouchEvent reports. Setting the view value with an event fired also requests
 * the search again in search mode.
 */
package net.fenvedex.eform.model;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.fragment.ZipcodeFragment;
import net.fenvedex.eform.re.util.JUtil;

public class ZipcodeField extends TextField {
	private static final long serialVersionUID = 4185352156933828390L;
	public String location;
	public boolean useSearch;
	
	@Override
	public Fragment createFragment() {
		fragment = new ZipcodeFragment();
		((BaseFragment)fragment).setField(this);
		return fragment;
	}

	@Override
	public boolean needOwnTouchEvent() {
		return AppData.isOfflineMode || !useSearch;
	}
	
	@Override
	public boolean onClicked(View v) {
		if (!isClickable()) return false;
		
		if (!AppData.isOfflineMode) controlDelegate.fireTouchEvent(this); // 이벤트(액티브) 기록

	   	controlDelegate.requestCheckControlToScreen(v);	   	
	   	if (useSearch){
	   		if(!AppData.isOfflineMode)
	   			controlDelegate.requestZipcodeSearch(this);
	   		else
	   			if(v != null) JUtil.keyboardShow(v);
	   	}
		else if(v != null)
			JUtil.keyboardShow(v);
		
    	return true;
	}
	
	@Override
	public void setViewValue(boolean isFireEvent, View v) {
		if (v == null || !(v instanceof TextView)) return;
		
		TextView tv = (TextView)v;
		// Only the required check reruns here, not TextField's length limits.
		tv.setText(value == null ? "" : value);
		
		/* Validation 체크 */
		if (getStateError()) checkValidationRequired(true);
		
		/* Event */
		if (isFireEvent){
			controlDelegate.fireEvent(this);
			
			/* 우편번호 찾기 */
			if (useSearch && !AppData.isOfflineMode) controlDelegate.requestZipcodeSearch(this);
		}
	}
}
