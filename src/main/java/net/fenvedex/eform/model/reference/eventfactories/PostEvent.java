/*
 * Copies values from a postValues map into a list of target fields. event turns "targetFields"
 * into PostField entries, and target is overridden to do nothing. execute and reExecutePost look
 * up each target, build its value through setValueOfTargetField, and then either redraw it on the
 * canvas or update its view. Each then fires that field's events in turn.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.ZipcodeField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.model.reference.single.NewEventManager;
import net.fenvedex.eform.re.customviews.var.ReEventManager;
import net.fenvedex.eform.util.FieldUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostEvent extends BaseEvent {
	public List<FieldEvent.EventDetail.PostField> postFields = new ArrayList<FieldEvent.EventDetail.PostField>();
	private static final long serialVersionUID = 971601558133738507L;

	public PostEvent() {
	}

	@Override
	public void event(JSONObject anEvent) throws JsonSyntaxException,
			JSONException {
		JSONArray targetsFields = anEvent.getJSONArray("targetFields");
		Gson gson = new Gson();
		for (int k = 0; k < targetsFields.length(); k++) {
			this.postFields.add(gson.fromJson(targetsFields.getString(k), FieldEvent.EventDetail.PostField.class));
		}
	}
	@Override
	public void target(JSONObject aTarget) throws JsonSyntaxException,
			JSONException {
		
	}
	
	@Override
	public void execute(AbstractField thisElement, Canvas canvas,
			HashMap<AbstractField, Bitmap> areaList,
			EformViewConnector eformViewConnector,
			HashMap<String, String> postValues) {
		final String currentResourceId = AppData.isTabletDevice ? CurrentResource
				.getResourceId() : "";
		
		for(FieldEvent.EventDetail.PostField postField : postFields){
			// Targets are looked up by resourceId and fieldId with an empty fieldValue.
			AbstractField target = FieldUtil.searchField(postField.resourceId, postField.fieldId, "");
			setValueOfTargetField(target, postField, postValues);
			if (currentResourceId.equals(target.resourceId)) {
				Rect rect = target.getRect();
				canvas.drawBitmap(areaList.get(target), rect.left, rect.top, null);
				target.update(canvas);
			}
			// Chaining runs for every target, whether or not it was redrawn.
			new NewEventManager().fireEvent(target, canvas, areaList, eformViewConnector);
		}
	}
	
	/**
	 * A reference starting with "${" is a template. Every "${" and "}" is removed, the rest is
	 * split on "+", and each trimmed piece is replaced by its postValues entry if one exists;
	 * otherwise the raw piece is kept as is. For example, with zip=100 and addr=Main,
	 * "${zip+-+addr}" gives "100-Main". A plain reference is one lookup, and a missing key gives
	 * "".
	 */
	private void setValueOfTargetField(AbstractField targetField, FieldEvent.EventDetail.PostField postField, HashMap<String, String> postValues) {
		if( targetField instanceof ZipcodeField ){
			this.setUseSearchProperty((ZipcodeField) targetField);
		}
		
		StringBuffer strBuf = new StringBuffer();
		String referenceValue = postField.referenceValue;
		if( postField.referenceValue.startsWith("${")){
			referenceValue = referenceValue.replace("${", "");
			referenceValue = referenceValue.replace("}", "");
			String[] valueArray = referenceValue.split("\\+");
			for( String aValue : valueArray ){
				if( postValues.get(aValue.trim()) != null ){
					aValue = postValues.get(aValue.trim());
				}
				strBuf.append(aValue);
			}
		}else{
			strBuf.append( (postValues.get(referenceValue.trim()) == null) ? "" : postValues.get(referenceValue.trim()) );
		}
		targetField.value = strBuf.toString();
	}
	
	/**
	 * Copies useSearch from every PostField with the same resourceId and fieldId, so the last
	 * match in the list wins.
	 */
	private void setUseSearchProperty(ZipcodeField zipcodeField){
		for(FieldEvent.EventDetail.PostField postField : postFields){
			if( zipcodeField.resourceId.equals(postField.resourceId) && zipcodeField.fieldId.equals(postField.fieldId)){
				zipcodeField.useSearch = postField.useSearch;
			}
		}
	}
	
	/**
	 * Fills each target the same way as execute, then pushes the value to its drawn view and
	 * chains through ReEventManager.
	 */
	@Override
	public void reExecutePost(AbstractField thisElement,
			HashMap<String, String> postValues) {
		if (AppData.isTabletDevice) {
			CurrentResource.getResourceId();
		}
		
		for(FieldEvent.EventDetail.PostField postField : postFields){
			AbstractField target = FieldUtil.searchField(postField.resourceId, postField.fieldId, "");
			setValueOfTargetField(target, postField, postValues);
			target.setViewValue(false, target.drawnView);
			
			new ReEventManager().fireEvent(target);
		}
	}
}
