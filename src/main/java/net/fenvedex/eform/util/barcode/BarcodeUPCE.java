package net.fenvedex.eform.util.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.UPCEReader;

/**
 * UPCE 바코드의 구조체
 */
public class BarcodeUPCE extends BaseBarcode {
    /**
     * 바코드 구조체 생성자
     * @param barcode      바코드의 데이터를 담는 변수
     * @param width        비트맵의 너비
     * @param height       비트맵의 높이
     * @param definitionValue         화질
     */
    public BarcodeUPCE (String barcode, int width, int height, int definitionValue) {
        super(barcode, BarcodeFormat.UPC_E, width, height, definitionValue);
    }

    @Override
    public boolean checkSum() {
        // A UPC-E code shares its check digit with its expanded UPC-A form, so the UPC-A rule
        // validates it.
        String str = UPCEReader.convertUPCEtoUPCA(mBarcode);
        return BarcodeUPCA.checkSum(str.toCharArray());
    }
}
