/*
 * Adds an optional SMS identity check in front of sending the filled form. The check is set up
 * only when the loaded form's useAuthCheck flag is on. In that case absOnCreate builds an
 * SMSPersonalInfo holder (refilled from the saved bundle after recreation), an
 * SMSCertificationSender that answers through the CertificationHandler callbacks below, and three
 * focusable pop-ups. The send button opens the first pop-up while isRequireSmsCertify is set. The
 * input pop-up's listeners copy the typed data into the holder and ask the sender for a number or
 * a check. A passed check clears the flag, relabels the button and sends. A CountDownTimer,
 * restarted on each issued number, shows the remaining time and raises the timeout dialog when it
 * runs out.
 */
package net.fenvedex.eform.re.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.fillform.sms.SMSPersonalInfo;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.network.certification.SMSCertificationSender;

/**
 * 태블릿 서식 전송 화면. When the form requires it, the send button first runs the SMS
 * certification, shown in pop-up windows: description, personal info input, terms content.
 */
public class ReFillFormResultActt extends ReAbsFillFormResultActt<ReFillFormResultActt>
        implements SMSCertificationSender.CertificationHandler {

    private SMSPersonalInfo mSMSPersonalInfo;
    private SMSCertificationSender mSmsCertificationSender;
    private CountDownTimer mCountDownTimer;
    private CustomAlertDialog mCertificationTimeOutDlg;

    private View mDescriptionLayout;
    private View mSmsLayout;
    private View mTermsLayout;
    private PopupWindow mDescriptionPopup;
    private PopupWindow mSmsPopup;
    private PopupWindow mTermsPopup;

    private EditText mNameEditText;
    private RadioButton mManRadioButton;
    private RadioButton mGirlRadioButton;
    private Spinner mNationSelectSpinner;
    private EditText mBirthdayEditText;
    private Spinner mNewAgencyResultSpinner;
    private EditText mCellPhoneNumEditText;
    private Button mRequestCertificationNumButton;
    private EditText mInputCertificationNumEditText;
    private TextView mRequestTimeOutTextView;
    private ProgressBar mSmsProgressBar;
    private CheckBox mAgreeAllCheckBox;
    private CheckBox[] mAgreeCheckBoxes;

    private ScrollView mTermsScrollView;
    private TextView mTermsTitleTextView;
    private TextView mTermsTextView;
    private WebView mTermsWebView;

    @Override
    void absOnCreate(Bundle savedInstanceState) {
        // A missing extra gives 0.
        savedIndex = getIntent().getLongExtra("SAVED_INDEX", 0L);

        // Without useAuthCheck all SMS fields stay null, and absOnSaveInstanceState then saves
        // nothing.
        if (eFormApplication.formBean.useAuthCheck) {
            mSMSPersonalInfo = new SMSPersonalInfo();
            // The keys mirror absOnSaveInstanceState. The birthday and typed number are not among
            // them, so after recreation the holder keeps whatever the SMSPersonalInfo constructor
            // left there, and the two counts read 0 if their keys are absent.
            if (savedInstanceState != null) {
                mSMSPersonalInfo.gender = savedInstanceState.getString(SMSPersonalInfo.GENDER);
                mSMSPersonalInfo.name = savedInstanceState.getString(SMSPersonalInfo.NAME);
                mSMSPersonalInfo.nation = savedInstanceState.getString(SMSPersonalInfo.NATION);
                mSMSPersonalInfo.telComCd = savedInstanceState.getString(SMSPersonalInfo.NEW_AGENCY_CODE);
                mSMSPersonalInfo.smsReSndYn = savedInstanceState.getString(SMSPersonalInfo.IS_CERTIFICATION_NUMBER_RESEND);
                mSMSPersonalInfo.svnTxSeqno = savedInstanceState.getString(SMSPersonalInfo.SVN_TX_SEQNO);
                mSMSPersonalInfo.mbphnNo = savedInstanceState.getString(SMSPersonalInfo.CELL_PHONE_NUMBER);
                mSMSPersonalInfo.requestCount = savedInstanceState.getInt(SMSPersonalInfo.RESEND_COUNT);
                mSMSPersonalInfo.checkCount = savedInstanceState.getInt(SMSPersonalInfo.CHECK_COUNT);
            }
            // The sender gets this activity as its CertificationHandler, so its answers arrive in
            // certificationNumCallBack, reCertificationNumCallBack and
            // certificationNumCheckCallBack.
            mSmsCertificationSender = new SMSCertificationSender(this, mSMSPersonalInfo);
            // This must follow the holder's creation, since the gender, nation and carrier
            // listeners set up there write into mSMSPersonalInfo as soon as they fire.
            initializeSmsCertification();
        }

        // Restores the pager page the base class saved; a fresh start opens page 0.
        setLayoutContent(savedInstanceState == null ? 0 : savedInstanceState.getInt(SAVED_INSTANCE_PAGER_PAGE_INDEX, 0));
    }

    @Override
    void absOnSaveInstanceState(Bundle outState) {
        // The birthday and certification number are not saved.
        if (mSMSPersonalInfo == null) return;
        // Each key here must match the read in absOnCreate, or that value comes back empty after
        // recreation.
        outState.putString(SMSPersonalInfo.GENDER, mSMSPersonalInfo.gender);
        outState.putString(SMSPersonalInfo.NAME, mSMSPersonalInfo.name);
        outState.putString(SMSPersonalInfo.NATION, mSMSPersonalInfo.nation);
        outState.putString(SMSPersonalInfo.NEW_AGENCY_CODE, mSMSPersonalInfo.telComCd);
        outState.putString(SMSPersonalInfo.IS_CERTIFICATION_NUMBER_RESEND, mSMSPersonalInfo.smsReSndYn);
        outState.putString(SMSPersonalInfo.SVN_TX_SEQNO, mSMSPersonalInfo.svnTxSeqno);
        outState.putString(SMSPersonalInfo.CELL_PHONE_NUMBER, mSMSPersonalInfo.mbphnNo);
        outState.putInt(SMSPersonalInfo.RESEND_COUNT, mSMSPersonalInfo.requestCount);
        outState.putInt(SMSPersonalInfo.CHECK_COUNT, mSMSPersonalInfo.checkCount);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onTick and onFinish no longer reach this activity's views after
        // it is destroyed.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    void absSetButtonsInTitleLayout(Button exitBtn, Button sendBtn) {
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest mode is checked first and only shows a toast, even when certification is
                // required.
                if (GuestModeManager.getInstance().isGuestMode) {
                    Toast.makeText(self(), R.string.send_button_limited_function, Toast.LENGTH_SHORT).show();
                } else if (isRequireSmsCertify) {
                    absExecuteSmsCertify();
                } else if (gpsDataCheck()) {
                    dialogSendConfirm().show();
                }
            }
        });
    }

    @Override
    void absSetButtonSendOrCerify() {
        // Also called after a passed number check, when the flag has just been cleared, so the
        // button turns into a plain send button.
        vSendButton.setText(isRequireSmsCertify ? R.string.private_certification : R.string.transfer);
    }

    @Override
    void absExecuteSmsCertify() {
        // Only the description pop-up opens here; its cellPhoneCertificationBtn leads on to the
        // input pop-up.
        mDescriptionPopup.showAtLocation(mDescriptionLayout, Gravity.CENTER, 0, 0);
    }

    private void initializeSmsCertification() {
        // A minutes and zero-padded seconds pattern, each number followed by its unit string;
        // TimerUtil.getMinutes fills it from the remaining milliseconds.
        final String format = "%d" + getString(R.string.minute) + " %02d" + getString(R.string.second);
        // 5분 동안 1초마다 남은 시간 표시
        mCountDownTimer = new CountDownTimer(SMSPersonalInfo.TIME_OUT_MILLIS_IN_FUTURE, SMSPersonalInfo.TIME_OUT_INTERVAL) {
            @Override
            public void onTick(long l) {
                // l is the remaining time in milliseconds.
                mRequestTimeOutTextView.setText(TimerUtil.getMinutes(format, l));
            }

            @Override
            public void onFinish() {
                // The timeout dialog also cancels the timer and puts the request-time text back in
                // the label.
                showCertificationTimeOutDlg();
            }
        };

        // Inflated without a parent because the layouts live in PopupWindows, not in the
        // activity's own layout.
        mDescriptionLayout = getLayoutInflater().inflate(R.layout.electronic_sign_description_layout, null);
        mSmsLayout = getLayoutInflater().inflate(R.layout.sms_certification_layout, null);
        mTermsLayout = getLayoutInflater().inflate(R.layout.agree_item_content_layout, null);
        // getDimension gives pixels as a float; the cast drops the fraction. All three pop-ups
        // share this size.
        int width = (int) getResources().getDimension(R.dimen.sms_popup_window_width);
        int height = (int) getResources().getDimension(R.dimen.sms_popup_window_height);
        // Focusable pop-ups, so the edit texts inside can take keyboard input.
        mDescriptionPopup = new PopupWindow(mDescriptionLayout, width, height, true);
        mSmsPopup = new PopupWindow(mSmsLayout, width, height, true);
        mTermsPopup = new PopupWindow(mTermsLayout, width, height, true);

        // One listener for both close buttons; smsModuleClose finds the pop-up to close by
        // checking which one is showing.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsModuleClose();
            }
        };
        mDescriptionLayout.findViewById(R.id.electronicSignDescriptionLayoutCloseImageButton).setOnClickListener(closeListener);
        mSmsLayout.findViewById(R.id.smsCertificationCloseImageButton).setOnClickListener(closeListener);
        mDescriptionLayout.findViewById(R.id.cellPhoneCertificationBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is dismissed before the input pop-up opens, so only one pop-up
                // shows at a time.
                mDescriptionPopup.dismiss();
                showSmsPopup();
            }
        });
        underline((TextView) mDescriptionLayout.findViewById(R.id.textView2));
        underline((TextView) mDescriptionLayout.findViewById(R.id.textView4));

        mNameEditText = (EditText) mSmsLayout.findViewById(R.id.nameEditText);
        mManRadioButton = (RadioButton) mSmsLayout.findViewById(R.id.manRadioButton);
        mGirlRadioButton = (RadioButton) mSmsLayout.findViewById(R.id.girlRadioButton);
        ((RadioGroup) mSmsLayout.findViewById(R.id.genderRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Any other id, such as the -1 passed when the group is cleared, leaves the stored
                // gender as it was.
                if (id == R.id.manRadioButton) mSMSPersonalInfo.gender = SMSPersonalInfo.GENDER_MAN;
                else if (id == R.id.girlRadioButton) mSMSPersonalInfo.gender = SMSPersonalInfo.GENDER_GIRL;
            }
        });

        // Only the first nation entry is a native; the carrier codes follow the list order, "01" to "06".
        mNationSelectSpinner = initSpinner(R.id.nationSelectSpinner, R.array.sms_nation_local_list, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives NATIVE_KOREAN; positions 1 and above all give FOREIGNER.
                mSMSPersonalInfo.nation = position == 0 ? SMSPersonalInfo.NATIVE_KOREAN : SMSPersonalInfo.FOREIGNER;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mBirthdayEditText = (EditText) mSmsLayout.findViewById(R.id.birthdayEditText);
        mNewAgencyResultSpinner = initSpinner(R.id.newAgencyResultSpinner, R.array.sms_telecommunication_company_list, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is clamped, so for example 0 gives "01", 2 gives "03", and 5 or 7
                // both give "06". The terms listener later reads this code to choose the carrier
                // terms.
                mSMSPersonalInfo.telComCd = "0" + (Math.min(position, 5) + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCellPhoneNumEditText = (EditText) mSmsLayout.findViewById(R.id.cellPhoneNumEditText);
        mSmsProgressBar = (ProgressBar) mSmsLayout.findViewById(R.id.smsProgressBar);
        mRequestTimeOutTextView = (TextView) mSmsLayout.findViewById(R.id.requestTimeOutTextView);
        mInputCertificationNumEditText = (EditText) mSmsLayout.findViewById(R.id.inputCertificationNumEditText);

        mAgreeAllCheckBox = (CheckBox) mSmsLayout.findViewById(R.id.agreeToAllTermsAndConditionsCheckBox);
        // Five separate agreements. The request button looks only at mAgreeAllCheckBox, which
        // these boxes keep in step.
        mAgreeCheckBoxes = new CheckBox[] {
                (CheckBox) mSmsLayout.findViewById(R.id.agenciesPrivacyUsageAgreementCheckBox),
                (CheckBox) mSmsLayout.findViewById(R.id.eformPrivacyUsageAgreementCheckBox),
                (CheckBox) mSmsLayout.findViewById(R.id.agreeUniqueIdentificationInfoProcessingCheckBox),
                (CheckBox) mSmsLayout.findViewById(R.id.newsAgencyIdentityVerificationServicesAgreementCheckBox),
                (CheckBox) mSmsLayout.findViewById(R.id.agreeTermsOfServiceCheckBox)};
        // "agree to all" is checked exactly when every single agreement is, and pushes its state to all of them.
        View.OnClickListener agreeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean all = true;
                // For example, four checked boxes and one unchecked box leave all false.
                for (CheckBox checkBox : mAgreeCheckBoxes) all &= checkBox.isChecked();
                mAgreeAllCheckBox.setChecked(all);
            }
        };
        for (CheckBox checkBox : mAgreeCheckBoxes) checkBox.setOnClickListener(agreeListener);
        mAgreeAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires no click listeners, so pushing the state down does not run
                // agreeListener again.
                for (CheckBox checkBox : mAgreeCheckBoxes) checkBox.setChecked(mAgreeAllCheckBox.isChecked());
            }
        });

        mRequestCertificationNumButton = (Button) mSmsLayout.findViewById(R.id.requestCertificationNumButton);
        mRequestCertificationNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failure and focus the field that failed.
                if (mNameEditText.length() <= 0) {
                    // After the notice is confirmed, focus moves to the first empty field.
                    showNotice(R.string.sms_dlg_msg_name_empty_description, mNameEditText);
                } else if (mBirthdayEditText.length() <= 0) {
                    showNotice(R.string.sms_dlg_msg_birthday_empty_description, mBirthdayEditText);
                } else if (mCellPhoneNumEditText.length() <= 0) {
                    showNotice(R.string.sms_dlg_msg_cell_phone_number_empty_description, mCellPhoneNumEditText);
                } else if (!mAgreeAllCheckBox.isChecked()) {
                    // Only the "agree to all" box is tested; through the listeners above it is
                    // checked just when all five boxes are.
                    showNotice(R.string.sms_dlg_msg_accept_all_terms_description, mAgreeAllCheckBox);
                } else {
                    // The progress bar stays up until one of the sender's callbacks hides it.
                    mSmsProgressBar.setVisibility(View.VISIBLE);
                    // The typed values reach the holder only after every check has passed.
                    mSMSPersonalInfo.name = mNameEditText.getText().toString();
                    mSMSPersonalInfo.birthday = mBirthdayEditText.getText().toString();
                    mSMSPersonalInfo.mbphnNo = mCellPhoneNumEditText.getText().toString();
                    // The first request gets a number; later ones resend it, up to REQUEST_COUNT_MAX.
                    if (mSMSPersonalInfo.smsReSndYn.equals(SMSPersonalInfo.NOT_SMS_RESEND)) {
                        // smsReSndYn switches away from NOT_SMS_RESEND only in
                        // certificationNumCallBack, after a number has been issued.
                        mSmsCertificationSender.getCertificationNumber();
                    } else if (mSMSPersonalInfo.requestCount == SMSPersonalInfo.REQUEST_COUNT_MAX) {
                        // The cap is compared with == against requestCount, which
                        // certificationNumCallBack raises for each first number issued. At the cap
                        // no request is sent, and confirming the notice closes and resets the
                        // input pop-up.
                        mSmsProgressBar.setVisibility(View.GONE);
                        showCloseNotice(R.string.sms_dlg_msg_certification_num_request_fail);
                    } else {
                        mSmsCertificationSender.getReCertificationNumber();
                    }
                }
            }
        });

        final Button confirmAndSendButton = (Button) mSmsLayout.findViewById(R.id.confirmAndSendButton);
        confirmAndSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At CHECK_COUNT_MAX no check is sent, and confirming the notice closes and resets
                // the input pop-up.
                if (mSMSPersonalInfo.checkCount == SMSPersonalInfo.CHECK_COUNT_MAX) {
                    showCloseNotice(R.string.sms_dlg_msg_certification_num_mismatch_count_fail_and_close);
                } else {
                    mSmsProgressBar.setVisibility(View.VISIBLE);
                    // The typed number is put in the holder before the sender is asked to check
                    // it.
                    mSMSPersonalInfo.confirmNumber = mInputCertificationNumEditText.getText().toString();
                    mSmsCertificationSender.requestCertificationNumberCheck();
                }
            }
        });
        mInputCertificationNumEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirm button is enabled only while at least one character has been typed.
                confirmAndSendButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The terms set-up needs the link text views in mSmsLayout and mTermsPopup, both created
        // above.
        initializeTerms();

        // One dialog reused for every timeout; showCertificationTimeOutDlg checks isShowing so it
        // is not shown twice.
        mCertificationTimeOutDlg = new CustomAlertDialog(this);
        mCertificationTimeOutDlg.setTitle(R.string.notice_title);
        mCertificationTimeOutDlg.setMessage(R.string.sms_dlg_msg_certification_time_out);
        mCertificationTimeOutDlg.setPositiveButton(R.string.confirm, null);
    }

    private void initializeTerms() {
        mTermsScrollView = (ScrollView) mTermsLayout.findViewById(R.id.termsScrollView);
        mTermsTitleTextView = (TextView) mTermsLayout.findViewById(R.id.termsContentsTitleTextView);
        mTermsTextView = (TextView) mTermsLayout.findViewById(R.id.termsContentsTextView);
        mTermsWebView = (WebView) mTermsLayout.findViewById(R.id.termsContentsWebView);
        // Leaving the terms returns to the input pop-up, whose views still hold what was typed.
        mTermsLayout.findViewById(R.id.termsConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTermsPopup.dismiss();
                showSmsPopup();
            }
        });

        // A WebChromeClient with JavaScript enabled and permission for scripts to open windows
        // lets the terms page run its own scripts.
        mTermsWebView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = mTermsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available without the on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Carriers "03" and "06" are shown this page; the others get text terms.
        mTermsWebView.loadUrl(getString(R.string.news_agency_identity_verification_services_agreement_lgu_description_url));

        // One listener for all five term links. The input pop-up is dismissed first and the terms
        // pop-up is shown once its content is set, so the two never show together.
        View.OnClickListener termsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSmsPopup.dismiss();
                int id = v.getId();
                if (id == R.id.agenciesPrivacyUsageAgreementTextView) {
                    setTermsContents(R.string.agencies_privacy_usage_agreement, getString(R.string.agencies_privacy_usage_agreement_description));
                } else if (id == R.id.eformPrivacyUsageAgreementTextView) {
                    // The company name of the current login is put into the format of this
                    // agreement text.
                    setTermsContents(R.string.eform_privacy_usage_agreement, String.format(getString(R.string.eform_privacy_usage_agreement_description),
                            PublicDataContainer.currentLoginData.serviceUseCompanyName));
                } else if (id == R.id.agreeUniqueIdentificationInfoProcessingTextView) {
                    setTermsContents(R.string.agree_unique_identification_info_processing, getString(R.string.agree_unique_identification_info_processing_description));
                } else if (id == R.id.agreeTermsOfServiceTextView) {
                    setTermsContents(R.string.agree_terms_of_service, getString(R.string.agree_terms_of_service_description));
                } else {
                    String telComCd = mSMSPersonalInfo.telComCd;
                    // The carrier code picks the text: "01" or "04" gets one text resource, "02"
                    // or "05" another, and any other code, such as "03" or "06", the web page
                    // loaded above.
                    if (telComCd.equals("01") || telComCd.equals("04")) {
                        setTermsContents(R.string.news_agency_identity_verification_services_agreement, getString(R.string.news_agency_identity_verification_services_agreement_skt_description));
                    } else if (telComCd.equals("02") || telComCd.equals("05")) {
                        setTermsContents(R.string.news_agency_identity_verification_services_agreement, getString(R.string.news_agency_identity_verification_services_agreement_kt_description));
                    } else {
                        // The page was loaded once during set-up, so here it is only scrolled to
                        // the top and swapped in for the text view.
                        mTermsTitleTextView.setText(R.string.news_agency_identity_verification_services_agreement);
                        mTermsWebView.scrollTo(0, 0);
                        mTermsWebView.setVisibility(View.VISIBLE);
                        mTermsScrollView.setVisibility(View.GONE);
                    }
                }
                mTermsPopup.showAtLocation(mTermsLayout, Gravity.CENTER, 0, 0);
            }
        };
        // Each link text is underlined and wired to termsListener. The carrier agreement link has
        // no branch of its own and ends in the carrier-code branch.
        for (int id : new int[] {R.id.agenciesPrivacyUsageAgreementTextView, R.id.eformPrivacyUsageAgreementTextView,
                R.id.agreeUniqueIdentificationInfoProcessingTextView, R.id.newsAgencyIdentityVerificationServicesAgreementTextView,
                R.id.agreeTermsOfServiceTextView}) {
            TextView textView = (TextView) mSmsLayout.findViewById(id);
            underline(textView);
            textView.setOnClickListener(termsListener);
        }
    }

    /**
     * Both spinners use the same item and drop-down layouts. The listener is set after the
     * adapter, so the first selection already updates the holder.
     */
    private Spinner initSpinner(int spinnerId, int arrayId, AdapterView.OnItemSelectedListener listener) {
        Spinner spinner = (Spinner) mSmsLayout.findViewById(spinnerId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.search_type_spinner_item, android.R.id.text1,
                getResources().getStringArray(arrayId));
        adapter.setDropDownViewResource(R.layout.form_name_list_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
        return spinner;
    }

    private static void underline(TextView textView) {
        // The OR keeps any paint flags the view already has.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void showNotice(int messageId, final View focusTo) {
        // focusTo is focused only when the notice is confirmed, so the user lands on the field
        // that failed.
        new CustomAlertDialog(this).setTitle(R.string.notice_title).setMessage(messageId)
                .setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                    @Override
                    public void buttonClick() {
                        focusTo.requestFocus();
                    }
                }).show();
    }

    private void showCloseNotice(int messageId) {
        // The notice cannot be cancelled, so its confirm button, which resets the whole input
        // pop-up, is the only way out.
        new CustomAlertDialog(this).setTitle(R.string.notice_title).setMessage(messageId)
                .setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                    @Override
                    public void buttonClick() {
                        smsModuleClose();
                    }
                }).setCancelable(false).show();
    }

    private void showSmsPopup() {
        mSmsPopup.showAtLocation(mSmsLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Text terms replace the web page, and the scroll view returns to the top so a new text does
     * not open where the previous one was left.
     */
    private void setTermsContents(int titleId, String contents) {
        mTermsTitleTextView.setText(titleId);
        mTermsTextView.setText(contents);
        mTermsWebView.setVisibility(View.GONE);
        mTermsScrollView.setVisibility(View.VISIBLE);
        mTermsScrollView.scrollTo(0, 0);
    }

    /**
     * After the first number is issued the personal fields and agreements are locked, so the
     * checked number stays tied to the data it was sent for.
     */
    private void inputPersonalInfoEnable(boolean enabled) {
        // Eight views plus the five separate agreement boxes cover everything the user typed or
        // chose; the typed certification number stays editable.
        for (View view : new View[] {mNameEditText, mManRadioButton, mGirlRadioButton, mNationSelectSpinner,
                mBirthdayEditText, mNewAgencyResultSpinner, mCellPhoneNumEditText, mAgreeAllCheckBox}) {
            view.setEnabled(enabled);
        }
        for (CheckBox checkBox : mAgreeCheckBoxes) checkBox.setEnabled(enabled);
    }

    /**
     * Answers getCertificationNumber, the first request.
     */
    @Override
    public void certificationNumCallBack(boolean isOk, String svrTxSeqNo) {
        mSmsProgressBar.setVisibility(View.GONE);
        // A null sequence number is stored as empty text; this happens on failure too, replacing
        // any earlier value.
        mSMSPersonalInfo.svnTxSeqno = svrTxSeqNo == null ? "" : svrTxSeqNo;
        // On failure only the progress bar goes away. The fields stay editable and smsReSndYn is
        // unchanged, so the next tap again asks for a first number.
        if (isOk) {
            inputPersonalInfoEnable(false);
            mSMSPersonalInfo.requestCount++;
            // Later taps on the request button now go the resend way.
            mSMSPersonalInfo.smsReSndYn = SMSPersonalInfo.SMS_RESEND;
            mRequestCertificationNumButton.setText(R.string.request_certification_number_resend);
            // Cancelling before start makes the full countdown begin again, even if one is already
            // running.
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    @Override
    public void reCertificationNumCallBack(boolean isOk, String svrTxSeqNo) {
        // A resend neither locks the fields nor raises requestCount; a success only restarts the
        // countdown.
        mSmsProgressBar.setVisibility(View.GONE);
        mSMSPersonalInfo.svnTxSeqno = svrTxSeqNo == null ? "" : svrTxSeqNo;
        if (isOk) {
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    @Override
    public void certificationNumCheckCallBack(boolean isOk) {
        mSmsProgressBar.setVisibility(View.GONE);
        // On a failed check only the progress bar goes away and the input pop-up stays for another
        // try.
        if (isOk) {
            // The certified data is already kept in the form; the pop-up gives way to the send progress.
            mCountDownTimer.cancel();
            // The input pop-up is dismissed without smsModuleClose, so the holder and the entered
            // data stay as they are.
            mSmsPopup.dismiss();
            // With the flag cleared, later taps on the send button go straight to the GPS check
            // and the confirmation dialog.
            isRequireSmsCertify = false;
            absSetButtonSendOrCerify();
            // This path sends at once after the GPS check, without the confirmation dialog the
            // button path shows.
            if (gpsDataCheck()) executeSend();
        }
    }

    @Override
    public void showCertificationTimeOutDlg() {
        // The guard keeps a repeated timeout from stacking dialogs or resetting the label twice.
        if (!mCertificationTimeOutDlg.isShowing()) {
            mCertificationTimeOutDlg.show();
            mCountDownTimer.cancel();
            // Puts the request-time text back in place of the last remaining time.
            mRequestTimeOutTextView.setText(R.string.sms_certification_request_time);
        }
    }

    /**
     * Closes only the topmost pop-up; closing the input pop-up also stops the timer and clears
     * the entered data, so a later request starts from scratch.
     */
    @Override
    public void smsModuleClose() {
        // The checks run description, input, then terms, and each call dismisses at most one
        // pop-up.
        if (mDescriptionPopup.isShowing()) {
            mDescriptionPopup.dismiss();
        } else if (mSmsPopup.isShowing()) {
            mCountDownTimer.cancel();
            // The holder is reset through init() and the fields are unlocked before the views are
            // emptied, so every input can be edited again.
            mSMSPersonalInfo.init();
            inputPersonalInfoEnable(true);
            mNameEditText.setText("");
            mManRadioButton.setChecked(true);
            mNationSelectSpinner.setSelection(0);
            mBirthdayEditText.setText("");
            mNewAgencyResultSpinner.setSelection(0);
            mCellPhoneNumEditText.setText("");
            mInputCertificationNumEditText.setText("");
            // setChecked fires no click listeners, so the "agree to all" box and each single box
            // are cleared directly.
            mAgreeAllCheckBox.setChecked(false);
            for (CheckBox checkBox : mAgreeCheckBoxes) checkBox.setChecked(false);
            mSmsPopup.dismiss();
        } else if (mTermsPopup.isShowing()) {
            // Closing the terms does not reopen the input pop-up; only its confirm button does.
            mTermsPopup.dismiss();
        }
    }
}
