package net.fenvedex.eform.databeans;

import android.graphics.Bitmap;

/**
 * Shared check box and radio box images, decoded by the login screen.
 */
public final class CheckImg {

	/**
	 * Null until the login screen decodes them.
	 */
	public static Bitmap CHECK_BOX;
	public static Bitmap RADIO_BOX;

	private CheckImg() {
	}
}
