/*
 * Builds a multi-line text field. Its default text comes from the required "defaultValue", with
 * escaped line breaks converted and form placeholders resolved.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.TextAreaField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAreaFactory extends ControlFactory {
    @Override
    public AbstractField getSkeleton() {
        return new TextAreaField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        TextAreaField textAreaField = (TextAreaField) field;
        String rawText = json.getString("defaultValue");
        // The pattern matches a backslash followed by n, so each two-character "\n" sequence in
        // the JSON becomes a real line break.
        rawText = rawText.replaceAll("\\\\n", "\n");

        rawText = parsingProperties(rawText, rawText);

        textAreaField.value = rawText;
        textAreaField.initValue = rawText;

        // initValue keeps the resolved default, while the displayed value prefers a saved "value".
        // That value gets the same line-break conversion but no placeholder resolution.
        textAreaField.value = JSONUtil.getString(json, "value", rawText);
        textAreaField.value = textAreaField.value.replaceAll("\\\\n", "\n");
    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }
}
