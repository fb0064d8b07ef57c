/*
 * Builds a barcode field from its JSON description after ControlFactory.create has applied the
 * shared properties. The value and the initial value both come from "value", then "defaultValue",
 * then an empty string, and the field is always hidden. The view-connector methods return null and
 * do nothing.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.BarcodeField;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeFactory extends ControlFactory {

    @Override
    public AbstractField getSkeleton() {
        return new BarcodeField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        BarcodeField barcodeField = (BarcodeField) field;
        barcodeField.value = JSONUtil.getString(json, "value", JSONUtil.getString(json, "defaultValue", ""));
        barcodeField.initValue = JSONUtil.getString(json, "value", JSONUtil.getString(json, "defaultValue", ""));
        barcodeField.barcodeType = JSONUtil.getString(json, "barcodeType", "");
        // Runs after setDefaultProperties, so this replaces whatever the "active" flag set there.
        barcodeField.isVisible = false;
        barcodeField.initIsVisible = false;
    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }
}
