/*
 * Keeps one shared list of Calcuratence entries, each tying a number field to the number fields
 * whose formulas read it. When that field changes, fireEvent recalculates its dependents.
 * getParent finds an entry for a field by identity, or by an equal fieldId and resourceId, and
 * appends a new empty entry if none matches, so dependents must be registered on that entry before
 * fireEvent has anything to visit. fireEvent evaluates each child's formula, stores the rounded
 * result, then recurses on the child so that chains of formulas all update.
 */
package net.fenvedex.eform.model.reference.calculator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.model.type.NumberType;
import net.fenvedex.eform.util.FieldUtil;

import org.matheclipse.parser.client.eval.ComplexEvaluator;

public class CalculateManager {

	/**
	 * This list is static, so every CalculateManager shares it. The constructor creates it only
	 * while it is null, clear swaps in a fresh list, and setEventManager replaces it outright.
	 */
	static ArrayList<Calcuratence> refs;

	public CalculateManager() {
		if(refs == null) refs = new ArrayList<Calcuratence>();
	}

	public ArrayList<Calcuratence> getEventManager() {
		return CalculateManager.refs;
	}

	public void setEventManager(ArrayList<Calcuratence> eventMap) {
		CalculateManager.refs = eventMap;
	}

	public void clear() {
		CalculateManager.refs = new ArrayList<Calcuratence>();
	}

	public void register(Calcuratence ref) {
		CalculateManager.refs.add(ref);
	}

	public Calcuratence getParent(NumberType fm) {
		for (Calcuratence ref : CalculateManager.refs) {
			if (ref.myField == fm || (ref.myField.fieldId.equals(fm.fieldId) && ref.myField.resourceId.equals(fm.resourceId))) {
				return ref;
			}
		}
		Calcuratence my = new Calcuratence();
		my.myField = fm;
		CalculateManager.refs.add(my);
		return my;
	}

	public void fireEvent(NumberType fm, Canvas canvas, HashMap<AbstractField, Bitmap> areaMap) {
		String resourceId = CurrentResource.getResourceId();
		for (NumberType child : this.getParent(fm).children) {
			
			ComplexEvaluator evaluator = new ComplexEvaluator();
			// Turns a formula such as "{0}*{1}" into "%s*%s". Every run of digits becomes a
			// placeholder and the braces are dropped, so the values fill the placeholders in
			// parentFormula order.
			String orgFormul = child.formula.replaceAll("(0|[1-9][0-9]*)", "%s").replaceAll("\\{", "").replaceAll("\\}", "");
			ArrayList<String> values = new ArrayList<String>();
			
			for (NumberType child1 : child.parentFormula) {
				String value = FieldUtil.searchField(child1.resourceId, child1.fieldId, "").value;
				// A source field with an empty value counts as 0, so the format string never gets
				// an empty operand.
				value = (value.equals("")) ? "0" : value;
				values.add(value);
			}
			
			String result = ComplexEvaluator.toString(evaluator.evaluate(String.format(orgFormul, values.toArray(new String[values.size()]))));		
			// The result is rounded up, so "2.1" is stored as "3" and "-2.5" as "-2". Any result
			// containing "Infinity", such as a division by zero, is stored as "0".
			child.value = result.contains("Infinity") ? "0" : ""+(long)Math.ceil(Double.valueOf(result));
			
			this.fireEvent(child, canvas, areaMap);
			// Only a child on the resource in focus is redrawn, by painting its saved background
			// area and then its new value.
			if (resourceId.equals(child.resourceId)) {
				Rect r = child.getRect();
				canvas.drawBitmap(areaMap.get(child), r.left, r.top, null);
				child.update(canvas);
			}
		}
	}

}
