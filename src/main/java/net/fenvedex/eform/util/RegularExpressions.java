package net.fenvedex.eform.util;

import java.util.regex.Pattern;

/**
 * 이 어플리케이션 내 사용되는 정규표현식을 관리합니다.
 */
public class RegularExpressions {
	/**
	 * 이메일 형식 (문자열이 하나일 때 매칭)
	 */
	public static final String EMAIL = "[a-zA-Z0-9_.-]+@[a-zA-Z0-9_-]+([.][a-zA-Z0-9_-]+)+";

	/**
	 * 서버의 주소 ( 실제 형식은 "서버주소:포트주소/서비스아이디" 입니다. )
	 */
	public static final String SERVER_URL    = "([ ]*)(https?://[a-zA-Z0-9_-]+[.][a-zA-Z0-9_-]+([.][a-zA-Z0-9_-]+)?([.][a-zA-Z0-9_-]+)?([:][0-9]{1,5})?(/[/a-zA-Z0-9. _-]+)?)";
	
	/**
	 * "#" 뒤에 16진수 8자리(AARRGGBB)로 이루어진 색상값 패턴입니다.
	 */
	public static final String COLOR_ARGB 			= "[#][a-fA-F0-9]{8}";

	/**
	 * 시퀀스 자동생성 코드의 패턴입니다.
	 */
	public static String SEQUENCE_VALUE_FILTER  = "(?i:[\"]([0-9]+)[\"])";

	/**
	 * File name 에서 .[2~4자:확장자] 패턴입니다. 
	 */
	public static final String GET_FILE_EXTENSION = "(?i:([\\w\\s-()_]+)([.][a-zA-Z0-9]{2,4})*)";

	/**
	 * MimeType 에서 "/" 뒤 [2~5자:확장자] 패턴입니다.
	 */
	public static String GET_FILE_EXTENSION_FROM_MIME_TYPE = "(?i:([\\w]+)/([\\w]{2,5}))";

	/**
	 * extract file extension from File name.
	 * @param fileName 파일이름입니다.
	 * @return 확장자입니다.
	 */
	public static final String getFileExtension(String fileName) {
		// Returns the extension with its dot, for example "photo.jpg" gives ".jpg". A name without
		// an extension gives "".
		return fileName.replaceAll(GET_FILE_EXTENSION, "$2");
	}

	/**
	 * extract file name without extension from File name.
	 * @param fileName 파일이름입니다.
	 * @return 확장자를 제외한 파일이름입니다.
	 */
	public static final String getFileNameDivExtension(String fileName) {
		// For example "photo.jpg" gives "photo".
		return fileName.replaceAll(GET_FILE_EXTENSION, "$1");
	}

	/**
	 * extract file extension from MimeType.
	 * @param mimeType MimeType 문자열(ie. image/jpeg)입니다.
	 * @return mimeType parameter type extract extension string(ie. jpeg)
	 */
	public static final String getGetFileExtensionFromMimeType(String mimeType) {
		// For example "image/jpeg" gives "jpeg".
		return mimeType.replaceAll(GET_FILE_EXTENSION_FROM_MIME_TYPE, "$2");
	}

	/**
	 * 따옴표로 감싼 숫자에서 따옴표를 제거합니다.
	 * @param sequence 대상 문자열
	 * @return 따옴표가 제거된 문자열
	 */
	public static final String filterSequenceValue(String sequence) {
		// Every quoted run of digits is unquoted, for example "\"123\"" gives "123". Quoted
		// non-digits are left as they are.
		return sequence.replaceAll(SEQUENCE_VALUE_FILTER, "$1");
	}
	/**
	 * 대상 문자열 전체가 정규표현식과 일치하는지 검사합니다.
	 * @param regularExpression 정규표현식
	 * @param target 대상 문자열
	 * @return 일치 여부
	 */
	public static final boolean validate(String regularExpression, String target) {
		// matches() requires the whole target to match, not just a part. The pattern is compiled
		// again on every call.
		return (Pattern.compile(regularExpression).matcher(target)).matches();
	}
}
