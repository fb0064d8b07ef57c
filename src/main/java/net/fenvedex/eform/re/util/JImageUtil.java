package net.fenvedex.eform.re.util;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Image file helpers.
 */
public class JImageUtil {

	/**
	 * A null file gives 0, the same as a file with no orientation.
	 */
	public static int degreeOfExifInfo(File file) {
		if (file == null) return 0;
		return degreeOfExifInfo(file.getAbsolutePath());
	}

	/**
	 * Clockwise degrees the file's EXIF orientation asks for: 0, 90, 180 or 270. 0 when the file
	 * has none or cannot be read.
	 */
	public static int degreeOfExifInfo(String filePath) {
		if (filePath == null) return 0;
		try {
			// A missing tag reads as ORIENTATION_NORMAL. Mirrored orientations and unknown values
			// fall through to 0.
			switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			// A read failure gives 0 instead of an exception.
			e.printStackTrace();
		}
		return 0;
	}
}
