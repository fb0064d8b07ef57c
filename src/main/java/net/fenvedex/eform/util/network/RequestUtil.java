/*
 * Builds Volley requests and adds them to one shared request queue taken from EformVolley. The
 * public overloads lead into one builder per kind of request: multipart upload, form-encoded
 * string, string with a content-type check, and byte download. Each builder sets a retry policy
 * from the timeout, attaches the optional tag, enqueues the request and restarts the queue if
 * stop() was called earlier. Apart from the queue, the static isStopped flag is the only state,
 * and cancellation works through the tag set at build time.
 */
package net.fenvedex.eform.util.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.toolbox.ByteRequest;
import net.fenvedex.eform.toolbox.MultipartRequest;
import net.fenvedex.eform.toolbox.UTF8StringRequest;

import org.apache.http.entity.mime.MultipartEntity;

public class RequestUtil {
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
	private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
	private static final String CONTENT_TYPE_TEXT_JSON = "text/json";
	public static final String NOT_JSON_TYPE = "__NOT_JSON_TYPE__";

	/**
	 * Default timeout in milliseconds (30 seconds) for string and JSON requests; multipart uploads
	 * default to 60000 instead, and downloads always use 90000.
	 */
	private static final int DEFAULT_TIME_OUT = 30000;

	/**
	 * Read once when the class loads, so every method here shares the same queue instance.
	 */
	private static RequestQueue requestQueue = EformVolley.getRequestQueue();
	/**
	 * Set by stop() and cleared by start(); each execute method checks it after enqueueing, so a
	 * new request restarts a stopped queue.
	 */
	private static boolean isStopped = false;

	/**
	 * The timeout is Volley's initial socket timeout; the retry count and backoff multiplier are
	 * Volley's defaults, and Volley grows the timeout by that multiplier on each retry.
	 */
	private static RetryPolicy getRetryPolicy(final int timeout) {
		return new DefaultRetryPolicy(timeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

	public static void executeMultipartRequest(final String url,
			final MultipartEntity entity,
			final Response.Listener callBack,
			final Response.ErrorListener errorCallBack) {
		// Without a timeout argument, uploads get 60 seconds rather than DEFAULT_TIME_OUT.
		executeMultipartRequest(url, entity, 60000, callBack, errorCallBack);
	}

	public static void executeMultipartRequest(final String url,
			final MultipartEntity entity, final int timeout,
			final Response.Listener callBack,
			final Response.ErrorListener errorCallBack) {
		executeMultipartRequest(null, url, entity, timeout, callBack, errorCallBack);
	}

	public static void executeMultipartRequest(final Object tag, final String url,
			final MultipartEntity entity, final Response.Listener callBack,
			final Response.ErrorListener errorCallBack) {
		executeMultipartRequest(tag, url, entity, 60000, callBack, errorCallBack);
	}

	public static void executeMultipartRequest(final Object tag, final String url,
			final MultipartEntity entity, final int timeout,
			final Response.Listener callBack,
			final Response.ErrorListener errorCallBack) {
		// The anonymous subclass supplies the caller's entity as the POST body through
		// getDataParams.
		final MultipartRequest request = new MultipartRequest(
				Method.POST, url, callBack, errorCallBack) {
			@Override
			protected MultipartEntity getDataParams()
					throws AuthFailureError {
				return entity;
			}
		};
		request.setRetryPolicy(getRetryPolicy(timeout));

		// A null tag leaves the request untagged, so cancelRequest cannot single it out.
		if (tag != null) {
			request.setTag(tag);
		}

		// The request is queued before the restart check, so it is already waiting when the
		// dispatchers start.
		requestQueue.add(request);
		if (isStopped) {
			start();
		}
	}

	/**
	 * Private: after stop(), the queue restarts only when a new request is added.
	 */
	private static void start() {
		isStopped = false;
		requestQueue.start();
	}

	/**
	 * Requests added after this call restart the queue through start().
	 */
	public static void stop() {
		isStopped = true;
		requestQueue.stop();
	}

	public static void cancelRequest(Object tag) {
		requestQueue.cancelAll(tag);
	}

	public static void cancelAllRequests() {
		requestQueue.cancelAll();
	}


	/**
	 * Overloads without a method argument use POST, and those without a timeout use
	 * DEFAULT_TIME_OUT.
	 */
	public static void executeStringRequest(final String url,
			final Map<String, String> params,
			final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		executeStringRequest(url, params, DEFAULT_TIME_OUT, callBack, errorCallBack);
	}

	public static void executeStringRequest(final String url,
			final Map<String, String> params, final int timeout,
			final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		executeStringRequest(null, url, Method.POST, params, timeout,
				callBack, errorCallBack);
	}

	public static void executeStringRequest(final Object tag, final String url,
			final Map<String, String> params, final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		executeStringRequest(tag, url, Method.POST, params, DEFAULT_TIME_OUT,
				callBack, errorCallBack);
	}

	public static void executeStringRequest(final String url, final int method,
			final Map<String, String> params,
			final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		executeStringRequest(null, url, method, params, DEFAULT_TIME_OUT,
				callBack, errorCallBack);
	}

	public static void executeStringRequest(final Object tag, final String url,
			final int method, final Map<String, String> params,
			final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		executeStringRequest(tag, url, method, params, DEFAULT_TIME_OUT,
				callBack, errorCallBack);
	}

	/**
	 * Builder behind every string overload; params go out as Volley form parameters through
	 * getParams.
	 */
	private static void executeStringRequest(final Object tag, final String url,
			final int method, final Map<String, String> params,
			final int timeout, final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		final UTF8StringRequest request = new UTF8StringRequest(method, url,
				callBack, errorCallBack) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		request.setRetryPolicy(getRetryPolicy(timeout));

		if (tag != null) {
			request.setTag(tag);
		}

		requestQueue.add(request);

		if (isStopped) {
			start();
		}
	}

	/**
	 * Differs from the string requests only in the response parsing below; the listener still
	 * receives a String.
	 */
	public static void executeJsonRequest(final Object tag, final String url,
			final Map<String, String> params, final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		executeJsonRequest(tag, url, Method.POST, params, DEFAULT_TIME_OUT,
				callBack, errorCallBack);
	}

	public static void executeJsonRequest(final Object tag, final String url,
			final int method, final Map<String, String> params,
			final int timeout, final Response.Listener<String> callBack,
			final Response.ErrorListener errorCallBack) {

		final UTF8StringRequest request = new UTF8StringRequest(method, url,
				callBack, errorCallBack) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}

			// Before normal string parsing, replaces the body with the NOT_JSON_TYPE marker unless
			// the Content-Type mentions application/json, text/plain or text/json. Example:
			// "text/html; charset=utf-8" becomes the marker, while "Application/JSON;
			// charset=UTF-8" is lowercased, matches and is kept.
			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				// The header is looked up under both spellings because servers may send the name
				// in lower case.
				String contentType = response.headers.get(CONTENT_TYPE);
				if (contentType == null) {
					contentType = response.headers.get(CONTENT_TYPE
							.toLowerCase());
				}
				if (contentType == null) {
					// A missing header also yields the marker, so the listener receives
					// NOT_JSON_TYPE instead of the body.
					response.data = NOT_JSON_TYPE.getBytes();
				} else {
					contentType = contentType.toLowerCase();
					if (!(contentType.contains(CONTENT_TYPE_APPLICATION_JSON)
							|| contentType
									.contains(CONTENT_TYPE_TEXT_PLAIN) || contentType
							.contains(CONTENT_TYPE_TEXT_JSON))) {
						response.data = NOT_JSON_TYPE.getBytes();
					}
				}
				// The marker bytes, when substituted, are decoded by the parent exactly like a
				// real body.
				return super.parseNetworkResponse(response);
			};
		};
		request.setRetryPolicy(getRetryPolicy(timeout));

		if (tag != null) {
			request.setTag(tag);
		}

		requestQueue.add(request);
		if (isStopped) {
			start();
		}
	}

	/**
	 * Downloads always use POST, send params as form fields and pass the raw body bytes to the
	 * listener.
	 */
	public static void executeDownloadRequest(
			final String url,
			final HashMap<String, String> params,
			final Response.Listener<byte[]> callBack,
			final Response.ErrorListener errorCallBack) {
		executeDownloadRequest(null, url, params, callBack, errorCallBack);
	}

	public static void executeDownloadRequest(
			final Object tag,
			final String url,
			final HashMap<String, String> params,
			final Response.Listener<byte[]> callBack,
			final Response.ErrorListener errorCallBack) {
		final ByteRequest request = new ByteRequest(Method.POST, url, callBack,
				errorCallBack) {
			@Override protected Map<String, String> getParams()
					throws AuthFailureError {
				return params;
			}
		};
		// Fixed 90-second timeout; no overload lets the caller change it.
		request.setRetryPolicy(getRetryPolicy(90000));

		if (tag != null) {
			request.setTag(tag);
		}

		requestQueue.add(request);
		if (isStopped) {
			start();
		}
	}

	public static boolean isProcessing() {
		return requestQueue.isProcessing();
	}
}
