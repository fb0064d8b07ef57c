// Stand-in for ksoap2's SoapEnvelope (org.ksoap2): the SOAP 1.1 namespaces and an envelope the transport writes and reads.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Abstract here, unlike ksoap2, whose SoapEnvelope is a concrete class.
 */
public abstract class SoapEnvelope {
	/** SOAP 1.1, the only version written here. */
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	/** The body read back: its first element, or a SoapFault. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public abstract void write(XmlSerializer writer) throws IOException;

	public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
