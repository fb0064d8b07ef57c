// Stand-in for Volley's NetworkResponse (com.android.volley): status, body and headers; data is writable as the app needs.
package com.android.volley;

import java.util.Map;

public class NetworkResponse {
	public final int statusCode;
	public byte[] data;
	public final Map<String, String> headers;

	public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
	}
}
