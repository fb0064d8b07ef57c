/*
 * Builds a check box field. It requires "fieldValue" and "fieldGroupName", and a missing one
 * throws JSONException. The checked flag and the initial checked flag default to false. setChecked
 * restores the checked state from saved attributes, where the field's id maps to a list of
 * selected values.
 */
package net.fenvedex.eform.model.factory;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.CheckBoxField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBoxFieldFactory extends CheckBaseFieldFactory {

    @Override
    public AbstractField getSkeleton() {
        return new CheckBoxField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        CheckBoxField checkBoxField = (CheckBoxField) field;
        checkBoxField.value = json.getString("fieldValue");
        checkBoxField.isChecked = JSONUtil.getBoolean(json, "checked", false);
        checkBoxField.initChecked = JSONUtil.getBoolean(json, "checked", false);
        checkBoxField.fieldGroupName = json.getString("fieldGroupName");
        checkBoxField.smartPhoneContents = JSONUtil.getString(json, "smartPhoneContents", "");
        checkBoxField.smartPhoneChecked = JSONUtil.getBoolean(json, "smartPhoneChecked", false);
    }

    @Override
    public void setChecked(CheckBase field, HashMap<String, Object> attrs) {
        // A null entry leaves the flag as read from JSON, and an empty list unchecks the box.
        ArrayList<String> selectValues = (ArrayList<String>) attrs.get(field.fieldId);
        if (selectValues != null) {
            if (selectValues.size() > 0) {
                // Each pass clears the flag, and a match sets it and returns, so the box ends
                // checked only if some listed value equals its value. For the list ["A","B"] and
                // the value "B", pass 0 clears the flag and pass 1 sets it.
                for (int i = 0; i < selectValues.size(); i++) {
                    field.isChecked = false;
                    if (selectValues.get(i).equals(field.value)) {
                        field.isChecked = true;
                        return;
                    }
                }
            } else {
                field.isChecked = false;
            }
        }
    }
}
