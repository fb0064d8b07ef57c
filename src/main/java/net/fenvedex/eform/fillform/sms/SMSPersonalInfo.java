/*
 * Serializable holder for the personal details and state of one SMS certification attempt: name,
 * birthday, gender, nationality, carrier code, phone number, resend flag, transaction sequence
 * number and the entered confirmation code. It also defines the extra keys and code values used
 * with it, the counter limits, and a timeout. init puts every field back to the same defaults as
 * the field initializers, so one instance can be reused for a new attempt.
 */
package net.fenvedex.eform.fillform.sms;

import java.io.Serializable;

public class SMSPersonalInfo implements Serializable {
	
	private static final long serialVersionUID = 1580548708659000676L;
	public static final String TAG = "SMSPersonalInfo";
	
	/**
	 * Counter bounds: checkCount starts at 1 with a maximum of 4, and requestCount starts at 0
	 * with a maximum of 2.
	 */
	public static final int CHECK_START_COUNT = 1;
	public static final int CHECK_COUNT_MAX = 4;
	public static final int REQUEST_COUNT = 0;
	public static final int REQUEST_COUNT_MAX = 2;
	
	/**
	 * 60000 × 5 = 300000 ms, which is five minutes, with a step of 1000 ms, one second.
	 */
	public static final long TIME_OUT_MILLIS_IN_FUTURE = 60000 * 5;
	public static final long TIME_OUT_INTERVAL = 1000;
	
	/**
	 * Key names for passing individual fields, for example as Intent extras.
	 */
	public static final String NAME = "NAME";
	public static final String GENDER = "GENDER";
	public static final String NATION = "NATION";
	public static final String NEW_AGENCY_CODE = "NEW_AGENCY_CODE";
	public static final String CHECK_COUNT = "CHECK_COUNT";
	public static final String RESEND_COUNT = "RESEND_COUNT";
	public static final String IS_CERTIFICATION_NUMBER_RESEND = "IS_CERTIFICATION_NUMBER_RESEND";
	public static final String SVN_TX_SEQNO = "SVN_TX_SEQNO";
	public static final String CELL_PHONE_NUMBER = "CELL_PHONE_NUMBER";
	
	/**
	 * Name for a fresh attempt; it is also what init restores.
	 */
	public static final String DEFAULT_NAME						= "";
	
	// 남성/여성
	public static final String GENDER_MAN = "1";
	public static final String GENDER_GIRL = "0";
	
	// 내외국인
	public static final String NATIVE_KOREAN = "1";
	public static final String FOREIGNER = "2";
	
	// 전기통신사업자
	public static final String TELECOMMUNICATION_COMPANY_SKT = "01";		// 01:SKT
	public static final String TELECOMMUNICATION_COMPANY_KT = "02";			// 02:KT
	public static final String TELECOMMUNICATION_COMPANY_LGU = "03";		// 03:LGU+
	public static final String TELECOMMUNICATION_COMPANY_STAR_SKT = "04";	// 04:SKT_알뜰폰
	public static final String TELECOMMUNICATION_COMPANY_STAR_KT = "05";	// 05:KT_알뜰폰
	public static final String TELECOMMUNICATION_COMPANY_STAR_LGU = "06";	// 06:LGU_알뜰폰

	// 재전송 여부  Y:재전송/N:아님
	public static final String SMS_RESEND 	= "Y";
	public static final String NOT_SMS_RESEND	= "N";

	public String name = DEFAULT_NAME;
	public String birthday = "";
	public String gender = GENDER_MAN;
	public String nation = NATIVE_KOREAN;
	
	/**
	 * Starts at carrier code "01"; the codes are two-digit strings, not numbers.
	 */
	public String telComCd = 			TELECOMMUNICATION_COMPANY_SKT;
	public String mbphnNo = "";
	/**
	 * "Y" marks a resend of the certification number and "N" a first send; new and reset attempts
	 * start at "N".
	 */
	public String smsReSndYn = 			NOT_SMS_RESEND;
	public String svnTxSeqno 		= 	"";
	public String confirmNumber 	= 	"";
	
	public int requestCount = 		REQUEST_COUNT;
	public int checkCount = 		CHECK_START_COUNT;
	
	/**
	 * Counters go back to their start values as well, so a reused instance begins with a full
	 * allowance of requests and checks.
	 */
	public void init() {
		name = DEFAULT_NAME;
		birthday = "";
		gender = GENDER_MAN;
		nation = NATIVE_KOREAN;
		
		telComCd =			TELECOMMUNICATION_COMPANY_SKT;
		mbphnNo = "";
		smsReSndYn = 		NOT_SMS_RESEND;
		svnTxSeqno 	= 		"";
		confirmNumber 	= 		"";
		
		requestCount = REQUEST_COUNT;
		checkCount = CHECK_START_COUNT;
	}
}
