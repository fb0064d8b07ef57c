/*
 * Manages the offline-mode password that UserManager stores locally for the current server and
 * user. onAttach works out whether one is stored, and onCreateView uses that flag to set the
 * status text, the switch position and the visibility of the change fields and confirm button. The
 * confirm handler validates the fields, compares the typed current password with the stored one,
 * and writes the new password back on a match, reporting each outcome in a dialog. Guest mode
 * treats the password as not set.
 */
package net.fenvedex.eform.main.content.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.database.UserManager;

public class OfflinePasswordFragment extends Fragment {

    public static final String TAG_OFFLINE_PASSWORD_CONTENT = "TAG_OFFLINE_PASSWORD_CONTENT";

    private UserManager mUserManager;
    private boolean mHasOfflinePassword;
    private GuestModeManager mGuestModeManager;

    private EditText mCurrentPasswordEditText;      // 현재 Password
    private EditText mNewPasswordEditText;          // 신규 Password
    private EditText mCheckPasswordEditText;        // 신규 Password 확인


    /**
     * Has to run before onCreateView, which reads the manager and the flag set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUserManager = new UserManager(activity);
        mGuestModeManager = GuestModeManager.getInstance();
        if (!mGuestModeManager.isGuestMode) {
            // A stored password of length zero counts as none; guest mode skips the lookup and
            // always counts as none.
            mHasOfflinePassword = mUserManager.getOfflinePassword(PublicDataContainer.currentServerData,
                    PublicDataContainer.currentUserId).length() > 0;
        } else {
            mHasOfflinePassword = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View changePwdLayout = inflater.inflate(R.layout.change_password_frame, container, false);

        // Phones also get the offline subtitle; tablets keep the layout's default text.
        if (!AppData.isTabletDevice) {
            ((TextView) changePwdLayout.findViewById(R.id.subTitleTextView)).setText(R.string.change_offline_mode_password);
        }

        ((TextView) changePwdLayout.findViewById(R.id.changePasswordTitle)).setText(R.string.change_offline_password);

        // Unlike the status text below, which uses the flag cached in onAttach, this explanation
        // queries the store again.
        if (mGuestModeManager.isGuestMode) {
            ((TextView) changePwdLayout.findViewById(R.id.explanationTextView)).setText(R.string.offline_pw_not_configured);
        } else {
            ((TextView) changePwdLayout.findViewById(R.id.explanationTextView)).setText(mUserManager.getOfflinePassword(
                    PublicDataContainer.currentServerData, PublicDataContainer.currentUserId).length() > 0 ? R.string.modify_offline_password :
                    R.string.offline_pw_not_configured);
        }

        changePwdLayout.findViewById(R.id.dummy_offline_password_switch).setVisibility(View.VISIBLE);
        ((TextView) changePwdLayout.findViewById(R.id.offline_password_status)).setText(mHasOfflinePassword ? R.string.password_configured :
                R.string.password_not_configured);

        Switch s = (Switch) changePwdLayout.findViewById(R.id.setOfflinePasswordSwitch);
        s.setChecked(mHasOfflinePassword);

        // INVISIBLE rather than GONE keeps the fields' space in the layout. With no stored
        // password the fields and confirm button start hidden, and in guest mode the flag is
        // always false, so they also start hidden there.
        changePwdLayout.findViewById(R.id.password_change_frame).setVisibility(mHasOfflinePassword ? View.VISIBLE : View.INVISIBLE);

        mCurrentPasswordEditText = (EditText) changePwdLayout.findViewById(R.id.currentPasswordEditText);
        mNewPasswordEditText = (EditText) changePwdLayout.findViewById(R.id.newPasswordEditText);
        mCheckPasswordEditText = (EditText) changePwdLayout.findViewById(R.id.checkPasswordEditText);
        Button check = (Button) changePwdLayout.findViewById(R.id.confirmButton);
        check.setVisibility(mHasOfflinePassword ? View.VISIBLE : View.INVISIBLE);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // input method hide.
                View view = changePwdLayout.findFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Same empty-field order as the server password screen: current, then new, then
                // confirmation. The first empty field shows its dialog and stops the handler.
                if (mCurrentPasswordEditText.getText().toString().equals("")) {
                    new CustomAlertDialog(getActivity()).setTitle(R.string.no_has_user_password).setMessage(R.string.enter_your_password)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else if (mNewPasswordEditText.getText().toString().equals("")) {
                    new CustomAlertDialog(getActivity()).setTitle(R.string.no_has_password_to_change).setMessage(R.string.enter_new_password)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else if (mCheckPasswordEditText.getText().toString().equals("")) {
                    new CustomAlertDialog(getActivity()).setTitle(R.string.no_has_user_password).setMessage(R.string.enter_your_password)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    String newPassword = mNewPasswordEditText.getText().toString();
                    String confirm = mCheckPasswordEditText.getText().toString();

                    // One dialog is built here; each branch below only sets its title and message,
                    // and it is shown once after the branches.
                    CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
                    // Confirmation is checked before the stored password, so a mismatch is
                    // reported even if the current password is also wrong.
                    if (newPassword.equals(confirm)) {
                        // Compared against the value read from the store now, not the one read in
                        // onAttach, so a change made earlier on this screen is honoured. Example:
                        // stored "1234", typed "1234", new and confirmation "5678": the store gets
                        // "5678" and all three fields are emptied.
                        if (mCurrentPasswordEditText.getText().toString().equals(
                                mUserManager.getOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId))) {
                            mUserManager.setOfflinePassword(PublicDataContainer.currentServerData,
                                    PublicDataContainer.currentUserId, mNewPasswordEditText.getText().toString());
                            dialog.setTitle(R.string.change_offline_password).setMessage(R.string.offline_password_is_changed);
                            mCurrentPasswordEditText.setText("");
                            mNewPasswordEditText.setText("");
                            mCheckPasswordEditText.setText("");
                        } else {
                            // Wrong current password: nothing is stored and the typed fields are
                            // kept.
                            dialog.setTitle(R.string.offline_mode_connection_failed).setMessage(R.string.offline_password_is_incorrect);
                        }
                    } else {
                        dialog.setTitle(R.string.pw_not_equal).setMessage(R.string.do_not_match_input_password);
                    }
                    dialog.setPositiveButton(android.R.string.ok, null).show();
                }

            }
        });

        return changePwdLayout;
    }

}
