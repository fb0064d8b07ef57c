// Stand-in for Volley's Cache (com.android.volley): only its Entry, the cache data parsed from a response; the queue keeps no cache.
package com.android.volley;

import java.util.Map;

public interface Cache {

	class Entry {
		public byte[] data;
		public String etag;
		/** Time in ms until which the entry is fresh; 0 when the server forbids caching. */
		public long ttl;
		public Map<String, String> responseHeaders;
	}
}
