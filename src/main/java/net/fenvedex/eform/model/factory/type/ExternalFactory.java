/*
 * Builds fields that call an external resource. getSkeleton gives an empty ExternalType, which
 * setCustomProperties fills with result key, parameter, URL and two boolean flags from the JSON.
 */
package net.fenvedex.eform.model.factory.type;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.ControlFactory;
import net.fenvedex.eform.model.type.ExternalType;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalFactory extends ControlFactory {
	
	@Override
	public void setInvalidate() {
		
	}

	@Override
	public Context getViewContext() {
		return null;
	}

	@Override
	public AbstractField getSkeleton() {
		return new ExternalType();
	}
	
	@Override
	public void setCustomProperties(AbstractField abstractField, JSONObject jsonObj) throws JSONException {
		ExternalType externalType = (ExternalType)abstractField;
		// These reads use JSONObject getters directly with no defaults, so every one of the five
		// keys is required. A missing key or a value of the wrong type throws JSONException out of
		// this method.
		externalType.externalResultKey = jsonObj.getString("externalResultKey");
		externalType.externalParam = jsonObj.getString("externalParam");
		externalType.externalURL = jsonObj.getString("externalURL");
		externalType.useValueAsPackageSeq = jsonObj.getBoolean("useValueAsPackageSeq");
		externalType.useValueAsQuery = jsonObj.getBoolean("useValueAsQuery");		
	}
}
