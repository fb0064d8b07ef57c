package net.fenvedex.eform.model.factory.type;

import android.content.Context;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.ControlFactory;
import net.fenvedex.eform.model.type.CurrencyType;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds currency fields from their JSON definition; the view hooks are not used here, so
 * setInvalidate does nothing and getViewContext returns null.
 */
public class CurrencyFactory extends ControlFactory {

	@Override
	public void setInvalidate() {
	}

	@Override
	public Context getViewContext() {
		return null;
	}

	@Override
	public AbstractField getSkeleton() {
		return new CurrencyType();
	}

	@Override
	public void setCustomProperties(AbstractField abstractField,
			JSONObject jsonObj) throws JSONException {
		CurrencyType currencyType = (CurrencyType) abstractField;
		currencyType.maxNumber = JSONUtil.getString(jsonObj, "maxNumber",
				Double.toString(Double.MAX_VALUE));
		// Double.MIN_VALUE is the smallest positive double, not the most negative one, so
		// -Double.MAX_VALUE is used and a missing "minNumber" sets no lower bound.
		currencyType.minNumber = JSONUtil.getString(jsonObj, "minNumber",
				Double.toString(-Double.MAX_VALUE));
		// Without "currencyPoint" in the JSON, 3 is used.
		currencyType.currencyPoint = JSONUtil.getInt(jsonObj, "currencyPoint",3);
	}
}
