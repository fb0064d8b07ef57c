/*
 * Builds a postal code field after the shared properties are applied. The length limits default to
 * 0, "location" defaults to "japan", and search is always enabled. Its default text goes through
 * the same placeholder and user-info resolution as text fields.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import net.fenvedex.eform.databeans.UserInfoBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.ZipcodeField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipcodeFactory extends ControlFactory {

    @Override
    public AbstractField getSkeleton() {
        return new ZipcodeField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        ZipcodeField zipcodeField = (ZipcodeField) field;
        zipcodeField.textAlign = JSONUtil.getString(json, "textAlign", "left");
        zipcodeField.maxLength = JSONUtil.getInt(json, "maxLength", 0);
        zipcodeField.minLength = JSONUtil.getInt(json, "minLength", 0);
        zipcodeField.location = JSONUtil.getString(json, "location", "japan");
        String rawText = JSONUtil.getString(json, "defaultValue", "");
        rawText = parsingProperties(rawText, rawText);
        // Every "$", "{" and "}" is removed and the rest is split on "+"; each token found in the
        // user info is appended, and missing ones are skipped.
        if(rawText.startsWith("$")) {
            StringBuffer buffer = new StringBuffer();
            String properties = rawText.replace("$", "").replace("{", "").replace("}", "");
            for (String token : properties.split("\\+")) {
                if(null != UserInfoBean.getUserInfo().get(token)) {
                    buffer.append(UserInfoBean.getUserInfo().get(token));
                }
            }
            rawText = buffer.toString();
        }
        // value must be non-null here; a non-empty value already on the field replaces the
        // computed default.
        if(zipcodeField.value.length() > 0) {
            rawText = zipcodeField.value;
        }
        zipcodeField.value = rawText;
        // A saved "value" in the JSON overrides the default; unlike text fields, no separate
        // initial value is stored.
        zipcodeField.value = JSONUtil.getString(json, "value", rawText);
        zipcodeField.useSearch = true;

    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }

}
