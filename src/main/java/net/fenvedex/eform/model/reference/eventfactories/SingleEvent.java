/*
 * Applies one parsed event to a target field: event() fills details from a JSON "details" array,
 * and execute() or reExecute() later finds the target, hands it those details, refreshes its
 * display and cascades. execute() works on a Canvas with cached field bitmaps. reExecute() works
 * through the field's drawn view and ReEventManager. When the target's value changes, its own
 * events fire in turn, so one change can ripple across several fields.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.model.reference.single.NewEventManager;
import net.fenvedex.eform.re.customviews.var.ReEventManager;
import net.fenvedex.eform.util.FieldUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleEvent extends BaseEvent {

	private static final long serialVersionUID = 9071267222676706135L;
	/**
	 * Filled only by event(), and each call appends, so parsing twice doubles the entries. Until
	 * event() runs the list is empty, and execute passes it to the target as it stands.
	 */
	public ArrayList<FieldEvent.EventDetail.Details> details = new ArrayList<FieldEvent.EventDetail.Details>();

	@Override
	public void event(JSONObject jsonObject) throws JSONException {
		// getJSONArray throws JSONException if the key is absent or is not an array. Gson converts
		// each element from its JSON text into a Details object.
		JSONArray jsonArray = jsonObject.getJSONArray("details");
		for(int i = 0; i < jsonArray.length(); i++) {
			FieldEvent.EventDetail.Details detail = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), FieldEvent.EventDetail.Details.class);
			this.details.add(detail);
		}
	}

	@Override
	public void execute(final AbstractField sourceField, Canvas c,
			HashMap<AbstractField, Bitmap> drawnFields, EformViewConnector viewListener) {
		// The current resource id is used only on tablets; on other devices it is the empty
		// string, and it decides whether the redraw below runs.
		String resourceId = AppData.isTabletDevice ? CurrentResource.getResourceId() : "";
		// The local variable shadows the inherited targetField descriptor, whose resource id,
		// control id and field value locate the live field.
		AbstractField targetField = FieldUtil.searchField(this.targetField.resourceId, this.targetField.controlId, this.targetField.fieldValue);
		// When both ends are select fields, the target gets the source's current options as its
		// parent list before handleEvent runs, so handling sees the fresh options.
		if(sourceField instanceof SelectField && targetField instanceof SelectField) {
			SelectField source = (SelectField) sourceField;
			SelectField target = (SelectField) targetField;
			target.setParentOptionList(source.currentOptionList);
		}
		targetField.handleEvent(sourceField, details);

		if(targetField instanceof CheckBase) {
			CheckBase base = (CheckBase) targetField;
			base.onCheckEventListener(resourceId, base, c, drawnFields);
		}

		// Redraws only when the target lies on the current resource: its cached bitmap is painted
		// at the rect's top-left corner, then update(c) draws over it.
		if(resourceId.equals(targetField.resourceId)) {
			Rect rect = targetField.getRect();
			c.drawBitmap(drawnFields.get(targetField), rect.left, rect.top, null);
			targetField.update(c);
		}

		// Cascade: a target whose value changed fires its own field events through a new manager,
		// which may call execute again on further targets. The identity check stops a source that
		// targets itself from re-firing.
		if(sourceField != targetField && targetField.isValueChange) {
			NewEventManager eventManager = new NewEventManager();
			eventManager.fireEvent(targetField, c, drawnFields, viewListener);
		}
	}

	@Override
	public void reExecute(AbstractField sourceField) {
		String resourceId = AppData.isTabletDevice ? CurrentResource.getResourceId() : "";
		AbstractField targetField = FieldUtil.searchField(this.targetField.resourceId, this.targetField.controlId, this.targetField.fieldValue);
		if(sourceField instanceof SelectField && targetField instanceof SelectField) {
			SelectField source = (SelectField) sourceField;
			SelectField target = (SelectField) targetField;
			target.setParentOptionList(source.currentOptionList);
		}
		// Uses the same lookup and option hand-off as execute, but with the re-handle variants and
		// no canvas.
		targetField.reHandleEvent(sourceField, details);

		if(targetField instanceof CheckBase) {
			CheckBase base = (CheckBase) targetField;
			base.reOnCheckEventListener(resourceId, base);
		}

		// Refreshes the drawn view instead of painting a cached bitmap.
		targetField.setViewValue(false, targetField.drawnView);

		// The cascade here goes through ReEventManager rather than NewEventManager.
		if(sourceField != targetField && targetField.isValueChange) {
			ReEventManager reEventManager = new ReEventManager();
			reEventManager.fireEvent(targetField);
		}
	}

}
