/*
 * Base for the per-type factories that turn one JSON field description into a model field. create
 * gets an empty field from getSkeleton, fills the shared layout, color and flag properties through
 * setDefaultProperties, then lets the subclass add its own through setCustomProperties. Because of
 * that order, subclasses can overwrite shared values. The map passed to setFormProperties feeds
 * parsingProperties, which subclasses use to replace ${form.key} placeholders in default text.
 */
package net.fenvedex.eform.model.factory;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ControlFactory implements EformViewConnector {

    public static final String FORM_PROPERTY_BEGIN = "${form.";

    public static final String FORM_PROPERTY_END = "}";


    /**
     * Null until setFormProperties is called; with no map, every placeholder resolves to an empty
     * string.
     */
    private HashMap<String, String> formProperties;

    public ControlFactory() {

    }

    public ControlFactory setFormProperties(HashMap<String, String> formProperties) {
        this.formProperties = formProperties;
        return this;
    }

    /**
     * Returns destValue when sourceValue is null or empty, or lacks either the opening token or
     * the closing brace. Otherwise it returns sourceValue with each placeholder swapped for its
     * property value. For "Hi ${form.name}!" with name mapped to "X", the loop copies "Hi ",
     * resolves "${form.name}" (indices 3 to 14), then copies the trailing "!", giving "Hi X!".
     */
    protected String parsingProperties(String sourceValue, String destValue) {
        if (sourceValue == null || sourceValue.isEmpty()) {
            return destValue;
        }

        if (sourceValue != null
                && !sourceValue.contains(FORM_PROPERTY_BEGIN)
                || !sourceValue.contains(FORM_PROPERTY_END)) {
            return destValue;
        }

        StringBuilder sb = new StringBuilder();
        int startOffset = 0;
        while (startOffset >= 0 && startOffset < sourceValue.length()) {
            int indexOfSubBegin = sourceValue.indexOf(FORM_PROPERTY_BEGIN, startOffset);
            int indexOfSubEnd = sourceValue.indexOf(FORM_PROPERTY_END, startOffset);
            // Stops when no placeholder follows, or when a "}" comes before the next "${form.". In
            // both cases the rest of the string is copied as is, so "a}${form.b}" comes back
            // unchanged.
            if (indexOfSubBegin < 0 || indexOfSubEnd < 0 || indexOfSubBegin >= indexOfSubEnd) {
                if (startOffset >= 0 && startOffset < sourceValue.length()) {
                    sb.append(sourceValue.substring(startOffset));
                }
                break;
            }
            if (indexOfSubBegin > startOffset) {
                sb.append(sourceValue.substring(startOffset, indexOfSubBegin));
            }
            // Moves past the closing brace so the next search starts after this placeholder.
            startOffset = indexOfSubEnd + 1;
            String subText = sourceValue.substring(indexOfSubBegin, Math.min(startOffset, sourceValue.length()));
            String temp = getFormPropertyValueOfValue(subText);
            // An unknown key, or an absent property map, makes the placeholder vanish instead of
            // staying in the text.
            if (temp == null) {
                temp = "";
            }
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * Returns the property for a whole placeholder such as "${form.key}", using the text between
     * the prefix and the last "}" as the key. It returns null for malformed input, an empty key or
     * no properties.
     */
    protected String getFormPropertyValueOfValue(String value) {
        if (value.startsWith(FORM_PROPERTY_BEGIN) == false) {
            return null;
        }
        if (value.endsWith(FORM_PROPERTY_END) == false) {
            return null;
        }
        if (formProperties == null || formProperties.isEmpty()) {
            return null;
        }
        String key = "";
        try {
            key = value.substring(FORM_PROPERTY_BEGIN.length(), value.lastIndexOf(FORM_PROPERTY_END));
        } catch (Exception e) {}
        if (key == null || key.isEmpty()) {
            return null;
        }
        return formProperties.get(key);
    }

    public abstract AbstractField getSkeleton();

    public abstract void setCustomProperties(AbstractField field, JSONObject json) throws JSONException;

    /**
     * Final, so every factory that goes through ControlFactory.create gets the same shared
     * properties. "fieldName", "fieldId", "x", "y", "width", "height" and "type" are required and
     * throw JSONException when absent; the other keys fall back to defaults.
     */
    public final void setDefaultProperties(AbstractField field, JSONObject json, String resourceId) throws JSONException {
        field.fieldName = json.getString("fieldName");
        field.fieldId = json.getString("fieldId");
        field.fieldValue = JSONUtil.getString(json, "fieldValue", "");
        field.x = json.getInt("x");
        field.y = json.getInt("y");
        field.width = json.getInt("width");
        field.height = json.getInt("height");
        field.type = json.getString("type");
        field.isVisible = JSONUtil.getBoolean(json, "active", true);
        field.isRequired = JSONUtil.getBoolean(json, "required", false);
        field.initIsVisible = JSONUtil.getBoolean(json, "active", true);
        field.initIsRequired = JSONUtil.getBoolean(json, "required", false);
        field.displayFontSize = JSONUtil.getInt(json, "displayFontSize", field.displayFontSize);
        // Strips any '#' and prefixes "#64", so a fill of "#FF0000" becomes "#64FF0000", and an
        // empty fill falls back to "#64FFD700". The required-field and deactivated colors follow
        // the same rule.
        field.backgroundColor = "#64" + (JSONUtil.getString(json, "fill", "FFD700").replace("#", "").length() > 0 ? JSONUtil.getString(json, "fill", "FFD700").replace("#", "") : "FFD700");
        field.requiredFieldColor = "#64" + (JSONUtil.getString(json, "requiredFieldColor", "00FFFF").replace("#", "").length() > 0 ? JSONUtil.getString(json, "requiredFieldColor", "00FFFF").replace("#", "") : "00FFFF");
        // When this flag is set, the deactivated color is fully transparent instead of the
        // prefixed default.
        if (JSONUtil.getBoolean(json, "deactivebgColor", false)) {
            field.deactivateFieldColor = "#00000000";
        } else {
            field.deactivateFieldColor = "#64" + (JSONUtil.getString(json, "deactivateFieldColor", "857D7C").replace("#", "").length() > 0 ? JSONUtil.getString(json, "deactivateFieldColor", "857D7C").replace("#", "") : "857D7C");
        }

        field.activateColor = field.backgroundColor;

        field.resourceId = resourceId;

        String fgColor = JSONUtil.getString(json, "foreGroundColor", "#FF0000");
        field.fontColor = (fgColor.length() > 0 ? fgColor : "#FF0000");

        // Each field gets its own empty event list.
        field.fieldEvents = new ArrayList<>();
    }

    /**
     * TextControl overrides this to skip the shared properties.
     */
    public AbstractField create(JSONObject json, String resourceId) throws JSONException {
        AbstractField field = getSkeleton();

        // 공통 속성 설정
        setDefaultProperties(field, json, resourceId);

        // 자유 속성 설정
        setCustomProperties(field, json);

        return field;
    }


}
