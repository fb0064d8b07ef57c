/*
 * Supplies a view's Context and a request to redraw it.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;

public interface EformViewConnector {
	Context getViewContext();
	void setInvalidate();

}
