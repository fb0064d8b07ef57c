/*
 * Builds barcode bitmaps by picking a barcode class from a format name and rendering it only if
 * the barcode's checksum passes. createBarcode maps format names to classes, and
 * createBarcodeBitmap wraps it, turning any exception or failed checksum into a null result.
 */
package net.fenvedex.eform.util;

import android.graphics.Bitmap;

import net.fenvedex.eform.util.barcode.BarcodeEAN13;
import net.fenvedex.eform.util.barcode.BarcodeEAN8;
import net.fenvedex.eform.util.barcode.BarcodeUPCA;
import net.fenvedex.eform.util.barcode.BarcodeUPCE;
import net.fenvedex.eform.util.barcode.BaseBarcode;

public class BarcodeUtils {
	private static final String FORMAT_EAN13	= "EAN-13";
	private static final String FORMAT_EAN8		= "EAN-8";
	private static final String FORMAT_UPCA		= "UPC-A";
	private static final String FORMAT_UPCE		= "UPC-E";
	
	/**
	 * Suggested values for definitionValue, which is passed unchanged to the barcode constructor.
	 */
	public static final int NORMAL_DEFINITION	= 1;
	public static final int HIGH_DEFINITION		= 3;
	
	public static Bitmap createBarcodeBitmap(String message, String format, int defaultBarWidth, int barHeight, int definitionValue){
		try {
			BaseBarcode barcode = createBarcode(message, format, defaultBarWidth, barHeight, definitionValue);
			// A failed checksum skips rendering and falls through to return null.
			if(barcode.checkSum())
				return barcode.createBitmap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final BaseBarcode createBarcode(String message, String format, int defaultBarWidth, int barHeight, int definitionValue){
		// Any name other than the three matched here, such as "QR", produces an EAN-13 barcode; a
		// null format throws NullPointerException, which createBarcodeBitmap catches.
		if(format.equals(FORMAT_UPCA))
			return new BarcodeUPCA(message, defaultBarWidth, barHeight, definitionValue);
		else if(format.equals(FORMAT_UPCE))
			return new BarcodeUPCE(message, defaultBarWidth, barHeight, definitionValue);
		else if(format.equals(FORMAT_EAN8))
			return new BarcodeEAN8(message, defaultBarWidth, barHeight, definitionValue);
		else // Default EAN-13
			return new BarcodeEAN13(message, defaultBarWidth, barHeight, definitionValue);
	}
}
