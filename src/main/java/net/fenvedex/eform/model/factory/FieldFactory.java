/*
 * Turns a JSON array of field descriptions into model fields by picking, for each entry, the
 * ControlFactory registered for its "type". Check box and radio fields are also grouped by field
 * id for getCheckBaseGroup. Unless the contract status is NORMAL, their checked state is restored
 * from the resource's saved attributes. After each create call those attributes are replaced with
 * an empty map, so a later call with the same resource finds nothing to restore unless they are
 * set again.
 */
package net.fenvedex.eform.model.factory;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldFactory {

    /**
     * One factory instance per type, shared by every field of that type and reused across calls.
     */
    private HashMap<String, ControlFactory> warehouse = new HashMap<String, ControlFactory>();

    /**
     * Rebuilt on each create call and keyed by fieldId, so check and radio items that share an id
     * end up in one list. It is null before the first call.
     */
    private HashMap<String, ArrayList<CheckBase>> checkBaseGroup;

    private HashMap<String, String> formProperties;

    private int defaultTextSize;

    public FieldFactory(int defaultTextSize) {
        this.warehouse.put("text", new TextFieldFactory());
        this.warehouse.put("textarea", new TextAreaFactory());
        this.warehouse.put("select", new SelectFieldFactory());
        this.warehouse.put("sequence", new SequenceFieldFactory());
        this.warehouse.put("check", new CheckBoxFieldFactory());
        this.warehouse.put("sign", new SignFieldFactory());
        this.warehouse.put("radio", new RadioFieldFactory());
        this.warehouse.put("image", new ImageFieldFactory());
        this.warehouse.put("zipcode", new ZipcodeFactory());
        this.warehouse.put("label", new LabelFactory());
        this.warehouse.put("barcode", new BarcodeFactory());

        this.defaultTextSize = defaultTextSize;
    }

    public FieldFactory setFormProperties(HashMap<String, String> formProperties) {
        this.formProperties = formProperties;
        return this;
    }

    public ArrayList<AbstractField> create(JSONArray jsonArray, ResourceBean resource, ContractStatus status) throws JSONException {
        checkBaseGroup = new HashMap<String, ArrayList<CheckBase>>();
        ArrayList<AbstractField> fields = new ArrayList<AbstractField>();


        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            // Read outside the try block, so a missing "type" aborts the whole build with
            // JSONException, while a JSONException inside the block only drops that one field.
            String type = json.getString("type");

            try {
                // An unknown type yields null here, and such a field is skipped.
                ControlFactory control = warehouse.get(type);
                if (control == null) {
                    continue;
                }

                // Set on every pass because the factory instances are shared; a null map makes
                // placeholders resolve to empty text.
                control.setFormProperties(formProperties);

                AbstractField field = control.create(json, resource.id);

                // Replaces the size set by setDefaultProperties, falling back to this factory's
                // default size instead of the field's own.
                field.displayFontSize = JSONUtil.getInt(json, "displayFontSize", defaultTextSize);

                if (field instanceof CheckBase) {

                    String key = json.getString("fieldId");

                    ArrayList<CheckBase> items;
                    if (checkBaseGroup.get(key) == null) {
                        items = new ArrayList<CheckBase>();
                    } else {
                        items = checkBaseGroup.get(key);
                    }

                    items.add((CheckBase) field);
                    checkBaseGroup.put(key, items);

                    // The saved state is restored only for a non-NORMAL status and when saved
                    // attributes exist; otherwise the checked flag stays as read from JSON.
                    if (status != ContractStatus.NORMAL) {
                        if (resource.attributes != null && resource.attributes.size() > 0) {
                            CheckBaseFieldFactory factory = (CheckBaseFieldFactory) control;
                            factory.setChecked((CheckBase) field, resource.attributes);
                        }
                    }

                }
                fields.add(field);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        resource.attributes = new HashMap<String, Object>();
        return fields;
    }

    public HashMap<String, ArrayList<CheckBase>> getCheckBaseGroup() {
        return checkBaseGroup;
    }
}
