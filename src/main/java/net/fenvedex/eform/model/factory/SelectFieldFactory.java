/*
 * Builds a drop-down field from its JSON description: store settings, the option list and the
 * default choice. The entries in "options" become the template list, and the 1-based
 * "defaultIndex" picks the initial text and value, which are also kept as the initial values. A
 * saved "value" is a Gson-serialized SelectValueBean. Its text, value and paired key and text
 * lists replace the current selection and the current options, while the template list stays
 * unchanged.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.fenvedex.eform.databeans.SelectValueBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.SelectOption;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFieldFactory extends ControlFactory {

    @Override
    public AbstractField getSkeleton() {
        return new SelectField();
    }


    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        SelectField selectField = (SelectField) field;
        // True only when "display" is exactly "text"; the store keys and "defaultIndex" below are
        // required.
        selectField.isDisplayText = json.getString("display").equals("text");
        selectField.storeType = json.getString("storeType");
        selectField.storeUrl = json.getString("storeUrl");
        selectField.storeParam = json.getString("storeParam");
        selectField.storeText = json.getString("storeText");
        selectField.storeKey = json.getString("storeKey");
        selectField.textAlign = JSONUtil.getString(json, "textAlign", "left");

        JSONArray options = json.getJSONArray("options");
        String select = JSONUtil.getString(json, "value", "");
        ArrayList<SelectOption> originOption = new ArrayList<SelectOption>();
        selectField.defaultIndex = json.getInt("defaultIndex");
        int index = selectField.defaultIndex;
        for (int i = 0; i < options.length(); i ++) {
            JSONObject option = options.getJSONObject(i);
            SelectOption item = new SelectOption();
            item.text = option.getString("text");
            item.value = option.getString("value");

            // defaultIndex counts from 1: an index of 2 picks options[1], while 0 or an index past
            // the end leaves text and value untouched.
            if(i == index-1) {
                selectField.text = item.text;
                selectField.value = item.value;
            }

            originOption.add(item);
        }
        // Captured before any saved value is applied, so the initial values reflect the template
        // default.
        selectField.initValue = selectField.value;
        selectField.initText = selectField.text;

        selectField.currentOptionList = new ArrayList<SelectOption>();
        selectField.currentOptionList.addAll(originOption);

        if (select.length() > 0) {
            Gson gson = new Gson();
            SelectValueBean selectValueBean = gson.fromJson(select, SelectValueBean.class);
            selectField.text = selectValueBean.text;
            selectField.value = selectValueBean.value;
            ArrayList<SelectOption> options_1 = new ArrayList<SelectOption>();
            // keyList and textList are paired by position, so textList needs at least as many
            // entries as keyList.
            for (int i = 0; i < selectValueBean.keyList.size(); i++) {
                SelectOption selectOption = new SelectOption();
                selectOption.text = selectValueBean.textList.get(i);
                selectOption.value = selectValueBean.keyList.get(i);
                options_1.add(selectOption);
            }
            selectField.currentOptionList.clear();
            selectField.currentOptionList.addAll(options_1);
        }

        // A separate list from currentOptionList, so clearing the current options leaves the
        // template intact; both lists hold the same SelectOption objects.
        selectField.originOptionList = new ArrayList<SelectOption>();
        selectField.originOptionList.addAll(originOption);
    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }
}
