// Stand-in for ksoap2's PropertyInfo (org.ksoap2.serialization): one named child element of a SoapObject and its value.
package org.ksoap2.serialization;

public class PropertyInfo {
	public String namespace;
	public String name;
	private Object value;

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
