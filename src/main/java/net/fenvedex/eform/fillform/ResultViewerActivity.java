/*
 * Shows a filled form's result screen with three slide-down panels: an attachment gallery, a voice
 * record list and an email address field. The menu handlers close whichever other panel is open
 * before toggling the tapped one, so normally at most one panel is open at a time. Each use*Frame
 * method sets its panel flag and calls frameTranslateAnimation, which slides the panel down and
 * pushes the page container down by the same height. When the form bean's useAuthCheck flag is
 * set, onCreate also builds three popup windows for SMS identity certification: a description, an
 * entry form and a terms viewer. The flow moves between them by dismissing one popup and showing
 * the next, and SMSCertificationSender reports back through the certification callbacks. The panel
 * flags and the SMS request fields in SMSPersonalInfo survive recreation through
 * onSaveInstanceState.
 */
package net.fenvedex.eform.fillform;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.fillform.adapter.AttachmentAdapter;
import net.fenvedex.eform.fillform.record.VoiceRecordListAdapter;
import net.fenvedex.eform.fillform.sms.SMSPersonalInfo;
import net.fenvedex.eform.util.PlayUtil;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.network.certification.SMSCertificationSender;

/**
 * 첨부 기능, 음성녹음 기능, 이메일 전송 기능
 */
public class ResultViewerActivity extends AbstractResultViewerActivity implements SMSCertificationSender.CertificationHandler, VoiceRecordListAdapter.RecordItemHandle {

    /**
     * Bundle keys for the three panel-open flags. onSaveInstanceState writes them and onCreate
     * reads them back, so a recreated activity reopens the same panel.
     */
    protected static final String IS_ATTACH_FRAME_VISIBLE = "IS_ATTACH_FRAME_VISIBLE";
    protected static final String IS_VOICE_RECORD_FRAME_VISIBLE = "IS_VOICE_RECORD_FRAME_VISIBLE";
    protected static final String IS_EMAIL_FRAME_VISIBLE = "IS_EMAIL_FRAME_VISIBLE";
    /**
     * Milliseconds used by both the panel slide and the page container slide, so the two move in
     * step.
     */
    private static final long TRANSLATE_ANIMATION_DURATION = 400;
    /**
     * The two alpha values the recording light alternates between on timer callbacks while
     * recording: 0.0 (transparent) and 0.5 (half visible).
     */
    private static final float RECORD_FLASH_FADE_IN = 0.0f;
    private static final float RECORD_FLASH_FADE_OUT = 0.5f;

    /**
     * Open state of each panel. The dim view, back key and restore code check these flags in the
     * same order (attach, voice, email) and act on the first one that is true.
     */
    protected boolean isUseAttachFrame;
    protected boolean isUseVoiceRecordFrame;
    protected boolean isUseSendEmailFrame;
    /**
     * Adapter for the thumbnail gallery. Its count drives the camera badge, and onResume refreshes
     * it.
     */
    protected AttachmentAdapter attachmentThumbnailAdapter;
    protected Gallery attachmentGallery;
    protected LinearLayout voiceRecordFrame;
    /**
     * Adapter over the shared record list. It is refreshed whenever recording or playback state
     * changes so that row icons follow.
     */
    private VoiceRecordListAdapter recordAdapter;
    private RelativeLayout attachmentFrame;
    private Button attachFromCameraButton;
    private Button attachFromAlbumButton;
    private ImageView closeAttachmentFrameButton;
    private ListView recordListView;
    private ImageButton recordButton;
    private ImageView recordLights;
    private ImageView closeVoiceRecordFrameButton;
    private RelativeLayout sendEmailFrame;
    private ImageView closeEmailFrameButton;
    private RelativeLayout viewPagerContainer;
    private View dimView;
    private TextView recordFrameTimeTextView;
    private TextView cameraBadgeTextView;
    private TextView voiceRecordBadgeTextView;
    private TextView emailBadgeTextView;
    private TextView cameraTextView;
    private TextView voiceRecordTextView;
    private TextView emailTextView;
    protected EditText emailAddressEditText;

    /**
     * Created only when useAuthCheck is set, so it stays null otherwise. onDestroy checks for
     * null, and the SMS methods assume it exists.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Built once in onCreate and reused. showCertificationTimeOutDlg checks isShowing so that
     * repeated timeouts do not stack dialogs.
     */
    private CustomAlertDialog mCertificationTimeOutDlg;
    /**
     * The three SMS popups share one size and are each shown centred. Only one is meant to be
     * visible at a time, and smsModuleClose dismisses the first one it finds showing.
     */
    private PopupWindow mElectronicSignDescriptionPopupWindow;
    private PopupWindow mSmsCertificationPopupWindow;
    private PopupWindow mAgreeItemContentPopupWindow;
    private View mElectronicSignDescriptionLayout;
    private View mSmsCertificationLayout;
    private View mAgreeItemContentLayout;
    /**
     * Looked up only in executeSMSCertification, so executeSMSCertification must run before
     * smsModuleClose, which hides this view.
     */
    private View mPopupWindowBackgroundView;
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
    private CheckBox mAgenciesPrivacyUsageAgreementCheckBox;
    private CheckBox mEFormPrivacyUsageAgreementCheckBox;
    private CheckBox mAgreeUniqueIdentificationInfoProcessingCheckBox;
    private CheckBox mNewsAgencyIdentityVerificationServicesAgreementCheckBox;
    private CheckBox mAgreeTermsOfServiceCheckBox;
    private CheckBox mAgreeToAllTermsAndConditionsCheckBox;
    private ScrollView mTermsScrollView;
    private TextView mTermsContentsTitleTextView;
    private TextView mTermsContentsTextView;
    WebView termsContentsWebView;
    /**
     * Request data shared with mSmsCertificationSender, which receives it at construction. The UI
     * listeners write its fields, and the request methods are called after those fields are
     * filled.
     */
    private SMSPersonalInfo mSMSPersonalInfo;
    private SMSCertificationSender mSmsCertificationSender;
    private ProgressBar mSmsProgressBar;

    /**
     * Builds the optional SMS certification popups, restores the panel flags, wires the panels and
     * menu, reopens any restored panel, then fills the badges.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every SMS field in this class is set up only inside this branch. The SMS callbacks and
        // popup methods rely on it having run.
        if (eFormApplication.formBean.useAuthCheck) {
            mSMSPersonalInfo = new SMSPersonalInfo();
            mSmsCertificationSender = new SMSCertificationSender(this, mSMSPersonalInfo);

            // The format string is built once so each tick only fills in numbers. The seconds
            // placeholder pads to two digits, so 7 prints as 07 while the minutes are unpadded.
            final String format = "%d" + getString(R.string.minute) + " %02d" + getString(R.string.second);
            // 5분 동안 1초마다 남은 시간 표시
            mCountDownTimer = new CountDownTimer(SMSPersonalInfo.TIME_OUT_MILLIS_IN_FUTURE, SMSPersonalInfo.TIME_OUT_INTERVAL) {

                @Override
                public void onTick(long l) {
                    // l is the remaining time in milliseconds. TimerUtil turns it into the text
                    // using the format above.
                    mRequestTimeOutTextView.setText(TimerUtil.getMinutes(format, l));
                }

                @Override
                public void onFinish() {
                    // On expiry the timeout dialog is shown. That method also cancels the timer
                    // and resets the countdown text.
                    showCertificationTimeOutDlg();
                }

            };

            // On a fresh start, the defaults match the first choice of each control: "1" for the
            // man radio, "1" for nation position 0 and "01" for carrier position 0.
            // initSMSLayoutData resets the views to the same choices.
            if (savedInstanceState == null) {
                mSMSPersonalInfo.gender = "1";
                mSMSPersonalInfo.name = "";
                mSMSPersonalInfo.nation = "1";
                mSMSPersonalInfo.telComCd = "01";
                mSMSPersonalInfo.smsReSndYn = "N";
                mSMSPersonalInfo.requestCount = SMSPersonalInfo.REQUEST_COUNT;
                mSMSPersonalInfo.checkCount = SMSPersonalInfo.CHECK_START_COUNT;
            } else {
                mSMSPersonalInfo.gender = (String) savedInstanceState.get("GENDER");
                mSMSPersonalInfo.name = (String) savedInstanceState.get("NAME");
                mSMSPersonalInfo.nation = (String) savedInstanceState.get("NATION");
                mSMSPersonalInfo.telComCd = (String) savedInstanceState.get("NEW_AGENCY_CODE");
                mSMSPersonalInfo.smsReSndYn = (String) savedInstanceState.get("IS_CERTIFICATION_NUMBER_RESEND");
                mSMSPersonalInfo.requestCount = (Integer) savedInstanceState.get("RESEND_COUNT");
                mSMSPersonalInfo.checkCount = (Integer) savedInstanceState.get("CHECK_COUNT");
            }

            // Each popup layout is inflated without a parent because PopupWindow hosts it
            // directly.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mElectronicSignDescriptionLayout = layoutInflater.inflate(R.layout.electronic_sign_description_layout, null);
            mSmsCertificationLayout = layoutInflater.inflate(R.layout.sms_certification_layout, null);
            mAgreeItemContentLayout = layoutInflater.inflate(R.layout.agree_item_content_layout, null);

            // getDimension returns pixels as a float. The cast drops any fraction, so 320.6px
            // becomes 320.
            int smsPopupWindowWidth = (int) getResources().getDimension(R.dimen.sms_popup_window_width);
            int smsPopupWindowHeight = (int) getResources().getDimension(R.dimen.sms_popup_window_height);
            // Each popup is created focusable, so it takes input focus while shown. All three use
            // the same width and height.
            mElectronicSignDescriptionPopupWindow = new PopupWindow(mElectronicSignDescriptionLayout, smsPopupWindowWidth, smsPopupWindowHeight, true);
            mSmsCertificationPopupWindow = new PopupWindow(mSmsCertificationLayout, smsPopupWindowWidth, smsPopupWindowHeight, true);
            mAgreeItemContentPopupWindow = new PopupWindow(mAgreeItemContentLayout, smsPopupWindowWidth, smsPopupWindowHeight, true);

            // The description popup's close button runs smsModuleClose. Because this popup is
            // checked first there, the button dismisses it and hides the background view.
            ImageButton electronicSignDescriptionLayoutCloseImageButton = (ImageButton) mElectronicSignDescriptionLayout.findViewById(R.id.electronicSignDescriptionLayoutCloseImageButton);
            electronicSignDescriptionLayoutCloseImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smsModuleClose();
                }
            });

            Button cellPhoneCertificationBtn = (Button) mElectronicSignDescriptionLayout.findViewById(R.id.cellPhoneCertificationBtn);
            cellPhoneCertificationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves to the entry form by dismissing the description popup and then showing
                    // the certification popup.
                    mElectronicSignDescriptionPopupWindow.dismiss();
                    showSmsCertificationPopupWindow();
                }
            });

            TextView textView2 = (TextView) mElectronicSignDescriptionLayout.findViewById(R.id.textView2);
            // Sets the underline flag on top of the existing paint flags. OR-ing keeps any flags
            // already set.
            textView2.setPaintFlags(textView2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            TextView textView4 = (TextView) mElectronicSignDescriptionLayout.findViewById(R.id.textView4);
            textView4.setPaintFlags(textView4.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            ImageButton smsCertificationCloseImageButton = (ImageButton) mSmsCertificationLayout.findViewById(R.id.smsCertificationCloseImageButton);
            smsCertificationCloseImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smsModuleClose();
                }
            });

            mNameEditText = (EditText) mSmsCertificationLayout.findViewById(R.id.nameEditText);

            RadioGroup genderRadioGroup = (RadioGroup) mSmsCertificationLayout.findViewById(R.id.genderRadioGroup);
            // The selected radio id becomes the gender code: the man button stores "1" and the
            // girl button stores "0". Any other id leaves the code unchanged.
            genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    switch (id) {
                        case R.id.manRadioButton:
                            mSMSPersonalInfo.gender = "1";
                            break;
                        case R.id.girlRadioButton:
                            mSMSPersonalInfo.gender = "0";
                            break;
                    }
                }
            });

            mManRadioButton = (RadioButton) mSmsCertificationLayout.findViewById(R.id.manRadioButton);
            mGirlRadioButton = (RadioButton) mSmsCertificationLayout.findViewById(R.id.girlRadioButton);

            // The extra left padding is a dimension in pixels multiplied by screen density. For
            // example, a 10px dimension on a density 2.0 screen adds 20px. Jelly Bean and earlier
            // use one dimension and later releases use another.
            float density = getResources().getDisplayMetrics().density;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                int smsGenderRadioButtonPadding = (int) getResources().getDimension(R.dimen.sms_gender_radio_button_padding);
                mManRadioButton.setPadding(mManRadioButton.getPaddingLeft() + (int) (smsGenderRadioButtonPadding * density), mManRadioButton.getPaddingTop(), mManRadioButton.getPaddingRight(), mManRadioButton.getPaddingBottom());
                mGirlRadioButton.setPadding(mGirlRadioButton.getPaddingLeft() + (int) (smsGenderRadioButtonPadding * density), mGirlRadioButton.getPaddingTop(), mGirlRadioButton.getPaddingRight(), mGirlRadioButton.getPaddingBottom());
            } else {
                int verticalSpaceBetweenContentAreas = (int) getResources().getDimension(R.dimen.vertical_space_between_content_areas);
                mManRadioButton.setPadding(mManRadioButton.getPaddingLeft() + (int) (verticalSpaceBetweenContentAreas * density), mManRadioButton.getPaddingTop(), mManRadioButton.getPaddingRight(), mManRadioButton.getPaddingBottom());
                mGirlRadioButton.setPadding(mGirlRadioButton.getPaddingLeft() + (int) (verticalSpaceBetweenContentAreas * density), mGirlRadioButton.getPaddingTop(), mGirlRadioButton.getPaddingRight(), mGirlRadioButton.getPaddingBottom());
            }

            mNationSelectSpinner = (Spinner) mSmsCertificationLayout.findViewById(R.id.nationSelectSpinner);
            // Position 0 of the nation list stores "1"; any other position stores "2".
            mNationSelectSpinner.setAdapter(new ListPopupAdapter(getApplicationContext(), Arrays.asList(getResources().getStringArray(R.array.sms_nation_local_list))));
            mNationSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                    if (position == 0) {
                        mSMSPersonalInfo.nation = "1";
                    } else {
                        mSMSPersonalInfo.nation = "2";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            mBirthdayEditText = (EditText) mSmsCertificationLayout.findViewById(R.id.birthdayEditText);

            mNewAgencyResultSpinner = (Spinner) mSmsCertificationLayout.findViewById(R.id.newAgencyResultSpinner);
            // Positions 0 to 4 map to "01" to "05", and any position from 5 upward maps to "06".
            // The terms viewer later reads telComCd to pick the carrier terms.
            mNewAgencyResultSpinner.setAdapter(new ListPopupAdapter(getApplicationContext(), Arrays.asList(getResources().getStringArray(R.array.sms_telecommunication_company_list))));
            mNewAgencyResultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                    if (position == 0) {
                        mSMSPersonalInfo.telComCd = "01";
                    } else if (position == 1) {
                        mSMSPersonalInfo.telComCd = "02";
                    } else if (position == 2) {
                        mSMSPersonalInfo.telComCd = "03";
                    } else if (position == 3) {
                        mSMSPersonalInfo.telComCd = "04";
                    } else if (position == 4) {
                        mSMSPersonalInfo.telComCd = "05";
                    } else {
                        mSMSPersonalInfo.telComCd = "06";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            mCellPhoneNumEditText = (EditText) mSmsCertificationLayout.findViewById(R.id.cellPhoneNumEditText);

            mRequestCertificationNumButton = (Button) mSmsCertificationLayout.findViewById(R.id.requestCertificationNumButton);
            // Checks, in order, name, birthday, phone number and the all-terms box. The first
            // failing check shows a notice and focuses that field. Once every check passes, the
            // progress bar is shown and the typed values are copied into mSMSPersonalInfo before
            // any request is made.
            mRequestCertificationNumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNameEditText.length() <= 0) {
                        new CustomAlertDialog(ResultViewerActivity.this).setTitle(R.string.notice_title).setMessage(R.string.sms_dlg_msg_name_empty_description).setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                            @Override
                            public void buttonClick() {
                                mNameEditText.requestFocus();
                            }
                        }).show();
                    } else if (mBirthdayEditText.length() <= 0) {
                        new CustomAlertDialog(ResultViewerActivity.this).setTitle(R.string.notice_title).setMessage(R.string.sms_dlg_msg_birthday_empty_description).setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                            @Override
                            public void buttonClick() {
                                mBirthdayEditText.requestFocus();
                            }
                        }).show();
                    } else if (mCellPhoneNumEditText.length() <= 0) {
                        new CustomAlertDialog(ResultViewerActivity.this).setTitle(R.string.notice_title).setMessage(R.string.sms_dlg_msg_cell_phone_number_empty_description).setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                            @Override
                            public void buttonClick() {
                                mCellPhoneNumEditText.requestFocus();
                            }
                        }).show();
                    } else if (!mAgreeToAllTermsAndConditionsCheckBox.isChecked()) {
                        new CustomAlertDialog(ResultViewerActivity.this).setTitle(R.string.notice_title).setMessage(R.string.sms_dlg_msg_accept_all_terms_description).setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                            @Override
                            public void buttonClick() {
                                mAgreeToAllTermsAndConditionsCheckBox.requestFocus();
                            }
                        }).show();
                    } else {
                        mSmsProgressBar.setVisibility(View.VISIBLE);

                        mSMSPersonalInfo.name = mNameEditText.getText().toString();
                        mSMSPersonalInfo.birthday = mBirthdayEditText.getText().toString();
                        mSMSPersonalInfo.mbphnNo = mCellPhoneNumEditText.getText().toString();
                        // smsReSndYn stays "N" until the first request succeeds in
                        // certificationNumCallBack. Until then the first-request call is used, and
                        // after that the resend call.
                        if (mSMSPersonalInfo.smsReSndYn.equals("N")) {
                            mSmsCertificationSender.getCertificationNumber();
                        } else if (mSMSPersonalInfo.requestCount == SMSPersonalInfo.REQUEST_COUNT_MAX) {
                            mSmsProgressBar.setVisibility(View.GONE);
                            new CustomAlertDialog(ResultViewerActivity.this).setTitle(R.string.notice_title).setMessage(R.string.sms_dlg_msg_certification_num_request_fail).setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                                @Override
                                public void buttonClick() {
                                    smsModuleClose();
                                }
                            }).setCancelable(false).show();
                        } else {
                            mSmsCertificationSender.getReCertificationNumber();
                        }
                    }
                }
            });

            // The progress bar is assigned after the listener above refers to it. This works
            // because the listener runs only on a later tap.
            mSmsProgressBar = (ProgressBar) mSmsCertificationLayout.findViewById(R.id.smsProgressBar);

            // Declared final so the text watcher below can enable and disable it.
            final Button confirmAndSendButton = (Button) mSmsCertificationLayout.findViewById(R.id.confirmAndSendButton);
            confirmAndSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When checkCount has reached CHECK_COUNT_MAX exactly, no check is sent and a
                    // non-cancelable notice closes the module. Otherwise the typed number is
                    // copied into mSMSPersonalInfo and checked.
                    if (mSMSPersonalInfo.checkCount == SMSPersonalInfo.CHECK_COUNT_MAX) {
                        new CustomAlertDialog(ResultViewerActivity.this).setTitle(R.string.notice_title).setMessage(R.string.sms_dlg_msg_certification_num_mismatch_count_fail_and_close).setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                            @Override
                            public void buttonClick() {
                                smsModuleClose();
                            }
                        }).setCancelable(false).show();
                    } else {
                        mSmsProgressBar.setVisibility(View.VISIBLE);
                        mSMSPersonalInfo.confirmNumber = mInputCertificationNumEditText.getText().toString();
                        mSmsCertificationSender.requestCertificationNumberCheck();
                    }
                }
            });

            // Assigned after the confirm listener that reads it, which is fine because that
            // listener runs only on a tap.
            mInputCertificationNumEditText = (EditText) mSmsCertificationLayout.findViewById(R.id.inputCertificationNumEditText);
            mInputCertificationNumEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps the confirm button enabled only while the field holds text. For
                    // example, deleting the last digit disables it again.
                    if (s.length() > 0) {
                        confirmAndSendButton.setEnabled(true);
                    } else {
                        confirmAndSendButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            mRequestTimeOutTextView = (TextView) mSmsCertificationLayout.findViewById(R.id.requestTimeOutTextView);

            mAgenciesPrivacyUsageAgreementCheckBox = (CheckBox) mSmsCertificationLayout.findViewById(R.id.agenciesPrivacyUsageAgreementCheckBox);
            mEFormPrivacyUsageAgreementCheckBox = (CheckBox) mSmsCertificationLayout.findViewById(R.id.eformPrivacyUsageAgreementCheckBox);
            mAgreeUniqueIdentificationInfoProcessingCheckBox = (CheckBox) mSmsCertificationLayout.findViewById(R.id.agreeUniqueIdentificationInfoProcessingCheckBox);
            mNewsAgencyIdentityVerificationServicesAgreementCheckBox = (CheckBox) mSmsCertificationLayout.findViewById(R.id.newsAgencyIdentityVerificationServicesAgreementCheckBox);
            mAgreeTermsOfServiceCheckBox = (CheckBox) mSmsCertificationLayout.findViewById(R.id.agreeTermsOfServiceCheckBox);
            mAgreeToAllTermsAndConditionsCheckBox = (CheckBox) mSmsCertificationLayout.findViewById(R.id.agreeToAllTermsAndConditionsCheckBox);

            // Click listeners, not checked-change listeners, are used here. The setChecked calls
            // in these handlers therefore do not trigger the other boxes' handlers, and no loop
            // can start. Checking this box ticks "all" only when the other four are already
            // checked, and unchecking it always clears "all".
            mAgenciesPrivacyUsageAgreementCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked && mEFormPrivacyUsageAgreementCheckBox.isChecked() && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked() && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked() && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    } else if (!checked) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                }
            });

            // Same rule as the first terms box, with this box playing the tapped role.
            mEFormPrivacyUsageAgreementCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked && mAgenciesPrivacyUsageAgreementCheckBox.isChecked() && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked() && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked() && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    } else if (!checked) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                }
            });

            // Same rule as the first terms box, with this box playing the tapped role.
            mAgreeUniqueIdentificationInfoProcessingCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked && mAgenciesPrivacyUsageAgreementCheckBox.isChecked() && mEFormPrivacyUsageAgreementCheckBox.isChecked() && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked() && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    } else if (!checked) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                }
            });

            // Same rule as the first terms box, with this box playing the tapped role.
            mNewsAgencyIdentityVerificationServicesAgreementCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked && mAgenciesPrivacyUsageAgreementCheckBox.isChecked() && mEFormPrivacyUsageAgreementCheckBox.isChecked() && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked() && mAgreeTermsOfServiceCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    } else if (!checked) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                }
            });

            // Same rule as the first terms box, with this box playing the tapped role.
            mAgreeTermsOfServiceCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked && mAgenciesPrivacyUsageAgreementCheckBox.isChecked() && mEFormPrivacyUsageAgreementCheckBox.isChecked() && mAgreeUniqueIdentificationInfoProcessingCheckBox.isChecked() && mNewsAgencyIdentityVerificationServicesAgreementCheckBox.isChecked()) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    } else if (!checked) {
                        mAgreeToAllTermsAndConditionsCheckBox.setChecked(checked);
                    }
                }
            });

            // The all-terms box copies its new state onto all five item boxes, so one tap checks
            // or clears every item.
            mAgreeToAllTermsAndConditionsCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    mAgenciesPrivacyUsageAgreementCheckBox.setChecked(checked);
                    mEFormPrivacyUsageAgreementCheckBox.setChecked(checked);
                    mAgreeUniqueIdentificationInfoProcessingCheckBox.setChecked(checked);
                    mNewsAgencyIdentityVerificationServicesAgreementCheckBox.setChecked(checked);
                    mAgreeTermsOfServiceCheckBox.setChecked(checked);
                }
            });

            TextView agenciesPrivacyUsageAgreementTextView = (TextView) mSmsCertificationLayout.findViewById(R.id.agenciesPrivacyUsageAgreementTextView);
            TextView eformPrivacyUsageAgreementTextView = (TextView) mSmsCertificationLayout.findViewById(R.id.eformPrivacyUsageAgreementTextView);
            TextView agreeUniqueIdentificationInfoProcessingTextView = (TextView) mSmsCertificationLayout.findViewById(R.id.agreeUniqueIdentificationInfoProcessingTextView);
            TextView newsAgencyIdentityVerificationServicesAgreementTextView = (TextView) mSmsCertificationLayout.findViewById(R.id.newsAgencyIdentityVerificationServicesAgreementTextView);
            TextView agreeTermsOfServiceTextView = (TextView) mSmsCertificationLayout.findViewById(R.id.agreeTermsOfServiceTextView);

            agenciesPrivacyUsageAgreementTextView.setPaintFlags(agenciesPrivacyUsageAgreementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            eformPrivacyUsageAgreementTextView.setPaintFlags(eformPrivacyUsageAgreementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            agreeUniqueIdentificationInfoProcessingTextView.setPaintFlags(agreeUniqueIdentificationInfoProcessingTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            newsAgencyIdentityVerificationServicesAgreementTextView.setPaintFlags(newsAgencyIdentityVerificationServicesAgreementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            agreeTermsOfServiceTextView.setPaintFlags(agreeTermsOfServiceTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // One listener serves all five terms labels. It dismisses the entry popup, fills the
            // terms popup according to the label's id, then shows it. The values already entered
            // stay in the views, which are kept while the popup is hidden.
            View.OnClickListener termsTextViewClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSmsCertificationPopupWindow.dismiss();

                    switch (v.getId()) {
                        case R.id.agenciesPrivacyUsageAgreementTextView:
                            setTermsContents(getString(R.string.agencies_privacy_usage_agreement), getString(R.string.agencies_privacy_usage_agreement_description));
                            break;

                        case R.id.eformPrivacyUsageAgreementTextView:
                            // The service company name from the current login data is inserted
                            // into the description string with String.format.
                            setTermsContents(getString(R.string.eform_privacy_usage_agreement), String.format(getString(R.string.eform_privacy_usage_agreement_description), PublicDataContainer.currentLoginData.serviceUseCompanyName));
                            break;

                        case R.id.agreeUniqueIdentificationInfoProcessingTextView:
                            setTermsContents(getString(R.string.agree_unique_identification_info_processing), getString(R.string.agree_unique_identification_info_processing_description));
                            break;

                        case R.id.newsAgencyIdentityVerificationServicesAgreementTextView:
                            // The current carrier code picks which carrier terms are shown, so the
                            // text follows the spinner choice.
                            setTermsContentsOfNewAgencyType(mSMSPersonalInfo.telComCd);
                            break;

                        case R.id.agreeTermsOfServiceTextView:
                            setTermsContents(getString(R.string.agree_terms_of_service), getString(R.string.agree_terms_of_service_description));
                            break;

                        default:
                            // An unknown id returns before the terms popup is shown.
                            return;
                    }

                    showAgreeItemContentPopupWindow();
                }
            };

            agenciesPrivacyUsageAgreementTextView.setOnClickListener(termsTextViewClickListener);
            eformPrivacyUsageAgreementTextView.setOnClickListener(termsTextViewClickListener);
            agreeUniqueIdentificationInfoProcessingTextView.setOnClickListener(termsTextViewClickListener);
            newsAgencyIdentityVerificationServicesAgreementTextView.setOnClickListener(termsTextViewClickListener);
            agreeTermsOfServiceTextView.setOnClickListener(termsTextViewClickListener);

            mTermsScrollView = (ScrollView) mAgreeItemContentLayout.findViewById(R.id.termsScrollView);

            mTermsContentsTitleTextView = (TextView) mAgreeItemContentLayout.findViewById(R.id.termsContentsTitleTextView);
            mTermsContentsTextView = (TextView) mAgreeItemContentLayout.findViewById(R.id.termsContentsTextView);
            termsContentsWebView = (WebView) mAgreeItemContentLayout.findViewById(R.id.termsContentsWebView);

            Button termsConfirmButton = (Button) mAgreeItemContentLayout.findViewById(R.id.termsConfirmButton);
            // Returns from the terms viewer to the entry form. The form keeps whatever was typed
            // because its views were never cleared.
            termsConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAgreeItemContentPopupWindow.dismiss();
                    showSmsCertificationPopupWindow();
                }
            });

            // The web view loads its single terms page once here. setWebTermsContents only makes
            // it visible later.
            termsContentsWebView.setWebChromeClient(new WebChromeClient());

            WebSettings webSettings = termsContentsWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Pinch zoom is allowed while the on-screen zoom buttons stay hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            termsContentsWebView.loadUrl(getString(R.string.news_agency_identity_verification_services_agreement_lgu_description_url));

            // The positive button has no listener, so tapping it only closes the dialog.
            mCertificationTimeOutDlg = new CustomAlertDialog(this);
            mCertificationTimeOutDlg.setTitle(R.string.notice_title);
            mCertificationTimeOutDlg.setMessage(R.string.sms_dlg_msg_certification_time_out);
            mCertificationTimeOutDlg.setPositiveButton(R.string.confirm, null);
        }

        // 초기 세팅
        if (savedInstanceState == null) {
            // A fresh start opens with every panel closed.
            isUseAttachFrame = false;
            isUseVoiceRecordFrame = false;
            isUseSendEmailFrame = false;
        } else {
            // Missing keys default to false, which leaves that panel closed.
            isUseAttachFrame = savedInstanceState.getBoolean(IS_ATTACH_FRAME_VISIBLE, false);
            isUseVoiceRecordFrame = savedInstanceState.getBoolean(IS_VOICE_RECORD_FRAME_VISIBLE, false);
            isUseSendEmailFrame = savedInstanceState.getBoolean(IS_EMAIL_FRAME_VISIBLE, false);
        }

        viewPagerContainer = (RelativeLayout) findViewById(R.id.viewPagerContainer);

        dimView = findViewById(R.id.dimView);
        // A finger lifted on the dimmed area closes the open panel, checking attach, voice and
        // email in that order. Returning true consumes every touch, so nothing under the dim layer
        // reacts while a panel is open.
        dimView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isUseAttachFrame) {
                        useAttachFrame(false);
                    } else if (isUseVoiceRecordFrame) {
                        useVoiceRecordFrame(false);
                    } else if (isUseSendEmailFrame) {
                        useSendEmailFrame(false);
                    }
                }
                return true;
            }
        });

        // The init calls must run before the reopening below and before initBadgeMenu. The
        // use*Frame methods touch the menu labels and close buttons set up here, and the camera
        // badge reads the attachment adapter.
        initMenuButtons();
        initAttachmentFrame();
        // The bundle is passed in, but this method's body does not read it.
        initVoiceRecordFrame(savedInstanceState);
        initSendEmailFrame();

        // Reopens the restored panel with the same slide animation used for a tap.
        if (isUseAttachFrame) {
            useAttachFrame(true);
        } else if (isUseVoiceRecordFrame) {
            useVoiceRecordFrame(true);
        } else if (isUseSendEmailFrame) {
            useSendEmailFrame(true);
        }

        initBadgeMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the thumbnails each time the screen returns. The adapter is created in
        // onCreate, so it is non-null here.
        attachmentThumbnailAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The timer exists only under useAuthCheck. Cancelling it stops ticks from updating views
        // after the activity is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Looks up the three badge views and sets each from current data. onCreate calls this last so
     * that the adapter and record list are ready.
     */
    private void initBadgeMenu() {
        cameraBadgeTextView = (TextView) findViewById(R.id.cameraBadgeTextView);
        initCameraBadge();

        voiceRecordBadgeTextView = (TextView) findViewById(R.id.voiceRecordBadgeTextView);
        initVoiceRecordBadge();

        emailBadgeTextView = (TextView) findViewById(R.id.emailBadgeTextView);
        initEmailBadge();
    }

    private void initCameraBadge() {
        // Shows the attachment count on the badge. For example, 3 attachments show "3", and 0
        // hides the badge.
        int attachmentCount = attachmentThumbnailAdapter.getCount();
        if (attachmentCount > 0) {
            cameraBadgeTextView.setText(String.valueOf(attachmentCount));
            cameraBadgeTextView.setVisibility(View.VISIBLE);
        } else {
            cameraBadgeTextView.setVisibility(View.GONE);
        }
    }

    private void initVoiceRecordBadge() {
        // The badge shows how many records are marked for use, and hides at 0.
        int useVoiceRecordCount = countUseVoiceRecord();
        if (useVoiceRecordCount > 0) {
            voiceRecordBadgeTextView.setText(String.valueOf(useVoiceRecordCount));
            voiceRecordBadgeTextView.setVisibility(View.VISIBLE);
        } else {
            voiceRecordBadgeTextView.setVisibility(View.GONE);
        }
    }

    private void initEmailBadge() {
        // The email badge has no count. It is visible exactly when the target email is non-empty,
        // and a null email would fail the isEmpty call.
        if (!eFormApplication.formBean.sendingTargetEmail.isEmpty()) {
            emailBadgeTextView.setVisibility(View.VISIBLE);
        } else {
            emailBadgeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the shared records whose isUseRecordFile is true. A null list counts as 0. For
     * example, a list of 4 with 2 marked returns 2.
     */
    private int countUseVoiceRecord() {
        int useVoiceRecordCount = 0;
        if (PublicDataContainer.recordDataList != null) {
            for (int i = 0; i < PublicDataContainer.recordDataList.size(); i++) {
                if (PublicDataContainer.recordDataList.get(i).isUseRecordFile) {
                    useVoiceRecordCount++;
                }
            }
        }
        return useVoiceRecordCount;
    }

    private void initMenuButtons() {
        Button exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        cameraTextView = (TextView) findViewById(R.id.cameraTextView);
        cameraTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes whichever other panel is open (the first found) before toggling this one,
                // so two panels do not open together.
                if (isUseVoiceRecordFrame) {
                    useVoiceRecordFrame(false);
                } else if (isUseSendEmailFrame) {
                    useSendEmailFrame(false);
                }
                useAttachFrame(!isUseAttachFrame);
            }
        });

        voiceRecordTextView = (TextView) findViewById(R.id.voiceRecordTextView);
        voiceRecordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the camera label: close the other open panel, then toggle the voice
                // panel.
                if (isUseAttachFrame) {
                    useAttachFrame(false);
                } else if (isUseSendEmailFrame) {
                    useSendEmailFrame(false);
                }
                useVoiceRecordFrame(!isUseVoiceRecordFrame);
            }
        });

        emailTextView = (TextView) findViewById(R.id.emailTextView);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the camera label: close the other open panel, then toggle the email
                // panel.
                if (isUseAttachFrame) {
                    useAttachFrame(false);
                } else if (isUseVoiceRecordFrame) {
                    useVoiceRecordFrame(false);
                }
                useSendEmailFrame(!isUseSendEmailFrame);
            }
        });

        // Drawing is not offered on this screen. The label only explains that it works while
        // writing.
        findViewById(R.id.drawText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomAlertDialog(ResultViewerActivity.this).setTitle(R.string.dialog_title_not_use)
                        .setMessage(R.string.dialog_message_only_available_when_writing)
                        .setNegativeButton(R.string.confirm, null)
                        .show();
            }
        });
    }

    /**
     * Builds the attachment panel in its restored visibility and binds the gallery to a new
     * thumbnail adapter.
     */
    private void initAttachmentFrame() {
        attachmentFrame = (RelativeLayout) findViewById(R.id.attachmentFrame);
        attachmentFrame.setVisibility(isUseAttachFrame ? View.VISIBLE : View.GONE);

        attachmentThumbnailAdapter = new AttachmentAdapter(this, new AttachmentAdapter.OnCountChangeListener() {
            @Override
            public void onCountChanged(int count) {
                // A count of 0 shows the "no attachment" text, and any other count hides it.
                if (count == 0) {
                    attachmentFrame.findViewById(R.id.no_attachment_desc).setVisibility(View.VISIBLE);
                } else {
                    attachmentFrame.findViewById(R.id.no_attachment_desc).setVisibility(View.GONE);
                }
            }
        });

        attachmentGallery = (Gallery) findViewById(R.id.attachmentGallary);
        attachmentGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap opens the full-size viewer at the tapped position.
                showAttachmentViewerDialog(position);
            }
        });

        attachmentGallery.setAdapter(attachmentThumbnailAdapter);

        attachFromCameraButton = (Button) findViewById(R.id.attachFromCameraButton);
        // Both add buttons are hidden, so attachments cannot be added from this screen.
        attachFromCameraButton.setVisibility(View.GONE);

        attachFromAlbumButton = (Button) findViewById(R.id.attachFromAlbumButton);
        attachFromAlbumButton.setVisibility(View.GONE);

        closeAttachmentFrameButton = (ImageView) findViewById(R.id.closeButton);
        closeAttachmentFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useAttachFrame(false);
            }
        });
    }

    private void initVoiceRecordFrame(Bundle savedInstanceState) {
        voiceRecordFrame = (LinearLayout) findViewById(R.id.voiceRecordFrame);
        voiceRecordFrame.setVisibility(isUseVoiceRecordFrame ? View.VISIBLE : View.GONE);

        recordLights = (ImageView) findViewById(R.id.recordLights);
        recordFrameTimeTextView = (TextView) findViewById(R.id.recordFrameTimeTextView);

        // Stored in the inherited field so that both startPlay and stopPlay in onPlayHandle use
        // it. The record button is re-enabled only when stopping succeeded.
        mOnStopPlayCompletionListener = new PlayUtil.OnStopPlayCompletionListener() {
            @Override
            public void onCompletion(boolean isSuccess, String message) {
                if (isSuccess) {
                    performPauseAndStopPlayLayout();
                }
            }
        };

        mOnRecordTimeChangeListener = new TimerUtil.OnTimeChangeListener() {
            @Override
            public void onTimeChanged(final long milliSecond) {
                // Posted through runOnUiThread so the view updates happen on the main thread,
                // whatever thread TimerUtil calls from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The time text changes only on whole seconds. For example, 3000 ms
                        // updates it and 3100 ms does not. It also changes only while recording.
                        if (((int) (milliSecond % 1000L) == 0)) {
                            if (recordTimeTextView != null && recordFrameTimeTextView != null) {
                                if (mVoiceRecordUtil != null && mVoiceRecordUtil.isRecording()) {
                                    recordTimeTextView.setText(TimerUtil.getTime(milliSecond));
                                    recordFrameTimeTextView.setText(TimerUtil.getTime(milliSecond));
                                }
                            }
                        }

                        // While recording, each callback flips the light between 0.5 and 0.0
                        // alpha, giving a blink. Exact float comparison works because only these
                        // two constants are ever set here. When not recording, the light is forced
                        // to 0.0.
                        if (mVoiceRecordUtil != null && recordLights != null) {
                            if (mVoiceRecordUtil.isRecording()) {
                                if (recordLights.getAlpha() == RECORD_FLASH_FADE_OUT) {
                                    recordLights.setAlpha(RECORD_FLASH_FADE_IN);
                                } else {
                                    recordLights.setAlpha(RECORD_FLASH_FADE_OUT);
                                }
                            } else {
                                recordLights.setAlpha(RECORD_FLASH_FADE_IN);
                            }
                        }
                    }
                });
            }
        };

        recordButton = (ImageButton) findViewById(R.id.recordButton);
        // This screen never starts a recording. If one is already running, the button stops it
        // with the inherited stop listener; otherwise it explains that recording starts only while
        // writing.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVoiceRecordUtil.isRecording()) {
                    mVoiceRecordUtil.stopRecord(mOnStopRecordCompletionListener);
                } else {
                    new CustomAlertDialog(ResultViewerActivity.this)
                            .setTitle(R.string.dialog_title_can_not_start_recording)
                            .setMessage(R.string.dialog_message_only_during_creation_is_possible_to_start_recording)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
            }
        });

        recordListView = (ListView) findViewById(R.id.recordList);
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap flips the bean's use flag in the shared list. countUseVoiceRecord counts
                // exactly this flag for the badge.
                RecordDataBean recordDataBean = (RecordDataBean) parent.getAdapter().getItem(position);
                recordDataBean.isUseRecordFile = !recordDataBean.isUseRecordFile;
            }
        });

        // The adapter shares the same record list and recorder as the rest of the screen. The loop
        // then copies each bean's use flag into the list's checked state.
        recordAdapter = new VoiceRecordListAdapter(this, PublicDataContainer.recordDataList, mVoiceRecordUtil, true);
        recordListView.setAdapter(recordAdapter);
        for (int i = 0; i < PublicDataContainer.recordDataList.size(); i++) {
            recordListView.setItemChecked(i, PublicDataContainer.recordDataList.get(i).isUseRecordFile);
        }

        // Matches the record button to current playback: it is disabled while playing and enabled
        // otherwise.
        if (mVoiceRecordUtil.isPlaying()) {
            performResumeAndStartPlayLayout();
        } else {
            performPauseAndStopPlayLayout();
        }

        closeVoiceRecordFrameButton = (ImageView) findViewById(R.id.closeVoiceRecordButton);
        closeVoiceRecordFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useVoiceRecordFrame(false);
            }
        });
    }

    private void initSendEmailFrame() {
        sendEmailFrame = (RelativeLayout) findViewById(R.id.sendEMailFrame);
        sendEmailFrame.setVisibility(isUseSendEmailFrame ? View.VISIBLE : View.GONE);

        // The address field is read-only here, and the confirm and cancel buttons are hidden, so
        // the panel only displays the form's target email.
        emailAddressEditText = (EditText) findViewById(R.id.inputEmailEditText);
        emailAddressEditText.setEnabled(false);

        findViewById(R.id.emailConfirmButton).setVisibility(View.GONE);
        findViewById(R.id.emailCancelButton).setVisibility(View.GONE);

        closeEmailFrameButton = (ImageView) findViewById(R.id.closeEmailButton);
        closeEmailFrameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useSendEmailFrame(false);
            }
        });
    }

    /**
     * Sets the flag before animating, so the dim view and back key see the new state at once. The
     * close button is enabled only while the panel is open.
     */
    private void useAttachFrame(boolean use) {
        isUseAttachFrame = use;
        frameTranslateAnimation(attachmentFrame, use);
        closeAttachmentFrameButton.setEnabled(use);
        cameraTextView.setFocusableInTouchMode(use);
        cameraTextView.setFocusable(use);
    }

    private void useVoiceRecordFrame(boolean use) {
        isUseVoiceRecordFrame = use;
        frameTranslateAnimation(voiceRecordFrame, use);
        closeVoiceRecordFrameButton.setEnabled(use);
        voiceRecordTextView.setFocusableInTouchMode(use);
        voiceRecordTextView.setFocusable(use);
    }

    /**
     * On opening, the field is filled with the target email and the cursor is placed at its end.
     * When that email is non-empty, the check label reads as valid. On closing, the email badge is
     * refreshed.
     */
    private void useSendEmailFrame(boolean use) {
        emailTextView.setFocusableInTouchMode(use);
        emailTextView.setFocusable(use);

        if (use) {
            if (!TextUtils.isEmpty(eFormApplication.formBean.sendingTargetEmail)) {
                ((TextView) findViewById(R.id.checkEmailFormatTextView)).setText(getString(R.string.valid_email_address));
            }

            emailAddressEditText.setText(eFormApplication.formBean.sendingTargetEmail);
            emailAddressEditText.setSelection(emailAddressEditText.getText().toString().length());
        }

        isUseSendEmailFrame = use;
        frameTranslateAnimation(sendEmailFrame, use);
        closeEmailFrameButton.setEnabled(use);

        if (!use) {
            initEmailBadge();
        }
    }

    @SuppressWarnings("deprecation")
    private void frameTranslateAnimation(final View frameView, final boolean use) {
        final float frameHeightPixel = getFrameHeightPixel(frameView);
        if (use) {
            ViewCompat.setTranslationY(frameView, -getFrameHeightPixel(frameView));
        }

        ViewCompat.animate(frameView).translationY(use ? 0.0f : -frameHeightPixel).setDuration(TRANSLATE_ANIMATION_DURATION).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                // At the start of opening, the panel and dim view are shown and the page count
                // turns white. The on-page recording time is hidden while the voice panel shows
                // its own time.
                if (use) {
                    view.setVisibility(View.VISIBLE);
                    dimView.setVisibility(View.VISIBLE);
                    pageCountTextView.setTextColor(Color.WHITE);

                    if (frameView.getId() == R.id.voiceRecordFrame) {
                        recordTimeTextView.setVisibility(View.GONE);
                    }
                } else {
                    // At the start of closing, the dim layer is removed and the page count returns
                    // to black.
                    dimView.setVisibility(View.GONE);
                    pageCountTextView.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                // The panel is hidden only after its closing slide ends, so the slide stays
                // visible. The on-page recording time comes back if a recording is still running.
                if (!use) {
                    view.setVisibility(View.GONE);

                    if (frameView.getId() == R.id.voiceRecordFrame) {
                        if (mVoiceRecordUtil.isRecording()) {
                            recordTimeTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(View view) {
            }
        });

        // The container slide has no listener and runs alongside the panel slide with the same
        // duration.
        ViewCompat.animate(viewPagerContainer).translationY(!use ? 0.0f : frameHeightPixel).setDuration(TRANSLATE_ANIMATION_DURATION);
    }

    private float getFrameHeightPixel(View frameView) {
        // Each panel's height comes from its dimension resource, truncated to whole pixels. Any
        // other id returns 0, which means no movement.
        switch (frameView.getId()) {
            case R.id.attachmentFrame:
                return (int) getResources().getDimension(R.dimen.fill_form_attachment_container_frame_height);
            case R.id.voiceRecordFrame:
                return (int) getResources().getDimension(R.dimen.fill_form_voice_record_frame_height);
            case R.id.sendEMailFrame:
                return (int) getResources().getDimension(R.dimen.fill_form_send_email_frame_height);
            default:
                return 0;
        }
    }

    protected final void showAttachmentViewerDialog(final int position) {
        // Builds a separate viewer adapter with no count listener, so the thumbnail panel's "no
        // attachment" text is not touched. The gallery then opens at the tapped item.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle_Attachment);
        View v = View.inflate(this, R.layout.dialog_attachment_viewer, null);
        builder.setView(v);
        final Dialog attachmentViewerDialog = builder.create();

        AttachmentAdapter attachmentViewer = new AttachmentAdapter(this, null);
        attachmentViewer.setViewType(AttachmentAdapter.ViewType.Viewer);

        Gallery attachmentViewerDialogGallery = (Gallery) v.findViewById(R.id.attachmentViewer);
        attachmentViewerDialogGallery.setAdapter(attachmentViewer);
        attachmentViewerDialogGallery.setSelection(position);

        Button closeButton = (Button) v.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                attachmentViewerDialog.dismiss();
            }
        });

        // 썸네일 뷰어에서는 첨부 기능의 삭제 버튼을 제거한다.
        Button deleteButton = (Button) v.findViewById(R.id.deleteButton);
        deleteButton.setVisibility(View.GONE);

        attachmentViewerDialog.show();
    }

    @Override
    public final void onPlayHandle(final String recordFilePath, final ImageView recordPlayButton, final TextView timeTextView, boolean isSelected, final boolean isPlayItem, final boolean isPauseItem, int position) {
        recordPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVoiceRecordUtil.isRecording()) {
                    VoiceRecordListAdapter.showLimitPlayDlg(ResultViewerActivity.this);
                } else {
                    if (isPlayItem) {
                        // Pause success is not checked; the icon and record button are reset
                        // whatever the outcome.
                        mVoiceRecordUtil.pausePlay(new PlayUtil.OnPausePlayCompletionListener() {
                            @Override
                            public void onCompletion(boolean isSuccess, String message) {
                                recordPlayButton.setImageResource(R.drawable.icon_play_off);
                                performPauseAndStopPlayLayout();
                            }
                        });
                    } else if (isPauseItem) {
                        // Resume success is not checked; the icon and layout are set to playing
                        // whatever the outcome.
                        mVoiceRecordUtil.resumePlay(new PlayUtil.OnResumePlayCompletionListener() {
                            @Override
                            public void onCompletion(boolean isSuccess, String message) {
                                recordPlayButton.setImageResource(R.drawable.icon_pause);
                                performResumeAndStartPlayLayout();
                            }
                        });
                    } else {
                        // Stops whatever is playing or paused first, so only one file plays at a
                        // time.
                        if (mVoiceRecordUtil.isPlaying() || mVoiceRecordUtil.isPause()) {
                            mVoiceRecordUtil.stopPlay(mOnStopPlayCompletionListener);
                        }
                        mVoiceRecordUtil.startPlay(recordFilePath, new PlayUtil.OnStartPlayCompletionListener() {
                            @Override
                            public void onCompletion(boolean isSuccess, String message) {
                                if (isSuccess) {
                                    performResumeAndStartPlayLayout();
                                }
                            }
                        }, mOnStopPlayCompletionListener);
                    }
                }
            }
        });
    }

    @Override
    public final void onBadgeHandle() {
        initVoiceRecordBadge();
    }

    @Override
    protected void performStartRecordLayout() {
        recordButton.setImageResource(R.drawable.selector_record_stop_button);
        recordAdapter.notifyDataSetChanged();

        if (!isUseVoiceRecordFrame) {
            recordTimeTextView.setText(mVoiceRecordUtil.getCurrentRecordingTime());
            recordTimeTextView.setVisibility(View.VISIBLE);
        }

        recordFrameTimeTextView.setText(mVoiceRecordUtil.getCurrentRecordingTime());
    }

    @Override
    protected void performStopRecordLayout() {
        recordButton.setImageResource(R.drawable.selector_record_record_button);
        recordAdapter.notifyDataSetChanged();

        recordTimeTextView.setVisibility(View.GONE);
        recordFrameTimeTextView.setText("00:00:00");
        recordLights.setAlpha(RECORD_FLASH_FADE_IN);
        initVoiceRecordBadge();
    }

    private void performResumeAndStartPlayLayout() {
        // Recording is blocked while a file plays, and re-enabled in
        // performPauseAndStopPlayLayout.
        recordButton.setEnabled(false);
        recordAdapter.notifyDataSetChanged();
    }

    private void performPauseAndStopPlayLayout() {
        recordButton.setEnabled(true);
        recordAdapter.notifyDataSetChanged();
    }

    @Override
    protected void executeSMSCertification() {
        mPopupWindowBackgroundView = findViewById(R.id.popupWindowBackgroundView);
        mPopupWindowBackgroundView.setVisibility(View.VISIBLE);

        showElectronicSignDescriptionPopupWindow();
    }

    @Override
    protected void setTextOfSendButton() {
        if (eFormApplication.formBean.useAuthCheck) {
            if (!mIsSMSCompleted) {
                ((Button) mSendButton).setText(R.string.private_certification);
                return;
            }
        }

        ((Button) mSendButton).setText(R.string.transfer);
    }

    private void showElectronicSignDescriptionPopupWindow() {
        mElectronicSignDescriptionPopupWindow.showAtLocation(mElectronicSignDescriptionLayout, Gravity.CENTER, 0, 0);
    }

    private void showSmsCertificationPopupWindow() {
        mSmsCertificationPopupWindow.showAtLocation(mSmsCertificationLayout, Gravity.CENTER, 0, 0);
    }

    private void showAgreeItemContentPopupWindow() {
        mAgreeItemContentPopupWindow.showAtLocation(mAgreeItemContentLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (eFormApplication.formBean.useAuthCheck) {
            outState.putString("GENDER", mSMSPersonalInfo.gender);
            outState.putString("NAME", mSMSPersonalInfo.name);
            outState.putString("NATION", mSMSPersonalInfo.nation);
            outState.putString("NEW_AGENCY_CODE", mSMSPersonalInfo.telComCd);
            outState.putString("IS_CERTIFICATION_NUMBER_RESEND", mSMSPersonalInfo.smsReSndYn);
            outState.putInt("RESEND_COUNT", mSMSPersonalInfo.requestCount);
            outState.putInt("CHECK_COUNT", mSMSPersonalInfo.checkCount);
        }

        outState.putBoolean(IS_ATTACH_FRAME_VISIBLE, isUseAttachFrame);
        outState.putBoolean(IS_VOICE_RECORD_FRAME_VISIBLE, isUseVoiceRecordFrame);
        outState.putBoolean(IS_EMAIL_FRAME_VISIBLE, isUseSendEmailFrame);
    }

    @Override
    public final void onBackPressed() {
        if (isUseAttachFrame) {
            useAttachFrame(false);
        } else if (isUseVoiceRecordFrame) {
            useVoiceRecordFrame(false);
        } else if (isUseSendEmailFrame) {
            useSendEmailFrame(false);
        } else {
            finish();
        }
    }

    @Override
    public void certificationNumCallBack(boolean isOk, String svrTxSeqNo) {
        mSmsProgressBar.setVisibility(View.GONE);
        mSMSPersonalInfo.svnTxSeqno = (svrTxSeqNo == null) ? "" : svrTxSeqNo;

        if (isOk) {
            inputPersonalInfoDataLayoutEnable(false);

            mSMSPersonalInfo.requestCount++;
            mSMSPersonalInfo.smsReSndYn = "Y";
            mRequestCertificationNumButton.setText(R.string.request_certification_number_resend);
            // cancel before start restarts the countdown from the beginning rather than leaving an
            // older run going.
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    @Override
    public void reCertificationNumCallBack(boolean isOk, String svrTxSeqNo) {
        mSmsProgressBar.setVisibility(View.GONE);
        mSMSPersonalInfo.svnTxSeqno = (svrTxSeqNo == null) ? "" : svrTxSeqNo;

        if (isOk) {
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    @Override
    public void certificationNumCheckCallBack(boolean isOk) {
        mSmsProgressBar.setVisibility(View.GONE);
        if (isOk) {
            mIsSMSCompleted = true;

            setTextOfSendButton();

            if (gpsDataCheck()) {
                sendContract();
            }
        }
    }

    private void inputPersonalInfoDataLayoutEnable(boolean enabled) {
        // Covers the personal fields and term boxes only. The certification number field and the
        // request and confirm buttons stay usable, so the user can type the code or resend.
        mNameEditText.setEnabled(enabled);
        mManRadioButton.setEnabled(enabled);
        mGirlRadioButton.setEnabled(enabled);
        mNationSelectSpinner.setEnabled(enabled);
        mBirthdayEditText.setEnabled(enabled);
        mNewAgencyResultSpinner.setEnabled(enabled);
        mCellPhoneNumEditText.setEnabled(enabled);
        mAgenciesPrivacyUsageAgreementCheckBox.setEnabled(enabled);
        mEFormPrivacyUsageAgreementCheckBox.setEnabled(enabled);
        mAgreeUniqueIdentificationInfoProcessingCheckBox.setEnabled(enabled);
        mNewsAgencyIdentityVerificationServicesAgreementCheckBox.setEnabled(enabled);
        mAgreeTermsOfServiceCheckBox.setEnabled(enabled);
        mAgreeToAllTermsAndConditionsCheckBox.setEnabled(enabled);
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
        mPopupWindowBackgroundView.setVisibility(View.GONE);

        if (mElectronicSignDescriptionPopupWindow.isShowing()) {
            mElectronicSignDescriptionPopupWindow.dismiss();
        } else if (mSmsCertificationPopupWindow.isShowing()) {
            mCountDownTimer.cancel();
            mSMSPersonalInfo.init();

            inputPersonalInfoDataLayoutEnable(true);
            initSMSLayoutData();

            mSmsCertificationPopupWindow.dismiss();
        } else if (mAgreeItemContentPopupWindow.isShowing()) {
            mAgreeItemContentPopupWindow.dismiss();
        }
    }

    private void initSMSLayoutData() {
        // Resets each control to its first choice and clears the text and term boxes. These
        // setChecked calls do not fire the terms click listeners.
        mNameEditText.setText("");
        mManRadioButton.setChecked(true);
        mNationSelectSpinner.setSelection(0);
        mBirthdayEditText.setText("");
        mNewAgencyResultSpinner.setSelection(0);
        mCellPhoneNumEditText.setText("");
        mInputCertificationNumEditText.setText("");
        mAgenciesPrivacyUsageAgreementCheckBox.setChecked(false);
        mEFormPrivacyUsageAgreementCheckBox.setChecked(false);
        mAgreeUniqueIdentificationInfoProcessingCheckBox.setChecked(false);
        mNewsAgencyIdentityVerificationServicesAgreementCheckBox.setChecked(false);
        mAgreeTermsOfServiceCheckBox.setChecked(false);
        mAgreeToAllTermsAndConditionsCheckBox.setChecked(false);
    }

    private void setTermsContents(String title, String contents) {
        // Text terms: the web view is hidden and the scroll view is shown, scrolled back to the
        // top for each new item.
        mTermsContentsTitleTextView.setText(title);
        mTermsContentsTextView.setText(contents);
        termsContentsWebView.setVisibility(View.GONE);
        mTermsContentsTextView.setVisibility(View.VISIBLE);
        mTermsScrollView.setVisibility(View.VISIBLE);
        mTermsScrollView.scrollTo(0, 0);
    }

    private void setWebTermsContents(String title) {
        // Web terms: the page loaded in onCreate is shown from its top, and the text area is
        // hidden.
        mTermsContentsTitleTextView.setText(title);
        termsContentsWebView.scrollTo(0, 0);
        termsContentsWebView.setVisibility(View.VISIBLE);
        mTermsContentsTextView.setVisibility(View.GONE);
        mTermsScrollView.setVisibility(View.GONE);
    }

    private void setTermsContentsOfNewAgencyType(String telComCd) {
        // Codes "01" and "04" share one text description, "02" and "05" share another, and "03"
        // and "06" show the web page. Any other code leaves the popup as it was last filled.
        String title = getString(R.string.news_agency_identity_verification_services_agreement);

        if (telComCd.equals("01") || telComCd.equals("04")) {
            setTermsContents(title, getString(R.string.news_agency_identity_verification_services_agreement_skt_description));
        } else if (telComCd.equals("02") || telComCd.equals("05")) {
            setTermsContents(title, getString(R.string.news_agency_identity_verification_services_agreement_kt_description));
        } else if (telComCd.equals("03") || telComCd.equals("06")) {
            setWebTermsContents(title);
        }
    }

    /**
     * Spinner adapter over a fixed string list. The closed spinner and its dropdown rows use
     * different layouts and text colours, and both reuse a recycled row when one is given.
     */
    class ListPopupAdapter extends BaseAdapter {

        private List<String> mPopupArrayList;
        private Context context;

        ListPopupAdapter(Context context, List<String> mPopupArrayList) {
            this.context = context;
            this.mPopupArrayList = mPopupArrayList;
        }

        @Override
        public int getCount() {
            return mPopupArrayList.size();
        }

        @Override
        public String getItem(int position) {
            return mPopupArrayList.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Each item's id is its position.
            return id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            // A null recycled row means none is available, so a new row is inflated; otherwise the
            // given row is reused.
            if (row == null) {
                row = View.inflate(context, R.layout.search_type_spinner_item, null);
            }
            TextView tv = (TextView) row.findViewById(android.R.id.text1);
            tv.setTextColor(this.context.getResources().getColor(R.color.contract_form_list_form_selector_text_color));
            tv.setText(mPopupArrayList.get(position));
            // The text view is marked selected on every bind.
            tv.setSelected(true);
            return row;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            View row = view;
            // Dropdown rows use their own layout and grey text, reusing the recycled row when one
            // is given.
            if (row == null) {
                row = View.inflate(context, R.layout.form_name_list_item, null);
            }
            TextView tv = (TextView) row.findViewById(android.R.id.text1);
            tv.setTextColor(Color.GRAY);
            tv.setText(mPopupArrayList.get(position));
            return row;
        }
    }

}
