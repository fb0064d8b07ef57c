/*
 * Builds the device-registration alert dialogs with CustomAlertDialog. The subclass supplies the
 * device-name input dialog, and the empty-name dialog reopens it, forming a loop until a name is
 * accepted.
 */
package net.fenvedex.eform.util;

import android.content.Context;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;

public abstract class BaseAuthenticationDeviceDialogCollection {
	abstract public void showInputDeviceNameDialog(final Context context, String deviceName);

	/**
	 * Pressing OK reopens the subclass's input dialog with a null device name, so the user is
	 * asked for a name again.
	 */
	protected final void showDeviceNameEmptyDialog(final Context context) {
		new CustomAlertDialog(context)
			.setTitle(R.string.invalid_device_name)
			.setMessage(R.string.device_name_setting)
			.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
				@Override
				public void buttonClick() {
					showInputDeviceNameDialog(context, null);
				}
			})
			.show();
	}

	/** 이미 등록된 단말기인 경우 **/
	public static void showAlreadyRegisteredDialog(Context context) {
		new CustomAlertDialog(context)
				.setTitle(R.string.this_device_is_already_registered)
				.setMessage(R.string.this_device_not_authorized)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** 단말기 등록 요청이 완료되었습니다. **/
	public static void showRequestSendComplete(Context context, CustomAlertDialog.ButtonClickListener listener) {
		new CustomAlertDialog(context)
				.setTitle(R.string.request_complete)
				.setMessage(R.string.device_register_successfully_submitted)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}
}
