/*
 * Runs an email-entry overlay that is inflated into a caller-supplied parent view. initialize
 * inflates the layout, caches its views, wires the close button and then applies the current fill
 * mode. In EDIT mode, every text change is checked against an email pattern, and confirm is
 * enabled only for a match or for empty text. Confirm and cancel hide the keyboard before calling
 * the delegate. In any other mode the field is disabled and the confirm, cancel and hint views are
 * hidden. initialize must run before fillModeChagned or setInitialEmail, because both read the
 * views and the delegate it sets.
 */
package net.fenvedex.eform.re.util;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.re.var.FormFillMode;
import net.fenvedex.eform.util.RegularExpressions;

public class AttachLayoutControllerEmail {
    public interface ActionDelegate{
        /**
         * 입력한 이메일을 확정할 때 호출된다.
         * @param value 지금 적은 값
         */
        void onConfirm(String value);

        /**
         * 닫기를 요청할 때 호출된다.
         */
        void onClose();

        /**
         * 현재 FormFillMode를 돌려준다.
         * @return FillMode
         */
        @NonNull FormFillMode giveMeFillMode();
    }


    private String myId = "";

    public AttachLayoutControllerEmail(@NonNull String _id){
        super();
        myId = _id;
    }


    /**
     * Null until initialize runs; every callback and mode check goes through it.
     */
    private ActionDelegate actionDelegate;

    private View innerView;



    private Activity activity;

    private EditText vInputEmail;
    private TextView vCheckEmailValidation;
    private Button vConfirm;
    private Button vCancel;



    public AttachLayoutControllerEmail initialize(
            @NonNull Activity _activity,
            @NonNull ActionDelegate _actionDelegate,
            @NonNull ViewGroup targetAdd){
        activity = _activity;
        actionDelegate = _actionDelegate;
        // With a non-null root, inflate attaches the layout to targetAdd and returns targetAdd
        // itself, so the lookups below search the whole parent.
        innerView = View.inflate(activity, R.layout.re_attach_layout_email, targetAdd);
        // 빈 리스너로 클릭을 소비해 아래 뷰로 전달되지 않게 한다
        innerView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {}
        });
        vInputEmail = (EditText)innerView.findViewById(R.id.inputEmailEditText);
        vCheckEmailValidation = (TextView)innerView.findViewById(R.id.checkEmailFormatTextView);
        vConfirm = (Button)innerView.findViewById(R.id.emailConfirmButton);
        vCancel = (Button)innerView.findViewById(R.id.emailCancelButton);

        this.setClickListeners();

        return this;
    }

    private void setClickListeners(){
        // The close button is wired once here rather than in fillModeChagned, so it works in every
        // fill mode.
        innerView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                JUtil.keyboardHide(vInputEmail, new Runnable() {
                    @Override
                    public void run() {
                        actionDelegate.onClose();
                    }
                });
            }
        });
        // Applies the mode at startup; callers call it again when the mode changes.
        this.fillModeChagned();
    }
    public void fillModeChagned(){
        final String patternStr = "[a-zA-Z0-9_.-]+@[a-zA-Z0-9_-]+([.][a-zA-Z0-9_-]+)+";
        if(actionDelegate.giveMeFillMode() == FormFillMode.EDIT) {
            vInputEmail.setEnabled(true);
            vInputEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String nowStr = s.toString();
                    // Empty input is allowed, so confirming with an empty field passes "" to
                    // onConfirm.
                    if(nowStr.isEmpty()){
                        vConfirm.setEnabled(true);
                        vCheckEmailValidation.setText("");
                    }else{
                        boolean isCorrectFormat = RegularExpressions.validate(patternStr,nowStr);
                        vConfirm.setEnabled(isCorrectFormat);
                        // The hint text follows the same result as the button, so the two never
                        // disagree.
                        vCheckEmailValidation.setText(isCorrectFormat ? R.string.valid_email_address : R.string.invalid_email_address);
                    }
                }
            });
            vCheckEmailValidation.setVisibility(View.VISIBLE);
            vConfirm.setVisibility(View.VISIBLE);
            vCancel.setVisibility(View.VISIBLE);
            vConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delegate runs only in the callback after the keyboard hides, with
                    // onConfirm always before onClose.
                    JUtil.keyboardHide(vInputEmail, new Runnable() {
                        @Override
                        public void run() {
                            actionDelegate.onConfirm(vInputEmail.getText().toString());
                            actionDelegate.onClose();
                        }
                    });
                }
            });
            vCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JUtil.keyboardHide(vInputEmail, new Runnable() {
                        @Override
                        public void run() {
                            actionDelegate.onClose();
                        }
                    });
                }
            });
        }else{
            // Read-only mode: the value stays visible but cannot be edited.
            vInputEmail.setEnabled(false);
            vCheckEmailValidation.setVisibility(View.INVISIBLE);
            vConfirm.setVisibility(View.INVISIBLE);
            vCancel.setVisibility(View.INVISIBLE);
            // Listeners are cleared so the hidden buttons do nothing even if they receive a click.
            vConfirm.setOnClickListener(null);
            vCancel.setOnClickListener(null);
        }
    }

    public AttachLayoutControllerEmail setInitialEmail(String initValue){
        if(vInputEmail != null) vInputEmail.setText(initValue);
        // In EDIT mode the hint is already visible and the watcher updates it. Otherwise the hint
        // shows only the valid message, and an invalid value leaves it hidden.
        if(vCheckEmailValidation.getVisibility() != View.VISIBLE &&
                RegularExpressions.validate("[a-zA-Z0-9_.-]+@[a-zA-Z0-9_-]+([.][a-zA-Z0-9_-]+)+",initValue)){
            vCheckEmailValidation.setText(R.string.valid_email_address);
            vCheckEmailValidation.setVisibility(View.VISIBLE);
        }
        // The initial value is reported to the delegate whether or not it matches the pattern.
        actionDelegate.onConfirm(initValue);
        return this;
    }


    /**
     * Lifecycle hooks with empty bodies; they hold no state.
     */
    public void pause() {

    }

    public void resume() {

    }

    public void destroy() {
    }
}
