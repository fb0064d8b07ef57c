/*
 * Fills a target field by putting the values of several source fields into a formula with numbered
 * placeholders. event reads the formula and the source list. execute and reExecute collect the
 * source values in list order and produce the text, or an empty string when any source is empty.
 * execute then redraws on the canvas and chains through NewEventManager, while reExecute updates
 * the drawn view and chains through ReEventManager.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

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

public class MergeEvent extends BaseEvent {
	public String formulaText;
	public ArrayList<FieldEvent.EventDetail.MergeField> mergeFields = new ArrayList<FieldEvent.EventDetail.MergeField>();
	private static final long serialVersionUID = 8151405806490746752L;
	/**
	 * Matches placeholders such as {0} or {12}: a brace pair around one or more digits.
	 */
	private static String GET_FORMULA = "\\{[0-9]+\\}";

	public MergeEvent() {
	}

	@Override
	public void event(JSONObject anEvent) throws JsonSyntaxException,
			JSONException {
		this.formulaText = anEvent.getString("formulaText");
		Gson gson = new Gson();
		JSONArray mergedFields = anEvent.getJSONArray("mergeFields");
		for (int j = 0; j < mergedFields.length(); j++) {
			this.mergeFields.add(gson.fromJson(mergedFields.getJSONObject(j).toString(), FieldEvent.EventDetail.MergeField.class));
		}
	}

	@Override
	public void execute(AbstractField currentField, Canvas canvas,
			HashMap<AbstractField, Bitmap> areaList,
			EformViewConnector eformViewConnector) {
		final String currentResourceId = AppData.isTabletDevice ? CurrentResource
				.getResourceId() : "";
		// Literal percent signs are doubled before the placeholders become %s, so they survive
		// String.format. For example "{0}% of {1}" becomes "%s%% of %s", and the values 5 and
		// total give "5% of total". The number inside the braces is ignored, so the values are
		// used strictly in mergeFields order.
		String format = formulaText.replace("%", "%%").replaceAll(GET_FORMULA, "%s");
		AbstractField target = FieldUtil.searchField(
				targetField.resourceId, targetField.controlId,
				targetField.fieldValue);
		ArrayList<String> valueList = new ArrayList<String>();
		boolean notNullTest = true;
		for (FieldEvent.EventDetail.MergeField mf : mergeFields) {
			AbstractField searchedField = FieldUtil.searchField(
					mf.resourceId, mf.controlId, mf.fieldValue);
			
			// A checkbox adds its value only when checked; an unchecked one empties the result.
			if (searchedField instanceof CheckBase) {
				if (((CheckBase) searchedField).isChecked) {
					valueList.add(searchedField.value);
				} else {
					valueList.clear();
					notNullTest = false;
				}
			} else if (searchedField instanceof SelectField) {
				SelectField sf = (SelectField) searchedField;
				if (!TextUtils.isEmpty(sf.text)) {
					valueList.add(sf.isDisplayText ? sf.text : sf.value);
				} else {
					valueList.clear();
					notNullTest = false;
				}
			} else {
				if (!TextUtils.isEmpty(searchedField.value)) {
					valueList.add(searchedField.value);
				} else {
					valueList.clear();
					notNullTest = false;
				}
			}
			// The first empty source stops the loop, and the cleared list makes the target "".
			if (notNullTest == false) {
				break;
			}
		}
		// An empty mergeFields list also gives "". Extra values beyond the placeholders are
		// ignored by String.format, while fewer values than placeholders make it throw.
		if( valueList.size() > 0 ){
			target.value = String.format(format, valueList.toArray(new String[valueList.size()]));
		}else{
			target.value = "";
		}

		// This redraw only runs when the target's resource is the one currently shown, and on
		// phones, where the id is "", only when the target's resourceId is "" too.
		if (currentResourceId.equals(target.resourceId)) {
			Rect rect = target.getRect();
			canvas.drawBitmap(areaList.get(target), rect.left, rect.top, null);
			target.update(canvas);
		}
		// Events on the target are chained unless the target is the field that triggered this
		// merge.
		if (currentField != target) {
			new NewEventManager().fireEvent(target, canvas, areaList, eformViewConnector);
		}
	}
	
	/**
	 * Computes the same merged text as execute; it shows the result via the field's drawn view and
	 * chains through ReEventManager, without any canvas.
	 */
	@Override
	public void reExecute(AbstractField currentField) {
		if (AppData.isTabletDevice) {
			CurrentResource.getResourceId();
		}
		String format = formulaText.replace("%", "%%").replaceAll(GET_FORMULA, "%s");
		AbstractField target = FieldUtil.searchField(
				targetField.resourceId, targetField.controlId,
				targetField.fieldValue);
		ArrayList<String> valueList = new ArrayList<String>();
		boolean notNullTest = true;
		for (FieldEvent.EventDetail.MergeField mf : mergeFields) {
			AbstractField searchedField = FieldUtil.searchField(
					mf.resourceId, mf.controlId, mf.fieldValue);
			
			if (searchedField instanceof CheckBase) {
				if (((CheckBase) searchedField).isChecked) {
					valueList.add(searchedField.value);
				} else {
					valueList.clear();
					notNullTest = false;
				}
			} else if (searchedField instanceof SelectField) {
				SelectField sf = (SelectField) searchedField;
				if (!TextUtils.isEmpty(sf.text)) {
					valueList.add(sf.isDisplayText ? sf.text : sf.value);
				} else {
					valueList.clear();
					notNullTest = false;
				}
			} else {
				if (!TextUtils.isEmpty(searchedField.value)) {
					valueList.add(searchedField.value);
				} else {
					valueList.clear();
					notNullTest = false;
				}
			}
			if (notNullTest == false) {
				break;
			}
		}
		if( valueList.size() > 0 ){
			target.value = String.format(format, valueList.toArray(new String[valueList.size()]));
		}else{
			target.value = "";
		}
		
		target.setViewValue(false, target.drawnView);
		
		if (currentField != target) {
			new ReEventManager().fireEvent(target);
		}
	}

}
