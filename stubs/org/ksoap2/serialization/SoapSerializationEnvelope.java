// Stand-in for ksoap2's SoapSerializationEnvelope (org.ksoap2.serialization): writes a SoapObject tree as the SOAP 1.1 body and reads the reply body back into SoapObjects.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** When false, each text value gets an xsi:type. */
	public boolean implicitTypes;
	/** Only the plain (non-.NET) form is written: every element keeps its own namespace. */
	public boolean dotNet;

	private SoapObject bodyOut;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	/** Children of the reply's body element: none gives null, one gives it, more give a Vector. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject body = (SoapObject) bodyIn;
		if (body.getPropertyCount() == 0) {
			return null;
		}
		if (body.getPropertyCount() == 1) {
			return body.getProperty(0);
		}
		Vector<Object> children = new Vector<Object>();
		for (int i = 0; i < body.getPropertyCount(); i++) {
			children.add(body.getProperty(i));
		}
		return children;
	}

	@Override
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", XSD);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		// No Header element is written here, unlike ksoap2, which always writes one before Body.
		writer.startTag(ENV, "Body");
		writeObject(writer, bodyOut);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.flush();
	}

	private void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
		writer.startTag(object.getNamespace(), object.getName());
		for (Map.Entry<String, Object> attribute : object.attributes.entrySet()) {
			writer.attribute(null, attribute.getKey(), String.valueOf(attribute.getValue()));
		}
		for (PropertyInfo property : object.properties) {
			Object value = property.getValue();
			if (value instanceof SoapObject) {
				writeObject(writer, (SoapObject) value);
				continue;
			}
			writer.startTag(property.namespace, property.name);
			if (value == null) {
				writer.attribute(XSI, "nil", "true");
			} else {
				if (!implicitTypes) {
					writer.attribute(XSI, "type", "d:" + (value instanceof Boolean ? "boolean"
							: value instanceof Integer ? "int" : value instanceof Long ? "long"
							: value instanceof Double ? "double" : "string"));
				}
				writer.text(value.toString());
			}
			writer.endTag(property.namespace, property.name);
		}
		writer.endTag(object.getNamespace(), object.getName());
	}

	/** Reads Envelope/Body; a Fault there becomes a SoapFault in bodyIn. */
	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
			readProperty(parser);
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		if (parser.nextTag() != XmlPullParser.START_TAG) {
			return;
		}
		PropertyInfo body = readProperty(parser);
		if (ENV.equals(body.namespace) && "Fault".equals(body.name)) {
			SoapObject fault = (SoapObject) body.getValue();
			bodyIn = new SoapFault(text(fault, "faultcode"), text(fault, "faultstring"));
		} else {
			bodyIn = body.getValue();
		}
	}

	private static String text(SoapObject object, String name) {
		return object.hasProperty(name) ? String.valueOf(object.getProperty(name)) : null;
	}

	/**
	 * Reads the element at the parser into a property: a SoapObject when it has child elements, or
	 * attributes and no text; null when xsi:nil; else its text.
	 */
	private static PropertyInfo readProperty(XmlPullParser parser) throws IOException, XmlPullParserException {
		PropertyInfo property = new PropertyInfo();
		property.namespace = parser.getNamespace();
		property.name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		SoapObject object = new SoapObject(property.namespace, property.name);
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (!XSI.equals(parser.getAttributeNamespace(i))) {
				object.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
		}
		StringBuilder text = new StringBuilder();
		boolean hasChildren = false;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				hasChildren = true;
				object.addProperty(readProperty(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if (nil) {
			property.setValue(null);
		} else if (hasChildren || (!object.attributes.isEmpty() && text.toString().trim().isEmpty())) {
			property.setValue(object);
		} else {
			// Text values come back as String here, unlike ksoap2, which gives a SoapPrimitive
			// whose toString is the text.
			property.setValue(text.toString());
		}
		return property;
	}
}
