// Stand-in for Volley's toolbox.HttpHeaderParser (com.android.volley.toolbox): cache data from a response's headers.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

public class HttpHeaderParser {

	/** Fresh for the Cache-Control max-age; no-cache or no-store leave ttl 0. */
	public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.responseHeaders = response.headers;
		entry.etag = response.headers.get("ETag");
		String cacheControl = response.headers.get("Cache-Control");
		// Volley gives null for no-cache or no-store.
		if (cacheControl != null && !cacheControl.contains("no-cache") && !cacheControl.contains("no-store")) {
			for (String token : cacheControl.split(",")) {
				token = token.trim();
				if (token.startsWith("max-age=")) {
					try {
						entry.ttl = System.currentTimeMillis() + Long.parseLong(token.substring(8)) * 1000;
					} catch (NumberFormatException ignored) {
					}
				}
			}
		}
		return entry;
	}
}
