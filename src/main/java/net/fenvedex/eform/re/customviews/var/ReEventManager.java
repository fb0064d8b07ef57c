/*
 * Runs the events attached to a field by calling reExecute, or reExecutePost with extra
 * parameters, on each event in list order. Field events pass through the offline filter first,
 * while touch events always run. The class holds no state.
 */
package net.fenvedex.eform.re.customviews.var;

import java.io.Serializable;
import java.util.HashMap;

import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.CorticonEvent;
import net.fenvedex.eform.model.reference.eventfactories.HttpEvent;
import net.fenvedex.eform.model.reference.eventfactories.HttpTouchEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostTouchEvent;

public class ReEventManager implements Serializable {
	public void fireEvent(AbstractField field) {
		for (BaseEvent baseEvent : field.fieldEvents) {
			if (this.filterEventInOffline(baseEvent)) {
				baseEvent.reExecute(field);
			}
		}
	}

	public void fireTouchEvent(AbstractField field) {
		for (BaseEvent baseEvent : field.touchEvents) {
			baseEvent.reExecute(field);
		}
	}

	public void firePostEvent(AbstractField field, HashMap<String, String> params) {
		for (BaseEvent baseEvent : field.fieldEvents) {
			if (this.filterEventInOffline(baseEvent)) {
				baseEvent.reExecutePost(field, params);
			}
		}
	}

	/**
	 * In offline mode, rejects instances of HttpEvent, HttpTouchEvent, PostEvent, PostTouchEvent
	 * and CorticonEvent, subclasses included, and lets any other event through; when not offline,
	 * every event passes.
	 */
	public boolean filterEventInOffline(BaseEvent event) {
		if (AppData.isOfflineMode) {
			if (event instanceof HttpEvent) {
				return false;
			}
			if (event instanceof HttpTouchEvent) {
				return false;
			}
			if (event instanceof PostEvent) {
				return false;
			}
			if (event instanceof PostTouchEvent) {
				return false;
			}
			if (event instanceof CorticonEvent) {
				return false;
			}
		}
		return true;
	}
}
