/*
 * Fetches one form sequence value from an external HTTP endpoint described by an HttpSequence,
 * reading a single named field out of the JSON reply. Both public getValue overloads lead into one
 * request method, and the outcome is reported only through GetHttpSequenceCallBack as a success
 * flag, a message and the value string.
 */
package net.fenvedex.eform.util.network.sequence;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

class HttpFormSequenceGetter extends BaseNetworkModule {

	public HttpFormSequenceGetter(Context context) {
		super(context);
	}
	
	@Override
	protected void init() {
	}
	
	public void getValue(final HttpSequence httpSequence, SequenceValueGetter.GetHttpSequenceCallBack callBack) {
		getValue(httpSequence, null, callBack);
	}

	public void getValue(final HttpSequence httpSequence, final Map<String,String> parameters, final SequenceValueGetter.GetHttpSequenceCallBack callBack) {
		getFormSequenceValue(httpSequence, parameters, callBack);
	}

	private void getFormSequenceValue(final HttpSequence httpSequence, final Map<String, String> parameters, final SequenceValueGetter.GetHttpSequenceCallBack callBack) {
		
		// A null map is replaced by an empty one so the request always gets a map; a
		// caller-supplied map is used itself.
		final Map<String, String> requestParams = (parameters == null) ? new HashMap<String, String>() : parameters;
		RequestUtil.executeStringRequest(httpSequence.httpRequestInfo.externalURL, requestParams, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				JsonParser parser = new JsonParser();
				JsonElement element;
				// A reply that is not valid JSON, or whose top level is not an object, fails with
				// the message parsing_error and an empty value.
				try {
					element = parser.parse(response);
				} catch (JsonParseException e) {
					callBack.httpSequenceCallBack(false, "parsing_error", "");
					return;
				}
				if (!element.isJsonObject()) {
					callBack.httpSequenceCallBack(false, "parsing_error", "");
					return;
				}
				JsonObject jsonObject = element.getAsJsonObject();
				// externalRootField names the field to read; e.g. externalRootField "seq" and
				// reply {"seq": 17} give the callback true, "" and "17", while a missing field or
				// a JSON null fails with parsing_error.
				JsonElement result = jsonObject.get(httpSequence.httpRequestInfo.externalRootField);
				if (result != null && !result.isJsonNull()) {
					callBack.httpSequenceCallBack(true, "", result.getAsString());
				} else {
					callBack.httpSequenceCallBack(false, "parsing_error", "");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport errors report an empty message, which is how callers can tell them
				// apart from parsing failures.
				callBack.httpSequenceCallBack(false, "", "");
			}
		});
		
	}
}
