/*
 * Builds a signature field from the shared properties alone: setCustomProperties reads nothing
 * more from the JSON, and the view-connector methods return null and do nothing.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SignField;

import org.json.JSONException;
import org.json.JSONObject;

public class SignFieldFactory extends ControlFactory {

    @Override
    public AbstractField getSkeleton() {
        return new SignField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
    }


    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }


}
