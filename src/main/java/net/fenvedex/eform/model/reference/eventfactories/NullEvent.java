/*
 * An event that does nothing: every override ignores its input. Parsing an event or target object
 * and either execute variant leave the fields, the canvas and the view unchanged.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.model.AbstractField;

import org.json.JSONException;
import org.json.JSONObject;

public class NullEvent extends BaseEvent {

	private static final long serialVersionUID = 5329808899391231193L;

	public NullEvent() {
	}
	
	@Override
	public void event(JSONObject anEvent) throws JsonSyntaxException,
			JSONException {
	}
	
	@Override
	public void target(JSONObject aTarget) throws JsonSyntaxException,
			JSONException {
		
	}
	@Override
	public void execute(AbstractField thisElement, Canvas canvas,
			HashMap<AbstractField, Bitmap> areaList,
			EformViewConnector eformViewConnector) {
		
	}
	
	/**
	 * The overload that takes postValues is also empty, so no value map is read.
	 */
	@Override
	public void execute(AbstractField thisElement, Canvas canvas,
			HashMap<AbstractField, Bitmap> areaList,
			EformViewConnector eformViewConnector, HashMap<String, String> postValues) {
	}
	
}
