/*
 * Callback for a sign controller that receives the result bytes or a cancel.
 */
package net.fenvedex.eform.re.customviews.var;

public interface SignResultDelegate {
	public void onResult(byte[] bytes);

	public void onCancel();
}
