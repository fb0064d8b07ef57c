package net.fenvedex.eform.util.barcode;

import com.google.zxing.BarcodeFormat;

/**
 * EAN8 바코드의 구조체
 */
public class BarcodeEAN8 extends BaseBarcode {
    // EAN8 의 최대 크기
    public final static int MAX_SIZE = 8;

    /**
     * Position of the check digit; indexes 0 to 6 carry the data digits.
     */
    public final static int LAST_INDEX = 7;

    /**
     * 바코드 구조체 생성자
     * @param barcode      바코드의 데이터를 담는 변수
     * @param width        비트맵의 너비
     * @param height       비트맵의 높이
     * @param definitionValue         화질
     */
    public BarcodeEAN8 (String barcode, int width, int height, int definitionValue) {
        super(barcode, BarcodeFormat.EAN_8, width, height, definitionValue);
    }

    @Override
    public boolean checkSum() {
        char[] charArray      = mBarcode.toCharArray();
        int[]  verArray    = new int[charArray.length];
        int    checkDigit        = 0;

        // Only indexes 0 to 7 enter the check, so extra trailing digits are ignored as long as
        // they are numeric.
        if(charArray.length < MAX_SIZE)     // EAN8 길이보다 짧으면 실패
            return false;

        for(int k = 0; k < charArray.length; k++) {
            if(Character.getNumericValue(charArray[k]) < 0)     // 배열 중 (-) 값이 있는지 검사
                return false;
            verArray[k] = Character.getNumericValue(charArray[k]);
        }

        // Even indexes weigh 3 and odd indexes weigh 1. For 0000001, index 6 gives 3, so the check
        // digit is 7.
        checkDigit = 10 - ((verArray[0] + verArray[2] + verArray[4] + verArray[6]) * 3
                + (verArray[1] + verArray[3] + verArray[5])) % 10;

        // A sum that is a multiple of 10 gives 10 here, and the check digit for that case is 0.
        if (checkDigit == 10)
            checkDigit = 0;

        return (checkDigit == verArray[LAST_INDEX]);
    }
}
