package net.fenvedex.eform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.fenvedex.eform.util.draft.SimpleCryptoUtil;

/**
 * SharedPreferences의 get,setter 메소드를 간결하게 사용하기 위해 만든 클래스
 */
public class PreferenceUtil {
	private SharedPreferences preference;
	private SharedPreferences.Editor prefEditor;

	public static final String USER_ID 							           = "USER_ID";
	public static final String USER_PASSWORD						       = "USER_PASSWORD";
	public static final String USE_SAVE_ID 							       = "USE_SAVE_ID";
	public static final String USE_MAINTAIN_LOGGED_IN_STATUS 		       = "USE_MAINTAIN_LOGGED_IN_STATUS";
	public static final String SERVER_LIST_INDEX 				           = "SERVER_LIST_INDEX";
	public static final String TEMP_SAVING_INTERVAL 		               = "TEMP_SAVING_INTERVAl";
	public static final String ASK_KEEP_USING_GPS			               = "ASK_KEEP_USING_GPS";
	public static final String DEVICE_NAME 							       = "DEVICE_NAME";
	public static final String LOGO_LANDSCAPE_LASTMODIFIED 	               = "LOGO_LANDSCAPE_LASTMODIFIED";
	public static final String LOGO_PORTRAIT_LASTMODIFIED 	               = "LOGO_PORTRAIT_LASTMODIFIED";
	public static final String IS_USING_TEMPORARY_SAVING	               = "IS_USING_TEMPORARY_SAVING";
	public static final String SHOW_STORAGE_OFF 			               = "STORAGE_OFF";
	public static final String TS_LICENSE_FILE_TOUCH		               = "TS_LICENSE_FILE_TOUCH";
	public static final String LAST_LOGIN_USER_ID			               = "LAST_LOGIN_USER_ID";
	public static final String LAST_LOGIN_SERVICE_ID		               = "LAST_LOGIN_SERVICE_ID";
	private static final String TERMS_POPUP					      	       = "TERMS_POPUP";

	public PreferenceUtil(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		prefEditor = preference.edit();
	}
	/**
	 * 로그인 관련 KEY에 데이터를 저장하는 메소드입니다.
	 * @param preferenceData preference data
	 * @return this
	 */
	public PreferenceUtil saveLoginData(PreferenceData preferenceData){
		saveUserID(preferenceData.userID);
		saveUserPW(preferenceData.userPassword);
		useSaveID(preferenceData.useSaveID);
		useMaintainLoggedInStatus(preferenceData.useMaintainLoggedInStatus);
		saveServerListIndex(preferenceData.serverListIndex);
		saveIsTermsPopup(preferenceData.termsPopup);
		return this;
	}
	/**
	 * 현재까지 사용된 모든 KEY에 데이터를 저장하는 메소드입니다.
	 * @param preferenceData preference data
	 * @return this
	 */
	public PreferenceUtil saveAllData(PreferenceData preferenceData){
		saveLoginData(preferenceData);
		useTempSave(preferenceData.isUsingTempSave);
		askKeepUsingGPS(preferenceData.askKeepUsingGPS);
		showStorageOffDlg(preferenceData.showStorageOffDlg);

		saveTempSavingInterval(preferenceData.tempSaveInterval);
		saveLandscapeLogoLastModified(preferenceData.logoLandscapeLastModified);
		savePortraitLogoLastModified(preferenceData.logoPortraitLastModified);
		saveTimeStampTouch(preferenceData.tsLicenseTouch);
		return this;
	}
	/**
	 * 사용자 ID 를 저장합니다.
	 * @param userID  userID
	 * @return this
	 */
	public PreferenceUtil saveUserID(String userID){
		prefEditor.putString(USER_ID, userID);
		return this;
	}
	/**
	 * 사용자 Password를 저장합니다. It is kept encrypted, as drafts are; getPreferenceData
	 * decrypts it.
	 * @param userPassword user password
	 * @return this
	 */
	public PreferenceUtil saveUserPW(String userPassword){
		try {
			prefEditor.putString(USER_PASSWORD, userPassword == null ? null : SimpleCryptoUtil.encrypt(userPassword));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	/**
	 * 사용자 ID SAVE 여부를 저장합니다.
	 * @param useSaveID save user ID check box value.
	 * @return this
	 */
	public PreferenceUtil useSaveID(boolean useSaveID){
		prefEditor.putBoolean(USE_SAVE_ID, useSaveID);
		return this;
	}
	/**
	 * 로그인 상태를 유지 여부를 저장합니다.
	 * @param useMaintainLoggedInStatus maintain login status check box value.
	 * @return this
	 */
	public PreferenceUtil useMaintainLoggedInStatus(boolean useMaintainLoggedInStatus){
		prefEditor.putBoolean(USE_MAINTAIN_LOGGED_IN_STATUS,useMaintainLoggedInStatus);
		return this;
	}
	/**
	 * 서버목록의 index 를 저장합니다.
	 * @param index position of selected server list item before by end user.
	 * @return this
	 */
	public PreferenceUtil saveServerListIndex(int index){
		prefEditor.putInt(SERVER_LIST_INDEX,index);
		return this;
	}
	/**
	 * 폼 작성 임시저장을 사용 여부를 저장합니다.
	 * @param isUseTempSave isUsingTempSave the open contract form temporary saving enabled
	 * @return this
	 */
	public PreferenceUtil useTempSave(boolean isUseTempSave){
		prefEditor.putBoolean(IS_USING_TEMPORARY_SAVING, isUseTempSave);
		return this;
	}

	/**
	 * GPS 정보를 계속 사용할지 여부를 묻는 Dialog 의 CheckBox value 입니다.
	 * @param askKeepUsingGPS ask keep using GPS
	 * @return this
	 */
	public PreferenceUtil askKeepUsingGPS(boolean askKeepUsingGPS){
		prefEditor.putBoolean(ASK_KEEP_USING_GPS, askKeepUsingGPS);
		return this;
	}

	/**
	 * Storage Off 메시지 Dialog 의 표시 여부 입니다.
	 * @param showStorageOffDlg show storage off dialog
	 * @return this
	 */
	public PreferenceUtil showStorageOffDlg(boolean showStorageOffDlg){
		prefEditor.putBoolean(SHOW_STORAGE_OFF, showStorageOffDlg);
		return this;
	}

	/**
	 * 설정화면 Spinner Current Item에 해당하는 임시저장 시간을 저장합니다.
	 * @param curInterval interval user spinner item selected enum value
	 * @return this
	 */
	public PreferenceUtil saveTempSavingInterval(TempSavingTime curInterval){
		switch (curInterval) {
			case FIFTEEN_SECONDS:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 15);
				break;

			case THIRTY_SECONDS:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 30);
				break;

			case ONE_MINUTE:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 60);
				break;

			case TWO_MINUTES:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 120);
				break;

			case THREE_MINUTES:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 180);
				break;

			case FOUR_MINUTES:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 240);
				break;

			case FIVE_MINUTES:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 300);
				break;

			case NOT_USE:
				prefEditor.putInt(TEMP_SAVING_INTERVAL, 0);
				break;

			default:
				break;
		}
		return this;
	}

	/**
	 * 임시저장 시간을 Raw Data 로 저장합니다.
	 * @param rawInterval interval in seconds
	 * @return this
	 */
	public PreferenceUtil saveTempSavingInterval(int rawInterval){
		prefEditor.putInt(TEMP_SAVING_INTERVAL, rawInterval);
		return this;
	}

	/**
	 * Display 방향이 가로 일때 로고의 마지막 수정일시를 저장합니다.
	 * @param landscapeLogoLastModified  landscape logo's last modified date-time
	 * @return this
	 */
	public PreferenceUtil saveLandscapeLogoLastModified(long landscapeLogoLastModified){
		prefEditor.putLong(LOGO_LANDSCAPE_LASTMODIFIED, landscapeLogoLastModified);
		return this;
	}

	/**
	 * Display 방향이 세로 일때 로고의 마지막 수정일시를 저장합니다.
	 * @param portraitLogoLastModified  portrait logo's last modified date-time
	 * @return this
	 */
	public PreferenceUtil savePortraitLogoLastModified(long portraitLogoLastModified){
		prefEditor.putLong(LOGO_PORTRAIT_LASTMODIFIED, portraitLogoLastModified);
		return this;
	}

	/**
	 * 라이선스 파일의 최종 업데이트 일시를 저장합니다.
	 * @param timeStampFileTouch 라이선스 파일 last modified date-time
	 * @return this
	 */
	public PreferenceUtil saveTimeStampTouch(long timeStampFileTouch){
		prefEditor.putLong(TS_LICENSE_FILE_TOUCH, timeStampFileTouch);
		return this;
	}

	/**
	 * 마지막 로그인 사용자 ID를 저장합니다.
	 * @param userId 사용자 ID
	 * @return this
	 */
	public PreferenceUtil saveLastLoginUserID(String userId){
		prefEditor.putString(LAST_LOGIN_USER_ID, userId);
		return this;
	}

	/**
	 * 마지막 로그인 서비스 ID를 저장합니다.
	 * @param lastLoginServiceID 서비스 ID
	 * @return this
	 */
	public PreferenceUtil saveLastLoginServiceID(String lastLoginServiceID){
		prefEditor.putString(LAST_LOGIN_SERVICE_ID, lastLoginServiceID);
		return this;
	}

	/**
	 * 이용약관 팝업 여부를 저장합니다.
	 * @param isCheckTermsPopup terms popup value
	 * @return this
	 */
	public PreferenceUtil saveIsTermsPopup(boolean isCheckTermsPopup){
		prefEditor.putBoolean(TERMS_POPUP, isCheckTermsPopup);
		return this;
	}

	public String getLastLoginUserID(){
		return preference.getString(LAST_LOGIN_USER_ID,"");
	}

	public String getLastLoginServiceID(){
		return preference.getString(LAST_LOGIN_SERVICE_ID,"");
	}

	public boolean isTermsPopup(){
		return preference.getBoolean(TERMS_POPUP,false);
	}

	/**
	 * Preference Edit Data를 적용합니다.
	 */
	public void commit(){
		prefEditor.commit();
	}

	/**
	 * 어플리케이션 내 저장된 PreferenceData를 가져옵니다.
	 * @return  stored preference data
	 */
	public PreferenceData getPreferenceData(){
		PreferenceData preferenceData = new PreferenceData();
		preferenceData.userID						= preference.getString(USER_ID, null);
		preferenceData.userPassword					= getUserPW();
		preferenceData.useSaveID					= preference.getBoolean(USE_SAVE_ID, false);
		preferenceData.useMaintainLoggedInStatus	= preference.getBoolean(USE_MAINTAIN_LOGGED_IN_STATUS, false);
		preferenceData.serverListIndex				= preference.getInt(SERVER_LIST_INDEX,0);
		preferenceData.isUsingTempSave				= preference.getBoolean(IS_USING_TEMPORARY_SAVING, true);
		preferenceData.tempSaveInterval				= preference.getInt(TEMP_SAVING_INTERVAL,15);
		preferenceData.askKeepUsingGPS				= preference.getBoolean(ASK_KEEP_USING_GPS, false);
		preferenceData.logoLandscapeLastModified	= preference.getLong(LOGO_LANDSCAPE_LASTMODIFIED,0L);
		preferenceData.logoPortraitLastModified		= preference.getLong(LOGO_PORTRAIT_LASTMODIFIED,0L);
		preferenceData.tsLicenseTouch				= preference.getLong(TS_LICENSE_FILE_TOUCH,0L);
		preferenceData.showStorageOffDlg			= preference.getBoolean(SHOW_STORAGE_OFF,false);
		preferenceData.termsPopup					= preference.getBoolean(TERMS_POPUP,false);

		return preferenceData;
	}

	private String getUserPW(){
		String encrypted = preference.getString(USER_PASSWORD, null);
		try {
			return encrypted == null ? null : SimpleCryptoUtil.decrypt(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * PreferenceData 의 모든 정보를 삭제합니다.
	 */
	public void clearData(){
		prefEditor.clear();
		prefEditor.commit();
	}

	/**
     * Spinner에서 선택한 임시저장 시간을 쉽게 찾기/저장하기 위한 enum type 입니다.
     */
    public enum TempSavingTime { //"15초, 30초, 1분, 2분, 3분, 4분, 5분, 사용안함"
        /**
		 * 15초
		 */
		FIFTEEN_SECONDS,
        /**
		 * 30초
		 */
		THIRTY_SECONDS,
        /**
		 * 1분
		 */
		ONE_MINUTE,
        /**
		 * 2분
		 */
		TWO_MINUTES,
        /**
		 * 3분
		 */
		THREE_MINUTES,
        /**
		 * 4분
		 */
		FOUR_MINUTES,
        /**
		 * 5분
		 */
		FIVE_MINUTES,
        /**
		 * 사용안함
		 */
		NOT_USE;
    }

	public static class PreferenceData {
		/**
		 * 사용자 ID
		 */
		public String userID;
		/**
		 * 사용자 Password.
		 */
		public String userPassword;
		/**
		 * 사용자 ID SAVE 여부.
		 */
		public Boolean useSaveID;
		/**
		 * 자동로그인 여부.
		 */
		public Boolean useMaintainLoggedInStatus;
		/**
		 * 서버 목록 Spinner 선택 index.
		 */
		public Integer serverListIndex;
		/**
		 * 임시저장 사용 여부.
		 */
		public boolean isUsingTempSave;
		/**
		 * 임시저장 간격 ( 0 : use OFF )
		 */
		public int tempSaveInterval;
		/**
		 * GPS를 계속 사용할 건지 여부.
		 */
		public boolean askKeepUsingGPS;
		/**
		 * Display 방향이 가로 일때 최종 업데이트 일시.
		 */
		public long logoLandscapeLastModified;
		/**
		 * Display 방향이 세로 일때 최종 업데이트 일시.
		 */
		public long logoPortraitLastModified;
		/**
		 * 라이선스 파일 Last Modified Date.
		 */
		public long tsLicenseTouch;
		/**
		 * Storage Off Dialog를 띄울 것인지 여부.
		 */
		public boolean showStorageOffDlg;
		/**
		 * 이용약관 팝업 여부
		 */
		public boolean termsPopup;
	}
}
