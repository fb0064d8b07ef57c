/*
 * A serializable holder that pairs a name with a format string through two public fields.
 */
package net.fenvedex.eform.model.reference;

import java.io.Serializable;

public class Formats implements Serializable {
	
	private static final long serialVersionUID = -1366211399508660124L;
	public String name;
	public String format;
}
