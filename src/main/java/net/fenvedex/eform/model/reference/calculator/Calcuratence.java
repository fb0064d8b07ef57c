/*
 * Pairs a number field with the number fields computed from it. CalculateManager.getParent finds
 * or creates these entries, and fireEvent recalculates their children.
 */
package net.fenvedex.eform.model.reference.calculator;

import java.io.Serializable;
import java.util.ArrayList;

import net.fenvedex.eform.model.type.NumberType;

public class Calcuratence implements Serializable {

	public ArrayList<NumberType> children = new ArrayList<NumberType>();
	public NumberType myField;

	public void register(NumberType child) {
		this.children.add(child);
	}
}
