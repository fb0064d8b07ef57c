/*
 * Holds one drop-down choice: the text shown and the value stored.
 */
package net.fenvedex.eform.model;

import java.io.Serializable;

public class SelectOption implements Serializable{
	
	private static final long serialVersionUID = -4167222759580370157L;
	public String text;
	public String value;
}
