/*
 * Runs the login screen on top of BaseLoginActivity, using the inherited loginFrameLayout,
 * loginButton, userIDEditText, userPasswordEditText, preferenceUtil and loginProcess. On creation
 * it registers the device for GCM push messages and fills in the last service ID. It then wires
 * the buttons: login, user registration (a dialog on tablets, a separate activity on phones) and
 * guest mode. executeLogin checks the service ID, records a server entry in ServerManager and
 * publishes it in PublicDataContainer. It then runs either an offline check against a stored
 * offline password or an online login through LoginProcess, and on success opens the matching main
 * activity. The isProcessingLogin flag and enableLoginControls together keep the controls locked
 * while a login is in flight.
 */
package net.fenvedex.eform;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.OfflineMainActivity;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.phone.RegisterUserActivity;
import net.fenvedex.eform.util.database.ServerManager;
import net.fenvedex.eform.util.database.UserManager;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.authorize.UserRegister;

public class LoginActivity extends BaseLoginActivity {

    /**
     * Switched on and off with the other login controls in enableLoginControls, and switched back
     * on in finish.
     */
    private ImageButton userRegisterBtn;
    /**
     * The service ID is required before any login, and getServerData uses its text as both the
     * server name and the workspace.
     */
    private EditText serviceIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The registration ID obtained here is read again at login time and passed to
        // LoginProcess.executeForOnline.
        registerGCM();

        serviceIdEditText = (EditText) loginFrameLayout.findViewById(R.id.serviceIdEditText);
        // Restores the service ID that was saved after the last successful login, either online or
        // offline.
        serviceIdEditText.setText(preferenceUtil.getLastLoginServiceID());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login button always takes the online path, because offline is passed as
                // false.
                executeLogin(false);
            }
        });

        userRegisterBtn = (ImageButton) loginFrameLayout.findViewById(R.id.userRegisterBtn);
        userRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tablets register through an in-place dialog built from member_join_layout, and
                // phones open RegisterUserActivity.
                if (AppData.isTabletDevice) {
                    View regisiterLayout = View.inflate(LoginActivity.this, R.layout.member_join_layout, null);

                    final EditText serverId = (EditText) regisiterLayout.findViewById(R.id.serviceId);
                    final EditText userId = (EditText) regisiterLayout.findViewById(R.id.userId);
                    final EditText userName = (EditText) regisiterLayout.findViewById(R.id.userName);
                    final EditText password = (EditText) regisiterLayout.findViewById(R.id.password);
                    final EditText checkPassword = (EditText) regisiterLayout.findViewById(R.id.checkPassword);
                    final EditText email = (EditText) regisiterLayout.findViewById(R.id.email);
                    final RadioGroup languegeGroup = (RadioGroup) regisiterLayout.findViewById(R.id.languegeGroup);
                    final Button okButton = (Button) regisiterLayout.findViewById(R.id.okBtn);
                    final Button noButton = (Button) regisiterLayout.findViewById(R.id.noBtn);
                    final ProgressBar progressBar = (ProgressBar) regisiterLayout.findViewById(R.id.progressBar);

                    // Declared final so that the server response callback and the cancel button
                    // can both dismiss the same dialog.
                    final CustomAlertDialog registerDialog = new CustomAlertDialog(LoginActivity.this, 1)
                            .setView(regisiterLayout)
                            .setTitle(R.string.register_user);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int id;
                            String userLanguage;

                            // isEmptyRegisterData returns true only when all six fields contain
                            // text, so this branch runs when at least one field is empty.
                            if (!isEmptyRegisterData(serverId, userId, userName, password, checkPassword, email)) {
                                showNoticeMessage(getString(R.string.notice_title), getString(R.string.input_filed));

                                return;
                            }

                            // The two passwords are compared as exact strings, so a difference in
                            // case or a trailing space counts as a mismatch.
                            if (!password.getText().toString().equals(checkPassword.getText().toString())) {
                                showNoticeMessage(getString(R.string.notice_title), getString(R.string.no_passowd_check));

                                return;
                            }

                            // getCheckedRadioButtonId returns -1 when no button is selected, and
                            // -1 falls through to the default case.
                            id = languegeGroup.getCheckedRadioButtonId();

                            // en maps to en_US and ja to ja_JP; any other choice, including no
                            // selection, maps to ko_KR.
                            switch (id) {
                                case R.id.en:
                                    userLanguage = "en_US";
                                    break;
                                case R.id.ja:
                                    userLanguage = "ja_JP";
                                    break;
                                default:
                                    userLanguage = "ko_KR";
                            }

                            // The progress bar stays visible until the response callback hides it,
                            // whichever way the request ends.
                            progressBar.setVisibility(View.VISIBLE);

                            // The arguments go in the order user ID, password, service ID, user
                            // name, language, email, which differs from the order of the fields in
                            // the layout.
                            new UserRegister(LoginActivity.this).requestRegister(userId.getText().toString(), password.getText().toString(), serverId.getText().toString(), userName.getText().toString(), userLanguage, email.getText().toString(),
                                    new BaseNetworkModule.ResponseCallBack() {
                                        @Override
                                        public void callBack(boolean successOrFalse, String message) {

                                            // The spinner is hidden before branching so that both
                                            // the success path and the failure path leave it off.
                                            progressBar.setVisibility(View.INVISIBLE);

                                            if (successOrFalse) {
                                                showNoticeMessage(getString(R.string.register_user_success_title), getString(R.string.register_user_success));
                                                registerDialog.dismiss();
                                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                // Same keyboard toggle as the cancel button uses
                                                // after it dismisses the dialog.
                                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                            } else {
                                                // The first two server messages must match exactly,
                                                // while the third only needs to appear somewhere in
                                                // the text. For example, "existed userId." with a
                                                // trailing period would fall through to the generic
                                                // failure notice.
                                                if ("existed userId".equals(message)) {
                                                    showNoticeMessage(getString(R.string.notice_title), getString(R.string.in_use_user));
                                                } else if ("License has not existed".equals(message)) {
                                                    showNoticeMessage(getString(R.string.service_code_title), getString(R.string.service_code_error));
                                                } else if (message.contains("ID is no longer available")) {
                                                    showNoticeMessage(getString(R.string.leave_id), getString(R.string.id_no_longer_available));
                                                } else {
                                                    showNoticeMessage(getString(R.string.notice_title), getString(R.string.register_user_faile));
                                                }
                                            }
                                        }
                                    });

                        }
                    });

                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            registerDialog.dismiss();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    });

                    // The dialog is shown only on tablets, and the click handlers above are
                    // attached before it appears.
                    registerDialog.show();

                } else {
                    startActivity(new Intent(LoginActivity.this, RegisterUserActivity.class));
                }
            }
        });

        View guestModeAccessBtn = loginFrameLayout.findViewById(R.id.guestModeAccessBtn);
        guestModeAccessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guest mode is set up before OnlineMainActivity starts, and finish removes the
                // login screen so Back does not return to it.
                GuestModeManager.getInstance().init(LoginActivity.this);
                startActivity(new Intent(LoginActivity.this, OnlineMainActivity.class));
                finish();
            }
        });
        if (AppData.isTabletDevice) {
            // The cast holds only on tablets, where this control is a TextView.
            TextView guestModeTextView = (TextView) guestModeAccessBtn;
            // Underline the guest mode text
            guestModeTextView.setPaintFlags(guestModeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

    }

    @Override
    protected void onResume() {
        // The LoginProcess is created lazily, so the same instance is reused across later resumes.
        if (loginProcess == null) {
            loginProcess = new LoginProcess(this);
        }

        loginFrameLayout.setVisibility(View.VISIBLE);

        // Every child of the login frame is disabled first. enableLoginControls then re-enables
        // the controls it manages, but only when no login is in flight.
        for (int i = 0; i < loginFrameLayout.getChildCount(); i++) {
            loginFrameLayout.getChildAt(i).setEnabled(false);
        }

        enableLoginControls(!isProcessingLogin);

        // super.onResume is called after the control states are set.
        super.onResume();
    }

    @Override
    protected void enableLoginControls(boolean enabled) {
        // Adds this screen's two extra controls to the set the base class toggles.
        super.enableLoginControls(enabled);
        userRegisterBtn.setEnabled(enabled);
        serviceIdEditText.setEnabled(enabled);
    }

    @Override
    protected void executeLogin(boolean offline) {
        // The service ID is checked before any server entry is written or any flag is set, so an
        // empty ID leaves all state unchanged.
        if (TextUtils.isEmpty(serviceIdEditText.getText().toString())) {
            showNoticeMessage(
                    getString(R.string.notice_title),
                    getString(R.string.input_service_id)
            );
            return;
        }

        UserManager um;

        final String currentUserId = userIDEditText.getText().toString();
        final String currentUserPassword = userPasswordEditText.getText().toString();

        ServerManager sm = new ServerManager(getBaseContext());

        // If ServerManager does not already hold this exact entry, an existing entry with the same
        // name is updated; otherwise a new one is added. For example, a stored entry named "acme"
        // that has a different address is updated in place rather than added a second time.
        ServerDataBean serverDataBean = getServerData();
        if (!sm.hasServerData(serverDataBean)) {
            final List<ServerDataBean> serverList = sm.getServerList();

            // When there is no stored list, or the list is empty, there is nothing to match
            // against, so the entry is added directly.
            if (serverList != null && !serverList.isEmpty()) {
                ServerDataBean needToBeUpdatedBean = null;
                for (ServerDataBean serverData : serverList) {
                    if (serverData.name.equals(serverDataBean.name)) {
                        needToBeUpdatedBean = serverData;
                        break;
                    }
                }
                if (needToBeUpdatedBean != null) {
                    sm.update(needToBeUpdatedBean, serverDataBean);
                } else {
                    sm.add(serverDataBean);
                }
            } else {
                sm.add(serverDataBean);
            }
        }

        // The server entry is published globally before the login starts, and
        // LoginProcess.checkDeviceAccess saves this same object once device registration succeeds.
        PublicDataContainer.currentServerData = serverDataBean;

        um = new UserManager(LoginActivity.this);

        // The screen is marked busy and locked before the ID and password checks run.
        isProcessingLogin = true;
        enableLoginControls(false);

        if (userIDEditText.getText().length() == 0) {
            showEmptyIDErrorDlg();
            return;
        }

        if (userPasswordEditText.getText().length() == 0) {
            showEmptyPWErrorDlg();
            return;
        }

        // An offline login needs an offline password stored for this server and user. An empty
        // string means none was ever created, so the busy state is cleared and a dialog explains
        // this.
        if (offline) {
            final String offlinePassword = um.getOfflinePassword(serverDataBean, currentUserId);

            if (offlinePassword.equals("")) {
                isProcessingLogin = false;
                enableLoginControls(true);
                this.showDidNotCreateOffPassDlg();
                return;
            }

            // Whatever the result, the callback clears the busy flag, unlocks the controls and
            // records the user ID globally.
            loginProcess.executeForOffline(serverDataBean, currentUserId, currentUserPassword, new BaseLoginProcess.HandleOfflineLogin() {
                @Override
                public void onOfflineLogin(boolean result, boolean isPasswordChanged) {
                    completedLoginProcess = true;
                    isProcessingLogin = false;
                    enableLoginControls(true);
                    PublicDataContainer.currentUserId = currentUserId;

                    if (result) {
                        // The IDs are saved only after a successful login, and onCreate fills the
                        // service ID field from the saved value next time.
                        preferenceUtil.saveLastLoginServiceID(serviceIdEditText.getText().toString()).commit();
                        preferenceUtil.saveLastLoginUserID(currentUserId).commit();

                        Intent intent = new Intent(LoginActivity.this, OfflineMainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        CustomAlertDialog dlg = new CustomAlertDialog(LoginActivity.this);
                        dlg.setTitle(R.string.offline_mode_connection_failed);
                        dlg.setMessage(R.string.offline_password_is_incorrect);
                        dlg.setPositiveButton(android.R.string.ok, null);
                        dlg.show();
                    }
                }
            });

            return;
        }

        // The online path sends the GCM registration ID read at this moment. CommonLoginCallBack
        // reports busy changes through commonActionBeforeCallback and reports success through
        // successLogin.
        this.loginProcess.executeForOnline(
                currentUserId,
                currentUserPassword,
                serviceIdEditText.getText().toString(),
                GCMRegistrar.getRegistrationId(this),
                new CommonLoginCallBack(LoginActivity.this, new CommonLoginCallBack.Handle() {

                    @Override
                    public void commonActionBeforeCallback(boolean inProcess) {
                        // true locks the controls for the duration of a step, and false unlocks
                        // them again.
                        if (inProcess) {
                            isProcessingLogin = true;
                            enableLoginControls(false);
                        } else {
                            isProcessingLogin = false;
                            enableLoginControls(true);
                        }
                    }

                    @Override
                    public void successLogin() {
                        preferenceUtil.saveLastLoginServiceID(serviceIdEditText.getText().toString()).commit();
                        preferenceUtil.saveLastLoginUserID(currentUserId).commit();

                        completedLoginProcess = true;
                        // Replaces the global server entry with a fresh bean built from the
                        // current field values before the main screen opens.
                        PublicDataContainer.currentServerData = getServerData();
                        Intent intent = new Intent(LoginActivity.this, OnlineMainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                })
        );
    }

    @Override
    public void finish() {
        userRegisterBtn.setEnabled(true);
        super.finish();
    }

    /**
     * Returns true only when all six fields contain text; a single empty field makes it return
     * false.
     */
    private static final boolean isEmptyRegisterData(
            EditText serviceId,
            EditText userId,
            EditText userName,
            EditText password,
            EditText checkPassword,
            EditText email) {
        return !(TextUtils.isEmpty(serviceId.getText().toString()) ||
                TextUtils.isEmpty(userId.getText().toString()) ||
                TextUtils.isEmpty(userName.getText().toString()) ||
                TextUtils.isEmpty(password.getText().toString()) ||
                TextUtils.isEmpty(checkPassword.getText().toString()) ||
                TextUtils.isEmpty(email.getText().toString()));
    }

    /**
     * checkDevice runs first. register is called only when no registration ID is stored yet, so
     * later launches reuse the existing ID.
     */
    private final void registerGCM() {
        GCMRegistrar.checkDevice(this);

        if (TextUtils.isEmpty(GCMRegistrar.getRegistrationId(this))) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
    }

    /**
     * address comes from URLAddressUtils, while name and workspace both take the current service
     * ID text.
     */
    private ServerDataBean getServerData() {
        ServerDataBean serverData = new ServerDataBean();
        serverData.address = URLAddressUtils.getServerAddress();
        serverData.name = serviceIdEditText.getText().toString();
        serverData.workspace = serviceIdEditText.getText().toString();
        return serverData;
    }

    /**
     * A one-button notice whose OK button has no listener attached.
     */
    private void showNoticeMessage(String title, String message) {
        CustomAlertDialog noticeDialog = new CustomAlertDialog(this);
        noticeDialog.setTitle(title);
        noticeDialog.setMessage(message);
        noticeDialog.setPositiveButton(android.R.string.ok, null);
        noticeDialog.show();
    }
}
