/*
 * Turns a JSON event description into a BaseEvent. It maps the pair of action type and event type
 * to a key, then fills the prototype instance stored under that key from the "eventDetail" object.
 * Any pair it does not recognise maps to the empty key, which yields a NullEvent.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFactory {

	/**
	 * Each key holds a single instance created in the constructor, and create fills and returns
	 * that same instance. Two create calls for the same key on one factory therefore return one
	 * shared object.
	 */
	HashMap<String, BaseEvent> eventMapper = new HashMap<String, BaseEvent>();
	
	public EventFactory(){
		eventMapper.put("", new NullEvent());
		eventMapper.put("singleRef", new SingleEvent());
		eventMapper.put("calculate", new CalculatorEvent());
		eventMapper.put("merge", new MergeEvent());
		eventMapper.put("http", new HttpEvent());
		eventMapper.put("httpTouch", new HttpTouchEvent());
		eventMapper.put("zipcode", new PostEvent());
		eventMapper.put("zipcodeTouch", new PostTouchEvent());
		eventMapper.put("corticon", new CorticonEvent());
		eventMapper.put("email", new EmailEvent());
	}

	/**
	 * A missing eventActionType, eventType or eventDetail key throws JSONException before any
	 * event is built.
	 */
	public BaseEvent create(JSONObject event) throws JSONException {
		
		String actionType = event.getString("eventActionType");
		String eventType = event.getString("eventType");
		JSONObject eventDetail = event.getJSONObject("eventDetail");
				
		return eventMapper.get(this.eventType(actionType, eventType)).create(eventDetail);
	}
	
	/**
	 * For example, ("httpRequest", "onTouch") returns "httpTouch", and ("calculate", "onTouch")
	 * matches no branch, so it returns "" and becomes a NullEvent.
	 */
	public String eventType(String actionType, String eventType){
		
		String returnValue = "";
		
		if(actionType.equals("fieldAction") && eventType.equals("onChanged")){
			returnValue = "singleRef";
		} else if(actionType.equals("calculate") && eventType.equals("onChanged")){
			returnValue = "calculate";
		} else if(actionType.equals("merge") && eventType.equals("onChanged")){
			returnValue = "merge";
		} else if(actionType.equals("httpRequest") && eventType.equals("onChanged")){
			returnValue = "http";
		} else if(actionType.equals("httpRequest") && eventType.equals("onTouch")){
			returnValue = "httpTouch";
		} else if(actionType.equals("zipcode") && eventType.equals("onChanged")){
			returnValue = "zipcode";
		} else if(actionType.equals("zipcode") && eventType.equals("onTouch")){
			returnValue = "zipcodeTouch";
		} else if(actionType.equals("emailReference")){
			returnValue = "email";
		} else if(actionType.equals("corticon")){
			returnValue = "corticon";
		}
		return returnValue;
	}
}
