/*
 * Builds a radio button field and requires "fieldValue" and "fieldGroupName". setChecked restores
 * the selection from saved attributes, where the field id maps to the single chosen value.
 */
package net.fenvedex.eform.model.factory;

import java.util.HashMap;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.RadioField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioFieldFactory extends CheckBaseFieldFactory {

    @Override
    public AbstractField getSkeleton() {
        return new RadioField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        RadioField radioField = (RadioField) field;
        radioField.value = json.getString("fieldValue");
        radioField.isChecked = JSONUtil.getBoolean(json, "checked", false);
        radioField.initChecked = JSONUtil.getBoolean(json, "checked", false);
        radioField.fieldGroupName = json.getString("fieldGroupName");
    }

    @Override
    public void setChecked(CheckBase field, HashMap<String, Object> attrs) {
        // Unlike the check box version, a missing entry unchecks the button. With the saved value
        // "B", only the radio whose value is "B" ends up checked, and the others in its group are
        // cleared.
        String selectValue = (String)attrs.get(field.fieldId);
        if (selectValue != null) {
            if (field.value.equals(selectValue)) {
                field.isChecked = true;
            } else {
                field.isChecked = false;
            }
        } else {
            field.isChecked = false;
        }
    }

}
