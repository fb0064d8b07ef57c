/*
 * Date field that opens a DatePickerDialog on click and stores the picked date twice: value in the
 * field's dateFormat and displayValueOfDay in a fixed yyyy-MM-dd. displayValueOfDay also sets the
 * picker's start date on the next click, so the two strings must stay in step. The picker callback
 * redraws the field through setViewValue.
 */
package net.fenvedex.eform.model.type;

import android.app.DatePickerDialog;
import android.graphics.Canvas;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.fenvedex.eform.model.TextField;

public class DateType extends TextField {
	private static final long serialVersionUID = -3195544490034636733L;

	public static final transient String DATEFORMAT_DEF = "yyyy-MM-dd";

	public String dateFormat;
	public boolean useTodayAsDefault;
	public String displayValueOfDay;

	/**
	 * Sets the display string before delegating, so the drawn text and the next picker start date
	 * agree.
	 */
	public void drawText(Canvas c, String value, String displayValue) {
		this.displayValueOfDay = displayValue;
		drawText(c, value);
	}

	@Override
	public boolean onClicked(View view) {
		if (!isClickable()) return false;

		// A null or empty dateFormat is replaced for good with yyyy-MM-dd.
		if(dateFormat == null || dateFormat.isEmpty()) {
			dateFormat = "yyyy-MM-dd";
		}

		dateFormat.replaceAll("Y","y");
		dateFormat.replaceAll("M","m");
		dateFormat.replaceAll("D","d");

		final SimpleDateFormat dfValue = new SimpleDateFormat(dateFormat);
		// The display formatter is fixed, so displayValueOfDay can always be parsed back below
		// whatever dateFormat is.
		final SimpleDateFormat dfDisplay = new SimpleDateFormat("yyyy-MM-dd");

		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only year, month and day are set, and the other calendar fields keep the current
				// time. monthOfYear is zero-based like Calendar.MONTH, so it passes through
				// unchanged.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				Date date = new Date(calendar.getTimeInMillis());

				try{
					value = dfValue.format(date);
					displayValueOfDay = dfDisplay.format(date);
				} catch(Exception e) {
					e.printStackTrace();
					// A formatting failure clears both strings rather than leaving one updated and
					// the other stale.
					value = "";
					displayValueOfDay = "";
				}
				setViewValue(true, drawnView);
			}
		};

		// Starts at today. A parseable displayValueOfDay moves it to that date, and a parse
		// failure leaves it at today.
		Calendar c = Calendar.getInstance();

		if(displayValueOfDay != null && !displayValueOfDay.isEmpty()) {
			try {
				c.setTime(dfDisplay.parse(displayValueOfDay));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		DatePickerDialog dpg = new DatePickerDialog(controlDelegate.requireValidContext(), dateListener, 
		                c.get(Calendar.YEAR), 
		                c.get(Calendar.MONTH), 
		                c.get(Calendar.DAY_OF_MONTH)
		                );

		dpg.show();
		controlDelegate.requestCheckControlToScreen(view);

		// Returning true marks the click as handled; only a field that is not clickable returns
		// false.
		return true;
	}

	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}

}
