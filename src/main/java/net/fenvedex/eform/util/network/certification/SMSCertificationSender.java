/*
 * Drives SMS identity verification in three server calls: request a verification number, request
 * it again, and confirm the number the user entered. Each call reads a retcode from the result and
 * passes it to checkCode, which shows a toast or dialog for it. The call then reports a boolean to
 * the CertificationHandler, which is the context itself. The SMSPersonalInfo passed in supplies
 * the request parameters and is also written back to. The resend request bumps requestCount, and
 * the confirmation bumps checkCount, which the mismatch message displays. A successful
 * confirmation also copies the person's details and the returned time into the application's form
 * bean.
 */
package net.fenvedex.eform.util.network.certification;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.JsonElement;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.SMSCertificationData;
import net.fenvedex.eform.fillform.sms.SMSPersonalInfo;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * SMS ( 모바일 본인인증 )
 * 인증번호 발송 요청
 */
public class SMSCertificationSender extends BaseNetworkModule {

    /**
     * Server retcode values that checkCode and the callbacks compare against. CODE_OTHER is a
     * local marker that checkCode substitutes for a null retcode.
     */
    public static final String CODE_MISMATCH_AND_CLOSE = "B130";
    public static final String CODE_TIME_OUT = "B129";
    public static final String CODE_SUCCESS = "B000";
    public static final String CODE_FAIL = "B100";
    public static final String CODE_ID_CARD_NUMBER_CHECK_FAIL = "B150";
    public static final String CODE_CELL_PHONE_NUMBER_CHECK_FAIL = "B151";
    public static final String CODE_MISMATCH = "B131";
    public static final String CODE_COUNT_OVER_AND_MONEY_LACK = "B006";
    public static final String CODE_CERTIFICATION_NUM_RESEND_COUNT_OVER = "B120";
    public static final String CODE_OTHER = "CODE_OTHER";
    public static final String CODE_RESEND_TIME_OUT = "B136";
    
    /**
     * These match the JSON keys read from the result objects and saved data. The parsing code
     * below spells the keys out as literals instead of using these constants.
     */
    public static final String SMS_CERTIFICATION_TIME = "smsCertificationTime";
    public static final String SVC_TX_SEQNO = "svcTxSeqno";
    public static final String RETCODE = "retcode";
    
    private static final String TAG = "SMSCertificationSender ";
    /**
     * Holds the constructor's context cast to this interface. All results and the close and
     * time-out requests go through it.
     */
    private CertificationHandler mCertificationHandler;
    /**
     * Shared with the caller. Its counters are changed here, so the caller sees the updated
     * counts.
     */
    private SMSPersonalInfo mSMSPersonalInfo;

    /**
     * Callbacks for each request type. The two number callbacks also pass the transaction sequence
     * number, or an empty string when none was read. smsModuleClose is called when the user
     * confirms a dialog for a terminal code.
     */
    public interface CertificationHandler {
        public void certificationNumCallBack(boolean result, String string);
        public void certificationNumCheckCallBack(boolean result);
        public void showCertificationTimeOutDlg();
        public void reCertificationNumCallBack(boolean result, String string);
        public void smsModuleClose();
    }

    @Override
    protected void init() {}

    /**
     * SMS 모듈 생성자
     * @param context
     */
    public SMSCertificationSender(Context context, SMSPersonalInfo smsInfo) {
        super(context);
        // The context must implement CertificationHandler, or this cast throws ClassCastException
        // while the object is being built.
        mCertificationHandler = (CertificationHandler) context;
        mSMSPersonalInfo = smsInfo;
    }

    public void getCertificationNumber() {

        RequestUtil.executeStringRequest(
                URLAddressUtils.getURL(context, R.string.url_get_sms_private_certification_number),
                EntityUtil.getCertificationNumberParams(currentLoginData, currentServerData, mSMSPersonalInfo),
                
                new Response.Listener<String>() {
                    public void onResponse(String response) {

                        JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(response);
						boolean result = jsonParsingUtil.getResponseSuccess();
						
                        // The top-level success flag only means the server answered. Whether the
                        // SMS was sent is decided by retcode inside the result.
                        if(result) {
                            JsonElement resultJson = jsonParsingUtil.getResponseResult();
                            String retcode = "";
                            String svcTxSeqno = "";
                            // A missing result, retcode or svcTxSeqno makes the chain throw, and
                            // the exception is caught. Values read before the failure are kept,
                            // and any not read stay as empty strings.
                            try {
                            	
                                retcode = resultJson.getAsJsonObject().get("retcode").getAsString();
                                svcTxSeqno = resultJson.getAsJsonObject().get("svcTxSeqno").getAsString();
                                
                            } catch (NullPointerException e) {
                            	
                                if (retcode == null) {
                                    Log.e(context.getPackageName(), "retcode is Null");
                                } else {
                                    Log.e(context.getPackageName(), "svcTxSeqno is Null");
                                }
                            } catch (Exception e) {
                                Log.e(context.getPackageName(), TAG + "getCertificationNumber() Exception.");
                            } finally {
                                
                                //코드값 확인 후 해당하는 메세지 출력
                                checkCode(false, retcode);
                                // checkCode runs with result false, so even B000 shows the success
                                // message as a dialog rather than a toast. The handler gets true
                                // only when retcode is exactly CODE_SUCCESS.
                                mCertificationHandler.certificationNumCallBack(retcode.equals(CODE_SUCCESS), svcTxSeqno);
                                
                            }
                            
                        } else {
                        	
                            String responseMessage = jsonParsingUtil.getResponseMessage();
                            
                            // When the token check fails the method returns without calling the
                            // handler. That case is left to DuplicateLoginUtil.
                            if(DuplicateLoginUtil.isValidToken(context, responseMessage) == false) {
                                return;
                            }
                            mCertificationHandler.certificationNumCallBack(false, "");
                            
                        }
                    }
                }, new ResponseErrorWorker(context, new ResponseCallBack() {

                    @Override
                    public void callBack(boolean result, String resultCode) {
                        // A transport error is reported to the handler as a plain failure with no
                        // sequence number.
                        mCertificationHandler.certificationNumCallBack(false, "");
                    }
                }));
    }

    /**
     * Mirrors getCertificationNumber but uses the resend URL and parameters, reports through
     * reCertificationNumCallBack and counts the attempt.
     */
    public void getReCertificationNumber() {
        RequestUtil.executeStringRequest(
                URLAddressUtils.getURL(context, R.string.url_again_get_sms_private_certification_number),
                EntityUtil.getReCertificationNumberParams(currentLoginData, currentServerData, mSMSPersonalInfo),
		                new Response.Listener<String>() {

		                    @Override
		                    public void onResponse(String response) {
		
		                        JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(response);
		                        boolean result = jsonParsingUtil.getResponseSuccess();
		                        
		                        if (result) {
		                            JsonElement resultJson = jsonParsingUtil.getResponseResult();
		                            String retcode = "";
		                            String svcTxSeqno = "";
		                            try {
		                            	
		                                retcode = resultJson.getAsJsonObject().get("retcode").getAsString();
		                                svcTxSeqno = resultJson.getAsJsonObject().get("svcTxSeqno").getAsString();
		                                
		                            } catch (NullPointerException e) {
		                                if (retcode == null) {
		                                    Log.e(context.getPackageName(), "retcode is Null");
		                                } else {
		                                    Log.e(context.getPackageName(), "svcTxSeqno is Null");
		                                }
		                            } catch (Exception e) {
		                                Log.e(context.getPackageName(), TAG + "getReCertificationNumber() Exception.");
		                            } finally {
		                                //코드값 확인 후 해당하는 메세지 출력
		                                checkCode(false, retcode);
		                                //성공 실패에도 카운트 증가
		                                mSMSPersonalInfo.requestCount++;
		                                // requestCount has already been increased when the handler
		                                // runs, whatever the retcode. A failed success flag or a
		                                // transport error does not increase it.
		                                mCertificationHandler.reCertificationNumCallBack(retcode.equals(CODE_SUCCESS), svcTxSeqno);
		                            }
		                        } else {
		                        	
		                            String responseMessage = jsonParsingUtil.getResponseMessage();
		                            
		                            if(DuplicateLoginUtil.isValidToken(context, responseMessage) == false) {
		                                return;
		                            }
		                            mCertificationHandler.reCertificationNumCallBack(false, "");
		                            
		                        }
		                    }
                }, new ResponseErrorWorker(context, new ResponseCallBack() {

                    @Override
                    public void callBack(boolean result, String resultCode) {
                        mCertificationHandler.reCertificationNumCallBack(false, "");
                    }
                }));
    }

    /**
     * 인증번호 유효성 체크
     */
    public void requestCertificationNumberCheck() {
        // Confirms the number the user entered. The result must carry retcode and may carry
        // smsCertificationTime.
        RequestUtil.executeStringRequest(
                URLAddressUtils.getURL(context, R.string.url_sms_private_certification_number_confirm),
                EntityUtil.getCertificationNumberConfirmParams(currentLoginData, currentServerData, mSMSPersonalInfo),
		                new Response.Listener<String>() {
	
		                    @Override
		                    public void onResponse(String response) {
		
		                        JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(response);
		                        boolean result = jsonParsingUtil.getResponseSuccess();
		                        if(result) {
		                            JsonElement resultJson = jsonParsingUtil.getResponseResult();
		                            String retcode = "";
		                            String smsCertificationTime = "";
		                            // retcode and the time are read in separate try blocks, so a
		                            // missing time does not lose an already valid retcode.
		                            try {
		                                retcode = resultJson.getAsJsonObject().get("retcode").getAsString();
		                            } catch (NullPointerException e) {
		                                retcode = "";
		                                Log.e(context.getPackageName(), TAG + "requestCertificationNumberCheck() retcode NullPointerException.");
		                            } catch (Exception e) {
		                                Log.e(context.getPackageName(), TAG + "requestCertificationNumberCheck() retcode Exception.");
		                            }
		
		                            try {
		                                smsCertificationTime = resultJson.getAsJsonObject().get("smsCertificationTime").getAsString();
		                            } catch (NullPointerException e) {
		                                smsCertificationTime = "";
		                                Log.e(context.getPackageName(), TAG + "requestCertificationNumberCheck() smsCertificationTime NullPointerException.");
		                            } catch (Exception e) {
		                                Log.e(context.getPackageName(), TAG + "requestCertificationNumberCheck() smsCertificationTime Exception.");
		                            }
		                            // 인증번호 검증 획득 시도 시간 저장
		                            saveSMSCertificationData(smsCertificationTime);
		                            // Passing the real success flag here lets a B000 retcode show
		                            // the short toast instead of a dialog.
		                            checkCode(result, retcode);
		                            //확인 카운트 증가
		                            mSMSPersonalInfo.checkCount++;
		                            // checkCount rises only after checkCode has formatted its
		                            // message. So if the count was 2 before a CODE_MISMATCH reply,
		                            // the dialog shows 2 and the count becomes 3.
		                            mCertificationHandler.certificationNumCheckCallBack(retcode.equals(CODE_SUCCESS) ? true : false);
		                        } else {
		                        	
		                            String responseMessage = jsonParsingUtil.getResponseMessage();
		                                                        
		                            if(DuplicateLoginUtil.isValidToken(context, responseMessage) == false) {
		                                return;
		                            }
		                            mCertificationHandler.certificationNumCheckCallBack(false);
		                            
		                        }
		                    }
		                },
                new ResponseErrorWorker(context, new ResponseCallBack(){
					@Override
					public void callBack(boolean result, String resultCode) {
						mCertificationHandler.certificationNumCheckCallBack(false);
					}
                }));
    }

    /**
     * SMS 인증번호 획득 시도 시간 저장
     */
    private void saveSMSCertificationData(String smsCertificationTime) {
        // Copies the person's name, gender, birthday, phone number and carrier code into a new
        // record with the confirmation time. It replaces whatever record the form bean held
        // before. Any exception is only logged, so the confirmation flow continues without the
        // saved record.
        try {
            SMSPersonalInfo info = mSMSPersonalInfo;
            SMSCertificationData certificationData = new SMSCertificationData();
            certificationData.mName = info.name;
            certificationData.mGender = info.gender;
            certificationData.mBirthday = info.birthday;
            certificationData.mPhoneNumber = info.mbphnNo;
            certificationData.mTelecommunicationCompany = info.telComCd;
            certificationData.mTime = smsCertificationTime;
            
            EFormApplicationCaster.getApplicationData(context).formBean.smsCertificationData = certificationData;
            
        } catch (NullPointerException e) {
            Log.e(context.getPackageName(), TAG + "saveSMSCertificationData() NullPointerException.");
        } catch (Exception e) {
            Log.e(context.getPackageName(), TAG + "saveSMSCertificationData() Exception.");
        }
    }

    /**
     * 여기서 처리할 수 있는 정보는 여기서 처리하고 넘어온다
     */
    private void checkCode(boolean result, String retcode) {
        // Maps a retcode to user feedback. A null code is treated as CODE_OTHER, so it falls
        // through to the generic message.
        if (retcode == null) {
            retcode = CODE_OTHER;
        }
        // The toast is shown only when the caller passes result true and the code is B000. Any
        // other combination uses the branches below.
        if (result && retcode.equals("B000")) {
            Toast.makeText(context, R.string.sms_dlg_msg_certification_num_request_success, Toast.LENGTH_SHORT).show();
        } else {
            // The resend time-out is handed to the handler, which shows its own dialog instead of
            // the shared alert.
            if (retcode.equals(CODE_RESEND_TIME_OUT)) {
            	mCertificationHandler.showCertificationTimeOutDlg();
            } else {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                customAlertDialog.setTitle(R.string.notice_title);
                if(retcode.equals(CODE_SUCCESS)) {
                    customAlertDialog.setMessage(context.getString(R.string.sms_dlg_msg_certification_num_request_success));
                    customAlertDialog.setPositiveButton(R.string.confirm, null);

                }else if(retcode.equals(CODE_COUNT_OVER_AND_MONEY_LACK)) {
                    customAlertDialog.setMessage(context.getString(R.string.sms_dlg_msg_certification_request_count_exhaustion));
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {

                        @Override
                        public void buttonClick() {
                            mCertificationHandler.smsModuleClose();
                        }
                    });
                    customAlertDialog.setCancelable(false);
                } else if(retcode.equals(CODE_FAIL) || retcode.equals(CODE_ID_CARD_NUMBER_CHECK_FAIL) || retcode.equals(CODE_CELL_PHONE_NUMBER_CHECK_FAIL)) {
                    customAlertDialog.setMessage(context.getString(R.string.sms_dlg_msg_certification_fail));
                    customAlertDialog.setPositiveButton(R.string.confirm, null);
                } else if(retcode.equals(CODE_CERTIFICATION_NUM_RESEND_COUNT_OVER)) {
                    customAlertDialog.setMessage(context.getString(R.string.sms_dlg_msg_certification_num_request_fail));
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {

                        @Override
                        public void buttonClick() {
                            mCertificationHandler.smsModuleClose();
                        }
                    });
                    customAlertDialog.setCancelable(false);
                } else  if(retcode.equals(CODE_TIME_OUT)){
                    customAlertDialog.setMessage(context.getString(R.string.sms_dlg_msg_certification_time_out));
                    customAlertDialog.setPositiveButton(R.string.confirm, null);
                }else if(retcode.equals(CODE_MISMATCH_AND_CLOSE)) {
                    customAlertDialog.setMessage(context.getString(R.string.sms_dlg_msg_certification_num_mismatch_count_fail_and_close));
                    customAlertDialog.setPositiveButton(R.string.confirm, new CustomAlertDialog.ButtonClickListener() {
                        @Override
                        public void buttonClick() {
                            mCertificationHandler.smsModuleClose();
                        }
                    });
                    customAlertDialog.setCancelable(false);
                } else if(retcode.equals(CODE_MISMATCH)) {
                    // The format string receives the current checkCount. The confirmation path
                    // increases the count only after this call.
                    customAlertDialog.setMessage(String.format(context.getString(R.string.sms_dlg_msg_certification_num_mismatch), mSMSPersonalInfo.checkCount));
                    customAlertDialog.setPositiveButton(R.string.confirm, null);
                } else {
                    customAlertDialog.setMessage(context.getString(R.string.sms_dlg_msg_certification_other));
                    customAlertDialog.setPositiveButton(R.string.confirm, null);
                }
                // Every non-toast branch except the resend time-out ends here, so each of them
                // shows exactly one dialog.
                customAlertDialog.show();
            }
        }
    }
}
