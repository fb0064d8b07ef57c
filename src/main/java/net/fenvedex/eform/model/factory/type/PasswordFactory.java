/*
 * Supplies empty PasswordType fields; setCustomProperties ignores its JSON, so password fields get
 * no type-specific properties.
 */
package net.fenvedex.eform.model.factory.type;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.ControlFactory;
import net.fenvedex.eform.model.type.PasswordType;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordFactory extends ControlFactory {

	@Override
	public void setInvalidate() {
	}

	@Override
	public Context getViewContext() {
		return null;
	}

	@Override
	public AbstractField getSkeleton() {
		return new PasswordType();
	}

	@Override
	public void setCustomProperties(AbstractField abstractField, JSONObject jsonObj) throws JSONException {		
	}
}
