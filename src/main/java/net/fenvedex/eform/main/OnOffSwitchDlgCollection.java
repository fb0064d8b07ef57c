/*
 * Builds the CustomAlertDialog and ProgressDialog objects used when switching between online and
 * offline mode and when login input is missing, and returns them without showing them. Each
 * factory call inflates its own view or sets a title, message and buttons, and the caller shows
 * the result. Password-entry dialogs read their EditText only when the positive button is clicked
 * and pass the text to a HandleInputPassword callback. The initial-password dialog first compares
 * its two fields and reports a mismatch through HandlePasswordIncorrect with the error codes
 * below. Several handlers hide the soft keyboard through hideKeyBoard, and the class keeps no
 * state between calls.
 */
package net.fenvedex.eform.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;

/**
 * OnOffSwitch 사용하는 dialog를 만들어서 반환하는 Collection 클래스.
 *
 */

public class OnOffSwitchDlgCollection {

    // 비밀번호 입력 오류 종류를 나타내는 코드
    static final int FIRST_PW_TEXT_VIEW_EMPTY = 0;
    static final int SECOND_PW_TEXT_VIEW_EMPTY = 1;
    /**
     * NOT_PW_MATCH is also the fallback when both fields are filled in but differ.
     */
    static final int NOT_PW_MATCH = 2;

    /**
     * Receives the raw field text at click time with no trimming or emptiness check, so an empty
     * string can arrive here.
     */
    public interface HandleInputPassword {
        public void inputPassword(String password);
    }

    /**
     * Receives FIRST_PW_TEXT_VIEW_EMPTY, SECOND_PW_TEXT_VIEW_EMPTY or NOT_PW_MATCH from the
     * confirm handler in createInitPassDlg.
     */
    public interface HandlePasswordIncorrect {
        public void passwordIncorrect(int errorType);
    }

    /**
     * 오프라인 모드와 관련된 비빌번호를 입력받는 Dialog를 생성하여 반환한다.
     * Positive Button을 누르면 지정된 리스너가 호출된다.
     *
     * @return 오프라인 비밀번호를 받는 AlertDialog를 생성하여 반환한다.
     */
    public static CustomAlertDialog createEnterOfflinePasswordDialog(final Context context, final HandleInputPassword inputPassword) {

        // A fresh layout is inflated on every call, so each returned dialog owns its own EditText;
        // the final locals are captured by the button listeners below.
        final View containView = View.inflate(context, R.layout.dlg_enter_password, null);
        final EditText pwEditText = (EditText) containView.findViewById(R.id.passwordEditText);

        TextView dummy_enter_password_msg = (TextView) containView.findViewById(R.id.dummy_enter_password_msg);
        // Only the offline variant replaces the layout's message text, while
        // createEnterOnlinePasswordDialog leaves it as inflated.
        dummy_enter_password_msg.setText(R.string.enter_offline_password);

        CustomAlertDialog builder = new CustomAlertDialog(context);
        builder.setTitle(R.string.switch_to_offline_mode);
        builder.setView(containView);
        builder.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                // The field is read when the button is clicked, so the callback gets what the user
                // typed; this handler does not hide the keyboard, unlike the negative one.
                inputPassword.inputPassword(pwEditText.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.no, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                // Cancelling only hides the keyboard and calls no callback, so this listener does
                // not notify the caller of the cancellation.
                hideKeyBoard(context, containView);
            }
        });

        return builder;
    }

    /**
     * 온라인 모드와 관련된 비빌번호를 입력받는 Dialog를 생성하여 반환한다.
     * Positive Button을 누르면 지정된 리스너가 호출된다.
     *
     * @return 온라인 비밀번호를 받는 AlertDialog를 생성하여 반환한다.
     */
    public static CustomAlertDialog createEnterOnlinePasswordDialog(final Context context, final HandleInputPassword inputPassword) {
        // Same layout and button wiring as the offline dialog, except that the message view is not
        // overwritten and the title names the online switch.
        final View containView = View.inflate(context, R.layout.dlg_enter_password, null);
        final EditText pwEditText = (EditText) containView.findViewById(R.id.passwordEditText);

        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.switch_to_online_mode);
        dialog.setView(containView);
        dialog.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                inputPassword.inputPassword(pwEditText.getText().toString());
            }
        });
        dialog.setNegativeButton(android.R.string.no, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                hideKeyBoard(context, containView);
            }
        });

        return dialog;
    }


    /**
     * 취소할 수 없는 로그인 진행 Dlg를 생성하여 반환한다.
     */
    public static ProgressDialog createLoggingInDialog(Context context) {
        // No message is set here, so the caller must set one before show(). Both flags stop the
        // back key and outside taps from dismissing it, so code must dismiss it once login
        // finishes.
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    /**
     * 오프라인 패스워드가 없을 때 묻는 Dlg
     * PositiveButton의 리스너는 YES가 눌렸을 때 호출된다.
     */
    public static CustomAlertDialog didNotCreateOffPassDlg(Context context, CustomAlertDialog.ButtonClickListener okListener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.connecting_to_offline_mode);
        dialog.setMessage(R.string.there_is_no_information_matching_with_offline_mode);
        // Only a positive button is set, so okListener is the only action hook this dialog offers.
        dialog.setPositiveButton(android.R.string.yes, okListener);

        return dialog;
    }

    /**
     * 온라인 상태에서 오프라인 비밀번호를 최초로 만들 때 사용하는 다이얼로그를 생성하여 builder 반환한다.
     *
     * @param cancelListener Cancel 버튼 클릭시 호출될 리스너
     * @return input password dlg
     */
    public static CustomAlertDialog createInitPassDlg(final Context context, final String description,
                                                      final HandlePasswordIncorrect handlePasswordIncorrect,
                                                      final HandleInputPassword handleInputPassword,
                                                      CustomAlertDialog.ButtonClickListener cancelListener) {
        // Uses a two-field layout, separate from the single-field layout of the entry dialogs.
        final View containView = View.inflate(context, R.layout.dlg_set_offline_password, null);
        CustomAlertDialog builder = new CustomAlertDialog(context);
        builder.setTitle(R.string.input_your_offline_mode_pw);
        builder.setView(containView);

        // With a null description, the description view keeps the text from the layout.
        if (description != null) {
            TextView textView = (TextView) containView.findViewById(R.id.dummy_offline_password_register_desc);
            textView.setText(description);
        }

        // dialog 에서 쓸 위젯들 선언
        final EditText newPassEditText = (EditText) containView.findViewById(R.id.newOfflinePassword);
        final EditText checkPassEditText = (EditText) containView.findViewById(R.id.checkNewOfflinePass);

        builder.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                // Both values are read when OK is clicked and compared exactly, with no trimming,
                // so a trailing space makes them differ.
                String s1 = newPassEditText.getText().toString();
                String s2 = checkPassEditText.getText().toString();

                // Equal strings go straight to handleInputPassword, and that includes the case
                // where both are empty, which passes "".
                if (s1.equals(s2)) {
                    handleInputPassword.inputPassword(s1);
                } else {
                    // Example: s1="" and s2="abc" gives FIRST_PW_TEXT_VIEW_EMPTY, s1="abc" and
                    // s2="" gives SECOND_PW_TEXT_VIEW_EMPTY, and s1="ab" and s2="cd" stays
                    // NOT_PW_MATCH. Two empty fields never reach this branch because they are
                    // equal.
                    int errCode = NOT_PW_MATCH;
                    if (s1.equals("") && !s2.equals(""))
                        errCode = FIRST_PW_TEXT_VIEW_EMPTY;
                    else if (!s1.equals("") && s2.equals(""))
                        errCode = SECOND_PW_TEXT_VIEW_EMPTY;
                    handlePasswordIncorrect.passwordIncorrect(errCode);
                }
                // Runs after either callback, on both the match path and the mismatch path.
                hideKeyBoard(context, containView);
            }
        });

        // 키보드 내려오지 않는 현상을 보안 해결책으로 촤선책을 찾는다.
        builder.setNegativeButton(android.R.string.no, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(newPassEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(checkPassEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, cancelListener);

        return builder;
    }

    /**
     * 오프라인 모드로 접속 시도할 때 비밀번호가 일치하지 않을 때 사용자에게 알림
     */
    public static CustomAlertDialog createPasswordIncorrectDlg(Context context, String titleMsg, String diaMsg,
                                                               CustomAlertDialog.ButtonClickListener listener) {
        // Unlike the other notice dialogs, the title and message come from the caller as plain
        // strings rather than string resources.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(titleMsg);
        dialog.setMessage(diaMsg);
        dialog.setPositiveButton(android.R.string.ok, listener);

        return dialog;
    }

    /**
     * 비밀번호가 일치하지 않을 때, ok 눌렀을 때 재 입력 받는 다이얼로그를 호출할 리스터를 달아서 동작시킨다.
     */
    public static CustomAlertDialog reCreatePasswordDlg(Context context,
                                                        CustomAlertDialog.ButtonClickListener okListener) {
        // The texts are fixed resources, and any retry step after OK belongs to okListener.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.invalid_offline_password);
        dialog.setMessage(R.string.pw_not_valid_please_try_again);
        dialog.setPositiveButton(android.R.string.ok, okListener);

        return dialog;
    }

    /**
     * 오프라인 1단계 입력 비밀번호 조치시 패스워드에 이상이 있을 시
     */
    public static CustomAlertDialog passwordIncorrectDlg(Context context,
                                                         CustomAlertDialog.ButtonClickListener okListener) {

        // Same shape as reCreatePasswordDlg but with a connection-failed title; the follow-up
        // action again belongs to okListener.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.offline_mode_connection_failed);
        dialog.setMessage(R.string.offline_password_is_incorrect);
        dialog.setPositiveButton(android.R.string.ok, okListener);

        return dialog;
    }

    /**
     * 패스워드 입력이 없을 시 알려줌
     */

    public static CustomAlertDialog emptyPasswordDlg(Context context,
                                                     CustomAlertDialog.ButtonClickListener okListener) {

        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.password_change_failed);
        dialog.setMessage(R.string.password);
        dialog.setPositiveButton(android.R.string.ok, okListener);

        return dialog;
    }


    /**
     * UserID 가 없을 때 알려주는 Dlg
     *
     * @return 해당 메세지 다이얼로그를 생성해서 반환한다.
     */
    public static final CustomAlertDialog createEmptyIDErrorDlg(Context context, CustomAlertDialog.ButtonClickListener clickListener) {
        // This dialog and the two that follow share one shape: a fixed title and message resource
        // and a single OK button bound to the caller's listener.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.no_has_user_id);
        dialog.setMessage(R.string.enter_your_id);
        dialog.setPositiveButton(android.R.string.ok, clickListener);

        return dialog;
    }

    /**
     * UserPW 가 없을 때
     */
    public static final CustomAlertDialog createEmptyPWErrorDlg(Context context, CustomAlertDialog.ButtonClickListener clickListener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.no_has_user_password);
        dialog.setMessage(R.string.enter_your_password);
        dialog.setPositiveButton(android.R.string.ok, clickListener);

        return dialog;
    }


    /**
     * ServerData 가 없을 때
     */
    public static final CustomAlertDialog createEmptyServerDataErrorDlg(Context context, CustomAlertDialog.ButtonClickListener clickListener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.no_has_server_address);
        dialog.setMessage(R.string.enter_server_address);
        dialog.setPositiveButton(android.R.string.ok, clickListener);

        return dialog;
    }

    /**
     * 혼합(온라인) 모드 비밀번호가 Null 일 때
     */
    public static CustomAlertDialog emptyOnlinePassword(Context context, CustomAlertDialog.ButtonClickListener okListener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.empty_online_password);
        dialog.setMessage(R.string.check_online_password);
        dialog.setPositiveButton(android.R.string.ok, okListener);

        return dialog;
    }



    /* ---------------------------- private methods -------------------------------------- */
    /**
     * 포커스를 가진 view 의 키보드를 숨긴다.
     *
     * @param context 컨텍스트
     * @param view    키보드를 숨길 view
     */
    private static void hideKeyBoard(Context context, View view) {
        // Does nothing when view is null or when neither it nor any descendant has focus, so a
        // call after focus has left the dialog is a no-op. The window token comes from the focused
        // view and is passed with flags 0.
        if (view != null && view.findFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.findFocus().getWindowToken(), 0);
        }
    }

}
