// Stand-in for ksoap2's SoapObject (org.ksoap2.serialization): an XML element with attributes and child properties (text, null or SoapObject).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * No equals or hashCode is defined here, so two SoapObjects are equal only when they are the same
 * instance, while ksoap2's SoapObject compares name, namespace and properties.
 */
public class SoapObject {
	private final String namespace;
	private final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
	final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public SoapObject addSoapObject(SoapObject soapObject) {
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.namespace = soapObject.namespace;
		propertyInfo.name = soapObject.name;
		propertyInfo.setValue(soapObject);
		return addProperty(propertyInfo);
	}

	/** Whether this very object is already a child. */
	public boolean hasSoapObject(SoapObject soapObject) {
		for (PropertyInfo propertyInfo : properties) {
			if (propertyInfo.getValue() == soapObject) {
				return true;
			}
		}
		return false;
	}

	public SoapObject addAttribute(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	public boolean hasProperty(String name) {
		for (PropertyInfo propertyInfo : properties) {
			if (propertyInfo.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The first child of that name; throws RuntimeException when there is none. */
	public Object getProperty(String name) {
		for (PropertyInfo propertyInfo : properties) {
			if (propertyInfo.name.equals(name)) {
				return propertyInfo.getValue();
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo propertyInfo : properties) {
			sb.append(propertyInfo.name).append('=').append(propertyInfo.getValue()).append("; ");
		}
		return sb.append('}').toString();
	}
}
