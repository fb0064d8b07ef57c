/*
 * Callback handed the bytes of a picked or taken picture.
 */
package net.fenvedex.eform.re.customviews.var;

public interface PictureResultDelegate {
	public void onResult(byte[] bytes);
}
