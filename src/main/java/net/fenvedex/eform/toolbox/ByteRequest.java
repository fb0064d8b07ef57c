/*
 * Volley request whose result is the body bytes as received, with no decoding; the bytes go to the
 * listener given at construction.
 */
package net.fenvedex.eform.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request that hands the raw response body to its listener, for file downloads.
 */
public class ByteRequest extends Request<byte[]> {
	private final Response.Listener<byte[]> mListener;

	public ByteRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);

		this.mListener = listener;
	}

	@Override
	protected void deliverResponse(byte[] response) {
		this.mListener.onResponse(response);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The cache entry is built from the reply's headers, so Volley may answer a later
		// identical request from its cache.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}
}
