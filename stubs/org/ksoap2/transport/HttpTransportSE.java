// Stand-in for ksoap2's HttpTransportSE (org.ksoap2.transport): posts a SOAP envelope over HttpURLConnection and parses the reply into it.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	private static final int TIMEOUT_MS = 20000;

	private final String url;
	/** When true, requestDump and responseDump keep the XML sent and received. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** A SOAP fault (HTTP 500) is read into the envelope; other HTTP errors throw IOException. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer writer = Xml.newSerializer();
		writer.setOutput(bos, "UTF-8");
		envelope.write(writer);
		byte[] request = bos.toByteArray();
		requestDump = debug ? new String(request, "UTF-8") : null;
		responseDump = null;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Always text/xml, whereas ksoap2 sends application/soap+xml for a SOAP 1.2 envelope.
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			// Always sent and quoted, so null becomes quoted null; ksoap2 sends the action as
			// given, uses an empty quoted string for null and omits it for SOAP 1.2.
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					response.write(buffer, 0, n);
				}
				in.close();
			}
			if (debug) {
				responseDump = new String(response.toByteArray(), "UTF-8");
			}
			if (status >= 400 && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
				throw new IOException("HTTP " + status);
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(response.toByteArray()), null);
			envelope.parse(parser);
		} finally {
			connection.disconnect();
		}
	}
}
