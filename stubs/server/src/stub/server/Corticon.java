// Part of the stand-in for the app's e-form server (see Main): a plain SOAP stand-in for the Corticon rule service a form event calls.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

final class Corticon {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private Corticon() {
	}

	/**
	 * Reads the CorticonRequest, applies the decision service's rules from the data folder to its document
	 * and answers the document back under WorkDocuments; a rule sets one element from whether another one
	 * holds a number of at least "atLeast".
	 */
	static Main.Reply call(byte[] body, JsonObject rules) {
		Element request;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			request = (Element) document.getElementsByTagNameNS("*", "CorticonRequest").item(0);
		} catch (Exception e) {
			return fault("Client", "The request is not SOAP: " + e.getMessage());
		}
		if (request == null) return fault("Client", "No CorticonRequest in the body.");
		String service = request.getAttribute("decisionServiceName");
		JsonElement serviceRules = rules.get(service);
		Element root = firstChild(request, null);
		if (serviceRules == null || root == null) return fault("Client", "Unknown decision service or empty request: " + service);
		// Unlike a Corticon server, which runs the rule flow deployed as the named decision
		// service, this stub only applies the threshold rules listed under that name, in order;
		// every rule writes its "set" element, creating it if missing, so a missing or non-numeric
		// "when" value takes "else".
		for (JsonElement element : serviceRules.getAsJsonArray()) {
			JsonObject rule = element.getAsJsonObject();
			Element in = find(root, rule.get("when").getAsString(), false);
			boolean match;
			try {
				match = in != null && Double.parseDouble(in.getTextContent().trim()) >= rule.get("atLeast").getAsDouble();
			} catch (NumberFormatException e) {
				match = false;
			}
			find(root, rule.get("set").getAsString(), true).setTextContent(rule.get(match ? "then" : "else").getAsString());
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"")
				.append(ENV).append("\"><soapenv:Body><CorticonResponse xmlns=\"urn:Corticon\" decisionServiceName=\"")
				.append(escape(service)).append("\"><WorkDocuments>");
		write(root, xml);
		// The Messages element is always empty here, whereas a Corticon server returns the rule
		// messages its decision service posts.
		xml.append("</WorkDocuments><Messages version=\"1.0\"/></CorticonResponse></soapenv:Body></soapenv:Envelope>");
		return new Main.Reply(200, "text/xml; charset=UTF-8", xml.toString().getBytes(Request.UTF8));
	}

	/** The element at a path such as Root/Applicant/age below and including root; created when asked. */
	private static Element find(Element root, String path, boolean create) {
		String[] names = path.split("/");
		if (!names[0].equals(root.getLocalName())) return null;
		Element current = root;
		for (int i = 1; i < names.length; i++) {
			Element child = firstChild(current, names[i]);
			if (child == null) {
				if (!create) return null;
				child = current.getOwnerDocument().createElementNS(current.getNamespaceURI(), names[i]);
				current.appendChild(child);
			}
			current = child;
		}
		return current;
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
		}
		return null;
	}

	private static void write(Element element, StringBuilder xml) {
		xml.append('<').append(element.getLocalName()).append('>');
		if (firstChild(element, null) == null) {
			xml.append(escape(element.getTextContent()));
		} else {
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) write((Element) n, xml);
			}
		}
		xml.append("</").append(element.getLocalName()).append('>');
	}

	private static Main.Reply fault(String code, String text) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body>"
				+ "<soapenv:Fault><faultcode>soapenv:" + code + "</faultcode><faultstring>" + escape(text)
				+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
		return new Main.Reply(500, "text/xml; charset=UTF-8", xml.getBytes(Request.UTF8));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
