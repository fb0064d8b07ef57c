/*
 * Base for field fragments: it gives each instance its own NewEventManager, names the saved-state
 * keys, and calls update from onResume so subclasses refresh their views every time they come
 * back.
 */
package net.fenvedex.eform.model.fragment;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.single.NewEventManager;

public class BaseFragment extends Fragment implements Serializable {
	protected NewEventManager newEventManager;

	protected static final String RESOURCE_ID = "resourceId";
	protected static final String FIELD_ID = "fieldId";
	protected static final String FIELD_VALUE = "fieldValue";

	public BaseFragment() {
		newEventManager = new NewEventManager();
	}

	public void dataInit (){
		
	}
	
	public void update() {

	}

	@Override
	public void onResume() {
		// update runs before super.onResume, after onCreateView, so subclass views it touches
		// already exist.
		update();
		super.onResume();
	}

	public void setField(AbstractField abstractField) {

	}
}
