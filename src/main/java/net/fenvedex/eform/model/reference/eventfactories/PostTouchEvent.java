/*
 * Behaves exactly like PostEvent; only its type and serialization id differ.
 */
package net.fenvedex.eform.model.reference.eventfactories;

public class PostTouchEvent extends PostEvent {

	private static final long serialVersionUID = 8412751810139910562L;

	public PostTouchEvent() {
	}

}
