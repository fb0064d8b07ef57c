/*
 * Base for text factories whose field is built by a delegate. create skips the shared
 * setDefaultProperties, takes an already built field from getSkeleton(json, resourceId), then
 * applies setCustomProperties on top of it.
 */
package net.fenvedex.eform.model.factory;

import net.fenvedex.eform.model.AbstractField;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TextControl extends ControlFactory {

    @Override
    public AbstractField create(JSONObject json, String resourceId) throws JSONException {
        AbstractField field = getSkeleton(json, resourceId);

        // 자유 속성 설정
        setCustomProperties(field, json);

        return field;
    }

    public abstract AbstractField getSkeleton(JSONObject json, String resourceId) throws JSONException;
}
