/*
 * Shared base for the check box and radio factories: the view-connector methods do nothing, and
 * subclasses add setChecked, which FieldFactory calls to restore a saved selection.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import java.util.HashMap;

import net.fenvedex.eform.model.CheckBase;

public abstract class CheckBaseFieldFactory extends ControlFactory {

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }

    public abstract void setChecked(CheckBase field, HashMap<String, Object> attrs);

}
