/*
 * Turns a login result into UI. Each result first calls handle.commonActionBeforeCallback(false);
 * success then goes to handle.successLogin, while failure builds an alert whose title and message
 * are chosen by the first substring found in the error message. The credentials stored with
 * setLoginUserData let the duplicate-login dialog retry with a new LoginProcess that reports back
 * to this same callback. The "disabled" and "periodError" cases return without showing the alert.
 */
package net.fenvedex.eform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.AuthenticationDeviceDialogCollection;
import net.fenvedex.eform.util.DialogUtil;
import net.fenvedex.eform.util.network.BaseNetworkModule.ResponseCallBack;

public class CommonLoginCallBack implements ResponseCallBack {

	private Context context;
	private Handle handle;

	/**
	 * Start as empty strings until setLoginUserData is called; the duplicate-login retry sends
	 * whatever is stored here.
	 */
	private String mCurrentUserId;
	private String mCurrentUserPassword;
	private String mWorkspaceId;

	public CommonLoginCallBack(Context context, Handle handle) {
		this.context = context;
		this.handle = handle;
		mCurrentUserId = "";
		mCurrentUserPassword = "";
		mWorkspaceId = "";
	}

	public void setLoginUserData(String userId, String userPassword,
			String workId) {
		mCurrentUserId = userId;
		mCurrentUserPassword = userPassword;
		mWorkspaceId = workId;
	}

	public void callBack(boolean result, String msg) {
		// Passing false first lets the caller stop its progress display before any dialog appears.
		handle.commonActionBeforeCallback(false);

		if (result) {
			// Login 성공
			handle.successLogin();
		} else {
			/*
			 * Login 실패: Auth Agent에서 예외적으로 떨어지는 메세지는 파싱을 하고 나머지는 기타로 처리한다.
			 */
			CustomAlertDialog alertDial = new CustomAlertDialog(context);
			alertDial.setTitle(R.string.connection_failed);
			alertDial.setMessage(R.string.failed_to_connect_server);
			DialogUtil.setDialogMessageAboutError(alertDial, msg);

			// Auth Agent가 예외적으로 던지는 exception을 파싱한다.
			if (msg.contains("registered")) { // Not Registered error
				alertDial.setTitle(R.string.request_error);
				alertDial.setMessage(R.string.this_device_not_authorized);
			} else if (msg.contains("verify")) { // Login authentication error
				alertDial.setTitle(R.string.id_or_password_error);
				alertDial.setMessage(R.string.check_your_id_or_password);
			} else if (msg.contains("upgrade")) { // Client version denied
													// error
				alertDial.setTitle(R.string.client_version_denied);
				// The required version is the text after the first colon, for example
				// "upgrade:2.7.0" gives "2.7.0".
				alertDial.setMessage(context
						.getString(R.string.this_client_version_is_invalied_to_access_server)
						+ "\n"
						+ String.format(
								context.getString(R.string.required_client_version),
								msg.split(":")[1]));

				// Positive 버튼을 누르면 마켓의 앱 페이지로 이동한다.
				alertDial.setPositiveButton(android.R.string.yes,
						new CustomAlertDialog.ButtonClickListener() {
							@Override
							public void buttonClick() {
								// Opens the store page for this app's application id.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id="
												+ BuildConfig.APPLICATION_ID));
								context.startActivity(intent);
							}
						});
			} else if (msg.contains("authorized")) { // Server not authorized
														// error.
				alertDial.setTitle(R.string.login_auth_error_title);
				alertDial.setMessage(R.string.authorized_msg);
			} else if (msg.contains("deactivated")) { // Server not activated.
				alertDial.setTitle(R.string.deactivated_error_title);
				alertDial.setMessage(R.string.deactivated);
			} else if (msg.contains("lower")) { // Server version control
												// message
				alertDial.setTitle(R.string.server_version_denied);
				// The required server version shown is the app_version string resource, not a
				// value taken from the message.
				alertDial
						.setMessage(context
								.getString(R.string.server_version_upgrade_required)
								+ "\n"
								+ String.format(
										context.getString(R.string.required_server_version),
										context.getString(R.string.app_version)));
			} else if (msg.contains("disabled")) { // Disabled Error
				// A device-name input dialog replaces the alert, and the early return keeps the
				// alert from showing.
				AuthenticationDeviceDialogCollection dialogCollect = new AuthenticationDeviceDialogCollection();
				dialogCollect.showInputDeviceNameDialog(context, null);
				return;
			} else if (msg.contains("Exceed")) { // Metering License Error
				alertDial.setTitle(R.string.notice_title);
				alertDial.setMessage(R.string.excess_device);
			} else if (msg.contains("serviceCodeError")) { // Service Code Exceed
															// Error
				alertDial.setTitle(R.string.service_code_title);
				alertDial.setMessage(R.string.service_code_error);
			} else if (msg.contains("periodError")) { // Period Exceed Error
				// Returns with no dialog at all; the only visible effect is the earlier call to
				// commonActionBeforeCallback(false).
				return;
			} else if (msg.contains("Target user is missing")) { // Session
																	// Missing
																	// Error
				alertDial.setTitle(R.string.notice_title);
				alertDial.setMessage(context.getString(R.string.miss_user));
			} else if (msg.contains("exceeded")) { // Duplicate Login Exceed
													// Error
				alertDial.setTitle(R.string.duplicate_login_title);
				alertDial.setMessage(R.string.duplicate_login_msg);
				alertDial.setPositiveButton(android.R.string.yes,
						new CustomAlertDialog.ButtonClickListener() {
							@Override
							public void buttonClick() {
								// Shows progress again, then logs in once more with the stored
								// credentials, the GCM registration id and a LoginProcess built
								// with true, passing this callback so the result comes back here.
								handle.commonActionBeforeCallback(true);

								LoginProcess process = new LoginProcess(
										context, true);
								// 로그인을 다시 시도한다.
								process.executeForOnline(mCurrentUserId,
										mCurrentUserPassword, mWorkspaceId,
										GCMRegistrar.getRegistrationId(context),
										CommonLoginCallBack.this);
							}
						});
				// A null listener means "no" only closes the dialog.
				alertDial.setNegativeButton(android.R.string.no, null);
			}
			// 더 이상 사용할 수 없는 ID 오류
			else if (msg.contains("ID is no longer available")) {
				alertDial.setTitle(R.string.leave_id);
				alertDial.setMessage(R.string.id_no_longer_available);
			} else {
				// Fallback for any message matching none of the substrings above.
				alertDial.setTitle(R.string.request_error);
				alertDial.setMessage(context
						.getString(R.string.failed_to_authorize));
			}
			alertDial.show();
		}

	}

	/**
	 * Implemented by the login screen: the first method runs before any outcome is handled and on
	 * a duplicate-login retry, the second only after a successful login.
	 */
	public interface Handle {
		public void commonActionBeforeCallback(boolean showProcessbar);

		public void successLogin();
	}
}
