/*
 * Dispatches the events attached to a field, in list order, to each event's execute method. In
 * offline mode, field and post dispatch skip the event classes tested in offlineEventFilter, while
 * touch dispatch runs every touch event. The manager holds no state, so callers such as
 * SingleEvent create a new one for each cascade.
 */
package net.fenvedex.eform.model.reference.single;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.Serializable;
import java.util.HashMap;

import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.CorticonEvent;
import net.fenvedex.eform.model.reference.eventfactories.HttpEvent;
import net.fenvedex.eform.model.reference.eventfactories.HttpTouchEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostTouchEvent;

public class NewEventManager implements Serializable {

	public NewEventManager() {

	}
	
	public void fireEvent(AbstractField abstractField, Canvas c,
			HashMap<AbstractField, Bitmap> drawnViews, EformViewConnector viewListener) {
		for(BaseEvent event : abstractField.fieldEvents) {
			if(offlineEventFilter(event)) {
				event.execute(abstractField, c, drawnViews, viewListener);
			}
		}
	}
	
	/**
	 * Touch events bypass offlineEventFilter, so they also run in offline mode.
	 */
	public void fireTouchEvent(AbstractField abstractField, Canvas c,
			HashMap<AbstractField, Bitmap> drawnViews, EformViewConnector viewListener) {
		for(BaseEvent event : abstractField.touchEvents) {
			event.execute(abstractField, c, drawnViews, viewListener);
		}
	}

	/**
	 * Filters the same way as fireEvent, but calls the execute overload that also receives
	 * postEventJson.
	 */
	public void firePostEvent(AbstractField abstractField, Canvas c, HashMap<AbstractField, Bitmap> drawnViews,
							   EformViewConnector viewListener, HashMap<String, String> postEventJson){
		for(BaseEvent event : abstractField.fieldEvents) {
			if(offlineEventFilter(event)) {
				event.execute(abstractField, c ,drawnViews, viewListener, postEventJson);
			}
		}
	}

	/**
	 * Returns false only when AppData.isOfflineMode is set and the event is one of the five tested
	 * classes, such as HttpEvent or PostEvent. Every other event passes.
	 */
	private boolean offlineEventFilter(BaseEvent event) {
		if (AppData.isOfflineMode && ((event instanceof HttpEvent) || (event instanceof HttpTouchEvent)
				|| (event instanceof PostEvent) || (event instanceof PostTouchEvent) || (event instanceof CorticonEvent))) {

			return false;
		}
		return true;
	}

}
