/*
 * Serializable description of an external sequence request: Info holds the endpoint URL and the
 * root field to read from its JSON reply, and each Params entry's methodType decides whether its
 * value is sent as literal text or used to look up a user property.
 */
package net.fenvedex.eform.util.network.sequence;

import java.io.Serializable;
import java.util.List;

public class HttpSequence implements Serializable {

	private static final long serialVersionUID = 4618270051043858653L;

	public static final String METHOD_TYPE_TEXT = "text";
	public static final String METHOD_TYPE_USER = "user";

	public static class Params implements Serializable {	
		private static final long serialVersionUID = 7163120632334330208L;
		public String methodType;
		public boolean isRequired;
		public String paramName;
		public String value;
	}

	public static class Info implements Serializable {	
		private static final long serialVersionUID = -1184649213268057764L;
		public String externalURL;
		public String externalRootField;
		public String methodType;
	}

	public HttpSequence() {
		
	}
	
	public List<Params> httpRequestParams;

	public Info httpRequestInfo;
}
