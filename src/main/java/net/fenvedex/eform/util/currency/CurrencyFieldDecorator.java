package net.fenvedex.eform.util.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 통화 값 형식으로 변경
 */
public class CurrencyFieldDecorator {
    /**
     * 반올림/올림/소수점자르기 여부 선택자
     */
    public enum RoundType {
        ROUND, CEIL, FLOOR
    }

    /**
     * Accepts only plain digits with an optional leading minus. Exponents, a plus sign or a
     * leading dot make the input count as non-numeric.
     */
    private static final String NUMBER_FORMAT_EXPRESSION = "(?:([-]?[0-9]+))";
    public  static final String FORMAT_WITH_DECIMAL_EXPRESSION = "(?:([-]?[0-9]+)[.]([0-9]+))";
    private static final String DECIMAL_DEFAULT_PATTERN  = "#";

    /**
     * 해당 타입의 문자열을 통화 값 형식으로 변경하는 함수
     * @param target        변경 대상 문자열
     * @param fieldLength   콤마를 중첩시킬 자릿 값
     * @return 통화 값 형식 문자열
     */
    public String decorate(String target, int fieldLength) {
        // Text that is not a plain number is returned unchanged.
        if(!checkTargetIsNumeric(target))
            return target;

        BigDecimal number = new BigDecimal(target);
        // Keeps the input's own fraction length, so no rounding happens. "1234.50" becomes
        // "1,234.5" because trailing zeros are dropped later.
        return decorateValues(number, fieldLength, getDecimal(target).length());
    }

    /**
     * 해당 타입의 문자열을 통화 값 형식으로 변경하는 함수
     * @param target 변경 대상 문자열
     * @param type   처리 타입 (반올림/올림/소수점자르기 여부)
     * @return 통화 값 형식 문자열
     */
    public String decorate(String target, RoundType type) {
        // The limit of 0 for non-numeric input is never used, because the next call returns such
        // input unchanged.
        return decorate(target, type, checkTargetIsNumeric(target) ? getDecimal(target).length() : 0);
    }

    /**
     * 해당 타입의 문자열을 통화 값 형식으로 변경하는 함수
     * @param target 변경 대상 문자열
     * @param type   처리 타입 (반올림/올림/소수점자르기 여부)
     * @param limit  소수점 이하 자릿수
     * @return 통화 값 형식 문자열
     */
    public String decorate(String target, RoundType type, int limit) {
        // Groups digits by thousands by default.
        return decorate(target, type, 3, limit);
    }

    /**
     * 해당 타입의 문자열을 통화 값 형식으로 변경하는 함수
     * @param target      변경 대상 문자열
     * @param type        처리 타입 (반올림/올림/소수점자르기 여부)
     * @param fieldLength 콤마를 중첩시킬 자릿 값
     * @param limit       소수점 이하 자릿수
     * @return 통화 값 형식 문자열
     */
    public String decorate(String target, RoundType type, int fieldLength, int limit) throws NumberFormatException {
        // These are checked first so they yield an empty string rather than being returned
        // unchanged as non-numeric text.
        if(    target.contains("Infinity")    // Infinity 문자열 포함
            || target.contains("NaN"))        // NaN 문자열 포함
            return "";
        else if(!checkTargetIsNumeric(target))
            return target;

        BigDecimal number = new BigDecimal(target);

        // CEILING and FLOOR follow the sign, not zero. At limit 1, -1.25 becomes -1.2 with CEILING
        // and -1.3 with FLOOR.
        switch (type) {
            case ROUND:
                // 반올림 처리
                number = number.setScale(limit, RoundingMode.HALF_UP);
                break;
            case CEIL:
                // 올림 처리
                number = number.setScale(limit, RoundingMode.CEILING);
                break;
            default:
                // 소수점 자르기 처리
                number = number.setScale(limit, RoundingMode.FLOOR);
                break;
        }

        return decorateValues(number, fieldLength, limit);
    }

    /**
     * 해당 타입의 문자열을 통화 값 형식으로 변경하는 함수
     * @param number     변경 대상 문자열
     * @param fieldLength 콤마를 중첩시킬 자릿 값
     * @param limit      소수점 이하 자릿수
     * @return 통화 값 형식 문자열
     */
    private String decorateValues(BigDecimal number, int fieldLength, int limit) {
        // 변경 문자열 정수/실수로 구분
        String numberValue  = getNumber(number.toString());
        // An integer has no fraction, so getDecimal yields "0". decorateDecimal then returns "0",
        // and only the integer part is output.
        String decimalValue = getDecimal(number.toString());

        // 정수 문자열 변환
        String numberResult  = decorateNumber(numberValue, fieldLength);
        // 실수 문자열 변환
        String decimalResult = decorateDecimal("0." + decimalValue, limit);

        // 소수 값이 0 일 때
        if(decimalResult.equals("0"))
            return numberResult;

        // 소수 값이 있을 때 정수 문자열과 실수 문자열을 이어 붙임
        return String.format("%s.%s", numberResult, getDecimal(decimalResult));
    }

    /**
     * 문자열이 숫자인지 아닌지를 판별하는 함수
     * @param target 판별 대상
     * @return 숫자 또는 아닌지 여부
     * @throws NumberFormatException 합당한 숫자 표현이아닐경우
     */
    private boolean checkTargetIsNumeric(String target) throws NumberFormatException {
        if(Pattern.matches(FORMAT_WITH_DECIMAL_EXPRESSION, target))
            return true;
        else if(Pattern.matches(NUMBER_FORMAT_EXPRESSION, target))
            return true;
        else return false;
    }

    /**
     * 해당 타입의 숫자 값을 통화 값 형식으로 변경하는 함수
     * @param target      변경 대상 문자열
     * @param fieldLength 콤마를 구분하기 위한 자릿 값
     * @return 통화 값 형식 문자열
     */
    private String decorateNumber(String target, int fieldLength) {
        // A fieldLength of 0 turns off grouping.
        if(fieldLength != 0) {
            // fieldLength 의 값이 존재할 때 콤마 중첩
            List<String> numList = separateNumber(reverseNumber(target), fieldLength);
            return addSeparator(numList);
        }
        else
            return target;
    }

    /**
     * 해당 타입의 실수 값을 통화 값 형식으로 변경하는 함수
     * @param target 변경 대상 문자열
     * @param limit  소수점 이하 자릿수
     * @return 통화 값 형식 문자열
     */
    private String decorateDecimal(String target, int limit) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("#.");
        for(int i = 0; i < limit; i++)
            stringBuffer.append(DECIMAL_DEFAULT_PATTERN);

        // The pattern is "#." followed by limit '#' signs. DecimalFormat writes 0.5 as ".5", and
        // the BigDecimal round trip turns that into "0.5" so getDecimal can split it.
        DecimalFormat decimalFormat = new DecimalFormat(stringBuffer.toString());
        String str = decimalFormat.format(new BigDecimal(target));

        return new BigDecimal(str).toString();
    }

    /**
     * 문자열에서 정수 값을 리턴하는 함수
     * @param target 해당 문자열
     * @return 문자열에 해당하는 정수 값
     */
    private String getNumber(String target) {
        BigDecimal returnValue = new BigDecimal(target);
        // $1 keeps the sign and the integer digits. An integer string does not match, so it is
        // returned as is.
        return returnValue.toString().replaceAll(FORMAT_WITH_DECIMAL_EXPRESSION, "$1");
    }

    /**
     * 문자열에서 실수 값을 리턴하는 함수
     * @param target 해당 문자열
     * @return 문자열에 해당하는 실수 값
     */
    private String getDecimal(String target) {

        String returnValue = new BigDecimal(target).toString();

        if (Pattern.matches(FORMAT_WITH_DECIMAL_EXPRESSION, returnValue))
            return returnValue.replaceAll(FORMAT_WITH_DECIMAL_EXPRESSION, "$2");

        // Integers report "0", so decorate(target, fieldLength) passes a limit of 1 for them.
        return "0";
    }

    /**
     * 해당 문자열을 역전시키는 함수
     * @param target 해당 문자열
     * @return 역전된 문자열
     */
    private String reverseNumber(String target) {
        StringBuilder stringBuilder = new StringBuilder(target);
        return stringBuilder.reverse().toString();
    }

    /**
     * 문자열을 분할하는 함수
     * @param target      분할 대상 문자열
     * @param fieldLength 콤마를 구분하기 위한 자릿 값
     * @return 분할된 리스트
     */
    private List<String> separateNumber(String target, int fieldLength) {
        int    index  = 0;
        List<String> list;
        list = new ArrayList<>();

        // Splits the reversed digits into fieldLength chunks. For 1234567 the chunks are "765",
        // "432", "1", and the short last chunk comes from the catch branch.
        while (index < target.length()) {
            int next = index + fieldLength;
            try { list.add(target.substring(index, next)); } catch (Exception e) { list.add(target.substring(index, target.length())); }
            index = next;
        }
        return list;
    }

    /**
     * 해당 리스트의 각 요소를 이어 붙이는 함수
     * @param list 해당 리스트
     * @return 이어진 문자열
     */
    private String addSeparator(List<String> list) {
        StringBuffer stringBuffer = new StringBuffer();
        // Walks the chunks from last to first and reverses each one to restore the original order:
        // "1,234,567".
        for(int i = list.size()-1; i >= 0; i--) {
            stringBuffer.append(new StringBuilder(list.get(i)).reverse().toString());
            if(i != 0) {
                // A lone minus sign takes no comma. "-123" reverses into "321" and "-", which
                // gives "-123", not "-,123".
                if (!list.get(i).equals("-"))
                    stringBuffer.append(",");
            }
        }

        return stringBuffer.toString();
    }

    /**
     * RoundType 을 리턴하는 함수
     * @param temp 해당 문자열
     * @return RoundType
     */
    public static RoundType getRoundType(String temp) {
        // Any other value, including differently cased text, falls back to ROUND.
        if(temp.equals("round"))
            return CurrencyFieldDecorator.RoundType.ROUND;
        else if(temp.equals("ceil"))
            return CurrencyFieldDecorator.RoundType.CEIL;
        else if(temp.equals("floor"))
            return CurrencyFieldDecorator.RoundType.FLOOR;
        return CurrencyFieldDecorator.RoundType.ROUND;
    }
}
