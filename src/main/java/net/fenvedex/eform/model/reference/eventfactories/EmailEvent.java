/*
 * Parses an email event: the list of fields it refers to and whether sending email is enabled. It
 * reads no target and defines no execution, so the inherited no-op execute methods apply.
 */
package net.fenvedex.eform.model.reference.eventfactories;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import net.fenvedex.eform.model.reference.eventfactories.FieldEvent.EventDetail.EmailField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailEvent extends BaseEvent {


	private static final long serialVersionUID = 200085377915024825L;

	public ArrayList<EmailField> emailFields = new ArrayList<EmailField>();
	public boolean useSendEmail;
	@Override
	public void target(JSONObject event) throws JsonSyntaxException, JSONException {
		
	}
	@Override
	public void event(JSONObject event) throws JsonSyntaxException, JSONException {

		// A missing "targetFields" or "sendEmail" key throws JSONException. Each array entry is
		// read as a string and parsed by Gson into an EmailField.
		JSONArray j = event.getJSONArray("targetFields");
		useSendEmail = event.getBoolean("sendEmail");
		for(int i = 0; i < j.length(); i++){
			
			String jo = j.getString(i);
			emailFields.add(new Gson().fromJson(jo, EmailField.class));
		}
		
	}
}
