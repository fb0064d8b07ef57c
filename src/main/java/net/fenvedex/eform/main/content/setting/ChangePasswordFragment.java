/*
 * Lets a signed-in user change their server password. The confirm button validates the three text
 * fields and, when they pass, sends the current and new password through AuthOperator with this
 * fragment as the response callback. callBack then reports success or failure in a dialog and, on
 * success only, empties the fields. Guest mode is refused with a toast before any checks run.
 */
package net.fenvedex.eform.main.content.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.authorize.AuthOperator;

public class ChangePasswordFragment extends Fragment implements BaseNetworkModule.ResponseCallBack {

    public static final String TAG_CHANGE_PASSWORD_CONTENT = "TAG_CHANGE_PASSWORD_CONTENT";

    private EditText mCurrentPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mCheckPasswordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View changePwdLayout = inflater.inflate(R.layout.change_password_frame, container, false);

        // The layout is shared with the offline-password screen, which shows this switch; here it
        // is hidden.
        changePwdLayout.findViewById(R.id.dummy_offline_password_switch).setVisibility(View.GONE);

        mCurrentPasswordEditText = (EditText) changePwdLayout.findViewById(R.id.currentPasswordEditText);
        mNewPasswordEditText = (EditText) changePwdLayout.findViewById(R.id.newPasswordEditText);
        mCheckPasswordEditText = (EditText) changePwdLayout.findViewById(R.id.checkPasswordEditText);
        Button check = (Button) changePwdLayout.findViewById(R.id.confirmButton);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guest check comes first, so in guest mode the keyboard stays open and no
                // field is validated.
                if (GuestModeManager.getInstance().isGuestMode) {
                    Toast.makeText(getActivity(), R.string.password_change_button_limited_function, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // input method hide.
                View view = changePwdLayout.findFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Checks run in order and stop at the first failure: empty current, empty new,
                // empty confirmation, then new against confirmation. Example: current filled, new
                // "abc" and confirmation empty gives the enter-your-password dialog, not the
                // mismatch dialog.
                if (mCurrentPasswordEditText.getText().toString().equals("")) {
                    new CustomAlertDialog(getActivity()).setTitle(R.string.no_has_user_password).setMessage(R.string.enter_your_password)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else if (mNewPasswordEditText.getText().toString().equals("")) {
                    new CustomAlertDialog(getActivity()).setTitle(R.string.no_has_password_to_change).setMessage(R.string.enter_new_password)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else if (mCheckPasswordEditText.getText().toString().equals("")) {
                    new CustomAlertDialog(getActivity()).setTitle(R.string.no_has_user_password).setMessage(R.string.enter_your_password)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else if (mNewPasswordEditText.getText().toString().equals(mCheckPasswordEditText.getText().toString())) {
                    // Only reached when both new fields are non-empty and identical; the text is
                    // sent exactly as typed, and the outcome arrives later through callBack.
                    AuthOperator authOperator = new AuthOperator(getActivity());
                    authOperator.requestPasswordChange(mCurrentPasswordEditText.getText().toString(),
                            mNewPasswordEditText.getText().toString(), ChangePasswordFragment.this);
                } else {
                    // The comparison is exact, with no trimming, so "abc" and "abc " count as
                    // different and land here.
                    new CustomAlertDialog(getActivity()).setTitle(R.string.pw_not_equal)
                            .setMessage(R.string.do_not_match_input_password).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });

        return changePwdLayout;
    }

    @Override
    public void callBack(boolean result, String message) {
        // On success the fields are cleared, so a second tap stops at the empty-field check. On
        // failure the typed text is kept so it can be corrected.
        if (result) {
            CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
            dialog.setTitle(R.string.change_password_success);
            dialog.setMessage(R.string.change_password_complete);
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();

            mCurrentPasswordEditText.setText("");
            mNewPasswordEditText.setText("");
            mCheckPasswordEditText.setText("");
        } else {
            CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
            dialog.setTitle(R.string.password_change_failed);
            dialog.setMessage(R.string.please_check_your_password);
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        }
    }
}
