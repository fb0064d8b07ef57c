/*
 * Links one field to the fields registered as its dependents. register appends in call order and
 * does not check for duplicates.
 */
package net.fenvedex.eform.model.reference;

import java.io.Serializable;
import java.util.ArrayList;

import net.fenvedex.eform.model.AbstractField;

public class Reference implements Serializable {
	public ArrayList<AbstractField> children = new ArrayList<AbstractField>();
	public AbstractField myField;

	public void register(AbstractField child) {
		this.children.add(child);
	}
}
