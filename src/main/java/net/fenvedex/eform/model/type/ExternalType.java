/*
 * Text field that holds two flags plus URL, parameter and result-key strings, and adds no behavior
 * of its own.
 */
package net.fenvedex.eform.model.type;

import net.fenvedex.eform.model.TextField;

public class ExternalType extends TextField {
	private static final long serialVersionUID = -2186310366561952861L;
	
	public boolean useValueAsPackageSeq, useValueAsQuery;
	public String externalURL;
	public String externalParam;
	public String externalResultKey;
	
}
