package net.fenvedex.eform.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the rows of a server reply into plain maps.
 */
public class ResponseUtil {

	/**
	 * Zipcode search reply {"result":[{...}, ...]}: one map per address row, keyed by the row's
	 * field names (addressType, zipcode, city_kanji, ...), every value as text.
	 */
	public static ArrayList<HashMap<String, String>> getPostResult(String response) throws JSONException {
		// Throws JSONException when the reply is not an object or lacks a "result" array. An empty
		// array gives an empty list.
		JSONArray rows = new JSONObject(response).getJSONArray("result");
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = row.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// JSON null leaves the key out, so PostAdapter's null checks see it as absent.
				if (!row.isNull(key)) {
					// getString turns numbers and booleans into text, so 5 becomes "5". A nested
					// object becomes its JSON text.
					map.put(key, row.getString(key));
				}
			}
			result.add(map);
		}
		return result;
	}
}
