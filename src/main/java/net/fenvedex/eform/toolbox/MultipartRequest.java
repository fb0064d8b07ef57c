package net.fenvedex.eform.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Volley request that posts the multipart entity from getDataParams() and decodes the reply as
 * UTF-8 text, like UTF8StringRequest.
 */
public abstract class MultipartRequest extends Request<String> {
	private final Response.Listener<String> mListener;

	public MultipartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);

		this.mListener = listener;
	}

	/**
	 * Subclasses return the entity to send; the content type with its boundary comes from it.
	 */
	protected abstract MultipartEntity getDataParams() throws AuthFailureError;

	@Override
	public String getBodyContentType() {
		try {
			// getDataParams is called separately for the content type and for the body. It must
			// give the same boundary each time, or the header does not match the body.
			return getDataParams().getContentType().getValue();
		} catch (AuthFailureError e) {
			// On AuthFailureError the header falls back to Volley's default content type.
			return super.getBodyContentType();
		}
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The whole body is built in memory, so file parts are held fully as bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// A file part that cannot be read fails the request with this as the error's cause.
			getDataParams().writeTo(bos);
		} catch (IOException e) {
			// Wrapped unchecked because getBody may throw only AuthFailureError.
			throw new RuntimeException(e);
		}
		return bos.toByteArray();
	}

	@Override
	protected void deliverResponse(String response) {
		this.mListener.onResponse(response);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		// Decoded as UTF-8 whatever charset the response headers name.
		String parsed = new String(response.data, Charset.forName("UTF-8"));
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
