/*
 * Sends mapped field values to a rules service through CorticonExecutor and writes the returned
 * values into mapped fields. CorticonData, parsed from the whole event detail, lists the request
 * and response elements. Before sending, each element's mapping is resolved to a live field, so
 * the executor can read from and write to those fields. The ResponseHandle callback then updates
 * each field it receives: execute redraws it and fires NewEventManager, while reExecute refreshes
 * its view and fires ReEventManager.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.model.reference.single.NewEventManager;
import net.fenvedex.eform.re.customviews.var.ReEventManager;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.network.corticon.CorticonData;
import net.fenvedex.eform.util.network.corticon.CorticonData.Element;
import net.fenvedex.eform.util.network.corticon.CorticonExecutor;
import net.fenvedex.eform.util.network.corticon.CorticonExecutor.ResponseHandle;

import org.json.JSONException;
import org.json.JSONObject;

public class CorticonEvent extends BaseEvent {

	private static final long serialVersionUID = 6100934592253171843L;
	public CorticonData corticonData;

	/**
	 * This overrides the default target reading. The entire event detail becomes the CorticonData,
	 * so targetField is never set for this event.
	 */
	@Override
	public void target(JSONObject event) throws JsonSyntaxException, JSONException {
		JsonElement json = new JsonParser().parse(event.toString());
		corticonData = new Gson().fromJson(json, CorticonData.class);
	}

	@Override
	public void execute(final AbstractField parent, final Canvas canvas, final HashMap<AbstractField, Bitmap> areaList, final EformViewConnector connector) {
		// Captured before the asynchronous call so the redraw check uses the resource in focus
		// when the event fired; the phone's cards have no page to redraw.
		final String resourceId = AppData.isTabletDevice ? CurrentResource.getResourceId() : "";
		try {
			// If either element list is absent, nothing is sent and no field changes.
			if (corticonData.requestElements == null) {
				return;
			}
			if (corticonData.responseElements == null) {
				return;
			}
			// Each element's currentMappedField is resolved again on every run, so the request
			// uses the field values current at that moment.
			for (Element request : corticonData.requestElements) {
				request.currentMappedField = FieldUtil.searchField(request.mappingField.resourceId, request.mappingField.fieldId,
						request.mappingField.fieldValue);
			}
			for (Element response : corticonData.responseElements) {
				response.currentMappedField = FieldUtil.searchField(response.mappingField.resourceId, response.mappingField.fieldId,
						response.mappingField.fieldValue);
			}
			new CorticonExecutor(corticonData).execute(new ResponseHandle() {

				@Override
				public void handle(AbstractField element) {
					// This callback receives a field the response wrote to. Only a field on the
					// resource captured above is painted over its saved area.
					if (resourceId.equals(element.resourceId)) {
						Rect r = element.getRect();
						canvas.drawBitmap(areaList.get(element), r.left, r.top, null);
						element.update(canvas);
					}
					// Invalidates the view even when nothing was painted here, so the screen
					// refreshes after the callback.
					connector.setInvalidate();
					// Cascades to the fields that depend on the changed field. Skipping the source
					// field stops the event from re-triggering itself.
					if (element != parent) {
						new NewEventManager().fireEvent(element, canvas, areaList, connector);
					}
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void reExecute(final AbstractField parent) {
		CurrentResource.getResourceId();
		
		try {
			if (corticonData.requestElements == null) {
				return;
			}
			if (corticonData.responseElements == null) {
				return;
			}
			for (Element request : corticonData.requestElements) {
				request.currentMappedField = FieldUtil.searchField(request.mappingField.resourceId, request.mappingField.fieldId,
						request.mappingField.fieldValue);
			}
			for (Element response : corticonData.responseElements) {
				response.currentMappedField = FieldUtil.searchField(response.mappingField.resourceId, response.mappingField.fieldId,
						response.mappingField.fieldValue);
			}
			
			new CorticonExecutor(corticonData).execute(new ResponseHandle() {
				
				@Override
				public void handle(AbstractField element) {
					// Without a canvas, the updated value is pushed straight into the field's
					// drawn view.
					element.setViewValue(false, element.drawnView);
					
					if(element != parent){
						new ReEventManager().fireEvent(element);
					}
				}
			});
		} catch(NullPointerException e){
			e.printStackTrace();
		}
		
	}

}
