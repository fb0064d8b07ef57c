/*
 * Sets a connection-error message on a dialog from keywords found in an error type string.
 */
package net.fenvedex.eform.util;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;

public class DialogUtil {
    public static void setDialogMessageAboutError(CustomAlertDialog customDialog, String errorType) {
        // Checks are independent, so the last match wins: "timeout_server_error" shows
        // failed_to_connect_server. If nothing matches, the message is left unchanged, but the OK
        // button is always added.
        if(errorType.contains("unknown"))customDialog.setMessage(R.string.failed_to_connect_server);
        if(errorType.contains("timeout"))customDialog.setMessage(R.string.connection_lost_description);
        if(errorType.contains("disconnected"))customDialog.setMessage(R.string.connection_lost_description);
        if(errorType.contains("page_not_found"))customDialog.setMessage(R.string.failed_to_connect_server);
        if(errorType.contains("server_error"))customDialog.setMessage(R.string.failed_to_connect_server);
        customDialog.setPositiveButton(android.R.string.ok, null);
    }
}
