/*
 * Decodes a logo image file into a Bitmap shrunk to roughly fit an 800x1280 portrait or 1280x800
 * landscape target, and returns null when the path is not a readable file.
 */
package net.fenvedex.eform.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 로고 이미지 가져오기
 */
public class LogoImageLoader {

	private static final int EXPECT_PORTRAIT_LOGO_IMAGE_WIDTH = 800;
	private static final int EXPECT_PORTRAIT_LOGO_IMAGE_HEIGHT = 1280;

	private static final int EXPECT_LANDSCAPE_LOGO_IMAGE_WIDTH = 1280;
	private static final int EXPECT_LANDSCAPE_LOGO_IMAGE_HEIGHT = 800;

	/**
	 * 전달된 로고 이미지 객체를 전달받은 스펙으로 BitmapFactory.decodeFile을 이용하여 Bitmap Return
	 * 
	 * @param isPortrait
	 *            방향
	 * @param logoImageFile
	 *            로고 이미지 객체
	 * @return Bitmap
	 */
	public static final Bitmap getLogoImages(boolean isPortrait, File logoImageFile) {
		if (logoImageFile.isFile() && logoImageFile.canRead()) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inDither = false; // Disable Dithering mode

			// This first pass only fills outWidth and outHeight with the image size; no pixel data
			// is allocated.
			BitmapFactory.decodeFile(logoImageFile.getAbsolutePath(), options);

			int widthRatio = (int) Math.ceil(options.outWidth / (float) (isPortrait ? EXPECT_PORTRAIT_LOGO_IMAGE_WIDTH : EXPECT_LANDSCAPE_LOGO_IMAGE_WIDTH));
			int heightRatio = (int) Math.ceil(options.outHeight / (float) (isPortrait ? EXPECT_PORTRAIT_LOGO_IMAGE_HEIGHT : EXPECT_LANDSCAPE_LOGO_IMAGE_HEIGHT));

			// Sampling applies only when both sides exceed the target; e.g. a portrait 2400x2600
			// image gives ratios 3 and 3 (2600/1280 = 2.03, rounded up), so inSampleSize is 3,
			// while 1600x1000 gives 2 and 1 and is decoded at full size.
			if (widthRatio > 1 && heightRatio > 1) {
				if (heightRatio > widthRatio) {
					options.inSampleSize = heightRatio;
				} else {
					options.inSampleSize = widthRatio;
				}
			}

			options.inJustDecodeBounds = false;

			return BitmapFactory.decodeFile(logoImageFile.getAbsolutePath(), options);
		} else {
			return null;
		}
	}
}
