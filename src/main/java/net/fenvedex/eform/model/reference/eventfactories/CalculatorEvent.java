/*
 * Computes a target field's value from a formula over other fields' values. event reads the
 * formula text, rounding option, scale and source fields from JSON. execute and reExecute then
 * look up each source field, clean its value into a plain number, substitute the values into the
 * formula, evaluate it, and format the real part for the target, using the target's currencyPoint
 * when the target is a CurrencyType. execute then redraws on a canvas and cascades through
 * NewEventManager, while reExecute updates the target's view and cascades through ReEventManager.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.CalculateField;
import net.fenvedex.eform.model.reference.single.NewEventManager;
import net.fenvedex.eform.model.type.CurrencyType;
import net.fenvedex.eform.re.customviews.var.ReEventManager;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.currency.CurrencyFieldDecorator;
import net.fenvedex.eform.util.currency.CurrencyFieldDecorator.RoundType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matheclipse.parser.client.eval.ComplexEvaluator;
import org.matheclipse.parser.client.math.Complex;

public class CalculatorEvent extends BaseEvent{
	
	/**
	 * Matches a placeholder such as {0} or {12}. Each match becomes %s, so values fill the
	 * placeholders in calculateFields order, not by the number inside the braces.
	 */
	private static String GET_FORMULA = "\\{[0-9]+\\}";
	/**
	 * Removes every character except digits, '.', '-' and '^', so "$1,234.50" becomes "1234.50".
	 */
	private static String REMOVE_CURRENCY_POINT = "[^\\.^\\-^\\d]";

	private static final long serialVersionUID = -3579725853231360272L;
	public ArrayList<CalculateField> calculateFields = new ArrayList<CalculateField>();
	public String formulaText;
	public String formulaOption;
	public String formulaScale;

	@Override
	public void event(JSONObject event) throws JsonSyntaxException, JSONException {
		formulaOption = event.getString("formulaOption");
		formulaText = event.getString("formulaText");
		formulaScale = event.getString("formulaScale");
		
		JSONArray j = event.getJSONArray("calculateFields");	
		for(int i = 0; i < j.length(); i++){
			JSONObject jo = j.getJSONObject(i);
			calculateFields.add(new Gson().fromJson(jo.toString(), CalculateField.class));
		}
	}
	@Override
	public void execute(AbstractField parent, Canvas canvas, HashMap<AbstractField, Bitmap> areaMap, EformViewConnector connector) {		
		String resourceId = "";
		// Off tablets, resourceId stays empty, so the redraw check below compares the target
		// against an empty id.
		if(AppData.isTabletDevice){
			resourceId = CurrentResource.getResourceId();
		}
		ComplexEvaluator evaluator = new ComplexEvaluator();
		RoundType type = CurrencyFieldDecorator.getRoundType(formulaOption);
		// Placeholders are replaced before any values are read, so the format string always has
		// one %s for each {n} in formulaText.
		String orgFormul = formulaText.replaceAll(GET_FORMULA, "%s");
		
		AbstractField targetElement = FieldUtil.searchField(targetField.resourceId, targetField.controlId, targetField.fieldValue);
		ArrayList<String> values = new ArrayList<String>();
		
		for(CalculateField child : calculateFields){
			
			String value = FieldUtil.searchField(child.resourceId, child.controlId, "").value;
			
			// An empty value becomes "0". Otherwise the currency symbols and separators are
			// stripped before the checks below.
			value = (TextUtils.isEmpty(value)) ? "0" : value.replaceAll(REMOVE_CURRENCY_POINT, "");

			// Fixes values that the stripping leaves unusable as numbers: an empty string, a lone
			// "-" or a lone "." become "0", and ".5" becomes "0.5".
			if (value.isEmpty()) {
				value = "0";
			} else if (value.equals("-") || value.equals(".")) {
				value = "0";
			} else if (value.length() > 1) {
				if (value.startsWith(".")) {
					value = "0" + value;
				}
			}
			
			values.add(value);
		}
		
		CurrencyFieldDecorator decorator = new CurrencyFieldDecorator();
			
		// With no source fields the formula is not evaluated at all, and the target is cleared.
		if(values.size() > 0){			
			
			// Turns a subtraction of a negative value into an addition. For example, "%s-%s" with
			// "3" and "-2" formats to "3--2", which becomes "3+2" and evaluates to 5.
			Complex complex = evaluator.evaluate(String.format(orgFormul, values.toArray(new String[values.size()])).replaceAll("--", "+"));						
			
			// A currency target is formatted with its own currencyPoint, while any other field is
			// formatted with 0.
			if(targetElement instanceof CurrencyType){
				// new BigDecimal(double) throws NumberFormatException for NaN or an infinite real
				// part, so the catch falls back to the evaluator's own string form of the result.
				try {
					targetElement.value = decorator
							.decorate(
									new BigDecimal(complex.getReal()).toString(),
									type, 
									((CurrencyType) targetElement).currencyPoint, 
									Integer.parseInt(formulaScale));
				} catch(NumberFormatException e){
					targetElement.value = decorator
							.decorate(
									ComplexEvaluator.toString(complex),
									type, 
									((CurrencyType) targetElement).currencyPoint, 
									Integer.parseInt(formulaScale));
				}
				
			} else {
				try {
					targetElement.value = decorator
							.decorate(
									new BigDecimal(complex.getReal()).toString(),
									type, 0,
									Integer.parseInt(formulaScale));
				} catch(NumberFormatException e){
					targetElement.value = decorator
							.decorate(
									ComplexEvaluator.toString(complex),
									type, 0,
									Integer.parseInt(formulaScale));
				}
			}
			
		} else {
			targetElement.value = "";
		}
		
		// The target is redrawn only when it sits on the resource in focus: its saved background
		// area is painted first, then the new value.
		if(resourceId.equals(targetElement.resourceId)){
			Rect r = targetElement.getRect();
			canvas.drawBitmap(areaMap.get(targetElement), r.left, r.top, null);
			targetElement.update(canvas);
		}
		// The cascade lets fields that depend on the target recalculate. Skipping it when the
		// target is the source field stops the event from firing itself again.
		if(targetElement != parent){
			new NewEventManager().fireEvent(targetElement, canvas, areaMap, connector);
		}
	}
	
	@Override
	public void reExecute(final AbstractField parent) {		
		if(AppData.isTabletDevice){
			CurrentResource.getResourceId();
		}
		ComplexEvaluator evaluator = new ComplexEvaluator();
		RoundType type = CurrencyFieldDecorator.getRoundType(formulaOption);
		String orgFormul = formulaText.replaceAll(GET_FORMULA, "%s");
		
		AbstractField targetElement = FieldUtil.searchField(targetField.resourceId, targetField.controlId, targetField.fieldValue);
		ArrayList<String> values = new ArrayList<String>();
		
		for(CalculateField child : calculateFields){
			
			String value = FieldUtil.searchField(child.resourceId, child.controlId, "").value;
			
			value = (TextUtils.isEmpty(value)) ? "0" : value.replaceAll(REMOVE_CURRENCY_POINT, "");

			if (value.isEmpty()) {
				value = "0";
			} else if (value.equals("-") || value.equals(".")) {
				value = "0";
			} else if (value.length() > 1) {
				if (value.startsWith(".")) {
					value = "0" + value;
				}
			}
			
			values.add(value);
		}
		
		CurrencyFieldDecorator decorator = new CurrencyFieldDecorator();
			
		if(values.size() > 0){			
			
			Complex complex = evaluator.evaluate(String.format(orgFormul, values.toArray(new String[values.size()])).replaceAll("--", "+"));						
			
			if(targetElement instanceof CurrencyType){
				try {
					targetElement.value = decorator
							.decorate(
									new BigDecimal(complex.getReal()).toString(),
									type, 
									((CurrencyType) targetElement).currencyPoint, 
									Integer.parseInt(formulaScale));
				} catch(NumberFormatException e){
					targetElement.value = decorator
							.decorate(
									ComplexEvaluator.toString(complex),
									type, 
									((CurrencyType) targetElement).currencyPoint, 
									Integer.parseInt(formulaScale));
				}
				
			} else {
				try {
					targetElement.value = decorator
							.decorate(
									new BigDecimal(complex.getReal()).toString(),
									type, 0,
									Integer.parseInt(formulaScale));
				} catch(NumberFormatException e){
					targetElement.value = decorator
							.decorate(
									ComplexEvaluator.toString(complex),
									type, 0,
									Integer.parseInt(formulaScale));
				}
			}
			
		} else {
			targetElement.value = "";
		}
		targetElement.setViewValue(false, targetElement.drawnView);
		
		if(targetElement != parent){
			new ReEventManager().fireEvent(targetElement);
		}
	}

}
