/*
 * Either sets a new offline password or checks the existing one. onCreate picks the mode by
 * whether UserManager returns a stored password for the current server and user. Each mode shows
 * its own layout and attaches its own listener to the shared confirm button. On success the
 * activity finishes with RESULT_OK and an intent carrying STATE, which names the mode that ran,
 * and PASSWORD; a new password is returned in that intent, not written through UserManager here.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.util.database.UserManager;

public class InputOfflinePasswordActivity extends Activity {

    public static final int SET_OFFLINE_PWD_RESULT = 0;

    /**
     * Extra keys and STATE values of the result intent that the caller reads.
     */
    public static final String STATE = "STATE";
    public static final String STATE_SETTING_PASSWORD = "STATE_SETTING_PASSWORD";
    public static final String STATE_INPUT_PASSWORD = "STATE_INPUT_PASSWORD";
    public static final String PASSWORD = "PASSWORD";

    private UserManager userManager;
    /**
     * Kept as a field because both layout setters attach their listener to it; onCreate calls only
     * one of them, so exactly one listener is installed.
     */
    private TextView confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.input_offline_password_layout);
        this.userManager = new UserManager(getApplicationContext());

        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView inputOfflinePwdTitleTextView = (TextView) findViewById(R.id.inputOfflinePwdTitleTextView);
        confirmButton = (TextView) findViewById(R.id.confirmButton);
        // offline 暗号 Settingされてない場合
        String offlinePassword = userManager.getOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId);
        // An empty stored password means none is set yet. length() is read directly, so
        // getOfflinePassword must return an empty string rather than null when nothing is stored.
        if (offlinePassword.length() <= 0) {
            inputOfflinePwdTitleTextView.setText(getString(R.string.setting_offline_password));
            setSettingOfflinePasswordLayout();
        } else {
            inputOfflinePwdTitleTextView.setText(getString(R.string.switch_to_offline_mode));
            setInputOfflinePasswordLayout();
        }

    }

    private void setInputOfflinePasswordLayout() {
        LinearLayout inputOfflinePwdLayout = (LinearLayout) findViewById(R.id.inputOfflinePwdLayout);
        inputOfflinePwdLayout.setVisibility(View.VISIBLE);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String password = passwordEditText.getText().toString();
                // Blank or whitespace-only input is rejected with a toast before any comparison.
                if (password.trim().length() <= 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_offline_password), Toast.LENGTH_SHORT).show();
                } else {
                    // The stored password is read again at click time and compared exactly, so
                    // case and surrounding spaces must match; on a mismatch the screen stays open.
                    String pwd = userManager.getOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId);
                    if (!password.equals(pwd)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.pw_not_match), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        // STATE_INPUT_PASSWORD marks a check of an existing password, as opposed
                        // to setting a new one.
                        intent.putExtra(STATE, STATE_INPUT_PASSWORD);
                        intent.putExtra(PASSWORD, password);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    private void setSettingOfflinePasswordLayout() {
        LinearLayout settingOfflinePwdLayout = (LinearLayout) findViewById(R.id.settingOfflinePwdLayout);
        settingOfflinePwdLayout.setVisibility(View.VISIBLE);
        final EditText newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
        final EditText newPasswordCheckEditText = (EditText) findViewById(R.id.newPasswordCheckEditText);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String newPassword = newPasswordEditText.getText().toString();
                String newPasswordCheck = newPasswordCheckEditText.getText().toString();

                // When the two entries differ, the message is "not match" unless exactly one of
                // them is empty; for example, "abc" against "" shows the invalid-password message,
                // while "abc" against "abd" shows "not match".
                if (newPassword.equals(newPasswordCheck) == false) {
                    String msg = getString(R.string.pw_not_match);
                    if (newPassword.equals("") && !newPasswordCheck.equals("")) {
                        msg = getString(R.string.invalid_offline_password);
                    } else if (!newPassword.equals("") && newPasswordCheck.equals("")) {
                        msg = getString(R.string.invalid_offline_password);
                    }
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Equal entries still need non-blank content: two fields of only spaces match
                    // but are rejected here. An accepted password is returned untrimmed.
                    if (newPassword.trim().length() <= 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.invalid_offline_password), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra(STATE, STATE_SETTING_PASSWORD);
                        // The new password goes back to the caller in the result intent under
                        // STATE_SETTING_PASSWORD.
                        intent.putExtra(PASSWORD, newPassword);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
