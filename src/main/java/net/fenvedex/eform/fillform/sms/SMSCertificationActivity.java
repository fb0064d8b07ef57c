/*
 * Runs an SMS identity check: the user fills in name, gender, nation, birthday, carrier and phone
 * number, accepts five terms, asks for a code, types it in and confirms it within a countdown.
 * Choices are written into one SMSPersonalInfo that is handed to an SMSCertificationSender at
 * creation, and each button copies the latest input into it before calling the sender. The sender
 * answers through the CertificationHandler callbacks, which hide the progress bar, restart the
 * countdown or end the screen. Success finishes with RESULT_OK and giving up finishes with
 * RESULT_CANCELED. Across recreation, the shared info is saved and restored through a Bundle.
 */
package net.fenvedex.eform.fillform.sms;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.network.certification.SMSCertificationSender;

/**
 * The three result callbacks each hide the progress bar first, because every path that calls the
 * sender shows it beforehand. Two further CertificationHandler methods,
 * showCertificationTimeOutDlg and smsModuleClose, are also called from inside this class.
 */
public class SMSCertificationActivity extends Activity implements SMSCertificationSender.CertificationHandler {

    public static final int SMS_CERTIFICATION_ACTIVITY = 0;

    private EditText mNameEditText;
    private RadioButton mManRadioButton;
    private RadioButton mGirlRadioButton;
    private TextView mNationSelectTextView;
    private EditText mBirthdayEditText;
    private TextView mNewAgencyResultTextView;
    private EditText mCellPhoneNumEditText;
    private Button mRequestCertificationNumButton;
    private ProgressBar mSmsProgressBar;
    private Button mConfirmAndSendButton;
    private EditText mInputCertificationNumEditText;
    private TextView mRequestTimeOutTextView;
    private CheckBox mPrivacyUsageAgreementCheckBox;
    private CheckBox mEFormUsageAgreementCheckBox;
    private CheckBox mAgreeUniqueIdentificationInfoProcessingCheckBox;
    private CheckBox mNewsAgencyIdentityVerificationServicesAgreementCheckBox;
    private CheckBox mAgreeTermsOfServiceCheckBox;
    private CheckBox mAgreeToAllTermsAndConditionsCheckBox;
    /**
     * Built once in onCreate and reused, so the isShowing check in showCertificationTimeOutDlg can
     * stop a second copy from stacking when the timer and the sender both report a timeout.
     */
    private CustomAlertDialog mCertificationTimeOutDlg;

    /**
     * Created in onCreate but never started there; only a successful request callback starts it,
     * so a recreated screen shows no running countdown until the next request succeeds.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * The same instance is passed to the sender, so this class must fill the needed fields before
     * each sender call rather than pass values as arguments.
     */
    private SMSPersonalInfo mSMSPersonalInfo;
    private SMSCertificationSender mSmsCertificationSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_certification_layout);

        mSMSPersonalInfo = new SMSPersonalInfo();
        // The sender takes this activity as its handler and the shared info object, so the
        // callbacks below arrive on this instance.
        mSmsCertificationSender = new SMSCertificationSender(this, mSMSPersonalInfo);

        // Builds a pattern with an integer slot for minutes and a zero-padded two-digit slot for
        // seconds, joined by the localized unit words. It is final so the timer's anonymous class
        // can capture it.
        final String format = "%d" + getString(R.string.minute) + " %02d" + getString(R.string.second);
        // TIME_OUT_MILLIS_IN_FUTURE is the total length and TIME_OUT_INTERVAL is the gap between
        // onTick calls. The object is only constructed here, not started.
        mCountDownTimer = new CountDownTimer(SMSPersonalInfo.TIME_OUT_MILLIS_IN_FUTURE /*총 시간*/, SMSPersonalInfo.TIME_OUT_INTERVAL /*간격*/) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Redraws the remaining time on every tick using the pattern above. The text view
                // is assigned later in onCreate, which is fine because ticks only happen after
                // start() is called from a callback.
                mRequestTimeOutTextView.setText(TimerUtil.getMinutes(format, millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // 5분 후 인증 번호 만료되었습니다. >>
                showCertificationTimeOutDlg();
            }
        };

        // A fresh start seeds the defaults that the selectors also use: gender "1" matches the man
        // button, nation "1" matches the first list item, carrier "01" matches the first carrier,
        // and "N" routes the first request tap to getCertificationNumber.
        if (savedInstanceState == null) {
            mSMSPersonalInfo.gender = "1";
            mSMSPersonalInfo.name = "";
            mSMSPersonalInfo.nation = "1";
            mSMSPersonalInfo.telComCd = "01";
            mSMSPersonalInfo.smsReSndYn = "N";
            // 인증번호 요청 횟수
            mSMSPersonalInfo.requestCount = SMSPersonalInfo.REQUEST_COUNT;
            // 인증번호 확인 횟수
            mSMSPersonalInfo.checkCount = SMSPersonalInfo.CHECK_START_COUNT;
        } else {
            // Restores only the fields written in onSaveInstanceState. Birthday and confirm
            // number are not among them.
            mSMSPersonalInfo.gender = (String) savedInstanceState.get("GENDER");
            mSMSPersonalInfo.name = (String) savedInstanceState.get("NAME");
            mSMSPersonalInfo.nation = (String) savedInstanceState.get("NATION");
            mSMSPersonalInfo.telComCd = (String) savedInstanceState.get("NEW_AGENCY_CODE");
            mSMSPersonalInfo.smsReSndYn = (String) savedInstanceState.get("IS_CERTIFICATION_NUMBER_RESEND");
            mSMSPersonalInfo.svnTxSeqno = savedInstanceState.getString("SVN_TX_SEQNO");
            mSMSPersonalInfo.mbphnNo = savedInstanceState.getString("CELL_PHONE_NUMBER");
            // onSaveInstanceState always writes both int keys, so these unboxing casts receive
            // non-null values when the Bundle comes from that method.
            mSMSPersonalInfo.requestCount = (int) savedInstanceState.get("RESEND_COUNT");
            mSMSPersonalInfo.checkCount = (int) savedInstanceState.get("CHECK_COUNT");
        }

        // Name
        mNameEditText = (EditText) findViewById(R.id.nameEditText);

        // Gender
        ((RadioGroup) findViewById(R.id.genderRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked radio button to the code the request sends: man gives "1" and
                // girl gives "0". Any other id leaves the previous value, which starts as "1".
                switch (i) {
                    case R.id.manRadioButton:
                        mSMSPersonalInfo.gender = "1";
                        break;

                    case R.id.girlRadioButton:
                        mSMSPersonalInfo.gender = "0";
                        break;
                }
            }
        });

        mManRadioButton = (RadioButton) findViewById(R.id.manRadioButton);
        mGirlRadioButton = (RadioButton) findViewById(R.id.girlRadioButton);

        // api level 16 이하 버전에서, radiobutton 왼쪽 padding 영역 조정
        float scale = this.getResources().getDisplayMetrics().density;
        // The padding is applied only on API 16 and below. The dimension value is multiplied by
        // density and added to the existing left padding; for example, 8 with density 1.5 adds 12
        // pixels.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            int paddingPixel = (int) this.getResources().getDimension(R.dimen.sms_gender_radio_button_padding);
            mManRadioButton.setPadding(mManRadioButton.getPaddingLeft() + (int) (paddingPixel * scale),
                    mManRadioButton.getPaddingTop(),
                    mManRadioButton.getPaddingRight(),
                    mManRadioButton.getPaddingBottom());

            mGirlRadioButton.setPadding(mGirlRadioButton.getPaddingLeft() + (int) (paddingPixel * scale),
                    mGirlRadioButton.getPaddingTop(),
                    mGirlRadioButton.getPaddingRight(),
                    mGirlRadioButton.getPaddingBottom());
        }

        // Nation
        mNationSelectTextView = (TextView) findViewById(R.id.nationSelectTextView);
        mNationSelectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is reloaded on each tap. Because it is final, the item listener can
                // index into the same array.
                final String[] nationArray = getResources().getStringArray(R.array.sms_nation_local_list);

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(SMSCertificationActivity.this, R.style.MaterialDialogStyle);
                dlgBuilder.setItems(nationArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mNationSelectTextView.setText(nationArray[i]);
                                // Only two codes exist: the first item gives "1" and every other
                                // index gives "2". Reordering the resource array changes which
                                // nation gets which code.
                                if (i == 0) {
                                    mSMSPersonalInfo.nation = "1";
                                } else {
                                    mSMSPersonalInfo.nation = "2";
                                }
                            }
                        }
                );
                dlgBuilder.setNegativeButton(getText(android.R.string.cancel), null);
                dlgBuilder.create().show();
            }
        });

        // Birthday
        mBirthdayEditText = (EditText) findViewById(R.id.birthdayEditText);

        // New Agency
        mNewAgencyResultTextView = (TextView) findViewById(R.id.newAgencyResultTextView);
        mNewAgencyResultTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loaded on each tap and captured by the item listener below. Its order must match
                // the index-to-code chain.
                final String[] telecommunicationCompanyArray = getResources().getStringArray(R.array.sms_telecommunication_company_list);

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(SMSCertificationActivity.this, R.style.MaterialDialogStyle);
                dlgBuilder.setItems(telecommunicationCompanyArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mNewAgencyResultTextView.setText(telecommunicationCompanyArray[i]);
                        // Index 0 to 4 becomes "01" to "05", and any higher index becomes "06";
                        // for example, the third item (i == 2) stores "03". The same code is later
                        // passed to the terms screen.
                        if (i == 0) {
                            mSMSPersonalInfo.telComCd = "01";
                        } else if (i == 1) {
                            mSMSPersonalInfo.telComCd = "02";
                        } else if (i == 2) {
                            mSMSPersonalInfo.telComCd = "03";
                        } else if (i == 3) {
                            mSMSPersonalInfo.telComCd = "04";
                        } else if (i == 4) {
                            mSMSPersonalInfo.telComCd = "05";
                        } else {
                            mSMSPersonalInfo.telComCd = "06";
                        }
                    }
                });
                dlgBuilder.setNegativeButton(getText(android.R.string.cancel), null);
                dlgBuilder.create().show();
            }
        });

        // Cell phone number
        mCellPhoneNumEditText = (EditText) findViewById(R.id.cellPhoneNumEditText);

        // Request Certification Number
        mRequestCertificationNumButton = (Button) findViewById(R.id.requestCertificationNumButton);
        // The listener reads mSmsProgressBar and mAgreeToAllTermsAndConditionsCheckBox, which are
        // assigned further down in onCreate. This works only because clicks cannot arrive until
        // onCreate has returned.
        mRequestCertificationNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 이름 미입력
                if (mNameEditText.length() <= 0) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(SMSCertificationActivity.this);
                    customAlertDialog.setTitle(R.string.notice_title);
                    customAlertDialog.setMessage(R.string.sms_dlg_msg_name_empty_description);
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            mNameEditText.requestFocus();    // 이름에 포커스 주기
                        }
                    });
                    customAlertDialog.show();
                    // 생년월일 미입력
                } else if (mBirthdayEditText.length() <= 0) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(SMSCertificationActivity.this);
                    customAlertDialog.setTitle(R.string.notice_title);
                    customAlertDialog.setMessage(R.string.sms_dlg_msg_birthday_empty_description);
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            mBirthdayEditText.requestFocus();    // 생년월일에 포커스 주기
                        }
                    });
                    customAlertDialog.show();
                } else if (mCellPhoneNumEditText.length() <= 0) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(SMSCertificationActivity.this);
                    customAlertDialog.setTitle(R.string.notice_title);
                    customAlertDialog.setMessage(R.string.sms_dlg_msg_cell_phone_number_empty_description);
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            mCellPhoneNumEditText.requestFocus();    // 핸드폰 번호에 포커스 주기
                        }
                    });
                    customAlertDialog.show();
                } else if (!mAgreeToAllTermsAndConditionsCheckBox.isChecked()) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(SMSCertificationActivity.this);
                    customAlertDialog.setTitle(R.string.notice_title);
                    customAlertDialog.setMessage(R.string.sms_dlg_msg_accept_all_terms_description);
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            mAgreeToAllTermsAndConditionsCheckBox.requestFocus();    // 전체 동의에 포커스 주기
                        }
                    });
                    customAlertDialog.show();
                } else {
                    // The spinner is shown before the call and is hidden again only by
                    // certificationNumCallBack or reCertificationNumCallBack, or by the limit
                    // branch just below.
                    mSmsProgressBar.setVisibility(View.VISIBLE);
                    // Name, birthday and phone are copied from the fields only at this point,
                    // while gender, nation and carrier were already written when they were
                    // selected.
                    mSMSPersonalInfo.name = mNameEditText.getText().toString();
                    mSMSPersonalInfo.birthday = mBirthdayEditText.getText().toString();
                    mSMSPersonalInfo.mbphnNo = mCellPhoneNumEditText.getText().toString();
                    // "N" means no code has been issued yet. certificationNumCallBack flips the
                    // flag to "Y" on success, after which each tap takes the resend path.
                    if (mSMSPersonalInfo.smsReSndYn.equals("N")) {
                        mSmsCertificationSender.getCertificationNumber();
                    } else {
                        // The comparison uses equality, so the limit applies only when
                        // requestCount lands exactly on REQUEST_COUNT_MAX. In this class,
                        // requestCount is only incremented by a successful first request.
                        if (mSMSPersonalInfo.requestCount == SMSPersonalInfo.REQUEST_COUNT_MAX) {
                            mSmsProgressBar.setVisibility(View.GONE);
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(SMSCertificationActivity.this);
                            customAlertDialog.setTitle(R.string.notice_title);
                            customAlertDialog.setMessage(R.string.sms_dlg_msg_certification_num_request_fail);
                            customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                                @Override
                                public void buttonClick() {
                                    smsModuleClose();
                                }
                            });
                            // Made non-cancelable so the only way out is the confirm button, which
                            // closes the screen with RESULT_CANCELED.
                            customAlertDialog.setCancelable(false);
                            customAlertDialog.show();
                        } else {
                            mSmsCertificationSender.getReCertificationNumber();
                        }
                    }
                }
            }
        });

        // ProgressBar
        mSmsProgressBar = (ProgressBar) findViewById(R.id.smsProgressBar);

        // ConfirmAndSend Button
        mConfirmAndSendButton = (Button) findViewById(R.id.confirmAndSendButton);
        mConfirmAndSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once checkCount equals CHECK_COUNT_MAX, no further check is sent and the screen
                // can only close. This class never changes checkCount itself after setting its
                // start value.
                if (mSMSPersonalInfo.checkCount == SMSPersonalInfo.CHECK_COUNT_MAX) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(SMSCertificationActivity.this);
                    customAlertDialog.setTitle(R.string.notice_title);
                    customAlertDialog.setMessage(R.string.sms_dlg_msg_certification_num_mismatch_count_fail_and_close);
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            smsModuleClose();
                        }
                    });
                    customAlertDialog.setCancelable(false);
                    customAlertDialog.show();
                } else {
                    // 인증번호 확인 API 호출
                    mSmsProgressBar.setVisibility(View.VISIBLE);
                    // Disabled to block a second check while one is in flight.
                    // certificationNumCheckCallBack enables it again on failure, and a successful
                    // check finishes the activity.
                    mConfirmAndSendButton.setEnabled(false);
                    // Copied right before the call so the sender works from the text as it is at
                    // tap time.
                    mSMSPersonalInfo.confirmNumber = mInputCertificationNumEditText.getText().toString();
                    mSmsCertificationSender.requestCertificationNumberCheck();
                }
            }
        });

        // Input Certification Number
        mInputCertificationNumEditText = (EditText) findViewById(R.id.inputCertificationNumEditText);
        mInputCertificationNumEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the confirm button usable only while there is at least one character in
                // the code field. Clearing the field disables it again.
                if (charSequence.length() > 0) {
                    mConfirmAndSendButton.setEnabled(true);
                } else {
                    mConfirmAndSendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mRequestTimeOutTextView = (TextView) findViewById(R.id.requestTimeOutTextView);

        mPrivacyUsageAgreementCheckBox = (CheckBox) findViewById(R.id.agenciesPrivacyUsageAgreementCheckBox);

        mEFormUsageAgreementCheckBox = (CheckBox) findViewById(R.id.eformPrivacyUsageAgreementCheckBox);

        mAgreeUniqueIdentificationInfoProcessingCheckBox = (CheckBox) findViewById(R.id.agreeUniqueIdentificationInfoProcessingCheckBox);

        mNewsAgencyIdentityVerificationServicesAgreementCheckBox = (CheckBox) findViewById(R.id.newsAgencyIdentityVerificationServicesAgreementCheckBox);

        mAgreeTermsOfServiceCheckBox = (CheckBox) findViewById(R.id.agreeTermsOfServiceCheckBox);

        mAgreeToAllTermsAndConditionsCheckBox = (CheckBox) findViewById(R.id.agreeToAllTermsAndConditionsCheckBox);

        // 체크 박스 전체 동의.
        mPrivacyUsageAgreementCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                boolean checked = checkBox.isChecked();

                // This is the first of five matching listeners. Checking a box checks the
                // all-terms box only when the other four are already checked, and unchecking any
                // box always clears the all-terms box. The box's own state is read from the view
                // because the click has already toggled it.
                if (checked) {
                    if (mEFormUsageAgreementCheckBox.isChecked()
                            && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked()
                            && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked()
                            && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                } else {
                    mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                }
            }
        });

        mEFormUsageAgreementCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                boolean checked = checkBox.isChecked();

                if (checked) {
                    if (mPrivacyUsageAgreementCheckBox.isChecked()
                            && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked()
                            && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked()
                            && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                } else {
                    mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                }
            }
        });

        mAgreeUniqueIdentificationInfoProcessingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                boolean checked = checkBox.isChecked();

                if (checked) {
                    if (mPrivacyUsageAgreementCheckBox.isChecked()
                            && mEFormUsageAgreementCheckBox.isChecked()
                            && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked()
                            && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                } else {
                    mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                }
            }
        });

        mNewsAgencyIdentityVerificationServicesAgreementCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                boolean checked = checkBox.isChecked();

                if (checked) {
                    if (mPrivacyUsageAgreementCheckBox.isChecked()
                            && mEFormUsageAgreementCheckBox.isChecked()
                            && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked()
                            && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                } else {
                    mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                }
            }
        });

        mAgreeTermsOfServiceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                boolean checked = checkBox.isChecked();

                if (checked) {
                    if (mPrivacyUsageAgreementCheckBox.isChecked()
                            && mEFormUsageAgreementCheckBox.isChecked()
                            && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked()
                            && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                } else {
                    mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                }
            }
        });

        // Propagates the master state to all five boxes. setChecked does not fire OnClickListener,
        // so the per-item listeners do not run and cannot loop back.
        mAgreeToAllTermsAndConditionsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                boolean checked = checkBox.isChecked();

                mPrivacyUsageAgreementCheckBox.setChecked(checked);
                mEFormUsageAgreementCheckBox.setChecked(checked);
                mAgreeUniqueIdentificationInfoProcessingCheckBox.setChecked(checked);
                mNewsAgencyIdentityVerificationServicesAgreementCheckBox.setChecked(checked);
                mAgreeTermsOfServiceCheckBox.setChecked(checked);
            }
        });

        // 약관 동의
        TextView agenciesPrivacyUsageAgreementTextView = (TextView) findViewById(R.id.agenciesPrivacyUsageAgreementTextView);
        TextView eformPrivacyUsageAgreementTextView = (TextView) findViewById(R.id.eformPrivacyUsageAgreementTextView);
        TextView agreeUniqueIdentificationInfoProcessingTextView = (TextView) findViewById(R.id.agreeUniqueIdentificationInfoProcessingTextView);
        TextView newsAgencyIdentityVerificationServicesAgreementTextView = (TextView) findViewById(R.id.newsAgencyIdentityVerificationServicesAgreementTextView);
        TextView agreeTermsOfServiceTextView = (TextView) findViewById(R.id.agreeTermsOfServiceTextView);

        // 밑줄 긋기
        agenciesPrivacyUsageAgreementTextView.setPaintFlags(agenciesPrivacyUsageAgreementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        eformPrivacyUsageAgreementTextView.setPaintFlags(eformPrivacyUsageAgreementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        agreeUniqueIdentificationInfoProcessingTextView.setPaintFlags(agreeUniqueIdentificationInfoProcessingTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        newsAgencyIdentityVerificationServicesAgreementTextView.setPaintFlags(newsAgencyIdentityVerificationServicesAgreementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        agreeTermsOfServiceTextView.setPaintFlags(agreeTermsOfServiceTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // 동의 항목 클릭 리스너
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays empty only on the early return path. Every path that starts the intent
                // assigns one of five type strings matched by view id.
                String agreeType = "";

                if (view.getId() == R.id.agenciesPrivacyUsageAgreementTextView) {
                    agreeType = "AGENCIES_PRIVACY_USAGE_AGREEMENT";
                } else if (view.getId() == R.id.eformPrivacyUsageAgreementTextView) {
                    agreeType = "EFORM_PRIVACY_USAGE_AGREEMENT";
                } else if (view.getId() == R.id.agreeUniqueIdentificationInfoProcessingTextView) {
                    agreeType = "AGREE_UNIQUE_IDENTIFICATION_INFO_PROCESSING";
                } else if (view.getId() == R.id.newsAgencyIdentityVerificationServicesAgreementTextView) {
                    agreeType = "NEW_AGENCY_IDENTITY_VERIFICATION_SERVICES_AGREEMENT";
                } else if (view.getId() == R.id.agreeTermsOfServiceTextView) {
                    agreeType = "AGREE_TERMS_OF_SERVICE";
                } else {
                    // Guards against the listener being attached to a view other than these five,
                    // in which case nothing is opened.
                    return;
                }

                Intent intent = new Intent(SMSCertificationActivity.this, AgreeItemContentActivity.class);
                intent.putExtra("TAG_AGREE_TYPE", agreeType);
                // Sends the current carrier code along with the type, so the opened screen can
                // pick its terms by carrier. It reads the value at click time, not the value when
                // the listener was created.
                intent.putExtra("TAG_NEW_AGENCY_TYPE", mSMSPersonalInfo.telComCd);
                SMSCertificationActivity.this.startActivity(intent);
            }
        };

        agenciesPrivacyUsageAgreementTextView.setOnClickListener(clickListener);
        eformPrivacyUsageAgreementTextView.setOnClickListener(clickListener);
        agreeUniqueIdentificationInfoProcessingTextView.setOnClickListener(clickListener);
        newsAgencyIdentityVerificationServicesAgreementTextView.setOnClickListener(clickListener);
        agreeTermsOfServiceTextView.setOnClickListener(clickListener);

        // 인증 시간 만료 알림 창
        mCertificationTimeOutDlg = new CustomAlertDialog(this);
        // The dialog has no handler on its button. The countdown is stopped and its text reset
        // inside showCertificationTimeOutDlg, not here.
        mCertificationTimeOutDlg.setTitle(R.string.notice_title);
        mCertificationTimeOutDlg.setMessage(R.string.sms_dlg_msg_certification_time_out);
        mCertificationTimeOutDlg.setPositiveButton(R.string.confirm, null);

        // 닫기 버튼
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the normal back handling, so the activity ends with the default result of
                // RESULT_CANCELED unless a result was set earlier.
                onBackPressed();
            }
        });

        // On recreation after a successful first request, the personal fields and consents are
        // locked again, so they cannot be changed between the code being issued and being checked.
        if ("Y".equals(mSMSPersonalInfo.smsReSndYn)) {
            inputPersonalInfoDataLayoutDisable();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only the shared info fields; view contents are left to the views' own state
        // handling. The keys must match the reads in onCreate exactly.
        outState.putString("GENDER", mSMSPersonalInfo.gender);
        outState.putString("NAME", mSMSPersonalInfo.name);
        outState.putString("NATION", mSMSPersonalInfo.nation);
        outState.putString("NEW_AGENCY_CODE", mSMSPersonalInfo.telComCd);
        outState.putString("IS_CERTIFICATION_NUMBER_RESEND", mSMSPersonalInfo.smsReSndYn);
        outState.putString("SVN_TX_SEQNO", mSMSPersonalInfo.svnTxSeqno);
        outState.putString("CELL_PHONE_NUMBER", mSMSPersonalInfo.mbphnNo);
        outState.putInt("RESEND_COUNT", mSMSPersonalInfo.requestCount);
        outState.putInt("CHECK_COUNT", mSMSPersonalInfo.checkCount);
    }

    @Override
    public void certificationNumCallBack(boolean isSuccess, String svnTxSeqno) {
        // 최초 요청시
        mSmsProgressBar.setVisibility(View.GONE);

        // A missing sequence number is stored as an empty string instead of null. It is stored
        // whether or not the request succeeded.
        if (svnTxSeqno == null) {
            svnTxSeqno = "";
        }
        mSMSPersonalInfo.svnTxSeqno = svnTxSeqno;

        // On the first success, the inputs are locked, the counter is bumped, "Y" switches the
        // request button to the resend path with a resend label, and the countdown starts from its
        // full length.
        if (isSuccess) {
            inputPersonalInfoDataLayoutDisable();
            mSMSPersonalInfo.requestCount++;
            mSMSPersonalInfo.smsReSndYn = "Y";
            mRequestCertificationNumButton.setText(R.string.request_certification_number_resend);
            // Cancelling before start makes a running countdown begin again from the full time
            // instead of keeping two schedules.
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    @Override
    public void reCertificationNumCallBack(boolean isSuccess, String svnTxSeqno) {
        // 재 요청시
        mSmsProgressBar.setVisibility(View.GONE);

        if (svnTxSeqno == null) {
            svnTxSeqno = "";
        }
        mSMSPersonalInfo.svnTxSeqno = svnTxSeqno;

        // A resend only restarts the countdown. It leaves requestCount, the flag and the locked
        // inputs as they are.
        if (isSuccess) {
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    @Override
    public void certificationNumCheckCallBack(boolean isSuccess) {
        mSmsProgressBar.setVisibility(View.GONE);

        // Success returns RESULT_OK to the caller. Failure only re-enables the confirm button,
        // because the disable in the click handler would otherwise keep it off.
        if (isSuccess) {
            setResult(RESULT_OK);
            finish();
        } else {
            mConfirmAndSendButton.setEnabled(true);
        }
    }

    /**
     * Locks every input that feeds the shared info, plus all six consent boxes, but leaves the
     * request, confirm and code field usable so resend and checking still work.
     */
    private void inputPersonalInfoDataLayoutDisable() {
        mNameEditText.setEnabled(false);
        mManRadioButton.setEnabled(false);
        mGirlRadioButton.setEnabled(false);
        mNationSelectTextView.setEnabled(false);
        mBirthdayEditText.setEnabled(false);
        mNewAgencyResultTextView.setEnabled(false);
        mCellPhoneNumEditText.setEnabled(false);
        mPrivacyUsageAgreementCheckBox.setEnabled(false);
        mEFormUsageAgreementCheckBox.setEnabled(false);
        mAgreeUniqueIdentificationInfoProcessingCheckBox.setEnabled(false);
        mNewsAgencyIdentityVerificationServicesAgreementCheckBox.setEnabled(false);
        mAgreeTermsOfServiceCheckBox.setEnabled(false);
        mAgreeToAllTermsAndConditionsCheckBox.setEnabled(false);
    }

    @Override
    public void showCertificationTimeOutDlg() {
        if (!mCertificationTimeOutDlg.isShowing()) {
            mCertificationTimeOutDlg.show();

            mCountDownTimer.cancel();
            mRequestTimeOutTextView.setText(getString(R.string.sms_certification_request_time));
        }
    }

    @Override
    public void smsModuleClose() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick or onFinish runs against views or a dialog after the
        // activity is gone. The null check covers the case where onCreate did not reach the
        // timer's creation.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}
