/*
 * Shows a fixed "client terminated" dialog whose OK button ends the whole process. onDestroy
 * dismisses the dialog if it is still showing so that its window does not outlive the activity.
 */
package net.fenvedex.eform;

import android.app.Activity;
import android.os.Bundle;

import net.fenvedex.eform.customviews.CustomAlertDialog;

public class TerminatedDialog extends Activity {

    private CustomAlertDialog dialog;

    private CustomAlertDialog.ButtonClickListener closeApplicationButton = new CustomAlertDialog.ButtonClickListener() {

        @Override
        public void buttonClick() {
            // System.exit ends the entire process with status -1, not just this activity.
            System.exit(-1);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.dialog = new CustomAlertDialog(TerminatedDialog.this);
        this.dialog.setTitle("Client Terminated.");
        this.dialog.setMessage("Client Force Closed unfortunately.");
        this.dialog.setPositiveButton(android.R.string.ok, this.closeApplicationButton);
        this.dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dismiss is called only while the dialog is visible, and afterwards the reference is set
        // to null.
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        this.dialog = null;
    }
}
