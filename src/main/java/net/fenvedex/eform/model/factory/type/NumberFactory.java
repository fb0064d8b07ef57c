/*
 * Builds numeric fields from JSON. setCustomProperties sets range bounds and formula text. It
 * links the field to the fields listed under "calculator" through a CalculateManager. From the
 * "formats" list it stores named display formats plus the smallest count of '#' digit placeholders
 * among them.
 */
package net.fenvedex.eform.model.factory.type;

import android.content.Context;

import java.util.ArrayList;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.ControlFactory;
import net.fenvedex.eform.model.reference.Formats;
import net.fenvedex.eform.model.reference.calculator.CalculateManager;
import net.fenvedex.eform.model.type.NumberType;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberFactory extends ControlFactory {

	@Override
	public void setInvalidate() {
	}

	@Override
	public Context getViewContext() {
		return null;
	}

	@Override
	public AbstractField getSkeleton() {
		return new NumberType();
	}

	@Override
	public void setCustomProperties(AbstractField abstractField, JSONObject jsonObj) throws JSONException {
		NumberType numberType = (NumberType) abstractField;
		numberType.maxNumber = JSONUtil.getString(jsonObj, "maxNumber", Double.toString(Double.MAX_VALUE));
		// Double.MIN_VALUE is the smallest positive double, so a missing "minNumber" defaults to
		// -Double.MAX_VALUE, the most negative one.
		numberType.minNumber = JSONUtil.getString(jsonObj, "minNumber", Double.toString(-Double.MAX_VALUE));
		numberType.formula = JSONUtil.getString(jsonObj, "formulaText", "");
		// The calculator and formats blocks are optional; without them parentFormula and formats
		// keep whatever NumberType starts with.
		if (jsonObj.has("calculator")) {
			CalculateManager calculateManager = new CalculateManager();
			JSONArray cArray = jsonObj.getJSONArray("calculator");
			ArrayList<NumberType> numberTypes = new ArrayList<NumberType>();
			for (int i = 0; i < cArray.length(); i++) {
				JSONObject object = cArray.getJSONObject(i);

				// Each entry becomes a stub NumberType carrying only fieldId and resourceId.
				// resourceId is set after the add, but it is the same object, so the list sees it.
				// The field being built is registered on whatever getParent returns for that stub.
				NumberType parentNumberType = new NumberType();
				parentNumberType.fieldId = object.getString("fieldId");
				numberTypes.add(parentNumberType);

				parentNumberType.resourceId = object.getString("resourceId");
				calculateManager.getParent(parentNumberType).register(numberType);
			}
			numberType.parentFormula = numberTypes;
		}
		
		if (jsonObj.has("formats")) {
			JSONArray fArray = jsonObj.getJSONArray("formats");
			ArrayList<Formats> arrayList = new ArrayList<Formats>();
			int minFormatNumber = Integer.MAX_VALUE;
			for (int i = 0; i < fArray.length(); i++) {
				JSONObject object = fArray.getJSONObject(i);
				Formats formats = new Formats();  
				formats.format = object.getString("format");
				formats.name = object.getString("name");
				arrayList.add(formats);
				
				// Counts only the '#' characters; for example "#,##0.00" gives 3.
				int formatLength = formats.format.replaceAll("[^\\#]", "").length();
				if(minFormatNumber > formatLength){
					minFormatNumber = formatLength;
				}
				
			}
			// An empty formats array leaves the sentinel Integer.MAX_VALUE, which is stored as
			// "0".
			numberType.formatMinNumber = Integer.toString((minFormatNumber == Integer.MAX_VALUE)?0:minFormatNumber );
			numberType.formats = arrayList;
		}
		
	}

}
