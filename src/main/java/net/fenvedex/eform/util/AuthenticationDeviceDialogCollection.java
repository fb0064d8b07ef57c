/*
 * Concrete dialog collection whose device-name input dialog has an empty body, so it shows
 * nothing.
 */
package net.fenvedex.eform.util;

import android.content.Context;

public class AuthenticationDeviceDialogCollection extends BaseAuthenticationDeviceDialogCollection {

	@Override
	public void showInputDeviceNameDialog(final Context context,	String deviceName) {
	}
}
