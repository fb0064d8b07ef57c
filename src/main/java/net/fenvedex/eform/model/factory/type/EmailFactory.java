/*
 * Supplies empty EmailType fields to the factory framework; setCustomProperties reads nothing from
 * the JSON, so email fields get no type-specific properties.
 */
package net.fenvedex.eform.model.factory.type;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.ControlFactory;
import net.fenvedex.eform.model.type.EmailType;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailFactory extends ControlFactory {

	@Override
	public void setInvalidate() {
	}

	@Override
	public Context getViewContext() {
		return null;
	}

	@Override
	public AbstractField getSkeleton() {
		return new EmailType();
	}

	@Override
	public void setCustomProperties(AbstractField abstractField,
			JSONObject jsonObj) throws JSONException {
		// The cast still throws ClassCastException if a non-email field is passed.
		EmailType emailType = (EmailType)abstractField; 
		
	}
}
