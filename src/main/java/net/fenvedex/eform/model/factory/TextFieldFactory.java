/*
 * Builds a single-line text field in two stages. getSkeleton(json, resourceId) passes the JSON to
 * the subtype factory registered for "textType", and setCustomProperties then adds length limits,
 * alignment and the text value. The default text has form placeholders resolved and may name
 * user-info entries to join together. A value already set by the subtype factory wins over that
 * default, and a saved "value" in the JSON overrides the displayed value.
 */
package net.fenvedex.eform.model.factory;

import android.content.Context;

import java.util.HashMap;

import net.fenvedex.eform.databeans.UserInfoBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.model.factory.type.CurrencyFactory;
import net.fenvedex.eform.model.factory.type.DateFactory;
import net.fenvedex.eform.model.factory.type.EmailFactory;
import net.fenvedex.eform.model.factory.type.ExternalFactory;
import net.fenvedex.eform.model.factory.type.NormalFactory;
import net.fenvedex.eform.model.factory.type.NumberFactory;
import net.fenvedex.eform.model.factory.type.PasswordFactory;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TextFieldFactory extends TextControl {

    /**
     * The keys are the accepted "textType" values, and getSkeleton requires the type to be one of
     * them.
     */
    HashMap<String, ControlFactory> type = new HashMap<String, ControlFactory>();

    public TextFieldFactory() {
        type.put("email", new EmailFactory());
        type.put("normal", new NormalFactory());
        type.put("external", new ExternalFactory());
        type.put("number", new NumberFactory());
        type.put("date", new DateFactory());
        type.put("password", new PasswordFactory());
        type.put("currency", new CurrencyFactory());
    }

    @Override
    public TextField getSkeleton() {
        return new TextField();
    }

    @Override
    public void setCustomProperties(AbstractField field, JSONObject json) throws JSONException {
        TextField textField = (TextField) field;
        textField.textType = json.getString("textType");
        textField.textAlign = JSONUtil.getString(json, "textAlign", "left");
        textField.maxLength = JSONUtil.getInt(json, "maxLength", 0);
        textField.minLength = JSONUtil.getInt(json, "minLength", 0);
        String rawText = JSONUtil.getString(json, "defaultValue", "");
        rawText = parsingProperties(rawText, rawText);
        // Every "$", "{" and "}" is stripped and the rest is split on "+". So "${a+b}", with user
        // info a="1" and no b, yields "1".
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
        // textField.value is read here, so the subtype factory must have left it non-null; a
        // non-empty value wins over the computed default.
        if(textField.value.length() > 0) {
            rawText = textField.value;
        }
        textField.value = rawText;
        textField.initValue = rawText;
        // initValue keeps the default, while a saved "value" replaces only the displayed value.
        textField.value = JSONUtil.getString(json, "value", rawText);
    }

    @Override
    public AbstractField getSkeleton(JSONObject json, String resourceId) throws JSONException {
        String textType = json.getString("textType");
        ControlFactory factory = type.get(textType);
        return factory.create(json, resourceId);
    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void setInvalidate() {

    }
}
