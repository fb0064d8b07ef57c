/*
 * Adds device registration to the login, device-check and password-change operations inherited
 * from ParentAuthOperator; registration creates a new DeviceRegister bound to the stored context
 * and hands its result to the caller's callback.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;

import net.fenvedex.eform.util.network.BaseNetworkModule;

public class AuthOperator extends ParentAuthOperator {
	public AuthOperator(final Context context) {
		super(context);
	}

	public AuthOperator(final Context context,
			final boolean isDuplicateLogin) {
		super(context, isDuplicateLogin);
	}

	public final void registerDevice(
			final String userId,
			final String userPassword,
			final String clientVersion,
			final String osVersion,
			final BaseNetworkModule.ResponseCallBack callBack) {
		new DeviceRegister(context).requestRegister(userId, userPassword,
				clientVersion, osVersion, callBack);
	}

}
