// Part of the stand-in for the app's e-form server (see Main): one HTTP request with its query, form and multipart parameters.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
	static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

	/** A file part of a multipart body. */
	static final class Part {
		final String fileName;
		final String contentType;
		final byte[] data;

		Part(String fileName, String contentType, byte[] data) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	final String path;
	final String host;
	final byte[] body;
	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, Part> files = new HashMap<String, Part>();

	Request(HttpExchange exchange) throws IOException {
		path = exchange.getRequestURI().getPath();
		host = exchange.getRequestHeaders().getFirst("Host");
		body = readAll(exchange.getRequestBody());
		if (exchange.getRequestURI().getRawQuery() != null) {
			parseForm(exchange.getRequestURI().getRawQuery());
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			Matcher m = BOUNDARY.matcher(type);
			if (m.find()) parseMultipart(("--" + m.group(1)).getBytes(UTF8));
		} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, UTF8));
		}
	}

	/** The parameter's value, or "" when it was not sent. */
	String get(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	private void parseForm(String text) throws UnsupportedEncodingException {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private void parseMultipart(byte[] delimiter) {
		byte[] headerEnd = "\r\n\r\n".getBytes(UTF8);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2;
			if (start > body.length || body[start - 2] == '-') break;
			int headersEnd = indexOf(body, headerEnd, start);
			if (headersEnd < 0) break;
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (next < 0) break;
			String headers = new String(body, start, headersEnd - start, UTF8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
			String name = header(headers, ";\\s*name=\"([^\"]*)\"");
			String fileName = header(headers, ";\\s*filename=\"([^\"]*)\"");
			// Unlike multipart/form-data, which allows several parts with one name, a repeated
			// name keeps only its last part here.
			if (name != null && fileName == null) {
				params.put(name, new String(data, UTF8));
			} else if (name != null) {
				files.put(name, new Part(fileName, header(headers, "(?i)content-type:\\s*([^\\r\\n]*)"), data));
			}
			pos = next;
		}
	}

	private static String header(String headers, String regex) {
		Matcher m = Pattern.compile(regex).matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
