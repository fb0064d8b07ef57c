/*
 * Base for field events built from JSON event detail. Each event reads its target and its own
 * settings, then acts when the source field changes. create is a fixed template: it calls target
 * and then event, so a subclass customises parsing only by overriding those two. The execute and
 * reExecute variants do nothing here, so each subclass overrides only the paths it supports.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.TargetField;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent implements Serializable {

	private static final long serialVersionUID = 5387708949926715721L;
	public TargetField targetField;

	/**
	 * By default the detail's "targetField" entry is read as text and parsed by Gson into a
	 * TargetField. A missing key throws JSONException.
	 */
	public void target(JSONObject event) throws JsonSyntaxException, JSONException{
		targetField = new Gson().fromJson(event.getString("targetField"), TargetField.class);
	}
	/**
	 * The order matters: target runs first, so event can rely on targetField. The same object is
	 * returned, filled in place.
	 */
	public final BaseEvent create(JSONObject event) throws JsonSyntaxException, JSONException{
		this.target(event);
		this.event(event);
		return this;
	}
	public void event(JSONObject event) throws JsonSyntaxException, JSONException{}
	/**
	 * These are no-op defaults, so calling an unsupported path on a subclass silently does
	 * nothing.
	 */
	public void execute(AbstractField parent, Canvas canvas, HashMap<AbstractField, Bitmap> areaList, EformViewConnector connector){}
	public void execute(AbstractField parent, Canvas canvas, HashMap<AbstractField, Bitmap> areaList, EformViewConnector connector, HashMap<String, String> fieldInfos){}
	public void reExecute(AbstractField parent){}
	public void reExecutePost(AbstractField parent, HashMap<String, String> fieldInfos){}
	
}
