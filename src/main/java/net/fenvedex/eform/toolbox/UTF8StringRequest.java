/*
 * Volley request that decodes the entire response body as UTF-8, ignoring any charset in the
 * response headers. It builds cache metadata from those headers and hands the decoded text to the
 * success listener on delivery.
 */
package net.fenvedex.eform.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;

public class UTF8StringRequest extends Request<String>{
	private final Response.Listener<String> mListener;

	public UTF8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);

		this.mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return super.getParams();
	}

	@Override
	protected void deliverResponse(String response) {

		this.mListener.onResponse(response);
	}

	@Override
	protected Response<String> parseNetworkResponse(
			NetworkResponse response) {
		// The charset is fixed rather than read from Content-Type, so a body sent in another
		// encoding is still decoded as UTF-8.
		String parsed = new String(response.data, Charset.forName("UTF-8"));
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
