package net.fenvedex.eform.util.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 바코드 구조체의 기본 형태
 */
public abstract class BaseBarcode {
    protected String        mBarcode;
    protected BarcodeFormat mFormat;
    protected int           mWidth;
    protected int           mHeight;
    protected int           mDefinitionValue;

    /**
     * 바코드 구조체 생성자
     * @param barcode      바코드의 데이터를 담는 변수
     * @param mFormat      바코드의 종류 정보를 담는 변수
     * @param width        비트맵의 너비
     * @param height       비트맵의 높이
     * @param definitionValue         화질
     */
    protected BaseBarcode(String barcode, BarcodeFormat mFormat, int width, int height, int definitionValue) {
        mBarcode       = barcode;
        this.mFormat   = mFormat;
        this.mWidth    = width;
        this.mHeight   = height;
        this.mDefinitionValue = definitionValue;
    }

    /**
     * 비트맵 추출 함수
     * @return 해당 코드를 담는 비트맵
     */
    public Bitmap createBitmap() {
        // definitionValue multiplies the requested size; 100x50 at 2 becomes a 200x100 pixel
        // bitmap.
        int width         = mWidth * mDefinitionValue;
        int height        = mHeight * mDefinitionValue;
        // For height 100: the text takes 25, the top margin is 10, fullHeight is 110, and bars are
        // drawn only on rows 10 to 75.
        int textHeight    = height / 4;
        int otherHeight   = height / 10;

        int fullHeight    = height + otherHeight;
        int gradeHeight   = height - textHeight;

        String message   = mBarcode;

        BitMatrix result = null;
        try {
            /*
                타겟 객체 추출 시도
            */
            MultiFormatWriter writer = new MultiFormatWriter();
            // Encoding at the final pixel size keeps the matrix indexes aligned with the bitmap.
            // On failure, null is returned and callers must handle it.
            result = writer.encode(message, mFormat, width, fullHeight);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        /*
            비트 행렬을 비트맵 형식으로 변환
        * */
        Bitmap returnBmp = Bitmap.createBitmap(width, fullHeight, Bitmap.Config.ARGB_8888);
        for(int x = 0; x < width; x++){
            for(int y = 0; y < fullHeight; y++){
                // Blanks the top margin and the band below gradeHeight where the digits are drawn.
                if( y < otherHeight || y > gradeHeight)
                    returnBmp.setPixel(x, y, Color.WHITE);
                else
                    returnBmp.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        /*
            바코드 문자 기록
        * */
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(textHeight);

        int textWidth = (int) Math.ceil(paint.measureText(message));

        Canvas canvas = new Canvas(returnBmp);
        // Centers the text horizontally, with its baseline on the last row of the unscaled height,
        // inside the white band.
        canvas.drawText(message, width/2 - textWidth/2 + 1, height, paint);

        return returnBmp;
    }

    /**
     * 바코드 체크섬
     * @return 바코드 체크섬의 일치 여부
     */
    public abstract boolean checkSum();
}
