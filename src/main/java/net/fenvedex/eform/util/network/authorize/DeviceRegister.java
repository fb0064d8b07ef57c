/*
 * Handles two device calls: registering this device for a user, and asking the server whether the
 * device may use the service. Both send the Android ID read in init() inside POST form parameters
 * built by EntityUtil. Registration passes on the server's success flag and message unchanged. The
 * access check turns the response's notExisted and isExpiredLicense flags into a result and a
 * status message, and stores the device ID in PublicDataContainer.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;
import android.provider.Settings;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

class DeviceRegister extends BaseNetworkModule {
	private static final String JSON_PARSING_ACCESSIBLE = "accessible";
	private static final String JSON_PARSING_NOT_EXISTED = "notExisted";
	private static final String JSON_PARSING_IS_EXPIRED_LICENSE = "isExpiredLicense";
	/**
	 * Set in init(); sent as the device parameter by both requests.
	 */
	private String deviceId;

	public DeviceRegister(final Context context) {
		super(context);
	}

	@Override
	protected void init() {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void requestRegister(final String userId, final String userPassword, final String clientVersion, final String osVersion, final ResponseCallBack responseCallBack) {
		final String url = URLAddressUtils.getURL(context, R.string.url_register_device);
		RequestUtil.executeStringRequest(url, EntityUtil.getRegisterDeviceParameters(deviceId, userId, userPassword, clientVersion, osVersion),
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						JsonParsingUtil jsonParsing = new JsonParsingUtil(response);
						responseCallBack.callBack(jsonParsing.getResponseSuccess(), jsonParsing.getResponseMessage());
					}
				}, new ResponseErrorWorker(context, responseCallBack));
	}

	public void authorize(final ResponseCallBack callBack) {
		RequestUtil.executeStringRequest(
				URLAddressUtils.getURL(context, R.string.url_is_device_authorized),
				EntityUtil.getDeviceAccessibleParameter(deviceId),
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						final Gson gson = new Gson();
						try {
							// Malformed JSON throws JsonSyntaxException, caught at the bottom,
							// which reports false with page_not_found.
							final JsonObject jsonObject = (JsonObject) (new JsonParser()).parse(response);
							// A missing flag counts as false.
							final boolean msg1 = jsonObject.has(JSON_PARSING_NOT_EXISTED) ?
									gson.fromJson(jsonObject.get(JSON_PARSING_NOT_EXISTED), boolean.class).booleanValue(): false;
							final boolean msg2 = jsonObject.has(JSON_PARSING_IS_EXPIRED_LICENSE) ?
									gson.fromJson(jsonObject.get(JSON_PARSING_IS_EXPIRED_LICENSE), boolean.class).booleanValue(): false;

							boolean result;
							// Falls back to enabled when msg is absent, is JSON null or cannot be
							// read as a string.
							String message = "enabled";
							try {
								message = gson.fromJson(jsonObject.get("msg"), String.class);
								message = (message != null) ? message : "enabled";
							}
							catch (final JsonParseException jpe) {
								jpe.printStackTrace();
							}

							// Recorded for every response that parses, including refused ones.
							PublicDataContainer.deviceId = deviceId;

							// Worked cases: notExisted true gives false with serviceCodeError;
							// isExpiredLicense true gives false with periodError, and when both
							// are true periodError wins because it is assigned last; when neither
							// is true the result is true with the server's msg or enabled.
							result = !msg1;
							if (msg1) {
								message = "serviceCodeError";
							}
							if (msg2) {
								message = "periodError";
							}
							if (msg1 || msg2) {
								result = false;
							}

							callBack.callBack(result, message);
						}
						catch (final JsonSyntaxException jse) {
							callBack.callBack(false, "page_not_found");
						}
					}
				},
				new ResponseErrorWorker(context, callBack));
	}
}
