package net.fenvedex.eform.util.barcode;

import com.google.zxing.BarcodeFormat;

/**
 * UPCA 바코드의 구조체
 */
public class BarcodeUPCA extends BaseBarcode {
    // UPCA 의 최대 크기
    public final static int MAX_SIZE = 12;

    /**
     * Position of the check digit; indexes 0 to 10 carry the data digits.
     */
    public final static int LAST_INDEX = 11;

    /**
     * 바코드 구조체 생성자
     * @param barcode      바코드의 데이터를 담는 변수
     * @param width        비트맵의 너비
     * @param height       비트맵의 높이
     * @param definitionValue         화질
     */
    public BarcodeUPCA (String barcode, int width, int height, int definitionValue) {
        super(barcode, BarcodeFormat.UPC_A, width, height, definitionValue);
    }

    @Override
    public boolean checkSum() {
        return detailCheckSum(mBarcode.toCharArray());
    }

    /**
     * Static entry point so BarcodeUPCE can validate its expanded UPC-A digits without building a
     * barcode object.
     */
    public static boolean checkSum(char[] charArray) {
        return detailCheckSum(charArray);
    }

    private static boolean detailCheckSum(char[] charArray) {
        int[]  verArray    = new int[charArray.length];
        int    checkDigit        = 0;

        // Only indexes 0 to 11 enter the check, so extra trailing digits are ignored as long as
        // they are numeric.
        if(charArray.length < MAX_SIZE)     // UPCA 길이보다 짧으면 실패
            return false;

        for (int k = 0; k < charArray.length; k++) {
            if (Character.getNumericValue(charArray[k]) < 0)    // 배열 중 (-) 값이 있는지 검사
                return false;
            verArray[k] = Character.getNumericValue(charArray[k]);
        }

        // Even indexes weigh 3 and odd indexes weigh 1. For 00000000001, index 10 gives 3, so the
        // check digit is 7.
        checkDigit = 10 - ((verArray[0] + verArray[2] + verArray[4] + verArray[6] + verArray[8] + verArray[10]) * 3
                + (verArray[1] + verArray[3] + verArray[5] + verArray[7] + verArray[9])) % 10;

        // A sum that is a multiple of 10 gives 10 here, and the check digit for that case is 0.
        if ( checkDigit  == 10)
            checkDigit  = 0;

        return (checkDigit == verArray[LAST_INDEX]);
    }
}
