/*
 * Asks for a password and returns it to the caller. The confirm button hides the keyboard, rejects
 * blank input with a toast, and otherwise finishes with RESULT_OK and the typed text under
 * PASSWORD. No comparison against stored data is made here.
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
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.R;

public class InputOnlinePasswordActivity extends Activity {

    public static final int SET_OFFLINE_PWD_RESULT = 0;

    public static final String STATE = "STATE";
    public static final String STATE_SETTING_PASSWORD = "STATE_SETTING_PASSWORD";
    public static final String STATE_INPUT_PASSWORD = "STATE_INPUT_PASSWORD";
    public static final String PASSWORD = "PASSWORD";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.input_online_password_layout);

        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView confirmButton = (TextView) findViewById(R.id.confirmButton);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String password = passwordEditText.getText().toString();
                // Input made only of whitespace counts as blank, but accepted input is returned
                // untrimmed; the toast reuses the offline invalid-password string.
                if (password.trim().length() <= 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_offline_password), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // Only PASSWORD is put in the result; unlike the offline screen, no STATE
                    // extra is added.
                    intent.putExtra(PASSWORD, password);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

    }
}
