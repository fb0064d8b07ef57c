/*
 * Builds a label field whose text is the optional "defaultValue" with ${form.key} placeholders
 * resolved from the form properties, aligned by "textAlign", which defaults to left.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.LabelField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelFactory extends ControlFactory {

    @Override
    public AbstractField getSkeleton() {
        return new LabelField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        LabelField labelField = (LabelField) field;
        labelField.textAlign = JSONUtil.getString(json, "textAlign", "left");
        String value = JSONUtil.getString(json, "defaultValue", "");
        // Passing the same string twice means text without placeholders comes back unchanged, and
        // an absent default stays an empty string.
        value = parsingProperties(value, value);
        labelField.value = value;
    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }
}
