/*
 * Builds a sequence field from the required "sequence" and "sequenceType" strings and an optional
 * "value" that defaults to empty. A missing required key throws JSONException out of create. The
 * view-connector methods return null and do nothing.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SequenceField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SequenceFieldFactory extends ControlFactory {
    @Override
    public AbstractField getSkeleton() {
        return new SequenceField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        SequenceField sequenceField = (SequenceField) field;
        sequenceField.sequence = json.getString("sequence");
        sequenceField.sequenceType = json.getString("sequenceType");
        sequenceField.value = JSONUtil.getString(json, "value", "");
    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }
}
