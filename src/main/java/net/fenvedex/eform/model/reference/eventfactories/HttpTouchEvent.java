/*
 * Limits the HTTP event to TextField elements: execute and reExecute pass the call on to HttpEvent
 * only for a TextField, and do nothing for any other element.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.TextField;

public class HttpTouchEvent extends HttpEvent {

	private static final long serialVersionUID = 7788655702914727023L;

	@Override
	public void execute(AbstractField thisElement, Canvas canvas,
			HashMap<AbstractField, Bitmap> areaList,
			EformViewConnector eformViewConnector) {
		// Without braces this if guards only the next statement, which is the forwarding call.
		if( thisElement instanceof TextField)
		super.execute(thisElement, canvas, areaList, eformViewConnector);
	}

	@Override
	public void reExecute(AbstractField thisElement) {
		if( thisElement instanceof TextField)
			super.reExecute(thisElement);
	}
	
	
}
