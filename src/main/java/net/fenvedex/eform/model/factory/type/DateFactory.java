/*
 * Turns a JSON definition into a date field. getSkeleton supplies an empty DateType, and
 * setCustomProperties stores its dateFormat. When "useTodayAsDefault" is true, it also fills
 * value, initValue and displayValueOfDay with the current date.
 */
package net.fenvedex.eform.model.factory.type;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.ControlFactory;
import net.fenvedex.eform.model.type.DateType;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFactory extends ControlFactory {

	@Override
	public void setInvalidate() {
	}

	@Override
	public Context getViewContext() {
		return null;
	}

	@Override
	public AbstractField getSkeleton() {
		return new DateType();
	}

	@Override
	public void setCustomProperties(AbstractField abstractField,
			JSONObject jsonObj) throws JSONException {
		DateType dateType = (DateType) abstractField;
		// An absent key gives "yyyy-MM-dd", but a key present with an empty string keeps the empty
		// format.
		dateType.dateFormat = JSONUtil
				.getString(jsonObj, "dateFormat", "yyyy-MM-dd");

		String dateFormat = dateType.dateFormat;
		// 오늘 날짜 선택에 따라 값 초기화
		boolean todayAsDefault = JSONUtil.getBoolean(jsonObj, "useTodayAsDefault", false);
		if (todayAsDefault) {
			// The empty-format fallback only changes the local copy, so dateType.dateFormat itself
			// stays empty.
			if (dateFormat.length() == 0) {
				dateFormat = "yyyy-MM-dd";
			} else {
				// These rewrites fix letters that SimpleDateFormat reads differently (m is
				// minutes, D is day of year); for example "YYYY-mm-DD" becomes "yyyy-MM-dd". The
				// stored dateFormat is left unchanged.
				dateFormat = dateFormat.replaceAll("Y", "y");
			    dateFormat = dateFormat.replaceAll("m", "M");
			    dateFormat = dateFormat.replaceAll("D", "d");
			}
			SimpleDateFormat dateFormatSimple = new SimpleDateFormat(dateFormat, Locale.getDefault());
			dateType.value = dateFormatSimple.format(new Date());
			dateType.initValue = dateFormatSimple.format(new Date());
			// Always ISO-style, whatever pattern value uses.
			dateType.displayValueOfDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		}
	}
}
