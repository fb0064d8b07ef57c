/*
 * Builds plain text fields. getSkeleton gives an empty NormalType, and setCustomProperties copies
 * the allowed special characters and the required start and end text from the JSON.
 */
package net.fenvedex.eform.model.factory.type;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.ControlFactory;
import net.fenvedex.eform.model.type.NormalType;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalFactory extends ControlFactory {

	@Override
	public void setInvalidate() {
	}

	@Override
	public Context getViewContext() {
		return null;
	}

	@Override
	public AbstractField getSkeleton() {
		return new NormalType();
	}

	@Override
	public void setCustomProperties(AbstractField abstractField, JSONObject jsonObj) throws JSONException {
		NormalType normalType = (NormalType) abstractField;
		// Each of the three properties falls back to an empty string when its key is absent, so
		// later code never sees null here.
		normalType.allowedSpecialChars = JSONUtil.getString(jsonObj, "allowedSpecialChars", "");
		normalType.startWith = JSONUtil.getString(jsonObj, "startWith", "");
		normalType.endWith = JSONUtil.getString(jsonObj, "endWith", "");
	}
}
