/*
 * Gives callers one place for the authentication calls: login, device access check and password
 * change each create a new module bound to the stored context and pass the caller's callback
 * through. The duplicate-login flag fixed at construction is forwarded only to login.
 * LoginProperties is a plain holder of login fields.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;

import net.fenvedex.eform.util.network.BaseNetworkModule;

public class ParentAuthOperator {
	protected Context context;
	/**
	 * False unless the two-argument constructor sets it.
	 */
	private boolean mIsDuplicateLogin;

	public ParentAuthOperator(final Context context) {
		this.context = context;
		this.mIsDuplicateLogin = false;
	}

	public ParentAuthOperator(final Context context,
			final boolean isDuplicateLogin) {
		this.context = context;
		this.mIsDuplicateLogin = isDuplicateLogin;
	}


	public final void login(final String id, final String password, final BaseNetworkModule.ResponseCallBack callBack) {
		(new UserAuthOperator(context)).authorize(id, password, mIsDuplicateLogin, new BaseNetworkModule.ResponseCallBack() {
			@Override
			public void callBack(final boolean result, final String message) {
				// The wrapper only relays result and message, and calls callBack without a null
				// check, so callBack must not be null.
				callBack.callBack(result, message);
			}
		});
	}

	public final void isDeviceAccessible(final BaseNetworkModule.ResponseCallBack callBack) {
		(new DeviceRegister(context)).authorize(callBack);
	}

	public final void requestPasswordChange(String oldPassword, String newPassword, BaseNetworkModule.ResponseCallBack callBack) {
		(new ChangePasswordRequester(context)).request(oldPassword, newPassword, callBack);
	}

	public static class LoginProperties {
		public static final String DEVICE_TYPE_ANDROID = "android";

		public String userId;
		public String userPassword;
		public String deviceId;
		public String platformName;
		public String appVersion;
		public int osVersion;
		public boolean autoLogin;
	}
}
