/*
 * Posts the old and new passwords, along with the current login and server data held by
 * BaseNetworkModule, to the change-password URL and reports the parsed success flag and message to
 * the callback. Network errors go to ResponseErrorWorker instead.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class ChangePasswordRequester extends BaseNetworkModule {
	public ChangePasswordRequester(final Context context) {
		super(context);
	}

	public void request(
			final String oldPassword,
			final String newPassword,
			final ResponseCallBack callBack) {
		RequestUtil.executeStringRequest(
				URLAddressUtils.getURL(context, R.string.url_change_password),
				EntityUtil.getChangePasswordParameters(
						currentLoginData,
						currentServerData,
						oldPassword,
						newPassword),
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						final JsonParsingUtil parser = new JsonParsingUtil(response);
						final boolean result = parser.getResponseSuccess();
						final String message = parser.getResponseMessage();
						if (result) {
							Log.v(context.getPackageName(), "success to change password.");
						} else {
							Log.e(context.getPackageName(), "failed to change password.");
							// On failure, if DuplicateLoginUtil rejects the message, the callback
							// is skipped entirely; other failures reach the callback the same way
							// successes do.
							if (!DuplicateLoginUtil.isValidToken(context, message)) {
								return;
							}
						}
						// callBack may be null; the request still runs and only its outcome is
						// logged.
						if (callBack != null) {
							callBack.callBack(result, message);
						}
					}
				},
				new ResponseErrorWorker(context, callBack));
	}

	@Override
	protected void init() {
		// do nothing.
	}
}
