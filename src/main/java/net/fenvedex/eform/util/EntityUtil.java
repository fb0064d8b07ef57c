package net.fenvedex.eform.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.fillform.sms.SMSPersonalInfo;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.util.network.authorize.ParentAuthOperator;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Builds the request parameter maps and multipart bodies for each server call. Every key sent
 * comes from the constants below, so renaming one changes what the server receives.
 */
public class EntityUtil {
	//Params Key
	private static final String OAUTH_TOKEN = "oauth_token";
	private static final String WORKSPACE_ID = "workspace_id";
	private static final String FORM_ID = "formId";
	private static final String SEARCH_TYPE = "searchType";
	private static final String START_DATE = "startDate";
	private static final String SVC_TX_SEQUNCE = "svcTxSeqno";
	private static final String END_DATE = "endDate";
	private static final String FORM_SEQUENCE_VALUE = "seqValue";
	private static final String USER_PASSWORD = "passwd";
	private static final String PASSWORD = "password";
	private static final String DEVICE_ID = "deviceId";
	private static final String DEVICE_NAME = "deviceName";
	private static final String DEVICE_PLATFORM = "platFormType";
	private static final String DEVICE_OS_VERSION = "version";
	private static final String APPLICATION_VERSION = "appVersion";
	private static final String DUPLICATE_LOGIN = "autoLogin";
	private static final String VOICE_RECORD_COUNT = "voiceCount";
	private static final String ATTACHMENT_COUNT = "attacedCount";
	private static final String SIGN_FOLDER_ID = "signFolderId";
	private static final String IMAGE_FOLDER_ID = "imageFolderId";
	private static final String FIELD_ID = "fieldId";
	private static final String FORM_SEQUENCE = "sequence";
	private static final String FORM_TITLE = "title";
	private static final String LIST_START = "start";
	private static final String LIST_LIMIT = "limit";
	private static final String SEARCHER = "searcher";
	private static final String CONTRACT_ID = "contractId";
	private static final String ORIGINAL_CONTRACT_ID = "originalContractId";
	private static final String EMAIL_ADDRESS = "email";
	private static final String FAVORITE_ROOT_ID = "favoriteRootId";
	private static final String FAVORITE_IDENTIFIER = "identifier";
	private static final String USER_ID = "userId";
	private static final String OLD_PASSWORD = "oldPassword";
	private static final String NEW_PASSWORD = "newPassword";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String REFRESH_TOKEN_PARAM_WORKSPACE = "workspaceId";
    private static final String NAME = "name";
    private static final String BIRTHDAY = "birthday";
    private static final String GENDER = "gender";
    private static final String NATION = "nation";
    private static final String TELECOMMUNICATION_COMPANY_CODE = "telComCd";
    private static final String CELL_PHONE_NUMBER = "mbphnNo";
    private static final String IS_SMS_RESEND = "smsReSndYn";
    private static final String REQUEST_RECERTIFICATION_NUM_COUNT = "requestCount";
	private static final String SEQUENCE_NAME = "sequenceName";
	private static final String NOTICE_ID = "noticeId";
	private static final String LANG_CD = "langCd";
	private static final String PUSH_ID = "token";
	private static final String USER_NAME = "userName";
	private static final String FOLDER_ID = "folderId";
	private static final String RESOURCE_ORDER = "resourceOrder";
	private static final String RESOURCE_ID = "resourceId";
	private static final String RESOURCE_ODER = "resourceOrder";
	private static final String CONFIRM_NUMBER = "confirmNumber";

	private static final String COMMON_FILE = "@file";
	
    private static final String SMS_NAME = "smsName";
    private static final String SMS_GENDER = "smsGender";
    private static final String SMS_BIRTHDAY = "smsBirthday";
    private static final String SMS_PHONE_NUMBER = "smsPhoneNumber";
    private static final String SMS_TELECOMMUNICATION_COMPANY = "smsTelecommunicationCompany";
    private static final String SMS_TIME = "smsTime";
    private static final String SMS_COMPLETED = "smsCompleted";

	/**
	 * 인증 토큰 갱신시 필요한 Params를 반환한다.
	 *
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @return Basic http request parameters
	 */
    public static HashMap<String, String> getRefreshTokenParameters(LoginDataBean loginData, ServerDataBean serverData) {
        // Starts from the token and workspace pair, then adds the refresh token. The workspace
        // goes out twice, under "workspace_id" and under "workspaceId".
        HashMap<String, String> params = getBasedParameters(loginData, serverData);

        // Throws NullPointerException if loginData.tokenInfo is null. A null refreshToken is
        // stored as a null value, not dropped.
        params.put(REFRESH_TOKEN, loginData.tokenInfo.refreshToken);
        params.put(REFRESH_TOKEN_PARAM_WORKSPACE, serverData.workspace);

        return params;
    }

	/**
	 * 서식 리스트를 요청할 때 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static HashMap<String, String> getFormList(LoginDataBean loginData, ServerDataBean serverData) {
		return getBasedParameters(loginData, serverData);
	}
	
	/**
	 * 페이징 처리가 필요한 서식 리스트를 요청할 때 필요한 파라메터를 반환한다.
	 * @param start - 리스트 조회 시작 위치
	 * @param limit - 리스트 결과값의 최대 갯수
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static HashMap<String, String> getFormList(int start, int limit, LoginDataBean loginData, ServerDataBean serverData) {
		// Reuses the unpaged parameter set, so the paged request always carries the token and
		// workspace as well.
		HashMap<String, String> params = getFormList(loginData, serverData);
		
		// Sent as decimal text. For example, start 20 and limit 10 become "20" and "10".
		params.put(LIST_START, Integer.toString(start));
		params.put(LIST_LIMIT, Integer.toString(limit));
		
		return params;
	}
	
	/**
	 * 가장 기본이 되는 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static HashMap<String,String> getBasedParameters(LoginDataBean loginData, ServerDataBean serverData) {
		// A fresh map on every call, so callers may add keys without affecting other requests.
		// Both loginData.tokenInfo and serverData must be non-null.
		HashMap<String,String> parameters = new HashMap<String, String>();
		
		parameters.put(OAUTH_TOKEN, loginData.tokenInfo.oAuthToken);
		parameters.put(WORKSPACE_ID, serverData.workspace);

		return parameters;
	}
	
	/**
	 * 장치를 등록할 때 필요한 파라메터를 반환한다.
	 * @param deviceId - Android ID
	 * @param deviceName - Blue tooth name
	 * @return Basic http request parameters
	 */
	public static HashMap<String,String> getRegisterDeviceParameters(String deviceId, String deviceName) {
		// Unlike the overload below, this sends the deviceName exactly as passed in.
		HashMap<String,String> parameters = new HashMap<String, String>();

		parameters.put(DEVICE_ID, deviceId);
		parameters.put(DEVICE_NAME, deviceName);

		return parameters;
	}
	
	/**
	 * 장치를 등록할 때 필요한 파라메터를 반환한다.
	 * @param deviceId - Android ID
	 * @param deviceName - 사용하지 않음 (블루투스 이름을 대신 전송)
	 * @param userId	- 개인의 고유 ID
	 * @param workspaceIdentifier - 회사의 고유 Workspace Identifier
	 * @param pushId	- 푸시 토큰
	 * @return Basic http request parameters
	 */
	public static HashMap<String,String> getRegisterDeviceParameters(String deviceId, String deviceName, String userId, String workspaceIdentifier, String pushId) {
		// Returns null on devices without Bluetooth. The check on the next line handles that case.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The Bluetooth adapter name replaces the deviceName argument, which this overload
		// ignores.
		String btdeviceName = mBluetoothAdapter == null ? null : mBluetoothAdapter.getName();
		// A missing adapter or adapter name is sent as an empty string, so "deviceName" is always
		// present.
		if (btdeviceName == null) btdeviceName = "";
		
		HashMap<String,String> parameters = new HashMap<String, String>();
		
		parameters.put(DEVICE_ID, deviceId);
		parameters.put(DEVICE_NAME, btdeviceName);
		// The workspace is sent under "workspaceId" here, not "workspace_id", because this call
		// does not use getBasedParameters.
		parameters.put(REFRESH_TOKEN_PARAM_WORKSPACE, workspaceIdentifier);
		parameters.put(USER_ID, userId);
		parameters.put(PUSH_ID, pushId);
		// Sends the numeric API level as text, for example "23", not the release name.
		parameters.put(DEVICE_OS_VERSION, Integer.toString(Build.VERSION.SDK_INT));
		parameters.put(DEVICE_PLATFORM, "android");
		
		return parameters;
	}
	
	/**
	 * 장치의 접속 가능 여부를 확인할 때 필요한 파라메터를 반환한다.
	 * @param deviceId - Android ID
	 * @return Basic http request parameters
	 */
	public static HashMap<String,String> getDeviceAccessibleParameter(String deviceId) {
		// The only key sent is the device ID. No token or workspace is included.
		HashMap<String,String> parameters = new HashMap<String, String>();
		
		parameters.put(DEVICE_ID,deviceId);

		return parameters;
	}

	/**
	 * 작성중인 문서 리스트를 가져오기 위해 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static Map<String,String> getPreparedContractListParameters(LoginDataBean loginData,
								ServerDataBean serverData,
								ContractGetter.ContractSearchProperties properties) {

		// Every search property is copied as it is, so a null property becomes a null map value.
		Map<String, String> params = getBasedParameters(loginData, serverData);
		
		params.put(FORM_ID,properties.formId);
		params.put(SEARCH_TYPE,properties.searchType);
		params.put(SEARCHER,properties.searcher);
		// The user ID comes from the login data, not from the search properties.
		params.put(USER_ID,loginData.userInfo.userId);
		params.put(START_DATE,properties.startDate);
		params.put(END_DATE,properties.endDate);
		// start and limit are already strings in the properties, so no conversion is done here.
		params.put(LIST_START, properties.start);
		params.put(LIST_LIMIT, properties.limit);
		
		return params;
	}
	
	/**
	 * 공지사항 리스트를 가져오기 위해 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static Map<String, String> getNoticesListParameters(LoginDataBean loginData,
																		ServerDataBean serverData,
																		int start,
																		int limit) {
		Map<String, String> map = getBasedParameters(loginData, serverData);
		
		map.put(LIST_START, Integer.toString(start));
		map.put(LIST_LIMIT, Integer.toString(limit));
		
		return map;																		
	}

	/**
	 * 공지사항에 대한 내용을 가져오기 위해 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param noticeId	- 공지사항의 고유한 ID
	 * @return Basic http request parameters
	 */
	public static Map<String, String> getNoticeContentParams(LoginDataBean loginData,
															ServerDataBean serverData,
															String noticeId) {
		// Returns the token and workspace pair plus the notice ID.
		Map<String, String> map = getBasedParameters(loginData, serverData);
		map.put(NOTICE_ID, noticeId);
		return map;
		
	}

	/**
	 * Needs nothing beyond the token and workspace.
	 */
	public static HashMap<String, String> getLogoInfoParameters(LoginDataBean loginData,
																	ServerDataBean serverData) {
		return getBasedParameters(loginData, serverData);
	}


	/**
	 * Parameters for creating a new contract from a form. attachmentCount is sent as the attachment
	 * count.
	 */
	public static Map<String, String> getOpenContractParameters(LoginDataBean loginData,
			ServerDataBean serverData,
			FormBean formBean,
			int attachmentCount) {
		Map<String, String> map = getBasedParameters(loginData, serverData);

		map.put(USER_ID, loginData.userInfo.userId);
		// The new contract is stored under the user's contract root folder.
		map.put(FOLDER_ID, loginData.userInfo.contractRootId);
		map.put(FORM_ID, formBean.id);
		// The title is the form name, an underscore, and the current time formatted by
		// CONTRACT_DATE_FORMAT. Two calls at different times give different titles.
		map.put(FORM_TITLE, String.format("%s_%s",
				formBean.name,
				DateUtil.getDateTo(DateUtil.DateType.CONTRACT_DATE_FORMAT, System.currentTimeMillis())));
		// A null sequence name or value becomes an empty string so the key is always sent.
		map.put(FORM_SEQUENCE, formBean.sequenceName == null ? "" : formBean.sequenceName);
		map.put(FORM_SEQUENCE_VALUE, formBean.sequenceValue == null ? "" : formBean.sequenceValue);

		// formBean.smsCertificationData must be non-null. Its fields are copied without null
		// handling.
		map.put(SMS_NAME, formBean.smsCertificationData.mName);
		map.put(SMS_GENDER, formBean.smsCertificationData.mGender);
		map.put(SMS_BIRTHDAY, formBean.smsCertificationData.mBirthday);
		map.put(SMS_PHONE_NUMBER, formBean.smsCertificationData.mPhoneNumber);
		map.put(SMS_TELECOMMUNICATION_COMPANY, formBean.smsCertificationData.mTelecommunicationCompany);
		map.put(SMS_TIME, formBean.smsCertificationData.mTime);

		// For example, an attachmentCount of 3 is sent as "3".
		map.put(ATTACHMENT_COUNT, String.valueOf(attachmentCount));

		return map;
	}
	
	/**
	 * 녹음파일을 전송하기 위해 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param recordData - 녹음파일의 순서값이 담겨있는 class
	 * @param file	- 녹음파일
	 * @return Basic http request parameters
	 * @throws UnsupportedEncodingException Charset 변화시 UnsupportedEncodingException 발생
	 */
	public static MultipartEntity getRecordFileParameter(LoginDataBean loginData,
															ServerDataBean serverData,
															RecordDataBean recordData,
															File file) throws UnsupportedEncodingException {
		// BROWSER_COMPATIBLE mode with an explicit UTF-8 charset, so part names and file names are
		// written in UTF-8. A null boundary lets the library generate one.
		MultipartEntity parameters = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE,
				null,
				Charset.forName("UTF-8"));

		// token 값 전송;
		parameters.addPart(OAUTH_TOKEN, new StringBody(loginData.tokenInfo.oAuthToken, Charset.forName("UTF-8")));

		// Workspace 전송;
		parameters.addPart(WORKSPACE_ID, new StringBody(serverData.workspace, Charset.forName("UTF-8")));

		// 파일 전송
		parameters.addPart(COMMON_FILE, new FileBody(file, file.getName(), "video/3gpp", "UTF-8"));
		
		// 파일의 순서 전송
		parameters.addPart(RESOURCE_ORDER, new StringBody(String.valueOf(recordData.recordOrder), Charset.forName("UTF-8")));

		// The caller owns the entity and sends it. The file is read when the entity is written,
		// not here.
		return parameters;
	}


	/**
	 * 이미지 첨부 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param array - 이미지 데이터
	 * @param name	- 파일 이름
	 * @param order	- 파일의 순서
	 * @return Basic http request parameters
	 * @throws UnsupportedEncodingException Charset 변화시 UnsupportedEncodingException 발생
	 */
	public static MultipartEntity getAttachmentByteArrayParameter(LoginDataBean loginData,
																	ServerDataBean serverData,
																	byte[] array,
																	String name,
																	int order) throws UnsupportedEncodingException {
		// Same layout as the recording upload, but the body comes from memory instead of a file.
		MultipartEntity parameters = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE,
				null,
				Charset.forName("UTF-8"));

		// token 값 전송;
		parameters.addPart(OAUTH_TOKEN, new StringBody(loginData.tokenInfo.oAuthToken, Charset.forName("UTF-8")));

		// Workspace 전송;
		parameters.addPart(WORKSPACE_ID, new StringBody(serverData.workspace, Charset.forName("UTF-8")));

		// 파일 전송
		parameters.addPart(COMMON_FILE, new ByteArrayBody(array, "image/jpeg", name));		
		// 파일의 순서 전송
		parameters.addPart(RESOURCE_ORDER, new StringBody(String.valueOf(order), Charset.forName("UTF-8")));

		return parameters;
	}

	/**
	 * 시퀀스 값들을 가져오기 위해 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param sequenceList - 시퀀스 이름들
	 * @return Basic http request parameters
	 */
	public static Map<String, String> getSequenceValueParameters(LoginDataBean loginData,
																		ServerDataBean serverData,
																		List<String> sequenceList) {
		// Joins the sequence names into one comma-separated value. A single name is sent with no
		// comma. An empty list gives an empty string.
		StringBuilder builder = new StringBuilder();
		
		for (String sequence : sequenceList) {
			builder.append(sequence);
			
			if (1 != sequenceList.size())
				builder.append(",");
		}
		
		Map<String, String> map = getBasedParameters(loginData, serverData);
		
		// All sequence names go into one "sequenceName" field, not one field per name.
		map.put(SEQUENCE_NAME, builder.toString());
		
		return map;
	}

	/**
	 * The old and new passwords are sent as plain map values. Hashing or encoding, if any, happens
	 * elsewhere.
	 */
	public static Map<String, String> getChangePasswordParameters(LoginDataBean loginData,
																	ServerDataBean serverData,
																	String oldPassword,
																	String newPassword) {

		Map<String, String> map = getBasedParameters(loginData, serverData);
		
		map.put(USER_ID, loginData.userInfo.userId);
		map.put(OLD_PASSWORD, oldPassword);
		map.put(NEW_PASSWORD, newPassword);
		
		return map;
	}

	/**
	 * Marks a contract as finished. The result is sent under the "smsCompleted" key.
	 */
	public static Map<String, String> getMarkAsCompletedParameters(LoginDataBean loginData,
																		ServerDataBean serverData,
																		ContractPathData contractPathData,
																		boolean markCompleted) {
		
		Map<String, String> map = getBasedParameters(loginData, serverData);
		
		map.put(CONTRACT_ID, contractPathData.contractRoot);
		// A null original contract root becomes an empty string, so the key is always present.
		map.put(ORIGINAL_CONTRACT_ID, contractPathData.originalContractRoot == null ? "" : contractPathData.originalContractRoot);
		// Sent as "true" or "false".
		map.put(SMS_COMPLETED, String.valueOf(markCompleted));
		return map;
		
	}
	
	/**
	 * 로그인 하기 위해 필요한 파라메터를 반환한다.
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param properties	- 로그인할때 로그인 값 관련 변수들이 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static Map<String, String> getLoginParameters(ServerDataBean serverData,
																ParentAuthOperator.LoginProperties properties) {
        // The login request starts from an empty map, because there is no token before login.
        Map<String, String> map = new HashMap<String, String>();
        
        map.put(WORKSPACE_ID, serverData.workspace);
        map.put(USER_ID, properties.userId);
        // The password goes under "passwd". Registration uses the "password" key instead.
        map.put(USER_PASSWORD, properties.userPassword);
        map.put(DEVICE_ID, properties.deviceId);
        map.put(DEVICE_PLATFORM, properties.platformName);
        // The OS version is an int and is sent as decimal text.
        map.put(DEVICE_OS_VERSION, Integer.toString(properties.osVersion));
        map.put(APPLICATION_VERSION, properties.appVersion); 
        // The autoLogin flag goes under the "autoLogin" key as "true" or "false".
        map.put(DUPLICATE_LOGIN, Boolean.toString(properties.autoLogin));
        
        return map;
	}

	/**
	 * 결재 이미지를 전송하기 위해 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param contractPathData	- 전자문서에서 가장 필요한 Path 정보가 담겨있는 class
	 * @param formBean - 서식의 리소스 리스트가 담겨있는 class
	 * @return Basic http request parameters
	 * @throws UnsupportedEncodingException
	 */
	public static List<MultipartEntity> getRegisterSignParameters(LoginDataBean loginData,
			ServerDataBean serverData,
			ContractPathData contractPathData,
			FormBean formBean) throws UnsupportedEncodingException {

		// Builds one multipart entity per signature field that has a value. A form with no signed
		// fields gives an empty list, not null.
		List<MultipartEntity> parametersList = new ArrayList<MultipartEntity>();

		for (ResourceBean resource : formBean.resources)
			for (AbstractField field : resource.fieldList) {
				// Fields without a value are skipped, so the list length equals the number of
				// filled signature fields across all resources.
				if (field instanceof SignField && field.hasValue()) {
					MultipartEntity parameters = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
							null,
							Charset.forName("UTF-8"));
					// The cast is safe because of the instanceof check above.
					SignField signField = (SignField)field;

					// oAuth;
					parameters.addPart(OAUTH_TOKEN, new StringBody(loginData.tokenInfo.oAuthToken, Charset.forName("UTF-8")));

					// workspace;
					parameters.addPart(WORKSPACE_ID, new StringBody(serverData.workspace, Charset.forName("UTF-8")));

					// resource id;
					parameters.addPart(RESOURCE_ID, new StringBody(resource.id, Charset.forName("UTF-8")));

					// sign folder id;
					parameters.addPart(SIGN_FOLDER_ID, new StringBody(contractPathData.signFoldersFolderId, Charset.forName("UTF-8")));

					// field id;
					parameters.addPart(FIELD_ID, new StringBody(field.fieldId, Charset.forName("UTF-8")));

					// sign data;
					parameters.addPart(COMMON_FILE, new ByteArrayBody(signField.signData, "image/", field.fieldId));

					// Entities are added in resource order, then in field order within each
					// resource.
					parametersList.add(parameters);
				}
			}

		return parametersList;
	}
	
	/**
	 * Image counterpart of getRegisterSignParameters: one entity per image field with a value, in
	 * resource then field order.
	 */
	public static List<MultipartEntity> getRegisterImageParameters(LoginDataBean loginData,
																	ServerDataBean serverData,
																	ContractPathData contractPathData,
																	FormBean formBean) throws UnsupportedEncodingException {
		// An empty list is returned when no image field has data.
		List<MultipartEntity> paramList = new ArrayList<MultipartEntity>();

		for (ResourceBean resource : formBean.resources)
			for (AbstractField field : resource.fieldList) {
				// Only filled image fields are sent, so empty image controls never create a
				// request.
				if (field instanceof ImageField && field.hasValue()) {
					MultipartEntity reqParam = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
							null,
							Charset.forName("UTF-8"));
					// The cast is safe because of the instanceof check above.
					ImageField imageField = (ImageField)field;

					// oAuth;
					reqParam.addPart(OAUTH_TOKEN, new StringBody(loginData.tokenInfo.oAuthToken, Charset.forName("UTF-8")));

					// workspace;
					reqParam.addPart(WORKSPACE_ID, new StringBody(serverData.workspace, Charset.forName("UTF-8")));

					// resource id;
					reqParam.addPart(RESOURCE_ID, new StringBody(resource.id, Charset.forName("UTF-8")));

					// image folder id;
					reqParam.addPart(IMAGE_FOLDER_ID, new StringBody(contractPathData.imageControlFolderId, Charset.forName("UTF-8")));

					// field id;
					reqParam.addPart(FIELD_ID, new StringBody(field.fieldId, Charset.forName("UTF-8")));

					// image data;
					reqParam.addPart(COMMON_FILE, new ByteArrayBody(imageField.imageData, "image/jpeg", String.format("%s.%s", field.fieldId, "jpg")));
					// The upload file name is the field ID plus ".jpg". For example, field "img01"
					// is sent as "img01.jpg".
					paramList.add(reqParam);
				}
			}

		// The caller sends each entity separately. Each one repeats the token and workspace.
		return paramList;
	}
	
	/**
	 * 우편번호를 이용하여 주소를 찾을때 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param start - 시작 위치
	 * @param limit	- 리스트 결과값의 최대 갯수
	 * @param zipcode	- 우편번호
	 * @return Basic http request parameters
	 */
	public static Map<String, String> getSearchByZipcodeParameters(LoginDataBean loginData,
																		ServerDataBean serverData,
																		String start,
																		String limit,
																		String zipcode) {
		// start and limit are passed as strings and sent unchanged.
		Map<String, String> param = getBasedParameters(loginData, serverData);
		
		param.put(LIST_START, start);
		param.put(LIST_LIMIT, limit);
		// This key is written as a literal rather than a constant.
		param.put("zipcode", zipcode);
		
		return param;
	}
	
	/**
	 * Address search by free text. All four search values are written as literal keys and sent
	 * unchanged, nulls included.
	 */
	public static Map<String, String> getSearchByValueParameters(LoginDataBean loginData,
																	ServerDataBean serverData,
																	String start,
																	String limit,
																	String cityValue,
																	String location,
																	String searchKeyword,
																	String addressType) {
		Map<String, String> param = getBasedParameters(loginData, serverData);
		
		param.put(LIST_START, start);
		param.put(LIST_LIMIT, limit);
		param.put("searchKeyword", searchKeyword);
		param.put("location", location);
		param.put("cityValue", cityValue);
		param.put("addressType", addressType);
		
		return param;
	}
	
	/**
	 * 결재 이미지를 핸드폰에 다운로드 받기 위해 필요한 파라메터를 반환한다.
	 * @param oatuhToken	- 인증 토큰
	 * @param workspace - workspace 정보
	 * @param signResource	- 결재 이미지의 Resource ID 값이 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static HashMap<String, String> getSignDownloadParam(String oatuhToken, String workspace, ContractItem.SignResource signResource) {
		// Does not use getBasedParameters, so the token and workspace come straight from the
		// arguments.
		HashMap<String, String> downloadParam = new HashMap<String, String>();
		
		// token 인증;
		downloadParam.put(OAUTH_TOKEN, oatuhToken);
		
		// 워크스페이스;
		downloadParam.put(WORKSPACE_ID, workspace);
		// The resource ID and field ID together identify which signature image to download.
		downloadParam.put(RESOURCE_ID, signResource.resourceId);
		downloadParam.put(FIELD_ID, signResource.fieldId);
		
		return downloadParam;																
	}
	
	/**
	 * 이미지를 핸드폰에 다운로드 받기 위해 필요한 파라메터를 반환한다.
	 * @param oatuhToken	- 인증 토큰
	 * @param workspace - workspace 정보
	 * @param imageResource	- 이미지의 Resource ID 값이 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static HashMap<String, String> getImageDownloadParam(String oatuhToken, String workspace, ContractItem.ImageResource imageResource) {
		// Same shape as getSignDownloadParam, but for image fields.
		HashMap<String, String> downloadParam = new HashMap<String, String>();
		
		// token 인증;
		downloadParam.put(OAUTH_TOKEN, oatuhToken);
		
		// 워크스페이스;
		downloadParam.put(WORKSPACE_ID, workspace);
		// The resource ID and field ID together identify which image to download.
		downloadParam.put(RESOURCE_ID, imageResource.resourceId);
		downloadParam.put(FIELD_ID, imageResource.fieldId);
		
		return downloadParam;																
	}
	
	/**
	 * Contract를 업데이트 할때 필요한 파라메터를 반환한다
	 * @param loginData	- user의 identifier가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param formBean - sequence값이 담겨있는 class
	 * @return Basic http request parameters
	 */
	public static Map<String, String> getUpdateContractParameters(LoginDataBean loginData,
																	ServerDataBean serverData,
																	FormBean formBean,
																	int recordFileCount) {
		
		// Unlike contract creation, this sends no folder ID and no sequence name.
		Map<String, String> map = getBasedParameters(loginData, serverData);
	
		map.put(USER_ID, loginData.userInfo.userId);
		map.put(FORM_ID, formBean.id);
		// The title is rebuilt with the current time, so each update gives the contract a new
		// timestamped title.
		map.put(FORM_TITLE, String.format("%s_%s",
				formBean.name,
				DateUtil.getDateTo(DateUtil.DateType.CONTRACT_DATE_FORMAT, System.currentTimeMillis())));
		
		// A null sequence value becomes an empty string.
		map.put(FORM_SEQUENCE_VALUE, formBean.sequenceValue == null ? "" : formBean.sequenceValue);
		
		// formBean.smsCertificationData must be non-null.
		map.put(SMS_NAME, formBean.smsCertificationData.mName);
		map.put(SMS_GENDER, formBean.smsCertificationData.mGender);
		map.put(SMS_BIRTHDAY, formBean.smsCertificationData.mBirthday);
		map.put(SMS_PHONE_NUMBER, formBean.smsCertificationData.mPhoneNumber);
		map.put(SMS_TELECOMMUNICATION_COMPANY, formBean.smsCertificationData.mTelecommunicationCompany);
		map.put(SMS_TIME, formBean.smsCertificationData.mTime);

		// The number of attached voice recordings, sent as decimal text.
		map.put(VOICE_RECORD_COUNT, String.valueOf(recordFileCount));

		return map;
		
	}
	
	/**
	 * 이메일 전송을 요청할 때 필요한 파라메터를 반환한다.
	 * @param loginData	- accessToken과 RefreshToken 등 Token 정보가 담겨있는 class
	 * @param serverData - 서버의 프로토콜, 도메인, workspace 정보가 담겨있는 class
	 * @param contractPathData - 전자문서에서 가장 필요한 Path 정보가 담겨있는 class
	 * @param address - 수신자 이메일 주소
	 * @return Basic http request parameters
	 */
	public static Map<String, String> getSendEmailParameters(LoginDataBean loginData,
																ServerDataBean serverData,
																ContractPathData contractPathData,
																String address) {
		// Asks the server to email the contract identified by its contract root to the given
		// address.
		Map<String, String> map = getBasedParameters(loginData, serverData);

		map.put(CONTRACT_ID, contractPathData.contractRoot);
		map.put(EMAIL_ADDRESS, address);
		
		return map;
		
	}

	/**
	 * Favorites are listed under the user's favorite root folder, paged by start and limit.
	 */
	public static Map<String, String> getFavoriteListParams(LoginDataBean loginData,
																ServerDataBean serverData,
																int start,
																int limit) {
		Map<String, String> map = getBasedParameters(loginData, serverData);
		
		map.put(FAVORITE_ROOT_ID, loginData.userInfo.favoriteRootId);
		map.put(LIST_START, Integer.toString(start));
		map.put(LIST_LIMIT, Integer.toString(limit));
		
		return map;
	}
	
	/**
	 * Adds the item with this identifier to the user's favorite root folder.
	 */
	public static Map<String, String> getAddToFavoritesParams(LoginDataBean loginData,
																ServerDataBean serverData,
																String identifier) {
		
		Map<String, String> map = getBasedParameters(loginData, serverData);

		map.put(FAVORITE_ROOT_ID, loginData.userInfo.favoriteRootId);
		map.put(FAVORITE_IDENTIFIER, identifier);

		return map;
	}

	/**
	 * Same keys as the add call. The endpoint decides whether the item is added or removed.
	 */
	public static Map<String, String> getDeleteFromFavoritesParams(LoginDataBean loginData,
																		ServerDataBean serverData,
																		String identifier) {
		Map<String, String> map = getBasedParameters(loginData, serverData);

		map.put(FAVORITE_ROOT_ID, loginData.userInfo.favoriteRootId);
		map.put(FAVORITE_IDENTIFIER, identifier);

		return map;
	}
	
	/**
	 * 해당 핸드폰이 회원가입할 때 필요한 파라메터를 반환한다.
	 * @param userId - user의 identifier
	 * @param password - 비밀번호
	 * @param workspaceId - 워크스페이스 identifier
	 * @param userName - 사용자 이름
	 * @param langeCode - 언어 코드
	 * @param emailAddress -사용자의 이메일 주소
	 * @return Basic http request parameters
	 */
	public static HashMap<String, String> getRegisterUserParameters(String userId, String password, String workspaceId, String userName, String langeCode, String emailAddress) {
		// No token is sent, because the user is not yet registered. The workspace goes under
		// "workspaceId".
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put(USER_ID, userId);
		params.put(PASSWORD, password);
		params.put(REFRESH_TOKEN_PARAM_WORKSPACE, workspaceId);
		params.put(USER_NAME, userName);
		params.put(LANG_CD, langeCode);
		params.put(EMAIL_ADDRESS, emailAddress);
		
		return params;
	}


	// logout parameters;
	public static HashMap<String, String> getLogoutParams(LoginDataBean loginData){
		// Sends only the user ID and the token, with no workspace.
		HashMap<String, String> params = new HashMap<String, String>();

		params.put(USER_ID, loginData.userInfo.userId);
		// The token is read from PublicDataContainer.currentLoginData, not from the loginData
		// argument.
		params.put(OAUTH_TOKEN, PublicDataContainer.currentLoginData.tokenInfo.oAuthToken);

		return params;
	}

	public static final HashMap<String, String> getCertificationNumberParams(LoginDataBean loginData,
														ServerDataBean serverData,
                                                        SMSPersonalInfo personalInfo) {
		// The first request for an SMS verification number.
		HashMap<String, String> params = getBasedParameters(loginData, serverData);

        // Every space is removed from the name before sending, so "Hong Gil Dong" is sent as
        // "HongGilDong". A null name throws NullPointerException.
        params.put(NAME, personalInfo.name.replaceAll(" ", ""));
		params.put(BIRTHDAY, personalInfo.birthday);
		params.put(GENDER, personalInfo.gender);
		params.put(NATION, personalInfo.nation);
		params.put(TELECOMMUNICATION_COMPANY_CODE, personalInfo.telComCd);
		params.put(CELL_PHONE_NUMBER, personalInfo.mbphnNo);
        params.put(IS_SMS_RESEND, personalInfo.smsReSndYn);

        return params;
	}

	public static final HashMap<String, String> getReCertificationNumberParams(LoginDataBean loginData,
                                                        ServerDataBean serverData,
														SMSPersonalInfo personalInfo) {
		// Same fields as the first request, plus the transaction sequence and the request count.
		HashMap<String, String> params = getBasedParameters(loginData, serverData);

        params.put(NAME, personalInfo.name.replaceAll(" ", ""));
		params.put(BIRTHDAY, personalInfo.birthday);
		params.put(GENDER, personalInfo.gender);
		params.put(NATION, personalInfo.nation);
		params.put(TELECOMMUNICATION_COMPANY_CODE, personalInfo.telComCd);
		params.put(CELL_PHONE_NUMBER, personalInfo.mbphnNo);
        params.put(IS_SMS_RESEND, personalInfo.smsReSndYn);
        // The transaction sequence from the earlier request ties this resend to it.
        params.put(SVC_TX_SEQUNCE, personalInfo.svnTxSeqno);
        // The request count is an int, sent as decimal text.
        params.put(REQUEST_RECERTIFICATION_NUM_COUNT, String.valueOf(personalInfo.requestCount));

        return params;
	}

	public static final HashMap<String, String> getCertificationNumberConfirmParams(LoginDataBean loginData,
                                                        ServerDataBean serverData,
														SMSPersonalInfo personalInfo) {
		// Sends only the transaction sequence, the code the user typed, and the phone number.
		HashMap<String, String> params = getBasedParameters(loginData, serverData);

        params.put(SVC_TX_SEQUNCE, personalInfo.svnTxSeqno);
        params.put(CONFIRM_NUMBER, personalInfo.confirmNumber);
        params.put(CELL_PHONE_NUMBER, personalInfo.mbphnNo);

		return params;
	}
}
