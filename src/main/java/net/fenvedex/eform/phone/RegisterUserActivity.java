/*
 * Collects a new user's registration details from six text fields and a language radio group,
 * checks them on the device, then sends them through UserRegister and reports the outcome in a
 * dialog. The click handler first requires every field to be non-empty, then requires the two
 * password fields to match, and only then maps the language choice to a locale code and starts the
 * request. While the request runs, the button is disabled and the progress bar is shown; the
 * callback restores both before showing any dialog. On success, pressing OK closes the activity;
 * on failure, the server message chooses which notice is shown.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.authorize.UserRegister;

public class RegisterUserActivity extends Activity {
  EditText serverId, userId, userName, password, checkPassword, email;
  TextView registerConfirmButton;
  ProgressBar progressBar;
  RadioGroup languageGroup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_user_layout);

    registerConfirmButton = (TextView) findViewById(R.id.registerConfirmButton);

    serverId = (EditText) findViewById(R.id.registerServiceIdEditText);
    userId = (EditText) findViewById(R.id.registerUserIdEditText);
    userName = (EditText) findViewById(R.id.registerUserNameEditText);
    password = (EditText) findViewById(R.id.registerPasswordEditText);
    checkPassword = (EditText) findViewById(R.id.registerPasswordCheckEditText);
    email = (EditText) findViewById(R.id.registerEmailEditText);

    languageGroup = (RadioGroup) findViewById(R.id.registerLanguageGroup);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    registerConfirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The method returns true only when all six fields are non-empty.
        if (areAllFieldsFilled(serverId, userId, userName, password, checkPassword, email)) {
          // Exact, case-sensitive comparison with no trimming, so "abc" and "abc " count as
          // different passwords.
          if (password.getText().toString().equals(checkPassword.getText().toString())) {
            // Korean is the fallback: it is used when the Korean button is checked and also when
            // nothing is checked, because getCheckedRadioButtonId then returns -1 and falls to
            // default.
            String language = "ko_KR";

            int checkedId = languageGroup.getCheckedRadioButtonId();
            switch (checkedId) {
            case R.id.en:
              language = "en_US";
              break;
            case R.id.ja:
              language = "ja_JP";
              break;
            default:
              language = "ko_KR";
              break;
            }

            // Disabling the button stops repeated taps from sending duplicate requests; the
            // callback re-enables it whether the request succeeds or fails.
            registerConfirmButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            // The arguments follow the order requestRegister expects (user id, password, service
            // id, name, language, email), not the order of the fields on screen.
            new UserRegister(RegisterUserActivity.this).requestRegister(userId.getText().toString(), password.getText().toString(), serverId.getText().toString(), userName.getText().toString(), language,
                email.getText().toString(), new BaseNetworkModule.ResponseCallBack() {
                  @Override
                  public void callBack(boolean isSuccess, String message) {
                    registerConfirmButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    if (isSuccess) {
                      showNoticeMessage(getString(R.string.register_user_success_title), getString(R.string.register_user_success), new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                          // Runs only after the user acknowledges the success dialog, so the
                          // result stays visible until they dismiss it.
                          finish();
                        }
                      });
                    } else {
                      // The first two server messages must match exactly, while the third only has
                      // to appear somewhere in the message; any other text falls through to the
                      // generic failure notice.
                      if ("existed userId".equals(message)) {
                        showNoticeMessage(getString(R.string.notice_title), getString(R.string.in_use_user), null);
                      }else if("License has not existed".equals(message)){
                        showNoticeMessage(getString(R.string.service_code_title), getString(R.string.service_code_error), null);
                      }else if(message.contains("ID is no longer available")){
                    	  showNoticeMessage(getString(R.string.leave_id), getString(R.string.id_no_longer_available), null);
                      }else{
                    	 showNoticeMessage(getString(R.string.notice_title), getString(R.string.register_user_faile), null);
                      }
                    }
                  }
                });
          } else {
            // Reached when all fields are filled but the password and its confirmation differ.
            showNoticeMessage(getString(R.string.notice_title), getString(R.string.no_passowd_check), null);
          }
        } else {
          // Reached when at least one of the six fields is empty; the password comparison is not
          // run.
          showNoticeMessage(getString(R.string.notice_title), getString(R.string.input_filed), null);
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Returns true when every field has been filled in.
  boolean areAllFieldsFilled(EditText serverId, EditText userId, EditText userName, EditText password, EditText checkPassword, EditText email) {
    // TextUtils.isEmpty only checks for zero length, so a field holding only spaces counts as
    // filled.
    return !TextUtils.isEmpty(serverId.getText().toString()) && !TextUtils.isEmpty(userId.getText().toString()) && !TextUtils.isEmpty(userName.getText().toString())
        && !TextUtils.isEmpty(password.getText().toString()) && !TextUtils.isEmpty(checkPassword.getText().toString()) && !TextUtils.isEmpty(email.getText().toString());
  }

  /**
   * Only the success path passes a listener; every error notice passes null.
   */
  private void showNoticeMessage(String title, String message, CustomAlertDialog.ButtonClickListener listener) {
    CustomAlertDialog dialog = new CustomAlertDialog(RegisterUserActivity.this);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setPositiveButton(android.R.string.ok, listener);
    dialog.show();
  }
}
